/*
 * Configures the app's Glide: a disk LRU cache in external cache storage, and an OkHttp loader
 * with ProgressInterceptor for GlideUrl loads.
 */
package com.alvoza.tv.example.model.glide;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.File;
import java.io.InputStream;

import okhttp3.OkHttpClient;

@GlideModule
public class EliGlideModule extends AppGlideModule {
    private static final String TAG = EliGlideModule.class.getSimpleName();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        File externalCacheDir = context.getExternalCacheDir();
        Log.d(TAG, "applyOptions: " + externalCacheDir);
        // With no external cache directory available, Glide's default disk cache stays in place.
        if (externalCacheDir != null) {
            builder.setDiskCache(new DiskLruCacheFactory(externalCacheDir.getPath(), GlideCatchConfig.GLIDE_CATCH_SIZE));
        }
    }
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new ProgressInterceptor()).build();
        // Replacing rather than appending makes this OkHttp loader the one used for GlideUrl,
        // including EliCacheGlideUrl, so image requests pass through ProgressInterceptor.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }
    @Override
    public boolean isManifestParsingEnabled() {
        // Stops Glide from scanning the manifest for older module declarations.
        return false;
    }
}
