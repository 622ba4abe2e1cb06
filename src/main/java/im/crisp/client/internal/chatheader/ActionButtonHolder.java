/*
 * Binds one channel entry to the row's MaterialButton. The constructor casts the row view to the
 * button and sets its icon tint once. bind then fills in the icon, label, tooltip and click
 * handler for each item. A click opens that item's channel and then closes the channels panel
 * through the shared bus.
 */
package im.crisp.client.internal.chatheader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.channels.ChannelList.ChannelItem;
import im.crisp.client.internal.display.ThemeUtils;

public final class ActionButtonHolder extends RecyclerView.ViewHolder {

    @NonNull
    private final MaterialButton button;

    /**
     * Pressed, focused and hovered states all use the theme's regular color. The empty state set
     * matches every other state and gets the default icon color. ColorStateList picks the first
     * entry that matches, so this catch-all entry must stay last.
     */
    private void applyIconTint(@NonNull final Context context) {
        int regular = ThemeUtils.ThemeColor.getThemeColor().getRegular(context);
        button.setIconTint(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_hovered},
                        new int[]{}
                },
                new int[]{
                        regular,
                        regular,
                        regular,
                        context.getResources().getColor(R.color.crisp_sdk_chat_header_ongoing_channel_icon_default)
                }
        ));
    }

    public void bind(@NonNull final ChannelItem item) {
        final Context context = itemView.getContext();

        @DrawableRes final int iconRes = item.getIcon(context);
        // A zero resource id means no icon, so the button's current icon is left unchanged.
        if (iconRes != 0) {
            button.setIconResource(iconRes);
        }
        // One resolved label serves as the visible text, the tooltip and the accessibility
        // description.
        String label = ThemeUtils.Strings.getString(context, item.getLabel(context));
        button.setText(label);
        TooltipCompat.setTooltipText(button, label);
        button.setContentDescription(label);
        // The lambda captures this item and context and replaces any listener set by an earlier
        // bind.
        button.setOnClickListener(v -> onButtonClick(item, context, v));
    }

    /**
     * Opens the channel first, then asks the chat bus to close the channels panel.
     */
    private static void onButtonClick(@NonNull final ChannelItem item,
                                      @NonNull final Context context,
                                      @NonNull final View button) {
        item.open(context);
        CrispBus.getInstance().closeChannels();
    }

    public ActionButtonHolder(@NonNull View itemView) {
        super(itemView);
        // The row view must itself be a MaterialButton, or this cast fails when the holder is
        // built.
        button = (MaterialButton) itemView;
        applyIconTint(itemView.getContext());
    }
}
