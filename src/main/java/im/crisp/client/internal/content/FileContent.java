/*
 * Uploaded file content with name, address and MIME type; isImage classifies it by that type.
 */
package im.crisp.client.internal.content;

import java.net.URL;

public final class FileContent extends MessageContent {

    private String name;

    private URL url;

    /**
     * MIME type, e.g. "image/png".
     */
    private String type;

    private FileContent() {
    }

    public String getName() {
        return name;
    }

    public URL getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public boolean isImage() {
        // Case-sensitive prefix test: "image/png" is an image, while a null type or "IMAGE/PNG" is
        // not.
        return type != null && type.startsWith("image/");
    }
}
