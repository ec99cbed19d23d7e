/*
 * Receive-content behavior that consumes nothing: it returns the payload unchanged, which reports
 * none of it as handled.
 */
package unnamed;

import androidx.core.view.OnReceiveContentViewBehavior;

public final class IdentityReceiveContentBehavior
        implements OnReceiveContentViewBehavior {
  @Override
  public final androidx.core.view.ContentInfoCompat onReceiveContent(androidx.core.view.ContentInfoCompat payload) {
    return payload;
  }
}
