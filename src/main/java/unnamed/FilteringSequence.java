/*
 * Lazy Kotlin Sequence that holds a source sequence, a predicate and a sendWhen flag; the actual
 * filtering happens inside the FilteringIterator that each iterator() call creates.
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class FilteringSequence implements Sequence {
    public final Function1 predicate;
    public final Sequence source;
    public final boolean sendWhen;

    public FilteringSequence(Sequence source, boolean sendWhen, Function1 predicate) {
        this.source = source;
        this.sendWhen = sendWhen;
        this.predicate = predicate;
    }

    @Override
    public final Iterator iterator() {
        return new FilteringIterator(this);
    }
}
