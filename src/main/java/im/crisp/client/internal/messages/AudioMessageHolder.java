/*
 * Renders an audio message bubble driven by the shared AudioPlayer. It has a play/pause button, a
 * seek bar that only displays progress, a playback speed toggle and a duration label. bind stores
 * the audio URI and duration and resets speed and controls. attach registers this holder as the
 * player's listener for that URI and wires the buttons, and detach undoes both, so attach must
 * come after bind. Player callbacks update which controls are enabled, the seek bar, and whether
 * the speed button or the duration label is visible. setMine recolors the bubble depending on
 * whether the message is the user's own.
 */
package im.crisp.client.internal.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.content.AudioContent;
import im.crisp.client.internal.display.TextFormatter;
import im.crisp.client.internal.display.ThemeUtils;
import im.crisp.client.internal.utils.AudioPlayer;
import im.crisp.client.internal.utils.Colors;
import im.crisp.client.internal.util.ResourceUtils;

final class AudioMessageHolder
extends MessageRowViewHolder
implements AudioPlayer.Listener {

    /**
     * Speeds cycle ONE, ONE_HALF, TWO and back to ONE. value is the multiplier passed to the
     * player.
     */
    private enum PlaybackSpeed {
        ONE(1f),
        ONE_HALF(1.5f),
        TWO(2f);

        private final float value;

        PlaybackSpeed(final float value) {
            this.value = value;
        }

        @StringRes
        private int getText(@NonNull final Context context) {
            // The label string is looked up by name at runtime. Any constant other than ONE_HALF
            // or TWO falls back to the 1x label.
            final String stringName;
            switch (this) {
                case ONE_HALF: stringName = "crisp_sdk_audio_speed_1.5"; break;
                case TWO: stringName = "crisp_sdk_audio_speed_2"; break;
                default: stringName = "crisp_sdk_audio_speed_1";
            }
            return ResourceUtils.getStringResId(context, stringName);
        }

        private static PlaybackSpeed next(@NonNull final PlaybackSpeed current) {
            switch (current) {
                case ONE: return ONE_HALF;
                case ONE_HALF: return TWO;
                default: return ONE;
            }
        }
    }

    @NonNull
    private final MaterialCardView contentCard;

    @NonNull
    private final MaterialButton playButton;

    @NonNull
    private final AppCompatSeekBar seekBar;

    @NonNull
    private final MaterialButton speedButton;

    @NonNull
    private final TextView durationText;

    private static final float DISABLED_FOREGROUND_ALPHA = 0.38f;
    private static final float DISABLED_ALPHA = 0.12f;

    /**
     * This is the key the player uses to track this message. bind sets it, and attach, detach and
     * every player call use it.
     */
    private Uri audioUri;

    /**
     * Whole seconds taken from the content. When it is zero, showProgress shows any real progress
     * as a full bar.
     */
    private int durationSeconds;

    private PlaybackSpeed speed = PlaybackSpeed.ONE;

    private void showDuration(long durationMillis) {
        durationText.setText(TextFormatter.formatDuration(durationMillis));
    }

    private void showProgress(final long progressMillis) {
        int progress;
        // -1 resets the progress
        if (progressMillis != -1L) {
            if (durationSeconds > 0) {
                // Progress as a percentage of the duration. For example, 4500 ms into a 9 s clip
                // gives 450000 / 9000 = 50.
                progress = (int) ((progressMillis * 100) / (durationSeconds * 1000));
            } else {
                progress = 100;
            }
        } else {
            progress = 0;
        }

        // The animated setProgress overload exists only from API 24 (N), so older devices jump
        // without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            seekBar.setProgress(progress, true);
        } else {
            seekBar.setProgress(progress);
        }
    }

    @Override
    public void onLoaded() {
        setControlsEnabled(true);
    }

    @Override
    public void onProgress(final long progressMillis) {
        showProgress(progressMillis);
    }

    @Override
    public void onReleased() {
        // A release is handled like a stop: the button is unchecked, the duration shows again and
        // the bar resets.
        onStop();
    }

    @Override
    public void onLoading() {
        setControlsEnabled(false);
    }

    private void applyColors(@NonNull Context context, final boolean mine) {
        // The base theme is applied first, and the colors below then override it for this bubble.
        applyTheme(context);

        ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
        int onSurface = themeColor.getShade900(context);
        int onPrimary = themeColor.getReverse(context);
        int primary = themeColor.getRegular(context);

        Resources resources = context.getResources();
        int mainColorOnPrimary = resources.getColor(R.color.crisp_sdk_chat_messages_audio_mine_foreground);
        // Own messages sit on the surface-variant color and other messages on the primary color.
        // Each tint list below lists the enabled state first, then a catch-all disabled color
        // faded with the alpha constants.
        int backgroundColor = resources.getColor(R.color.crisp_sdk_surfaceVariant);

        // Background
        contentCard.setCardBackgroundColor(mine ? backgroundColor : primary);

        // Primary button tints
        ColorStateList iconColors = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{
                        onPrimary,
                        Colors.withAlpha(onPrimary, DISABLED_FOREGROUND_ALPHA)
                }
        );
        playButton.setIconTint(iconColors); // play icon
        speedButton.setTextColor(iconColors); // speed text

        // Secondary button tints
        ColorStateList tintColors = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{
                        mine ? primary : onSurface,
                        Colors.withAlpha(mine ? primary : onSurface, DISABLED_ALPHA)
                }
        );
        // Button backgrounds, progress and thumb swap with ownership: primary on own messages, the
        // shade-900 color otherwise. When disabled they fade to 12% alpha.
        playButton.setBackgroundTintList(tintColors);
        speedButton.setBackgroundTintList(tintColors);

        seekBar.setProgressTintList(tintColors); // passed progress
        seekBar.setThumbTintList(tintColors); // seek thumb

        // Track and duration tints
        ColorStateList textColor = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},
                        new int[]{},
                },
                new int[]{
                        mine ? mainColorOnPrimary : onPrimary,
                        Colors.withAlpha(mine ? mainColorOnPrimary : onPrimary, DISABLED_FOREGROUND_ALPHA)
                }
        );
        // The remaining track and the duration text share one list, so they fade together when the
        // controls are disabled.
        seekBar.setProgressBackgroundTintList(textColor); // remaining progress
        durationText.setTextColor(textColor);
    }

    /**
     * Called with false while the player loads, and with true once it has loaded or when the
     * holder is rebound.
     */
    private void setControlsEnabled(final boolean enabled) {
        playButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        speedButton.setEnabled(enabled);
    }

    /**
     * Returning true consumes every touch, so the user cannot drag the bar; it only shows playback
     * progress.
     */
    private static boolean onSeekBarTouch(View v, MotionEvent event) {
        // Disable seek listener
        return true;
    }

    private void onSpeedClick(@NonNull final View button) {
        // The label advances locally first, then the new multiplier is sent to the player for this
        // URI.
        final PlaybackSpeed newSpeed = PlaybackSpeed.next(speed);
        setSpeed(newSpeed);
        Context context = itemView.getContext();
        AudioPlayer.getInstance(context).setSpeed(audioUri, newSpeed.value);
    }

    /**
     * Programmatic setChecked calls from the player callbacks also reach this listener while it is
     * bound.
     */
    private void onPlayCheckedChanged(@NonNull final MaterialButton button, final boolean isPlaying) {
        final Context context = itemView.getContext();
        AudioPlayer audioPlayer = AudioPlayer.getInstance(context);
        if (isPlaying) {
            // Play
            audioPlayer.play(audioUri, this, speed.value);
        } else {
            // Pause
            audioPlayer.pause(audioUri);
        }
    }

    private void bindControls() {
        playButton.addOnCheckedChangeListener(this::onPlayCheckedChanged);
        speedButton.setOnClickListener(this::onSpeedClick);
    }

    /**
     * This removes every checked listener on the button, not only the one added in bindControls.
     */
    private void unbindControls() {
        playButton.clearOnCheckedChangeListeners();
        speedButton.setOnClickListener(null);
    }

    void bind(@NonNull final AudioContent audioContent) {
        audioUri = Uri.parse(audioContent.getUrl().toString());
        durationSeconds = audioContent.getDuration();

        // Each bind starts at 1x with controls enabled, whatever a previous message left on this
        // recycled holder.
        setSpeed(PlaybackSpeed.ONE);
        setControlsEnabled(true);
        // Shows the full length before playback; for example, 42 s becomes 42000 ms. The long
        // literal keeps the product in long arithmetic.
        showDuration(durationSeconds * 1000L);
    }

    private void setSpeed(@NonNull final PlaybackSpeed newSpeed) {
        speed = newSpeed;
        speedButton.setText(newSpeed.getText(itemView.getContext()));
    }

    @Override
    void setMine(final boolean mine) {
        super.setMine(mine);
        Context context = itemView.getContext();
        // Colors depend on ownership, so they are applied here rather than in the constructor.
        applyColors(context, mine);
    }

    @SuppressLint("ClickableViewAccessibility")
    AudioMessageHolder(@NonNull final View itemView) {
        super(itemView);
        contentCard = itemView.findViewById(R.id.crisp_sdk_message_content);
        playButton = itemView.findViewById(R.id.crisp_sdk_audio_control_state);
        seekBar = itemView.findViewById(R.id.crisp_sdk_audio_seek);
        // Disable seek listener
        seekBar.setOnTouchListener(AudioMessageHolder::onSeekBarTouch);
        speedButton = itemView.findViewById(R.id.crisp_sdk_audio_control_speed);
        // Sets the bottom padding equal to the top padding and keeps the left and right padding.
        speedButton.setPadding(
                speedButton.getPaddingLeft(),
                speedButton.getPaddingTop(),
                speedButton.getPaddingRight(),
                speedButton.getPaddingTop()
        );
        durationText = itemView.findViewById(R.id.crisp_sdk_audio_duration);
    }

    void attach() {
        // Registering uses the URI stored by bind, so bind must run first.
        AudioPlayer.getInstance(itemView.getContext()).register(audioUri, this);
        bindControls();
    }

    void detach() {
        // Controls are unbound before unregistering, so no click reaches the player after this
        // holder stops listening.
        unbindControls();
        AudioPlayer.getInstance(itemView.getContext()).unregister(audioUri, this);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        playButton.setChecked(isPlaying);
        // While audio plays, the speed button takes the duration label's place. INVISIBLE keeps
        // the layout space of whichever view is hidden.
        durationText.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
        speedButton.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onStop() {
        playButton.setChecked(false);
        speedButton.setVisibility(View.INVISIBLE);
        durationText.setVisibility(View.VISIBLE);
        // -1 sets the bar back to zero.
        showProgress(-1L);
    }
}
