// Stand-in for AE2's KeyCounter: amounts per key, used for storage listings and pattern inputs.
package appeng.api.stacks;

import java.util.Iterator;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongLinkedOpenHashMap<AEKey> amounts = new Object2LongLinkedOpenHashMap<>();

    public void add(AEKey key, long amount) {
        amounts.addTo(key, amount);
    }

    public void remove(AEKey key, long amount) {
        amounts.addTo(key, -amount);
    }

    /** Zero for a key that is not listed. */
    public long get(AEKey key) {
        return amounts.getLong(key);
    }

    public void removeZeros() {
        amounts.object2LongEntrySet().removeIf(entry -> entry.getLongValue() == 0L);
    }

    public boolean isEmpty() {
        return amounts.isEmpty();
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return amounts.object2LongEntrySet().iterator();
    }
}
