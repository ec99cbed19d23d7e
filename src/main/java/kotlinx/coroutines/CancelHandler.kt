package kotlinx.coroutines

/*
 * A handler that is invoked with the cause of cancellation.
 */
public interface CancelHandler : NotCompleted {
    public operator fun invoke(cause: Throwable?)

    // Adapts a user-supplied function to a CancelHandler.
    public class UserSupplied(private val handler: (Throwable?) -> Unit) : CancelHandler {
        override fun invoke(cause: Throwable?) {
            // Any exception thrown by the handler reaches the caller of invoke.
            handler(cause)
        }

        override fun toString(): String {
            // The address is this wrapper's, not the wrapped function's.
            return "CancelHandler.UserSupplied[${handler.classSimpleName}@${hexAddress}]"
        }
    }
}
