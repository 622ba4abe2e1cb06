/*
 * Holds the animations listed under NAME. There is no setter or public constructor, so only
 * reflective deserialization can fill results, and getResults returns that same mutable list.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.events.InboundEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Animations (GIFs) the visitor can send.
 */
public final class MediaAnimationListedEvent extends InboundEvent {

    public static final String NAME = "media:animation:listed";

    /**
     * Starts empty, so a payload without results still gives an empty list rather than null, as
     * long as the no-argument constructor builds the event.
     */
    private ArrayList<AnimationContent> results = new ArrayList<>();

    private MediaAnimationListedEvent() {
        super(NAME);
    }

    @NonNull
    public List<AnimationContent> getResults() {
        return results;
    }
}
