package im.crisp.client.internal.link;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ya.i_2;

public final class LinkMovementPlugin extends ya.a_2 {
    private final ClickableLinkMovementMethod clickHandler;

    /**
     * Private, so instances come only from create.
     */
    private LinkMovementPlugin(@NonNull View view) {
        this.clickHandler = new ClickableLinkMovementMethod(view);
    }

    @NonNull
    public static LinkMovementPlugin create(@NonNull View view) {
        return new LinkMovementPlugin(view);
    }

    @Override
    public void configure(@NonNull i_2.b_2 registry) {
        ((za.a_2) registry.a(za.a_2.class)).m(true);
    }

    @Override
    public void afterSetText(@NonNull TextView textView) {
        // 0 is fully transparent, so tapped links show no highlight.
        textView.setHighlightColor(0);
        // Set again after every text change, using the one handler built for the view.
        textView.setMovementMethod(this.clickHandler);
    }
}
