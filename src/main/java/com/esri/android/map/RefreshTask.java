/*
 * Repositions a callout on the UI thread after CalloutPopupWindow.scheduleRefresh posts it. It
 * reprojects the map point and asks a floating anchor for a better placement. It then hides the
 * window once the point is out of bounds, shows it again when the point returns, or otherwise
 * updates its position and size.
 */
package com.esri.android.map;

import android.view.Gravity;

class RefreshTask implements Runnable {

	final CalloutPopupWindow popup;
	final MapView view;

	RefreshTask(CalloutPopupWindow popup, MapView view) {
		this.popup = popup;
		this.view = view;
	}

	@Override
	public void run() {
		this.popup.screenPoint = this.view.toScreenPoint(this.popup.coordinates);

		this.view.getLocationOnScreen(this.popup.locationOnScreen);

		Anchor currentAnchor = this.popup.shape.getAnchor();
		int[] size = this.popup.getCalloutSize();

		Anchor floatingAnchor = currentAnchor;
		if (this.popup.shape.isFloating()) {
			floatingAnchor = currentAnchor.adjust(this.view.viewWidth, this.view.viewHeight,
					(int) this.popup.screenPoint.getX(), (int) this.popup.screenPoint.getY(), size[0], size[1]);
		}

		int[] offset = floatingAnchor.getArrowOffset(size[0], size[1]);
		int x = (int) this.popup.screenPoint.getX() + offset[0] + this.popup.offsetX + this.popup.locationOnScreen[0];
		int y = (int) this.popup.screenPoint.getY() + offset[1] - this.popup.offsetY + this.popup.locationOnScreen[1];

		if (this.popup.isOutOfBounds(this.view, (int) this.popup.screenPoint.getX(), (int) this.popup.screenPoint.getY())) {
			this.popup.popupWindow.dismiss();
			this.popup.outOfBounds = true;
		} else {
			if (this.popup.outOfBounds) {
				this.popup.outOfBounds = false;
				// A callout first shown while out of bounds never laid out its content, so the
				// container is built before showing.
				if (this.popup.container == null) {
					this.popup.updateLayout();
				}
				this.popup.popupWindow.showAtLocation(this.view, Gravity.NO_GRAVITY, x, y);
			} else {
				if (currentAnchor != floatingAnchor) {
					this.popup.shape.setAnchorIfAllowed(floatingAnchor);
				}

				int[] popupSize = this.popup.updateLayout();
				this.popup.popupWindow.update(x, y, popupSize[0], popupSize[1]);
			}
		}
	}
}
