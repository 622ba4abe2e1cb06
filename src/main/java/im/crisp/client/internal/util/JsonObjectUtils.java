/*
 * Holds the shared Gson used to map relay frames to event objects, plus in-place helpers that copy
 * members into, test and empty a JsonObject. None of the helpers returns a new object: merge and
 * clear change the object passed to them.
 */
package im.crisp.client.internal.util;

import androidx.annotation.NonNull;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.crisp.client.internal.events.InboundEvent;

import java.util.ArrayList;
import java.util.Map;

public final class JsonObjectUtils {

    /**
     * The Gson of the relay's frames: field names in snake case (sessionId is "session_id").
     */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            // An event's name is its frame's "event", not a data field (SettingsEvent has a "name").
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Every field declared by InboundEvent itself is skipped, including when a
                    // subclass is written or read, so only the subclass's own fields map to frame
                    // data.
                    return f.getDeclaringClass() == InboundEvent.class;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    private JsonObjectUtils() {
    }

    /**
     * Copies every member of source into target, replacing members of the same name.
     */
    public static void merge(@NonNull JsonObject source, @NonNull JsonObject target) {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            // Each value is deep-copied, so later changes to source never show up in target. For a
            // source of {"a":1} and a target of {"a":0,"b":2}, the target becomes {"a":1,"b":2}.
            target.add(entry.getKey(), entry.getValue().deepCopy());
        }
    }

    public static boolean isEmpty(@NonNull JsonObject object) {
        return object.size() == 0;
    }

    public static void clear(@NonNull JsonObject object) {
        // The loop walks a copy of the key set, because removing members while iterating the
        // object's own keys would break that iteration.
        for (String key : new ArrayList<>(object.keySet())) {
            object.remove(key);
        }
    }
}
