package com.esri.android.map.popup;

import android.text.Editable;
import android.widget.EditText;

import com.esri.core.map.RangeDomain;

/*
* The RangeTextWatcher listens for changes to EditTexts and updates values
* in the mAttributes map. In some cases, it won't allow the value to be
* changed (e.g., if the number the user enters is too big to fit in Java's
* short data type).
* 
* @see ArcGISEditAttributesAdapter$AttributeTextWatcher
*/
class ArcGISEditAttributesAdapter$RangeTextWatcher extends
		ArcGISEditAttributesAdapter$AttributeTextWatcher {
	final ArcGISEditAttributesAdapter adapter3;

	RangeDomain rangeDomain;

	public ArcGISEditAttributesAdapter$RangeTextWatcher(
			 ArcGISEditAttributesAdapter adapter, EditText editText, String attributeName,
			int valueType) {
		super(adapter, editText, attributeName, valueType);
		adapter3 = adapter;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Type 20 is clamped to the short range. For example, "40000" becomes "32767" and "-40000"
		// becomes "-32768"; a lone "-" is left alone.
		if (valueType == 20 && s.length() > 0) {
			try {
				Integer integerValue = Integer.valueOf(s.toString());
				short shortValue = integerValue.shortValue();
				// if the parsed short value isn't the same as the parsed
				// integer, we have an overflow
				if (integerValue.intValue() - shortValue != 0) {
					if (s.toString().startsWith("-")) {
						// has the user entered just the negative symbol?
						if (s.length() > 1)
							// restrict the value to the
							// lowest valid value
							editText.setText(Short
									.toString(Short.MIN_VALUE));
					} else {
						// restrict the value to the highest valid
						// value
						editText.setText(Short.toString(Short.MAX_VALUE));
					}
				}
			} catch (NumberFormatException nfe) {
				// the user may be entering a negative value.
				if (s.toString().startsWith("-")) {
					// has the user entered just the negative symbol?
					if (s.length() > 1)
						// since the number isn't parseable and is
						// negative,
						// restrict the value to the lowest valid value
						editText.setText(Short
								.toString(Short.MIN_VALUE));
				} else {
					// restrict the value to the highest valid value
					editText.setText(Short.toString(Short.MAX_VALUE));
				}
			}

		} else if (valueType == 10
				&& s.length() > 0) {
			// Type 10 text is only checked by parsing it as an int. Anything that parses is left
			// as typed.
			try {
				Integer.valueOf(s.toString());
			} catch (NumberFormatException nfe) {

				if (s.toString().startsWith("-")) { // user
					// entered
					// a
					// negative
					// value
					// has the user entered just the negative symbol?
					if (s.length() > 1)
						// since the number isn't parseable and is
						// negative,
						// restrict the value to the lowest valid value
						editText.setText(Short
								.toString(Short.MIN_VALUE));
				} else {
					// restrict the value to the highest valid value
					editText.setText(Short.toString(Short.MAX_VALUE));
				}
			}
		} else if (valueType == 30
				&& s.length() > 0) {
			// Type 30 is clamped only when a RangeDomain was attached. For example, with 0–100,
			// "150" becomes "100.0". The setText re-enters this watcher, and the second pass finds
			// the value in range.
			if (rangeDomain != null) {
				double dummy;
				try {
					dummy = Double.valueOf(s.toString());
					if (dummy < rangeDomain.getMinValue()) {
						editText.setText(Double.toString(rangeDomain
								.getMinValue()));
					} else if (dummy > rangeDomain.getMaxValue()) {
						editText.setText(Double.toString(rangeDomain
								.getMaxValue()));
					}
				} catch (NumberFormatException e) {
					// Negative numbers get the domain's min value; all
					// others receive the domain's maximum value.
					if (s.toString().startsWith("-")) { // user entered
						// a negative
						// value -- has
						// the user
						// entered just
						// the negative
						// symbol?
						if (s.length() > 1)
							editText.setText(Double
									.toString(rangeDomain.getMinValue()));
					} else {
						// restrict the value to the highest valid value
						editText.setText(Double.toString(rangeDomain
								.getMaxValue()));
					}
				}
			}
		}
		// The required mark follows emptiness on every change, including the re-entrant calls made
		// by setText.
		if (s.length() > 0) {
			adapter3.setRequiredState(editText, false);
		} else {
			adapter3.setRequiredState(editText, true);
		}
		super.storeValue(s.toString());
	}
}
