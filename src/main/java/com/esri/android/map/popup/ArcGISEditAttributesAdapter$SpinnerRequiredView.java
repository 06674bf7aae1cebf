package com.esri.android.map.popup;

import android.content.Context;
import android.widget.Spinner;

import java.util.EnumSet;
import java.util.Set;

/*
* A <code>Spinner</code> that can be flagged as required.
*/
class ArcGISEditAttributesAdapter$SpinnerRequiredView extends Spinner implements
		ArcGISEditAttributesAdapter$Required,
		ArcGISPopupStyle$IPopupStylable {
	final ArcGISEditAttributesAdapter adapter;

	/* The <code>Drawable</code> to use as a background */
	ArcGISEditAttributesAdapter$SpinnerBackgroundDrawable backgroundDrawable;

	/**
	 * Creates the view.
	 * 
	 * @param context
	 *            The application context in which this view is used.
	 */
	public ArcGISEditAttributesAdapter$SpinnerRequiredView(
			 ArcGISEditAttributesAdapter adapter, Context context) {
		super(context);
		this.adapter = adapter;
		// The 40 dp right padding keeps item text clear of the corner triangle.
		setPadding(PopupUtil.convertDpInPixels(context, 1),
				PopupUtil.convertDpInPixels(context, 1),
				PopupUtil.convertDpInPixels(context, 40),
				PopupUtil.convertDpInPixels(context, 1));
		setMinimumHeight(adapter.getDefaultWidthInPixels());
		backgroundDrawable = new ArcGISEditAttributesAdapter$SpinnerBackgroundDrawable(
				adapter);
		this.setBackgroundDrawable(backgroundDrawable);

		// register this view for correct styling
		((ArcGISPopupStyle) adapter.mPopup.getLayout().getStyle())
				.registerStylable(this);
	}

	/**
	 * Applies the <code>ArcGISPopupStyle</code> for this view.
	 */
	@Override
	public void applyStyle(ArcGISPopupStyle style,
			ArcGISPopupStyle$STYLE_ELEMENT styleElement) {
		// the only style this uses is border colors

		// set the background to update with the style
		backgroundDrawable = new ArcGISEditAttributesAdapter$SpinnerBackgroundDrawable(
				adapter);
		this.setBackgroundDrawable(backgroundDrawable);

	}

	/**
	 * Gets the style elements this view is registered for.
	 */
	@Override
	public Set getRegisteredStyle() {
		return EnumSet.of(ArcGISPopupStyle$STYLE_ELEMENT.EDIT_FIELD);
	}

	@Override
	public boolean getRequiredState() {
		return backgroundDrawable.required;
	}

	@Override
	public void setRequiredState(boolean required) {
		// Same counter rules as the other Required views: notify only on the 0→1 and 1→0 steps.
		backgroundDrawable.required = required;
		if (required) {
			synchronized (adapter.pendingRequiredCount) {
				if (adapter.pendingRequiredCount.incrementAndGet() == 1) {
					if (adapter.mPopup.getPopupListener() != null) {
						adapter.mPopup.getPopupListener()
								.onPopupValidityChanged(false);
					}
				}
			}
		} else {
			synchronized (adapter.pendingRequiredCount) {
				if (adapter.pendingRequiredCount.get() > 0) {
					int nVal = adapter.pendingRequiredCount.decrementAndGet();
					if (nVal == 0) {
						if (adapter.mPopup.getPopupListener() != null) {
							adapter.mPopup.getPopupListener().onPopupValidityChanged(
									true);
						}
					}
				}
			}
		}
	}
}
