/*
 * Callback that receives a URL together with an integer progress percentage.
 */
package com.alvoza.tv.example.model.glide;

public interface ProgressListener {
    void onProgress(String url, int percentage);
}
