/*
 * Abstract subclass of BaseFrameMeta that declares no members of its own.
 */
package unnamed;

public abstract class BaseDispatcher extends BaseFrameMeta {
}
