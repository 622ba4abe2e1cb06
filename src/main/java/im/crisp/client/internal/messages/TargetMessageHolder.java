/*
 * Shows a message card with text above a carousel of targets. The constructor sets up the carousel
 * list with a WrapMaxHeightLinearLayoutManager and a spacing decoration, then themes the card.
 * bind writes the text and swaps in a new CarouselAdapter for the message's targets.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.content.CarouselContentItems;
import im.crisp.client.internal.decorations.SpacingDecoration;
import im.crisp.client.internal.display.ThemeUtils;
import im.crisp.client.internal.ui.views.WrapMaxHeightLinearLayoutManager;

final class TargetMessageHolder extends MessageRowViewHolder {

    @NonNull
    private final MaterialCardView card;

    @NonNull
    private final TextView text;

    @NonNull
    private final RecyclerView targets;

    /**
     * The reverse theme color, stored by applyTheme. bind passes it to bindCardText for both text
     * and links, so applyTheme must run before bind.
     */
    private int textColorValue;

    @Override
    protected void applyTheme(@NonNull final Context context) {
        super.applyTheme(context);
        ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
        int backgroundColor = themeColor.getRegular(context);
        int color = themeColor.getReverse(context);
        textColorValue = color;

        card.setCardBackgroundColor(backgroundColor);
        text.setTextColor(color);
        text.setLinkTextColor(color);
    }

    void bind(@NonNull final CarouselContentItems item) {
        // - Card
        bindCardText(
                card,
                textColorValue,
                textColorValue,
                text,
                item.getText()
        );

        // - Carousel
        ((WrapMaxHeightLinearLayoutManager) targets.getLayoutManager()).reset();
        // The layout manager is reset before the new adapter is set. The cast above relies on the
        // constructor having installed a WrapMaxHeightLinearLayoutManager.
        CarouselAdapter adapter = new CarouselAdapter(item.getTargets());
        targets.setAdapter(adapter);
    }

    TargetMessageHolder(@NonNull final View itemView) {
        super(itemView);
        Context context = itemView.getContext();
        // - Card
        card = itemView.findViewById(R.id.crisp_sdk_message_card);
        text = itemView.findViewById(R.id.crisp_sdk_message_text);

        // - Carousel
        WrapMaxHeightLinearLayoutManager layoutManager = new WrapMaxHeightLinearLayoutManager(context);
        targets = itemView.findViewById(R.id.crisp_sdk_message_targets);
        // bind casts to this manager type, so replacing it means changing bind too.
        targets.setLayoutManager(layoutManager);
        // The decoration is added once here; adding it in bind would stack another one on each
        // rebind.
        targets.addItemDecoration(new SpacingDecoration(context, 0, 4));

        // - Theme
        applyTheme(itemView.getContext());
    }

}
