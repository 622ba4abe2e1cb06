/*
 * A value object naming a message's author by user id, nickname and avatar, either passed in
 * directly or copied from an Operator. Two authors are equal when their user ids and nicknames
 * match. The avatar plays no part in equals or hashCode, so an author whose avatar changed still
 * matches.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Who wrote a message: an operator, the website, or the visitor (no user id, no nickname).
 */
public final class MessageAuthor implements Serializable {

    @Nullable
    private String userId;

    @Nullable
    private String nickname;

    /**
     * Avatar address, if the author has one.
     */
    @Nullable
    private String avatar;

    public MessageAuthor(@Nullable String userId, @Nullable String nickname, @Nullable String avatar) {
        this.userId = userId;
        this.nickname = nickname;
        this.avatar = avatar;
    }

    @NonNull
    public static MessageAuthor fromOperator(@NonNull Operator operator) {
        // The operator's getName becomes the author's nickname.
        return new MessageAuthor(operator.getUserId(), operator.getName(), operator.getAvatar());
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    @Nullable
    public String getAvatar() {
        return avatar;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageAuthor)) {
            return false;
        }
        MessageAuthor other = (MessageAuthor) o;
        // Objects.equals treats two nulls as equal, so two authors with no user id and no nickname
        // are equal. hashCode hashes the same two fields to stay consistent with this.
        return Objects.equals(userId, other.userId) && Objects.equals(nickname, other.nickname);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, nickname);
    }
}
