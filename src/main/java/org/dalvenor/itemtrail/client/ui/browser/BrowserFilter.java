/*
 * Decides which trail entries the browser shows. Each constant answers includes for one trail,
 * next cycles through the constants in declaration order, and label builds the button text by
 * nesting the constant's own translation inside a shared filter key.
 */
package org.dalvenor.itemtrail.client.ui.browser;

import java.time.Duration;
import java.time.Instant;

import net.minecraft.network.chat.Component;

import org.dalvenor.itemtrail.client.trail.TrailEntryView;
import org.dalvenor.itemtrail.client.ui.presentation.TrailText;
import org.dalvenor.itemtrail.core.Confidence;

/**
 * Quick filter applied to loaded trail summaries before they reach the list widget.
 */
enum BrowserFilter {
    ALL("screen.itemtrail.filter.all") {
        @Override
        boolean includes(TrailEntryView trail) {
            return true;
        }
    },
    PINNED("screen.itemtrail.filter.pinned") {
        @Override
        boolean includes(TrailEntryView trail) {
            return trail.pinned();
        }
    },
    PROBLEMATIC("screen.itemtrail.filter.problematic") {
        @Override
        boolean includes(TrailEntryView trail) {
            // Both ambiguous and lost confidence count as problematic; every other confidence
            // value is left out.
            return trail.confidence() == Confidence.AMBIGUOUS || trail.confidence() == Confidence.LOST;
        }
    },
    RECENT("screen.itemtrail.filter.recent") {
        @Override
        boolean includes(TrailEntryView trail) {
            Instant lastSeen = TrailText.lastSeen(trail);
            // toHours truncates, so a trail seen 23 h 59 min ago still passes while one seen
            // exactly 24 h ago does not.
            return lastSeen != Instant.EPOCH && Duration.between(lastSeen, Instant.now()).toHours() < 24L;
        }
    };

    private final String translationKey;

    BrowserFilter(String translationKey) {
        this.translationKey = translationKey;
    }

    abstract boolean includes(TrailEntryView trail);

    BrowserFilter next() {
        BrowserFilter[] filters = values();
        // Wraps around: from RECENT (ordinal 3) the index is 4 % 4 = 0, giving ALL.
        return filters[(ordinal() + 1) % filters.length];
    }

    Component label() {
        return Component.translatable("screen.itemtrail.filter", Component.translatable(translationKey));
    }
}
