package im.crisp.client.external.data.message.content;

import java.io.Serializable;

/**
 * The content of a message: text, file, animation, audio, picker, field or carousel.
 */
public abstract class Content implements Serializable {
}
