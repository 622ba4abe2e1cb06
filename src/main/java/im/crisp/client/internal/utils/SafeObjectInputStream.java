/*
 * Reads serialized objects while refusing classes outside the java and im.crisp.client packages,
 * as well as dynamic proxies. The check runs in resolveClass, before any class named in the stream
 * is loaded.
 */
package im.crisp.client.internal.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An object stream that reads only the SDK's own classes and the JDK's.
 */
public final class SafeObjectInputStream extends ObjectInputStream {

    public SafeObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        // Arrays are admitted by their element class: "[[Ljava.lang.Long;" reads as java.lang.Long.
        String element = name.replaceFirst("^\\[+L?", "").replaceFirst(";$", "");
        boolean admitted = element.startsWith("java.") || element.startsWith("im.crisp.client.")
                || (name.startsWith("[") && element.length() == 1);
        if (!admitted) {
            throw new InvalidClassException(name, "Class not admitted");
        }
        return super.resolveClass(desc);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
        // Every proxy is refused, whatever interfaces it lists.
        throw new InvalidClassException("Proxy classes are not admitted");
    }
}
