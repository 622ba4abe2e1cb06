/*
 * Operator data filled from JSON and read only through getters. MessageAuthor.fromOperator copies
 * its id, nickname and avatar.
 */
package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * The operator in charge of the session.
 */
public final class Operator implements Serializable {

    private String userId;

    private String nickname;

    @Nullable
    private String avatar;

    public String getUserId() {
        return userId;
    }

    /**
     * Returns the nickname field.
     */
    public String getName() {
        return nickname;
    }

    @Nullable
    public String getAvatar() {
        return avatar;
    }
}
