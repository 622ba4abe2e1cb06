package im.crisp.client.internal.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.i_2;

import d4.h_2;

import dd.b0_2;
import dd.k_2;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Image loading for h_2 models is routed through a client built here, not a shared one.
 */
public class GlideConfigModule extends n4.c_2 {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull com.bumptech.glide.b_2 glide, @NonNull i_2 registry) {
        b0_2.a_2 clientBuilder = new b0_2.a_2();
        // A new builder is made on each registration, so these settings (100, and 3 seconds) apply
        // only to this client.
        clientBuilder.c(new k_2(100, 3L, TimeUnit.SECONDS));
        registry.r(h_2.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.a_2.a_3(clientBuilder.b()));
    }
}
