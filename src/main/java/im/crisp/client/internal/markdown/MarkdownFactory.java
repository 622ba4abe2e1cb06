package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import cb.f_2;

import im.crisp.client.internal.base.BasePlugin;
import im.crisp.client.internal.extension.SmileyPlugin;
import im.crisp.client.internal.link.LinkMovementPlugin;

import io.noties.markwon.image.p_2;

import ya.e_2;

public final class MarkdownFactory {
    /**
     * The alpha of textColor is dropped. Its red, green and blue are reused with alpha 0, 38 and
     * 64 out of 255 (about 0%, 15% and 25%). For example, 0xFF202020 gives 0x00202020, 0x26202020
     * and 0x40202020.
     */
    public static e_2 buildMarkwon(Context context, View view, int textColor, int linkColor) {
        int red = Color.red(textColor);
        int green = Color.green(textColor);
        int blue = Color.blue(textColor);
        return e_2.a(context).b(BasePlugin.create()).b(SmileyPlugin.createWithTheme(context, textColor)).b(LinkMovementPlugin.create(view)).b(za.a_2.i()).b(p_2.b()).b(MarkdownPlugin.createWithColors(context, textColor, linkColor)).b(ib.a_2.c(1, true)).b(cb.b_2.a(f_2.e(context).l(Color.argb(0, red, green, blue)).k(Color.argb(38, red, green, blue)).h(Color.argb(64, red, green, blue)).g())).a();
    }
}
