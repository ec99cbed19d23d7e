/*
 * Abstract subclass of BaseEventSource that declares no members of its own.
 */
package unnamed;

public abstract class BaseSlotLayout extends BaseEventSource {
}
