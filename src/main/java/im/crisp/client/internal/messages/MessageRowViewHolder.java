/*
 * Holds the parts every message row shares. setMine fixes the side and must run before
 * setAuthorVisible, which reads mine. setAuthor loads the operator avatar through Glide into a
 * DefaultAvatarTarget. setOperatorStatus and setUserStatus choose between the error line and the
 * read line and dim the row while resending, and setSequencePosition sets the bottom gap. The base
 * constructor does not call applyTheme; each subclass shown calls it at the end of its own
 * constructor, once its views are found.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.display.ThemeUtils;
import im.crisp.client.internal.glide.DefaultAvatarTarget;
import im.crisp.client.internal.markdown.MarkdownFactory;
import im.crisp.client.internal.util.ResourceUtils;
import im.crisp.client.internal.utils.ImageUtils;

import io.noties.markwon.ext.tables.TableRowSpan;

/**
 * Base of every message row (crisp_sdk_row_message_content): the side (mine or theirs), the
 * operator's name and avatar, the status line under the content, and the gap after the row that
 * marks the end of a run of one author's messages.
 */
abstract class MessageRowViewHolder extends RecyclerView.ViewHolder {

    /**
     * Size of the avatar request, converted to pixels for the device before the URL is built.
     */
    private static final int AVATAR_SIZE_DP = 28;
    /**
     * Bottom gaps in dp, chosen by setSequencePosition: 2 between messages of one run, 10 after a
     * run, 18 after the last message.
     */
    private static final int GAP_IN_RUN_DP = 2;
    private static final int GAP_AFTER_RUN_DP = 10;
    private static final int GAP_AFTER_GROUP_DP = 18;
    /**
     * Row opacity while a message is being resent.
     */
    private static final float RESENDING_ALPHA = 0.5f;

    @NonNull
    private final LinearLayout line;

    @NonNull
    private final TextView nickname;

    @NonNull
    private final AppCompatImageView avatar;

    @NonNull
    private final DefaultAvatarTarget avatarTarget;

    @NonNull
    private final LinearLayout status;

    @NonNull
    private final TextView statusError;

    @NonNull
    private final TextView statusRead;

    /**
     * Set by setMine and read by setAuthorVisible; false until setMine is first called.
     */
    private boolean mine;

    MessageRowViewHolder(@NonNull final View itemView) {
        super(itemView);
        line = itemView.findViewById(R.id.crisp_sdk_message_line);
        nickname = itemView.findViewById(R.id.crisp_sdk_message_operator_nickname);
        avatar = itemView.findViewById(R.id.crisp_sdk_message_operator_avatar);
        avatarTarget = new DefaultAvatarTarget(avatar);
        status = itemView.findViewById(R.id.crisp_sdk_message_status);
        statusError = itemView.findViewById(R.id.crisp_sdk_message_status_error_text);
        statusRead = itemView.findViewById(R.id.crisp_sdk_message_status_read_text);
    }

    /**
     * User messages go to the end side; the operator's to the start side, after the avatar.
     */
    void setMine(final boolean mine) {
        this.mine = mine;
        final int gravity = mine ? Gravity.END : Gravity.START;
        // BOTTOM aligns the avatar and the bubble along the bottom of the line.
        line.setGravity(gravity | Gravity.BOTTOM);
        status.setGravity(gravity);
    }

    void setAuthor(@NonNull final MessageAuthor author) {
        final Context context = itemView.getContext();
        nickname.setText(author.getNickname());

        // Only authors with a user id get a remote avatar; others keep whatever avatarTarget.reset
        // leaves.
        final String url = author.getUserId() != null
                ? ImageUtils.getAvatarUrl(ImageUtils.AvatarType.OPERATOR, author.getUserId(), author.getAvatar(), ResourceUtils.dpToPx(context, AVATAR_SIZE_DP))
                : null;
        final RequestManager requestManager = Glide.with(itemView);
        // Clearing the request and resetting the target before loading stops a late load from
        // putting the previous author's avatar on a recycled row.
        requestManager.clear(avatarTarget);
        avatarTarget.reset();
        if (url != null) {
            requestManager.load(url).circleCrop().into(avatarTarget);
        }
    }

    /**
     * A hidden author keeps the operator's content in line with the rows that show one.
     */
    void setAuthorVisible(final boolean visible) {
        nickname.setVisibility(visible ? View.VISIBLE : View.GONE);
        // User rows drop the avatar slot entirely (GONE); operator rows keep it INVISIBLE, so
        // their bubbles stay indented.
        avatar.setVisibility(visible ? View.VISIBLE : mine ? View.GONE : View.INVISIBLE);
    }

    /**
     * Operator-side rows (the local pickers) only tell a failure.
     */
    void setOperatorStatus(final boolean failed, final boolean resending) {
        // Example: failed and resending gives no error line but a dimmed row; failed alone shows
        // the error. The read line never shows here.
        showStatus(failed && !resending, false, resending);
    }

    /**
     * A failure (with the retry text) wins over the read line, which shows only when asked and
     * when the website shows message status.
     */
    void setUserStatus(final boolean showTimestamp, final boolean showStatus, final boolean failed, final boolean resending) {
        // Example: with showTimestamp and showStatus true and no failure, the read line shows.
        // With failed true and resending false, only the error shows. With resending true, neither
        // shows and the row is dimmed.
        final boolean error = failed && !resending;
        showStatus(error, !error && showTimestamp && showStatus, resending);
    }

    private void showStatus(final boolean error, final boolean read, final boolean resending) {
        statusError.setVisibility(error ? View.VISIBLE : View.GONE);
        statusRead.setVisibility(read ? View.VISIBLE : View.GONE);
        // The status container is visible only when one of its lines is.
        status.setVisibility(error || read ? View.VISIBLE : View.GONE);
        // Alpha covers the whole line, content and avatar, and is restored to 1 whenever the
        // status is set again.
        line.setAlpha(resending ? RESENDING_ALPHA : 1f);
    }

    /**
     * The gap under the row: small inside a run, larger after its last message, largest after the
     * day's last message.
     */
    void setSequencePosition(final boolean isLastSequence, final boolean isLastMessage) {
        // isLastMessage wins over isLastSequence, so both true gives 18 dp.
        final int gapDp = isLastMessage ? GAP_AFTER_GROUP_DP : isLastSequence ? GAP_AFTER_RUN_DP : GAP_IN_RUN_DP;
        // Only the bottom padding changes; the other sides keep what the layout gave.
        itemView.setPadding(
                itemView.getPaddingLeft(),
                itemView.getPaddingTop(),
                itemView.getPaddingRight(),
                ResourceUtils.dpToPx(itemView.getContext(), gapDp)
        );
    }

    /**
     * Puts the row back in its first state; rows with a state of their own override it.
     */
    void reset() {
    }

    /**
     * Subclasses call super first and then colour their own views; the theme colour is read anew
     * on each call.
     */
    protected void applyTheme(@NonNull final Context context) {
        final int regular = ThemeUtils.ThemeColor.getThemeColor().getRegular(context);
        statusRead.setTextColor(regular);
        nickname.setTextColor(regular);
    }

    /**
     * Renders the markdown text into the text view, with the card taking the link clicks.
     */
    protected void bindCardText(@NonNull final MaterialCardView card,
                                @ColorInt final int textColor,
                                @ColorInt final int linkColor,
                                @NonNull final TextView textView,
                                final String text) {
        textView.setTextColor(textColor);
        textView.setLinkTextColor(linkColor);
        // A null text renders as empty, so a reused view never keeps an older message's text; a
        // Markwon instance is built on every call with the card and colours.
        MarkdownFactory.buildMarkwon(itemView.getContext(), card, textColor, linkColor).setMarkdown(textView, text != null ? text : "");
        // A table's rows measure 0 wide at first: a text that holds one takes the widest its bubble allows.
        final boolean table = textView.getText() instanceof Spanned
                && ((Spanned) textView.getText()).getSpans(0, textView.length(), TableRowSpan.class).length > 0;
        // Set back to 0 otherwise, so a recycled view that once held a table does not stay
        // stretched.
        textView.setMinWidth(table ? textView.getMaxWidth() : 0);
    }
}
