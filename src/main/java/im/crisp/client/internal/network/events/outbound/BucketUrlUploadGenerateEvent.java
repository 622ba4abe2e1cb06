/*
 * Describes one file upload request. The constructor fixes a fresh random id, the file name and
 * the MIME type, all final. The url is empty at first and is filled later through setUrl. Being
 * Serializable lets the whole request be kept as the current upload; getName returns the fixed
 * event name.
 */
package im.crisp.client.internal.network.events.outbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.events.OutboundEvent;

import java.io.Serializable;
import java.net.URL;
import java.util.UUID;

/**
 * Asks the relay where to upload a file. The cache keeps it as the current upload.
 */
public final class BucketUrlUploadGenerateEvent extends OutboundEvent implements Serializable {

    private final String id;

    private final String name;

    /**
     * MIME type, e.g. "image/png".
     */
    private final String type;

    /**
     * Where the file goes, once the relay said it.
     */
    @Nullable
    private URL url;

    public BucketUrlUploadGenerateEvent(@NonNull String name, @NonNull String type) {
        // Each instance gets a distinct random UUID string as its id.
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.type = type;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    public void setUrl(@NonNull URL url) {
        this.url = url;
    }

    @NonNull
    @Override
    public String getName() {
        return "bucket:url:upload:generate";
    }
}
