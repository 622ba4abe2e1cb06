/*
 * The payload of the relay's upload answer. Gson builds it through InboundEvent.fromJson, where it
 * is registered under NAME.
 */
package im.crisp.client.internal.inbound;

import im.crisp.client.internal.events.InboundEvent;

import java.net.URL;

/**
 * The relay's answer to an upload request: where to PUT the file.
 */
public final class BucketUrlUploadGeneratedEvent extends InboundEvent {

    public static final String NAME = "bucket:url:upload:generated";

    /**
     * The id of the upload request.
     */
    private String id;

    private URL url;

    /**
     * The private constructor fixes the event name, and Gson fills id and url from the frame's
     * data.
     */
    private BucketUrlUploadGeneratedEvent() {
        super(NAME);
    }

    public String getId() {
        return id;
    }

    public URL getUrl() {
        return url;
    }
}
