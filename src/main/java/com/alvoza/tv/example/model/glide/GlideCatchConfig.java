/*
 * Glide cache settings; EliGlideModule passes GLIDE_CATCH_SIZE as the disk cache size in bytes.
 */
package com.alvoza.tv.example.model.glide;

public class GlideCatchConfig {

    /** glide缓存目录 */
    public static final String GLIDE_CATCH_DIR = "glide";
    /** glide缓存大小 */
    public static final int GLIDE_CATCH_SIZE = 1215752192;
}
