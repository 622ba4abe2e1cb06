package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

    public FileContent(@NonNull String name, @NonNull String type, @Nullable URL url) {
        this.name = name;
        this.type = type;
        this.url = url;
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
        return type != null && type.startsWith("image/");
    }
}
