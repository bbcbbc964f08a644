/*
 * Stand-in (stubs/) for the MRAID renderer's view listener.
 */
package org.torroza.sourcekit.mraid;

public interface MRAIDViewListener {
	void mraidViewLoaded(MRAIDView mraidView);

	void mraidViewExpand(MRAIDView mraidView);

	void mraidViewClose(MRAIDView mraidView);

	boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY);
}
