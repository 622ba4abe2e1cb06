package im.crisp.client.internal.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Image loading for GlideUrl models is routed through a client built here, not a shared one.
 * Registered through Glide's annotation processor, which makes Glide load it.
 */
@GlideModule
public class GlideConfigModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // A new builder is made on each registration, so these settings (100, and 3 seconds) apply
        // only to this client.
        clientBuilder.connectionPool(new ConnectionPool(100, 3L, TimeUnit.SECONDS));
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(clientBuilder.build()));
    }
}
