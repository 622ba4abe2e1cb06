/*
 * Choice-list message content: a question text and options, each with a value, a label, a selected
 * flag and an optional link or frame action. select keeps at most one option selected, and
 * isPending reports whether none is selected yet. Gson fills it through the private constructors,
 * while the public ones build local pickers.
 */
package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class PickerContent extends MessageContent {

    public static final class PickerOption implements Serializable {

        public static final class OptionAction implements Serializable {

            public enum Type {
                @SerializedName("link") LINK,
                @SerializedName("frame") FRAME
            }

            private Type type;

            /**
             * The address the action opens.
             */
            private String target;

            public Type getType() {
                return type;
            }

            public String getTarget() {
                return target;
            }
        }

        private String value;

        private String label;

        private boolean selected;

        @Nullable
        private OptionAction action;

        private PickerOption() {
        }

        /**
         * A new option starts unselected and without an action.
         */
        public PickerOption(@NonNull String value, @NonNull String label) {
            this.value = value;
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }

        @Nullable
        public OptionAction getAction() {
            return action;
        }
    }

    private String text;

    private ArrayList<PickerOption> choices = new ArrayList<>();

    private PickerContent() {
    }

    /**
     * Copies the given list, so later changes to the caller's list leave the picker alone.
     */
    public PickerContent(@NonNull String text, @NonNull List<PickerOption> choices) {
        this.text = text;
        this.choices = new ArrayList<>(choices);
    }

    public String getText() {
        return text;
    }

    @NonNull
    public List<PickerOption> getChoices() {
        // Returns the live list; adding or removing here changes what select and isPending see.
        return choices;
    }

    public boolean isSelected(@NonNull PickerOption option) {
        return option.selected;
    }

    /**
     * Selects the option alone.
     */
    public void select(@NonNull PickerOption option) {
        for (PickerOption choice : choices) {
            // Compared by identity: the option must be the very instance from choices, otherwise
            // every choice ends up deselected.
            choice.selected = choice == option;
        }
    }

    @Override
    public boolean isPending() {
        // With no options, or none selected, the picker still waits for an answer.
        for (PickerOption choice : choices) {
            if (choice.selected) {
                return false;
            }
        }
        return true;
    }
}
