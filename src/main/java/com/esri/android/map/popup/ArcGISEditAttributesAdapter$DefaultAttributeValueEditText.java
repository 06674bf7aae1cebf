package com.esri.android.map.popup;

import android.content.Context;
import android.util.TypedValue;
import android.widget.EditText;

import java.util.EnumSet;
import java.util.Set;

/**
* An <code>EditText</code> drawn with a red line and exclamation point when
* it is required.
*/
public class ArcGISEditAttributesAdapter$DefaultAttributeValueEditText extends EditText
		implements ArcGISEditAttributesAdapter$Required,
		ArcGISPopupStyle$IPopupStylable {
	final ArcGISEditAttributesAdapter adapter;

	/**
	 * The drawable holds the required flag that getRequiredState reads.
	 */
	ArcGISEditAttributesAdapter$EditTextBackgroundDrawable backgroundDrawable;

	/**
	 * Creates the view.
	 * 
	 * @param context
	 *            The application context in which this view is used.
	 */
	public ArcGISEditAttributesAdapter$DefaultAttributeValueEditText(
			 ArcGISEditAttributesAdapter adapter, Context context) {
		super(context);
		this.adapter = adapter;
		ArcGISPopupStyle style = (ArcGISPopupStyle) adapter.mPopup
				.getLayout().getStyle();

		// construct the background
		backgroundDrawable = new ArcGISEditAttributesAdapter$EditTextBackgroundDrawable(
				adapter);
		// A custom drawable is used so the required line and the "!" can be drawn.
		setBackgroundDrawable(backgroundDrawable);

		// apply 10 dp padding
		int dpPadding = PopupUtil.convertDpInPixels(adapter.mContext, 10);
		this.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);

		// configure everything with the current style
		this.applyStyle(style, ArcGISPopupStyle$STYLE_ELEMENT.FIELD_VALUE);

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
		case EDIT_FIELD:
			// recreate the background
			backgroundDrawable = new ArcGISEditAttributesAdapter$EditTextBackgroundDrawable(
					adapter);
			setBackgroundDrawable(backgroundDrawable);
			break;
		}
	}

	/**
	 * Gets the style elements this view is registered for.
	 */
	@Override
	public Set getRegisteredStyle() {
		return EnumSet.of(ArcGISPopupStyle$STYLE_ELEMENT.FIELD_VALUE,
				ArcGISPopupStyle$STYLE_ELEMENT.EDIT_FIELD);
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
