package kotlinx.coroutines.internal

import java.util.concurrent.atomic.AtomicReference

/**
 * The value currently stored in this [AtomicReference]; setting it updates the stored value.
 */
public var <T> AtomicReference<T>.value: T
    get() = get()
    set(value) = set(value)

/**
 * Repeatedly invokes [action] with this reference and its current value; never returns normally.
 */
public inline fun <T> AtomicReference<T>.loop(action: AtomicReference<T>.(T) -> Unit) {
    while (true) {
        // The value is re-read on each pass; leaving the loop takes a non-local return from the
        // inline action, or a throw.
        this.action(value)
    }
}
