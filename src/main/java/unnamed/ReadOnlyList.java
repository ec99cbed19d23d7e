/*
 * Abstract read-only List whose queries are built on size() and iterators. The add, addAll, remove
 * and set overloads declared here all throw UnsupportedOperationException with one shared message.
 * equals, hashCode, indexOf and lastIndexOf walk the elements and compare them with
 * Intrinsics.areEqual. Iterators and sublists are new helper objects created over this list on
 * each call.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class ReadOnlyList extends SeriesIdMatcher implements List {
    public static final ReadOnlyListCompanion Companion = new ReadOnlyListCompanion();
    private static final int maxArraySize = 2147483639;

    public ReadOnlyList() {
    }

    public ReadOnlyList(int i) {
    }

    @Override
    public void add(int i, Object obj) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public boolean addAll(int i, Collection collection) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Any List can be equal, not only a ReadOnlyList, so an ArrayList holding the same
        // elements in the same order compares equal.
        if (!(other instanceof List)) {
            return false;
        }
        ReadOnlyListCompanion companion = Companion;
        Collection otherCollection = (Collection) other;
        companion.getClass();
        boolean result;
        // Sizes are compared first, which lets the loop call otherIterator.next() without checking
        // hasNext.
        if (size() != otherCollection.size()) {
            result = false;
        } else {
            Iterator otherIterator = otherCollection.iterator();
            Iterator thisIterator = iterator();
            // The loop stops at the first unequal pair with false. Running out of elements means
            // every pair matched.
            do {
                if (thisIterator.hasNext()) {
                    result = Intrinsics.areEqual(thisIterator.next(), otherIterator.next());
                } else {
                    result = true;
                    break;
                }
            } while (result);
        }
        return result;
    }

    @Override
    public int hashCode() {
        Companion.getClass();
        Iterator iterator = iterator();
        // Starts at 1 and folds in 31 * h + element hash, counting null as 0. For [1, 2] that
        // gives 1*31+1 = 32, then 32*31+2 = 994.
        int i = 1;
        while (iterator.hasNext()) {
            Object next = iterator.next();
            i = (i * 31) + (next != null ? next.hashCode() : 0);
        }
        return i;
    }

    @Override
    public int indexOf(Object object) {
        Iterator iterator = iterator();
        // Returns the position of the first match, counting from zero, or -1 when nothing matches.
        int i = 0;
        while (iterator.hasNext()) {
            if (Intrinsics.areEqual(iterator.next(), object)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public Iterator iterator() {
        // A new iterator is built on each call, so separate callers never share cursor state.
        return new ReadOnlyIterator(this);
    }

    @Override
    public int lastIndexOf(Object object) {
        // Walks backward from the end. After previous() returns a match, nextIndex() equals that
        // element's index. In [a, b, a], searching for a, the first previous() call matches and
        // returns 2.
        ListIterator iterator = listIterator(size());
        while (iterator.hasPrevious()) {
            if (Intrinsics.areEqual(iterator.previous(), object)) {
                return iterator.nextIndex();
            }
        }
        return -1;
    }

    @Override
    public ListIterator listIterator() {
        return new ReadOnlyListIterator(this, 0);
    }

    @Override
    public Object remove(int i) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public Object set(int i, Object obj) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public List subList(int i, int i2) {
        return new ReadOnlySubList(this, i, i2);
    }

    @Override
    public ListIterator listIterator(int i) {
        return new ReadOnlyListIterator(this, i);
    }
}
