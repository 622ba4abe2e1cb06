/*
 * Turns typed smileys into image spans. A static table maps each smiley to a drawable name suffix,
 * and a single regex built from that table finds them all. getSmileySpans resolves each match to a
 * drawable, sized by whether the smiley is the whole message. The table and pattern are built once
 * when the class loads, and the private constructor keeps the class from being instantiated.
 */
package im.crisp.client.internal.smiley;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import im.crisp.client.internal.util.ResourceUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the text smileys typed in a message and gives the image span of each.
 */
public final class ConnectionEvent {
    /**
     * Each smiley as typed, and the crisp_smiley_* drawable that shows it. Longer smileys come
     * before those they start with.
     */
    private static final Map<String, String> SMILEYS = new LinkedHashMap<>();
    private static final Pattern PATTERN;

    static {
        SMILEYS.put(">:(", "angry");
        SMILEYS.put(":'(", "crying");
        SMILEYS.put(":-)", "smallsmile");
        SMILEYS.put(":)", "smallsmile");
        SMILEYS.put(":-D", "bigsmile");
        SMILEYS.put(":D", "bigsmile");
        SMILEYS.put("xD", "laughing");
        SMILEYS.put("XD", "laughing");
        SMILEYS.put(";-)", "winking");
        SMILEYS.put(";)", "winking");
        SMILEYS.put(":-(", "sad");
        SMILEYS.put(":(", "sad");
        SMILEYS.put(":P", "tongue");
        SMILEYS.put(":p", "tongue");
        SMILEYS.put(":O", "surprised");
        SMILEYS.put(":o", "surprised");
        SMILEYS.put(":/", "confused");
        SMILEYS.put("B-)", "cool");
        SMILEYS.put("^^", "blushing");
        SMILEYS.put(":$", "embarrased");
        SMILEYS.put(":S", "sick");
        SMILEYS.put("<3", "heart");
        SMILEYS.put("(y)", "thumbsup");
        StringBuilder alternatives = new StringBuilder();
        for (String smiley : SMILEYS.keySet()) {
            // Pattern.quote makes characters such as (, ), ^ and $ literal. Regex alternation
            // takes the first alternative that fits, which is why the table's order matters.
            alternatives.append(alternatives.length() == 0 ? "" : "|").append(Pattern.quote(smiley));
        }
        // A smiley stands alone: after a space or the start, before a space, punctuation or the end.
        PATTERN = Pattern.compile("(?<=^|\\s)(" + alternatives + ")(?=$|\\s|[.,!?])");
    }

    private ConnectionEvent() {
    }

    /**
     * length is the length of the whole message, trimmed: a message that is only the smiley shows
     * it at 40dp, a smiley among other text at 20dp. Offsets are relative to text.
     */
    @NonNull
    public static List<SmileySpan> getSmileySpans(@NonNull Context context, @NonNull String text, int length) {
        List<SmileySpan> spans = new ArrayList<>();
        Matcher matcher = PATTERN.matcher(text);
        // The lookarounds consume nothing, so in "ok :) :D" both smileys are found even though
        // they share the space between them.
        while (matcher.find()) {
            String smiley = matcher.group(1);
            // An id of 0 is treated as no drawable, and that smiley is skipped and stays plain
            // text.
            int id = ResourceUtils.getDrawableId(context, "crisp_smiley_" + SMILEYS.get(smiley));
            Drawable drawable = id != 0 ? ResourcesCompat.getDrawable(context.getResources(), id, null) : null;
            if (drawable != null) {
                // Example: for ":)" with length 2, 2 <= 2 gives 40dp; for "ok :)" with length 5,
                // the smiley gets 20dp.
                int px = ResourceUtils.dpToPx(context, length <= smiley.length() ? 40 : 20);
                drawable.setBounds(0, 0, px, px);
                // Group 1 offsets cover only the smiley, not the lookaround context.
                // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span.
                spans.add(new SmileySpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(1), matcher.end(1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));
            }
        }
        return spans;
    }
}
