/*
 * Serializable value naming the visitor's company; the name is fixed at construction and only read
 * back.
 */
package im.crisp.client.external.data;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * The visitor's company.
 */
public final class Company implements Serializable {

    @NonNull
    private final String name;

    public Company(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }
}
