// Stand-in for AE2's MEStorage: storage that keys can be inserted into and extracted from.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

public interface MEStorage {
    /** Returns the amount inserted. */
    long insert(AEKey what, long amount, Actionable mode, IActionSource source);

    /** Returns the amount extracted. */
    long extract(AEKey what, long amount, Actionable mode, IActionSource source);

    /** Adds everything stored to the counter. */
    void getAvailableStacks(KeyCounter out);

    default KeyCounter getAvailableStacks() {
        KeyCounter result = new KeyCounter();
        getAvailableStacks(result);
        return result;
    }
}
