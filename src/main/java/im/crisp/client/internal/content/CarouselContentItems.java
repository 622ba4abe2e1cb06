/*
 * Carousel message content: an intro text and a list of targets, each a card with title,
 * description, optional image and a list of link actions. Gson fills the nested classes from JSON.
 */
package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class CarouselContentItems extends MessageContent {

    public static final class Target implements Serializable {

        public static final class Action implements Serializable {

            private String label;

            private String url;

            public String getLabel() {
                return label;
            }

            public String getUrl() {
                return url;
            }
        }

        private String title;

        private String description;

        @Nullable
        private String image;

        /**
         * Starts empty so getActions gives an empty list, not null, when the JSON has no actions;
         * callers get this list itself.
         */
        private ArrayList<Action> actions = new ArrayList<>();

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        @Nullable
        public String getImage() {
            return image;
        }

        @NonNull
        public List<Action> getActions() {
            return actions;
        }
    }

    private String text;

    /**
     * Starts empty for the same reason; getTargets hands out this list itself, not a copy.
     */
    private ArrayList<Target> targets = new ArrayList<>();

    public String getText() {
        return text;
    }

    @NonNull
    public List<Target> getTargets() {
        return targets;
    }
}
