package com.esri.android.map.popup;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import java.util.EnumSet;
import java.util.Set;

/*
* A <code>Button</code> used to pick a date that can be flagged as required.
*/
class ArcGISEditAttributesAdapter$DateRequiredButton extends Button implements
		ArcGISEditAttributesAdapter$Required, ArcGISPopupStyle$IPopupStylable {
	final ArcGISEditAttributesAdapter adapter;

	/**
	 * This only records the state; the button draws no required mark.
	 */
	private boolean requiredFlag;

	/**
	 * Creates the view.
	 * 
	 * @param context
	 *            The application context in which this view is used.
	 */
	public ArcGISEditAttributesAdapter$DateRequiredButton(
			 ArcGISEditAttributesAdapter adapter, Context context) {
		super(context);
		this.adapter = adapter;
		ArcGISPopupStyle style = (ArcGISPopupStyle) adapter.mPopup
				.getLayout().getStyle();

		setGravity(Gravity.LEFT);
		this.setPadding(PopupUtil.convertDpInPixels(adapter.mContext, 10), 0, 0, 0);
		setGravity(Gravity.CENTER_VERTICAL);
		setHint(Popup.getPopupString("ags_enter_a_date", "Enter a date",
				getContext()));

		// configure everything with the current style
		this.applyStyle(style, ArcGISPopupStyle$STYLE_ELEMENT.FIELD_VALUE);
		this.applyStyle(style, ArcGISPopupStyle$STYLE_ELEMENT.POPUP_BACKGROUND);

		// add this view to the list of those to be updated if style changes
		// occur
		style.registerStylable(this);
	}

	/**
	 * Applies the <code>ArcGISPopupStyle</code> for this view.
	 */
	@Override
	public void applyStyle(ArcGISPopupStyle style,
			ArcGISPopupStyle$STYLE_ELEMENT styleElement) {
		switch (styleElement) {
		case FIELD_VALUE:
			setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					style.getFieldValueFontSize());
			setTypeface(style.getFieldValueFontType(),
					style.getFieldValueFontStyle());
			setTextColor(style.getFieldValueColor());
			break;
		case POPUP_BACKGROUND:
			// SRC replaces the default button background's colour with the popup background
			// colour.
			getBackground().setColorFilter(
					style.getPopupBackgroundColor(), PorterDuff.Mode.SRC);
			break;
		}
	}

	/**
	 * Gets the style elements this view is registered for.
	 */
	@Override
	public Set getRegisteredStyle() {
		// Only these two elements trigger applyStyle on later style changes.
		return EnumSet.of(ArcGISPopupStyle$STYLE_ELEMENT.FIELD_VALUE,
				ArcGISPopupStyle$STYLE_ELEMENT.POPUP_BACKGROUND);
	}

	/**
	 * Returns true if this view is required to have a value set before
	 * saving, false otherwise.
	 * 
	 * @return True if this view is required to have a value set before
	 *         saving, false otherwise.
	 */
	public boolean getRequiredState() {
		return requiredFlag;
	}

	/**
	 * Specifies whether this view is required to have a value set before
	 * saving.
	 * 
	 * @param required
	 *            True if this view is required to have a value set
	 *            before saving, false otherwise.
	 */
	public void setRequiredState(boolean required) {
		// The listener hears "invalid" only on the 0→1 step and "valid" only on 1→0. The lock
		// makes each check and update one step, and the >0 guard stops the count going negative
		// after refresh() zeroes it.
		requiredFlag = required;
		if (requiredFlag) {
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
