/*
 * Drives the chat SDK end to end inside Robolectric. main runs the single run method through
 * JUnitCore; run starts the local relay, configures the first website, opens ChatActivity, waits
 * for the session, then replays a lines file. Operator lines go verbatim to the relay's command
 * input, and visitor lines go through visitor, which acts on views located by find and clicked by
 * tap. After every line, settle drives the main looper until pending messages drain and the
 * printed state stops changing, and show prints rows and open. The activity field is set once in
 * run and every instance helper reads views through it, so none of them may run before it is
 * built.
 */
package im.crisp.client.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.config.Settings;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.ui.ChatFragment;
import im.crisp.client.internal.ui.ContentFragment;
import im.crisp.client.internal.ui.HeaderFragment;
import im.crisp.client.internal.utils.MessageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import relay.Relay;

/**
 * The start (README.md, "Start"): the app's part of the SDK, with Robolectric as the host. It starts the relay
 * stand-in (stubs/relay) on 127.0.0.1, configures the first website of its data file, points the relay and image
 * settings at it, opens ChatActivity and lets it join. Then it plays a lines file: operator lines go to the stand-in
 * as its standard input takes them; "visitor" lines act through the screen:
 * <pre>
 *   visitor text WORDS        sends a text message (the bus's public call: the screen has no text input)
 *   visitor tap LABEL         taps the shown view with this text (a picker option), or with @name the view of this id;
 *                             as a touch does, the nearest clickable view from it up takes the click
 *   visitor type @name WORDS  sets the text of the shown text box of this id, as the keyboard would
 *   visitor image NAME        taps the image row of this file name
 *   visitor channel N         taps channel button N (from 1), the row scrolled to it first
 *   visitor rate N [WORDS]    taps Rate unless the rating panel is open, then star N, types WORDS and submits
 *   visitor wait SECONDS      keeps the main looper running for this long (real time: the bus's timers run on it)
 *   visitor back              presses the back key
 * </pre>
 * After each line it prints the chat list (a row a line: kind, author, text or file name, status) and what is
 * open; at the end it writes a PNG of the screen. Not a test: {@code ./start [LINES-FILE]} runs it, mvn test does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ChatExample {

    /**
     * Root of the relay's data: websites.json, the files folder of served clips and the default
     * lines file all resolve against it, relative to the working directory.
     */
    private static final Path DATA = Paths.get("stubs/relay");
    /**
     * Indexed by rating minus one, so "rate 1" taps the first star and "rate 5" the last; a rating
     * outside 1 to 5 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] STARS = {R.id.crisp_sdk_feedback_star_1, R.id.crisp_sdk_feedback_star_2,
            R.id.crisp_sdk_feedback_star_3, R.id.crisp_sdk_feedback_star_4, R.id.crisp_sdk_feedback_star_5};

    /**
     * Built in run only after the relay and settings are in place.
     */
    private ChatActivity activity;

    public static void main(String[] args) {
        // The test runner passes no arguments, so the lines file path reaches run through a system
        // property; without an argument the data folder's example-lines.txt is used.
        System.setProperty("example.lines", args.length > 0 ? args[0] : DATA.resolve("example-lines.txt").toString());
        // Runs just the run method under the RobolectricTestRunner the class annotation selects,
        // so the Android environment is set up exactly as for a test.
        Result result = new JUnitCore().run(Request.method(ChatExample.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when run finished without a failure or thrown exception, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("example.lines")), StandardCharsets.UTF_8);
        // Port 0 lets the relay pick a free port; its URLs are read back from the relay below
        // rather than assumed.
        Relay relay = Relay.start(0, DATA);
        // The website id is the first key of the top-level object in websites.json, so that file's
        // first entry decides which website the chat joins.
        String website = JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve("websites.json")),
                StandardCharsets.UTF_8)).getAsJsonObject().keySet().iterator().next();
        // Stores the website and creates the MessageCache instance that settle, show and positions
        // read from here on.
        Crisp.configure(RuntimeEnvironment.getApplication(), website);
        // The WebSocket URL the bus connects to and the HTTP base for images and files both point
        // at the local relay.
        Settings.setRelayUrl(relay.getUrl());
        Settings.setImageUrl(relay.getHttpUrl());
        // Robolectric's MediaPlayer decodes nothing: it is told the length of each WAV clip that the stand-in serves.
        try (DirectoryStream<Path> clips = Files.newDirectoryStream(DATA.resolve("files"), "*.wav")) {
            for (Path clip : clips) {
                // WAV header fields are little-endian.
                ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(clip)).order(ByteOrder.LITTLE_ENDIAN);
                // Keyed by the relay's HTTP base plus files/ plus the file name. In the canonical
                // 44-byte header the int at 40 is the data size and the int at 28 the byte rate,
                // so 88200 bytes at 44100 bytes/s gives 88200 * 1000 / 44100 = 2000 ms; the 1000L
                // keeps the product from overflowing int.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(relay.getHttpUrl() + "files/" + clip.getFileName()),
                        new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0));
            }
        }
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before settle starts stepping.
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Waits until the cache holds a session, that is, until the relay answered the join; after
        // 5 s it gives up and the next line prints not joined.
        settle(() -> MessageCache.getInstance().getSession() != null);
        MessageCache cache = MessageCache.getInstance();
        System.out.println(cache.getSession() == null ? "not joined" : "joined session " + cache.getSession().getSessionId()
                + " of website " + website + " (" + cache.getSettings().getWebsiteName() + ") on " + relay.getUrl());
        show();
        for (String line : lines) {
            // Blank lines and lines starting with # are skipped; a line with spaces before its #
            // is not skipped and goes to the relay.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Only the exact prefix "visitor " with its space selects a screen action; anything
            // else, including a bare "visitor", is sent to the relay as is and its reply printed.
            if (line.startsWith("visitor ")) {
                visitor(line.substring(8).trim());
            } else {
                System.out.println(relay.command(line));
            }
            // Waits for the cache's pending messages to empty as well as for the screen to stop
            // changing; after 5 s it moves on and prints whatever state it reached.
            settle(() -> cache.getPendingMessages().isEmpty());
            show();
        }
        // Drawn after the last line has settled, so the PNG shows the final screen.
        Bitmap bitmap = screen();
        File png = new File("target/start-screen.png").getAbsoluteFile();
        // Creates target when it is missing; the PNG is overwritten on every run.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
        relay.shutdown();
    }

    private void visitor(String action) throws InterruptedException {
        // Splits off the first word only, so the argument keeps its inner spaces: "text hello
        // there" gives action text and argument "hello there".
        String[] words = action.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        // Read before acting, so index i matches adapter position i as the list stood when the
        // line began.
        List<ChatMessage> messages = positions();
        RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
        switch (words[0]) {
            case "text":
                CrispBus.getInstance().sendMessageAndSync(ChatMessage.fromUserContent(new TextContent(arg)));
                return;
            case "tap":
                // Looked up even for plain labels, where it goes unused; the @ prefix picks the
                // predicate, so "tap Yes" matches a text view reading exactly Yes and "tap @send"
                // the view whose id is send.
                int id = id(arg);
                tap(find(arg.startsWith("@") ? view -> view.getId() == id : view -> arg.equals(text(view))));
                return;
            case "type":
                // The first word is the box's @name and the rest is its new text; with no text the
                // box is emptied.
                String[] type = arg.split("\\s+", 2);
                int box = id(type[0]);
                // Only a shown EditText with that id qualifies, so another view carrying the same
                // id is passed over.
                View input = find(view -> view.getId() == box && view instanceof EditText);
                if (input == null) {
                    System.out.println("nothing to type into");
                } else {
                    ((EditText) input).setText(type.length > 1 ? type[1] : "");
                }
                return;
            case "image":
                // Every row whose file name or animation URL matches is tapped, not just the
                // first; date rows are null and skipped.
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i) != null && arg.equals(fileName(messages.get(i)))) {
                        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                        // A matching row that is not laid out has no holder, so the line prints
                        // nothing to tap; the list is not scrolled to it.
                        tap(row != null ? row.itemView.findViewById(R.id.crisp_sdk_image_message) : null);
                    }
                }
                return;
            case "channel":
                RecyclerView buttons = activity.findViewById(R.id.crisp_sdk_channels_recycler);
                // Buttons are numbered from 1 in the line but from 0 in the adapter, so "channel
                // 2" taps position 1.
                int n = Integer.parseInt(arg) - 1;
                if (buttons != null) {
                    // A holder exists only for laid-out positions, so the list scrolls first and
                    // step runs the looper and draws so the layout happens before the lookup.
                    buttons.scrollToPosition(n);
                    step();
                }
                RecyclerView.ViewHolder button = buttons != null ? buttons.findViewHolderForAdapterPosition(n) : null;
                tap(button != null ? button.itemView : null);
                return;
            case "rate":
                String[] rate = arg.split("\\s+", 2);
                // The submit button exists only while the rating panel is open; otherwise the
                // chat's Rate label is tapped first to open it.
                if (activity.findViewById(R.id.crisp_sdk_feedback_submit) == null) {
                    String label = activity.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_pick_rate);
                    tap(find(view -> label.equals(text(view))));
                    // An always-true condition: settle then only waits until the screen has stayed
                    // unchanged for 300 ms, so the panel's stars are in place.
                    settle(() -> true);
                }
                // "rate 4 great" taps the fourth star, then types great into the comment box.
                tap(activity.findViewById(STARS[Integer.parseInt(rate[0]) - 1]));
                EditText comment = activity.findViewById(R.id.crisp_sdk_feedback_input_edittext);
                // When there is no comment box the words are dropped and submit is still tapped.
                if (comment != null) {
                    comment.setText(rate.length > 1 ? rate[1] : "");
                }
                tap(activity.findViewById(R.id.crisp_sdk_feedback_submit));
                return;
            case "back":
                // Goes through the dispatcher, so any registered back callback gets the press
                // before the default of finishing the activity.
                activity.getOnBackPressedDispatcher().onBackPressed();
                return;
            case "wait":
                // Fractional seconds are allowed: "wait 1.5" runs for 1500 ms of wall time.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                // Each pass advances the looper clock by 50 ms and sleeps 20 ms of real time, so
                // frames posted from the socket thread and scheduled timers both get handled.
                for (; System.currentTimeMillis() < end; Thread.sleep(20)) {
                    step();
                }
                return;
            default:
                System.out.println("unknown visitor action: " + words[0]);
        }
    }

    /**
     * The id of a view named as @name (0 where none is).
     */
    private int id(String name) {
        return activity.getResources().getIdentifier(name.replaceFirst("^@", ""), "id", activity.getPackageName());
    }

    private static void tap(View view) {
        if (view == null) {
            System.out.println("nothing to tap");
        } else {
            // Climbs to the nearest clickable ancestor, as a touch would deliver the click; if
            // none is clickable, the click goes to the topmost view reached.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
            // Runs every task due now on the main looper so the click's effects land before the
            // caller continues; the clock is not advanced.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(View view) {
        // Null for views that are not text views, so a label predicate never matches them.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private static String fileName(ChatMessage message) {
        // The name an image line refers to: a file's name, or an animation's URL as a string;
        // other content gives null.
        return message.getContent() instanceof FileContent ? ((FileContent) message.getContent()).getName()
                : message.getContent() instanceof AnimationContent ? String.valueOf(((AnimationContent) message.getContent()).getUrl())
                : null;
    }

    /**
     * The first shown view that matches, in every window (the activity's and its dialogs').
     */
    private static View find(Predicate<View> match) {
        // Starts from the root of every window in the process, read from WindowManagerGlobal's
        // private mViews list, so dialog windows are searched too; it is copied so the queue can
        // be consumed.
        List<View> queue = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        while (!queue.isEmpty()) {
            // Breadth first: shallower views win, and roots earlier in the list win over later
            // ones.
            View view = queue.remove(0);
            // A match that is not shown is skipped, but its children are still searched.
            if (match.test(view) && view.isShown()) {
                return view;
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                queue.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Runs the main looper until done holds and the list and what is open stay the same for 300 ms (5 s at most).
     */
    private void settle(BooleanSupplier done) throws InterruptedException {
        // last is the state seen on the previous pass; still is when that state last changed or
        // done last failed.
        String last = null;
        long still = 0;
        // The 5 s limit is wall time; when it runs out the method returns with no error, and the
        // caller cannot tell it timed out.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            step();
            String now = rows() + open();
            // Any change, or done still false, restarts the quiet period. For example, a row
            // turning from sending to sent at 1 s delays the return to about 1.3 s.
            if (!now.equals(last) || !done.getAsBoolean()) {
                last = now;
                still = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - still >= 300) {
                return;
            }
        }
    }

    /**
     * Runs the main looper for 50 ms, then draws the screen as a device's frame would (a pager's scroll ends in draw).
     */
    private void step() {
        // Advances the looper clock by 50 ms, running everything posted or scheduled within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The bitmap is thrown away; the draw is done only for its side effects.
        screen();
    }

    /**
     * The screen as a device shows it: every shown window drawn where it stands, in order over the activity's.
     */
    private Bitmap screen() {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so any window reaching beyond it is clipped.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] at = new int[2];
        // Iterates a copy, so a window added or removed meanwhile does not disturb the walk.
        for (View root : new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"))) {
            if (root.isShown()) {
                // Each root is drawn at its own screen offset; save and restore keep one window's
                // translation from shifting the next, and later windows paint over earlier ones.
                root.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                root.draw(canvas);
                canvas.restore();
            }
        }
        return bitmap;
    }

    private void show() {
        System.out.print(rows());
        System.out.println("  open: " + open() + (activity.isFinishing() ? " (screen finishing)" : ""));
        // Takes the next intent the activity started and removes it from Robolectric's queue, so
        // each start is printed once, after the line that caused it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("  started: " + started.getAction() + " " + started.getDataString());
        }
    }

    /**
     * The cache's messages in the list's order, null for a date row.
     */
    private static List<ChatMessage> positions() {
        List<ChatMessage> messages = new ArrayList<>();
        for (Map.Entry<Date, ArrayList<ChatMessage>> group : MessageCache.getInstance().groupMessagesByDate().entrySet()) {
            // Every date group gets a header row, null here, except the two hidden dates, whose
            // messages follow with no header; rows relies on index i being adapter position i.
            if (!group.getKey().equals(MessageUtils.HIDDEN_DATE_PRIMARY) && !group.getKey().equals(MessageUtils.HIDDEN_DATE_SECONDARY)) {
                messages.add(null);
            }
            messages.addAll(group.getValue());
        }
        return messages;
    }

    private String rows() {
        RecyclerView list = activity.findViewById(R.id.crisp_sdk_fragment_messages);
        // Before the list and its adapter exist, the state is just (no list), which settle
        // compares like any other state.
        if (list == null || list.getAdapter() == null) {
            return "  (no list)\n";
        }
        List<ChatMessage> messages = positions();
        StringBuilder out = new StringBuilder();
        // Walks the adapter's count, not positions(); positions beyond positions() print with no
        // message data.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            ChatMessage message = i < messages.size() ? messages.get(i) : null;
            // Rows that are not laid out have no holder, so they show (off screen), plus the
            // cached text for a text message.
            String text = row != null ? texts(row.itemView) : "(off screen)" + (message != null
                    && message.getContent() instanceof TextContent ? " " + ((TextContent) message.getContent()).getText() : "");
            // Rows whose views show no text, such as an image, fall back to the file name or
            // animation URL.
            if (text.isEmpty() && message != null && fileName(message) != null) {
                text = fileName(message);
            }
            // The holder class name without a trailing Holder or ViewHolder is the row's kind: a
            // class named FooViewHolder prints Foo, and a missing holder prints ?.
            String kind = row != null ? row.getClass().getSimpleName().replaceAll("(View)?Holder$", "") : "?";
            // Date rows print -, the visitor's messages print visitor, and operator messages print
            // the author's nickname, or operator when no author is attached.
            String author = message == null ? "-" : message.isFromUser() ? "visitor"
                    : message.getAuthor() != null ? message.getAuthor().getNickname() : "operator";
            // Applies only to the visitor's messages and is checked in order: failed wins over
            // sending, and sending wins over read.
            String status = message == null || !message.isFromUser() ? "-"
                    : message.isFailed() ? "failed"
                    : MessageCache.getInstance().isPendingMessage(message.getFingerprint()) ? "sending"
                    : message.isRead() ? "sent, read" : "sent";
            // Appends each non-empty line of the row's own status area as shown, so the printout
            // can be compared with the cached status.
            ViewGroup shown = row != null ? row.itemView.findViewById(R.id.crisp_sdk_message_status) : null;
            for (int j = 0; shown != null && j < shown.getChildCount(); j++) {
                String line = texts(shown.getChildAt(j));
                status += line.isEmpty() ? "" : ", shows \"" + line + "\"";
            }
            // Fixed widths keep the columns aligned: kind is padded to 10 characters, author to 8.
            out.append(String.format("  %-10s %-8s %s  [%s]%n", kind, author, text, status));
        }
        return out.toString();
    }

    /**
     * The shown texts of a row (a checked button marked [x]), without the author and status lines.
     */
    private static String texts(View view) {
        // The nickname and status views are left out because rows prints them as separate columns;
        // hidden views count as empty.
        if (!view.isShown() || view.getId() == R.id.crisp_sdk_message_operator_nickname || view.getId() == R.id.crisp_sdk_message_status) {
            return "";
        }
        if (view instanceof TextView) {
            String text = text(view).replace('\n', ' ').trim();
            // A checked text view, such as a checked option, is prefixed [x].
            return view instanceof Checkable && ((Checkable) view).isChecked() ? "[x] " + text : text;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            // Puts " | " only between non-empty texts, so empty children never leave a doubled or
            // trailing separator.
            out.append(out.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
        }
        return out.toString();
    }

    /**
     * The dialogs and panels shown over the chat, and the web overlay.
     */
    private String open() {
        List<String> open = new ArrayList<>();
        // Walks the fragment tree from the activity's manager, depth first.
        open(activity.getSupportFragmentManager(), open);
        WebView overlay = activity.findViewById(R.id.crisp_sdk_chat_webview_web);
        // The web view counts only while shown; the last URL Robolectric recorded it loading is
        // printed.
        if (overlay != null && overlay.isShown()) {
            open.add("web overlay " + shadowOf(overlay).getLastLoadedUrl());
        }
        // Prints nothing when no dialog, panel or overlay is up, which keeps this part of settle's
        // state string steady.
        return open.isEmpty() ? "nothing" : String.join(", ", open);
    }

    private static void open(FragmentManager manager, List<String> open) {
        for (Fragment fragment : manager.getFragments()) {
            // The chat's own content, header and chat fragments are always present, so they are
            // left out; only other visible fragments are named.
            if (fragment.isVisible() && !(fragment instanceof ContentFragment || fragment instanceof HeaderFragment
                    || fragment instanceof ChatFragment)) {
                open.add(fragment.getClass().getSimpleName());
            }
            // Recurses into every added fragment, even a hidden one, because only isVisible
            // decides what gets named.
            if (fragment.isAdded()) {
                open(fragment.getChildFragmentManager(), open);
            }
        }
    }
}
