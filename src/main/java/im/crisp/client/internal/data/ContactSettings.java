/*
 * Holds the contact fields the visitor is asked for. Gson reads each one from JSON as "email" or
 * "phone" through SerializedName, and the getter never returns null.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The contact fields the website asks the visitor for.
 */
public final class ContactSettings implements Serializable {

    public enum Field {
        @SerializedName("email") EMAIL,
        @SerializedName("phone") PHONE
    }

    private ArrayList<Field> fields = new ArrayList<>();

    @NonNull
    public ArrayList<Field> getFields() {
        // A JSON null leaves the field null, so a fresh empty list is returned in its place.
        return fields != null ? fields : new ArrayList<>(0);
    }
}
