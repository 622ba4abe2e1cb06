/*
 * Checks the Markwon instance from MarkdownFactory.buildMarkwon, built with black and blue for the
 * view, by rendering chat markdown and looking for spans over given substrings. The checks cover
 * emphasis, $[colour]…$ colouring, smileys, images, tables and links. spans() finds the first
 * occurrence of a substring and returns the spans of a type overlapping it; link() and color()
 * require exactly one. Clicking a link goes through the activity's started intents, and failure to
 * open one through the latest toast.
 */
package im.crisp.client.internal.markdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import im.crisp.client.R;
import im.crisp.client.internal.extension.SmileyPlugin;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.spans.EmphasisSpan;
import io.noties.markwon.core.spans.LinkSpan;
import io.noties.markwon.core.spans.StrongEmphasisSpan;
import io.noties.markwon.ext.tables.TableRowSpan;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableSpan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarkdownFactoryTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TextView view = new TextView(activity);
    private final Markwon markwon = MarkdownFactory.buildMarkwon(activity, view, Color.BLACK, Color.BLUE);

    /**
     * Only the first occurrence of part is checked, so test strings must place the wanted text
     * before any repeat of it.
     */
    private <T> T[] spans(Spanned text, String part, Class<T> type) {
        int start = text.toString().indexOf(part);
        assertTrue(part + " in " + text, start >= 0);
        return text.getSpans(start, start + part.length(), type);
    }

    private LinkSpan link(Spanned text, String part) {
        LinkSpan[] links = spans(text, part, LinkSpan.class);
        assertEquals(1, links.length);
        return links[0];
    }

    private int color(Spanned text, String part) {
        ForegroundColorSpan[] colors = spans(text, part, ForegroundColorSpan.class);
        assertEquals(1, colors.length);
        return colors[0].getForegroundColor();
    }

    @Test
    public void rendersChatTextAndOpensLinks() {
        Spanned text = markwon.toMarkdown("*hi* [site](https://a.example) $[red]warm$ $[#0000ff]cold[/#0000ff]$ :) ![pic](https://a.example/p.png)\n"
                + "next line\n\n| h |\n|---|\n| cell |\n\nsee https://b.example.com");
        // The text covers a named colour, a hex colour with a closing tag, a smiley, an image, a
        // single line break, a table and a bare URL.
        assertEquals(1, spans(text, "hi", EmphasisSpan.class).length);
        assertEquals(Color.RED, color(text, "warm"));
        assertEquals(Color.BLUE, color(text, "cold"));
        // The colour markers are removed, leaving "cold" followed by the original space and the
        // smiley text.
        assertTrue(text.toString().contains("cold :)"));
        assertEquals(1, spans(text, ":)", ImageSpan.class).length);
        assertEquals(1, spans(text, "pic", AsyncDrawableSpan.class).length);
        // A single newline stays a line break instead of being joined into the paragraph.
        assertTrue(text.toString().contains("\nnext line"));
        // Two rows: the header and the one cell row.
        assertEquals(2, text.getSpans(0, text.length(), TableRowSpan.class).length);
        assertEquals("https://b.example.com", link(text, "https://b.example.com").getLink());

        // Clicking a link starts an ACTION_VIEW intent with the link's URL.
        link(text, "site").onClick(view);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://a.example", opened.getDataString());
    }

    @Test
    public void unknownColourStaysText() {
        // A colour name that isn't recognised, and a closing tag that doesn't match the opening
        // one, leave the text unchanged with no colour span.
        Spanned text = markwon.toMarkdown("$[nocolour]a$ $[nocolour]b[/nocolour]$ $[red]c[/blue]$");
        assertEquals("$[nocolour]a$ $[nocolour]b[/nocolour]$ $[red]c[/blue]$", text.toString().trim());
        assertEquals(0, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void colorTagWinsOverColorNode() {
        // A matching closing tag is consumed, so only "hot" is left, coloured red.
        Spanned text = markwon.toMarkdown("$[red]hot[/red]$");
        assertEquals("hot", text.toString().trim());
        assertEquals(Color.RED, color(text, "hot"));
    }

    @Test
    public void dollarWithoutSyntaxStaysDollar() {
        // Dollars without the $[…] syntax stay literal, even inside bold.
        Spanned text = markwon.toMarkdown("it costs $5, **$10** and $");
        assertEquals("it costs $5, $10 and $", text.toString().trim());
        assertEquals(1, spans(text, "$10", StrongEmphasisSpan.class).length);
    }

    @Test
    public void wrapsImagesInLinksOnlyWhenEnabled() {
        String image = "![pic](https://a.example/p.png)";
        assertEquals(0, spans(markwon.toMarkdown(image), "pic", LinkSpan.class).length);
        // With the plugin created with enabled set to true, images get a link to their own URL;
        // the default instance adds none.
        Markwon enabled = Markwon.builder(activity).usePlugin(SmileyPlugin.createWithEnabled(activity, true)).build();
        assertEquals("https://a.example/p.png", link(enabled.toMarkdown(image), "pic").getLink());
    }

    @Test
    public void videoGetsPlayButton() {
        // A video URL draws one bitmap, the play button, over the image; a picture URL draws none.
        assertEquals(1, drawnBitmaps("https://a.example/clip.mp4"));
        assertEquals(0, drawnBitmaps("https://a.example/p.png"));
    }

    private int drawnBitmaps(String destination) {
        AsyncDrawable drawable = spans(markwon.toMarkdown("![media](" + destination + ")"), "media", AsyncDrawableSpan.class)[0].getDrawable();
        // The gray ColorDrawable result draws without drawBitmap, so only bitmaps drawn on top of
        // it are counted.
        drawable.setResult(new ColorDrawable(Color.GRAY));
        drawable.setBounds(0, 0, 200, 100);
        List<Bitmap> drawn = new ArrayList<>();
        // Robolectric's legacy graphics draw a BitmapDrawable at a point, the real ones into a rect
        drawable.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(bitmap);
            }
        });
        return drawn.size();
    }

    @Test
    public void linkNoAppCanOpenShowsToast() {
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // click shows the open-failure toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        link(markwon.toMarkdown("[site](https://a.example)"), "site").onClick(view);
        assertEquals(activity.getString(R.string.crisp_link_open_failure), ShadowToast.getTextOfLatestToast());
    }
}
