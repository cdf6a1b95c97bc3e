// Stand-in for AE2's MEStorage: storage that keys can be inserted into and extracted from.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

/** Every operation defaults to storing nothing, so an implementation overrides what it supports. */
public interface MEStorage {
    /** Returns the amount inserted. */
    default long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        return 0L;
    }

    /** Returns the amount extracted. */
    default long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return 0L;
    }

    /** Adds everything stored to the counter. */
    default void getAvailableStacks(KeyCounter out) {
    }

    default KeyCounter getAvailableStacks() {
        KeyCounter result = new KeyCounter();
        getAvailableStacks(result);
        return result;
    }
}
