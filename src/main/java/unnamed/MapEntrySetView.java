/*
 * Entry set view over a MultiMap. Reads go to map.backingMap, while remove works on map.bucket,
 * where it drops a key's whole collection and subtracts that collection's size from
 * bucket.totalSize. contains and the key removal turn ClassCastException and NullPointerException
 * into "absent". removeAll and retainAll first try the superclass and, on
 * UnsupportedOperationException, fall back to per-entry removal or to retaining the keys of
 * matched entries.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class MapEntrySetView extends AbstractSetView {
    public final MultiMap map;

    public MapEntrySetView(MultiMap map) {
        this.map = map;
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean contains(Object obj) {
        Collection entries = this.map.backingMap.entrySet();
        // Calling getClass dereferences the entry set, so a null set throws here, outside the try,
        // instead of returning false.
        entries.getClass();
        try {
            return entries.contains(obj);
        }
        catch(ClassCastException | NullPointerException e) {
            return false;
        }
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new EntrySetIterator(this.map);
    }

    @Override
    public final boolean remove(Object o) {
        // Non-entries and absent entries return false here; once this check passes, the method
        // returns true.
        if(!this.contains(o)) {
            return false;
        }
        Map.Entry entry = (Map.Entry)o;
        Objects.requireNonNull(entry);
        MultiMapBucket bucket = this.map.bucket;
        Object key = entry.getKey();
        Map entries = bucket.entries;
        entries.getClass();

        Object removedValue;
        try {
            removedValue = entries.remove(key);
        }
        catch(ClassCastException | NullPointerException e) {
            removedValue = null;
        }
        Collection removed = (Collection) removedValue;

        if(removed != null) {
            int removedCount = removed.size();
            // The collection is emptied before totalSize is adjusted; a key holding 3 values
            // lowers totalSize by 3.
            removed.clear();
            bucket.totalSize -= removedCount;
        }

        return true;
    }

    @Override
    public final boolean removeAll(Collection elements) {
        try {
            // Acts as a null check: a null argument throws NullPointerException instead of
            // reaching the fallback.
            elements.getClass();
            return super.removeAll(elements);
        }
        catch(UnsupportedOperationException e) {
            boolean changed = false;
            // Fallback: each element is removed one at a time, and the result is true if any
            // removal succeeded.
            for(Object element: elements) {
                changed |= this.remove(element);
            }

            return changed;
        }
    }

    @Override
    public final boolean retainAll(Collection collection) {
        try {
            collection.getClass();
            return super.retainAll(collection);
        }
        catch(UnsupportedOperationException e) {
            // Capacity large enough to hold the expected number of keys without rehashing.
            int capacity = collection.size();
            // Sizes 0 to 2 are checked as non-negative and then raised by one, so 2 becomes 3.
            if(capacity < 3) {
                ResultKt.checkNonNegative(capacity, "expectedSize");
                ++capacity;
            }
            else if(capacity < 0x40000000) {
                // Divides by the default load factor and rounds up: 12 becomes 16, and 13 becomes
                // ceil(17.33), which is 18.
                capacity = (int) Math.ceil(capacity / 0.75);
            }
            else {
                // Sizes of 2^30 and above cap at Integer.MAX_VALUE.
                capacity = 0x7FFFFFFF;
            }

            HashSet keys = new HashSet(capacity);
            for(Object element: collection) {
                if(this.contains(element) && element instanceof Map.Entry) {
                    keys.add(((Map.Entry)element).getKey());
                }
            }

            // Works by key, so each key with no matched entry is removed together with all of its
            // values.
            return this.map.keySet().retainAll(keys);
        }
    }

    @Override
    public final int size() {
        return this.map.backingMap.size();
    }
}
