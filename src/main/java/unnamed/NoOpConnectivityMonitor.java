/*
 * Glide connectivity monitor whose three callbacks do nothing, so no network changes are reported.
 */
package unnamed;

import com.bumptech.glide.manager.ConnectivityMonitor;

public final class NoOpConnectivityMonitor implements ConnectivityMonitor {
	
	@Override
	public final void g() {}

	@Override
	public final void k() {}

	@Override
	public final void e() {}
}
