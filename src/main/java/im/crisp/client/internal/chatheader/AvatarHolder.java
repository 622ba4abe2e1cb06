/*
 * Shows a circular avatar in the chat header: either the website's icon or an operator's picture.
 * The image is loaded with Glide into a DefaultAvatarTarget that wraps the row's
 * ShapeableImageView. Both bind methods clear the previous request and reset the target before
 * loading, so a pending load from an earlier bind on this recycled row is cancelled. The pixel
 * size sent in avatar URLs is computed once from 44dp and shared by every instance.
 */
package im.crisp.client.internal.chatheader;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.imageview.ShapeableImageView;

import im.crisp.client.internal.glide.DefaultAvatarTarget;
import im.crisp.client.internal.config.Settings;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.display.TextFormatter;
import im.crisp.client.internal.display.ThemeUtils;
import im.crisp.client.internal.errors.UnavailableException;
import im.crisp.client.internal.utils.Colors;
import im.crisp.client.internal.utils.ImageUtils;
import im.crisp.client.internal.util.ResourceUtils;

public final class AvatarHolder extends RecyclerView.ViewHolder {

    /**
     * Static, so the context of the first holder built sets the size for all holders. Zero means
     * the size is not computed yet.
     */
    private static int avatarSize = 0;

    @NonNull
    private final DefaultAvatarTarget avatar;

    public void bindWebsiteIcon(@StringRes final int descriptionStringRes) {
        String iconUrl = null;
        // If the website id is unavailable, the URL stays null, nothing is loaded and the target
        // stays in its reset state.
        try {
            iconUrl = ImageUtils.getAvatarUrl(ImageUtils.AvatarType.WEBSITE, Settings.getWebsiteId(), null, avatarSize);
        } catch (UnavailableException ignored) {}

        RequestManager requestManager = Glide.with(itemView);
        requestManager.clear(avatar);
        avatar.reset();

        // Load new request if available
        if (iconUrl != null) {
            requestManager
                    .load(iconUrl)
                    .circleCrop()
                    .into(avatar);
        }

        Context context = itemView.getContext();
        // Only a positive resource id sets the description and tooltip. Zero or a negative id
        // leaves the ones from an earlier bind in place.
        if (descriptionStringRes > 0) {
            String description = ThemeUtils.Strings.getString(context, descriptionStringRes);
            itemView.setContentDescription(description);
            TooltipCompat.setTooltipText(itemView, description);
        }
    }

    public void bindOperator(@NonNull final Operator operator) {
        // The operator's user id keys the avatar URL, and the load is always requested here, with
        // no null check.
        String url = ImageUtils.getAvatarUrl(ImageUtils.AvatarType.OPERATOR, operator.getUserId(), null, avatarSize);
        RequestManager requestManager = Glide.with(itemView);
        requestManager.clear(avatar);
        avatar.reset();
        requestManager
                .load(url)
                .circleCrop()
                .into(avatar);

        // The accessibility description is built from the operator's name and reused as the
        // tooltip.
        String description = TextFormatter.describeOperator(itemView.getContext(), operator.getName());
        itemView.setContentDescription(description);
        TooltipCompat.setTooltipText(itemView, description);
    }

    public AvatarHolder(@NonNull final View itemView) {
        super(itemView);
        final Context context = itemView.getContext();
        if (avatarSize == 0) {
            avatarSize = ResourceUtils.dpToPx(context, 44);
        }
        ShapeableImageView img = (ShapeableImageView) itemView;
        // The image's stroke uses the theme's regular color, set once per holder.
        img.setStrokeColor(Colors.toColorStateList(ThemeUtils.ThemeColor.getThemeColor().getRegular(context)));
        avatar = new DefaultAvatarTarget(img);
    }
}
