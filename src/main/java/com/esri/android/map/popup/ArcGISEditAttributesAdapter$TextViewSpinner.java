package com.esri.android.map.popup;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.Set;

/*
* TextViews used as items of the spinner adapters. These have the default
* height and can be styled.
*/
public class ArcGISEditAttributesAdapter$TextViewSpinner extends TextView implements
		ArcGISPopupStyle$IPopupStylable {
	final ArcGISEditAttributesAdapter adapter;

	/**
	 * Creates and instance of <code>TextViewSpinner</code> using the
	 * default layout parameters.
	 * 
	 * @param context
	 *            The context in which the TextViewSpinner is running.
	 */
	public ArcGISEditAttributesAdapter$TextViewSpinner(
			 ArcGISEditAttributesAdapter adapter, Context context) {
		super(context);
		this.adapter = adapter;
		ArcGISPopupStyle style = (ArcGISPopupStyle) adapter.mPopup
				.getLayout().getStyle();

		// set the display size to be the default with 10dp horizontal padding
		int dpPadding = PopupUtil.convertDpInPixels(adapter.mContext, 10);
		// Only horizontal padding is set; the fixed height and vertical centring place the text.
		this.setPadding(dpPadding, 0, dpPadding, 0);
		setHeight(adapter.getDefaultWidthInPixels());
		setGravity(Gravity.CENTER_VERTICAL);
		// AbsListView params, because these rows live in the spinner's list.
		setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, adapter
						.getDefaultWidthInPixels()));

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
			// Rows are filled with the popup background colour so views behind do not show
			// through.
			setBackgroundColor(style.getPopupBackgroundColor());
			break;
		}
	}

	/**
	 * Gets the style elements this view is registered for.
	 */
	@Override
	public Set getRegisteredStyle() {
		return EnumSet.of(ArcGISPopupStyle$STYLE_ELEMENT.FIELD_VALUE,
				ArcGISPopupStyle$STYLE_ELEMENT.POPUP_BACKGROUND);
	}
}
