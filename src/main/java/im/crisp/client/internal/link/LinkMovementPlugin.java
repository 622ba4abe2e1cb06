/*
 * Markwon plugin that gives rendered text views a ClickableLinkMovementMethod built around the
 * given view, in place of CorePlugin's default link handling.
 */
package im.crisp.client.internal.link;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.core.CorePlugin;

public final class LinkMovementPlugin extends AbstractMarkwonPlugin {
    private final ClickableLinkMovementMethod clickHandler;

    private LinkMovementPlugin(@NonNull View view) {
        this.clickHandler = new ClickableLinkMovementMethod(view);
    }

    @NonNull
    public static LinkMovementPlugin create(@NonNull View view) {
        return new LinkMovementPlugin(view);
    }

    @Override
    public void configure(@NonNull MarkwonPlugin.Registry registry) {
        // Declaring an explicit movement method stops CorePlugin from installing its own, so the
        // one set in afterSetText is not replaced.
        registry.require(CorePlugin.class).hasExplicitMovementMethod(true);
    }

    @Override
    public void afterSetText(@NonNull TextView textView) {
        // Transparent, so tapped links show no highlight.
        textView.setHighlightColor(Color.TRANSPARENT);
        // Set after every setText, so each render ends with this handler in place.
        textView.setMovementMethod(this.clickHandler);
    }
}
