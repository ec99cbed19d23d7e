/*
 * Process-wide singleton that exposes one shared AtomicReference, alongside a shared empty
 * ValueHolder constant.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicHolder {

    public static final AtomicHolder INSTANCE = new AtomicHolder();
    public static final ValueHolder EMPTY = new ValueHolder();

    public final AtomicReference reference = new AtomicReference();
}
