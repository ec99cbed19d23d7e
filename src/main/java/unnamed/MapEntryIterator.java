/*
 * Index-based iterator over an IndexedMap that returns itself from next, so one object serves as
 * both the iterator and the current Map.Entry. The entry methods read the map at index and are
 * valid only after next and before remove, as tracked by canRemove. remove deletes through the map
 * and steps both counters back so iteration stays aligned.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

public final class MapEntryIterator implements Iterator, Map.Entry {
    public final IndexedMap map;

    /**
     * The last index that can be iterated to
     */
    public int lastIndex;

    /**
     * Current index
     */
    public int index;
    /**
     * Set by next and cleared by remove. It gates both removal and every Map.Entry method.
     */
    public boolean canRemove;

    public MapEntryIterator(IndexedMap map) {
        this.map = map;
        // The bound is fixed here and is adjusted only by this iterator's own remove.
        this.lastIndex = map.size - 1;
        this.index = -1;
    }

    @Override
    public final boolean equals(Object other) {
        if (!this.canRemove) {
            CoroutineErrors.illegalState("This container does not support retaining Map.Entry objects");
            return false;
        }
        return (other instanceof Map.Entry) && ObjectUtils.areEqual(((Map.Entry) other).getKey(), map.keyAt(this.index)) && ObjectUtils.areEqual(((Map.Entry) other).getValue(), map.valueAt(this.index));
    }

    @Override
    public final Object getKey() {
        if (!this.canRemove) {
            CoroutineErrors.illegalState("This container does not support retaining Map.Entry objects");
            return null;
        }
        return map.keyAt(this.index);
    }

    @Override
    public final Object getValue() {
        if (!this.canRemove) {
            CoroutineErrors.illegalState("This container does not support retaining Map.Entry objects");
            return null;
        }
        return map.valueAt(this.index);
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.lastIndex;
    }

    @Override
    public final int hashCode() {
        if (!this.canRemove) {
            CoroutineErrors.illegalState("This container does not support retaining Map.Entry objects");
            return 0;
        }
        int indexHashCode = 0;
        Object key = this.map.keyAt(this.index);
        Object value = this.map.valueAt(this.index);
        int keyHashCode = key == null ? 0 : key.hashCode();
        if (value != null) {
            indexHashCode = value.hashCode();
        }
        // Key and value hashes are XORed, with null counting as 0, following the Map.Entry hash
        // contract.
        return keyHashCode ^ indexHashCode;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            CoroutineErrors.noSuchElement();
            return null;
        }
        this.index++;
        this.canRemove = true;
        return this;
    }

    @Override
    public final void remove() {
        if (this.canRemove) {
            this.map.removeAt(this.index);
            // Stepping back makes the next call to next return to the same index. With three
            // entries, removing at 0 leaves index -1 and lastIndex 1, so next lands on 0 again.
            this.index--;
            this.lastIndex--;
            this.canRemove = false;
        } else {
            Errors.illegalState();
        }
    }

    @Override
    public final Object setValue(Object newValue) {
        if (!this.canRemove) {
            CoroutineErrors.illegalState("This container does not support retaining Map.Entry objects");
            return null;
        }
        return this.map.setValueAt(this.index, newValue);
    }

    @Override
    public final String toString() {
        // Formats the entry as key=value through the entry getters, so it follows the same rule
        // that next must be called first.
        return getKey() + "=" + getValue();
    }
}
