/*
 * Builds the Markwon instance for chat text. It starts without the core plugin and adds CorePlugin
 * by hand among the smiley, link, image, theme, web-URL linkify and table plugins, with table
 * colors derived from the text color.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.View;

import im.crisp.client.internal.base.BasePlugin;
import im.crisp.client.internal.extension.SmileyPlugin;
import im.crisp.client.internal.link.LinkMovementPlugin;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.image.ImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

public final class MarkdownFactory {
    public static Markwon buildMarkwon(Context context, View view, int textColor, int linkColor) {
        int red = Color.red(textColor);
        int green = Color.green(textColor);
        int blue = Color.blue(textColor);
        // Table colors reuse the text color's RGB with alpha 0 for even rows, so they are
        // transparent, 38 for odd rows and 64 for borders; e.g. text 0xFF336699 gives odd rows
        // 0x26336699 and borders 0x40336699.
        return Markwon.builderNoCore(context).usePlugin(BasePlugin.create()).usePlugin(SmileyPlugin.createWithTheme(context, textColor)).usePlugin(LinkMovementPlugin.create(view)).usePlugin(CorePlugin.create()).usePlugin(ImagesPlugin.create()).usePlugin(MarkdownPlugin.createWithColors(context, textColor, linkColor)).usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS, true)).usePlugin(TablePlugin.create(TableTheme.buildWithDefaults(context).tableEvenRowBackgroundColor(Color.argb(0, red, green, blue)).tableOddRowBackgroundColor(Color.argb(38, red, green, blue)).tableBorderColor(Color.argb(64, red, green, blue)).build())).build();
    }
}
