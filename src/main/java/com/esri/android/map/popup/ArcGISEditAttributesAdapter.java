package com.esri.android.map.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.RangeDomain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The <code>ArcGISEditAttributesAdapter</code> is an attributes adapter which
 * handles editing the attribute information of a popup.
 */
public class ArcGISEditAttributesAdapter extends ArcGISAttributesAdapter implements
		PopupValid {

	/**
	 * Text shown for the null key that getView adds to nullable coded-value spinners. It is only a
	 * label and is never stored as an attribute value.
	 */
	protected static final String NULL = "<No value>";

	/*
	 * A <code>Popup</code> isn't considered valid until all required data is
	 * filled in
	 */
	AtomicInteger pendingRequiredCount = new AtomicInteger(0);

	public int mDateTimeViewId;

	/**
	 * Constructs a <code>ArcGISEditAttributesAdapter</code> instance for the
	 * given context and popup.
	 * 
	 * @param context
	 *            The application context in which this view is used.
	 * @param popup
	 *            The popup to format data for.
	 */
	public ArcGISEditAttributesAdapter(Context context, Popup popup) {
		super(context, popup);
	}

	// falls back to the current time if the value isn't an Integer or a Long
	final long toMillis(Object value) {
		// A null, String or Double value falls through to the current time, so the date picker
		// opens at "now" instead of failing. An Integer is widened, so 1000 becomes 1000 ms.
		long retVal = System.currentTimeMillis();
		if (value instanceof Integer) {
			retVal = ((Integer) value).longValue();
		} else if (value instanceof Long) {
			retVal = (Long) value;
		}
		return retVal;
	}

	/**
	 * Sets the behavior of the given <code>EditText</code>.
	 * 
	 * @param editText
	 *            The EditText to modify.
	 * @param fieldName
	 *            The attribute name for which this <code>EditText</code> is to
	 *            be used.
	 * @param length
	 *            The size of the attribute.
	 * @param fieldType
	 *            The field type as specified in <code>com.esri.core.map.Field</code>.
	 */
	private void configureEditText(EditText editText, String fieldName, int length, int fieldType, Domain domain) {
		// A length filter is added only for a positive length. getView passes -1 when there is no
		// field, which leaves the input unbounded.
		editText.setSingleLine();

		// set the maximum size based on the maximum size allowed by Field
		if (length > 0)
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });

		// make web URLs clickable
		Linkify.addLinks(editText, Linkify.WEB_URLS);

		// add appropriate change listeners based on the field type
		if (fieldType == 10 || fieldType == 20) {
			// Types 10 and 20 are edited as whole numbers: a signed numeric keyboard with no
			// decimal point.
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			editText.addTextChangedListener(new ArcGISEditAttributesAdapter$RangeTextWatcher(this, editText, fieldName,
					fieldType));
			
			// this handles the case where the user enters just the '-' character
			
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				// A lone "-" cannot be parsed, so storeValue has already stored null for it. On
				// losing focus the text is cleared so the box and the stored null agree. Any
				// non-blank text clears the required mark.
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						if (editText.getText().length() == 1
								&& editText.getText().charAt(0) == '-') {
							editText.setText("");
							mAttributes.put(fieldName, null);
						}
						if ((editText.getText() != null)
								&& (editText.getText().toString().trim()
										.length() > 0)) {
							setRequiredState(editText, false);
						}
					}
				}
			});

		} else if (fieldType == 30 || fieldType == 40) {
			// Only this branch gives the watcher a RangeDomain. The watcher clamps against it only
			// for type 30, so type 40 is attached but never clamped.
			ArcGISEditAttributesAdapter$RangeTextWatcher rangeWatcher = new ArcGISEditAttributesAdapter$RangeTextWatcher(
					this, editText, fieldName, fieldType);
			if (domain != null && domain instanceof RangeDomain) {
				rangeWatcher.rangeDomain = (RangeDomain) domain;
			}
			editText.addTextChangedListener(rangeWatcher);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else {
			// All other types are stored as the raw String.
			editText.addTextChangedListener(new ArcGISEditAttributesAdapter$DefaultTextWatcher(this, editText, fieldName,
					fieldType));
		}
	}

	/**
	 * Sets the behavior of the given <code>Spinner</code>.
	 * 
	 * @param spinner
	 *            The Spinner to modify.
	 * @param fieldName
	 *            The attribute name for which this <code>Spinner</code> is to
	 *            be used.
	 */
	private void configureSpinner(Spinner spinner, final String fieldName) {
		// A source that is not an ArcGISPopupInfo is wrapped, so the field lookup and type-id
		// lookup below always have an ArcGISPopupInfo to work on.
		ArcGISPopupInfo pi;
		if (!(mPopup.popupSource instanceof ArcGISPopupInfo))
			pi = new ArcGISPopupInfo(mPopup.popupSource);
		else
			pi = (ArcGISPopupInfo) mPopup.popupSource;
		final ArcGISPopupInfo popupInfo = pi;
		final Field f = (popupInfo == null) ? null : popupInfo.getField(fieldName);
		spinner.setPrompt((f == null) ? fieldName : f.getAlias());

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// This is captured when the listener is made, before getView sets the adapter. It can
			// therefore be INVALID_POSITION (-1), which the cancel and back handlers map to 0.
			private int selectedPosition = spinner.getSelectedItemPosition();
			private boolean initializing = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					final int position, long id) {
				// ignore the first selection, made while the spinner is initialized
				if (initializing) {
					selectedPosition = position;
					initializing = false;
					return;
				}

				boolean handled = false;
				// Reselecting the item already chosen does nothing.
				if (selectedPosition != position) {
					// Only the type-id field drives the feature-type logic. Every other spinner
					// falls through to the plain store below.
					if (popupInfo != null && fieldName.equals(popupInfo.getTypeIdField())) {
						final Object newValue = spinner.getAdapter().getItem(position);
						// Items of the coded-value adapter are String keys, so the cast matches
						// getType's lookup. An unknown key gives a null type.
						FeatureType selectedFeatureType = popupInfo.getType((String) newValue);
						final FeatureType featureType = selectedFeatureType;
						// if a feature type was selected, get the template
						// with the same name as the selected feature type
						final FeatureTemplate[] templates = new FeatureTemplate[1];
						// The template used is the one whose name equals the type's name, ignoring
						// case. If none matches, templates[0] stays null and the prototype is
						// empty.
						boolean featureTypeDifferent = false;
						if (selectedFeatureType != null) {
							for (FeatureTemplate template : selectedFeatureType
									.getTemplates()) {
								if (template.getName().equalsIgnoreCase(
										selectedFeatureType.getName())) {
									templates[0] = template;
									break;
								}
							}
							if (templates[0] != null) {
								// JUST_CHECK writes nothing. It only reports whether switching
								// would change or clear any attribute.
								featureTypeDifferent = applyFeatureType(templates[0],
										selectedFeatureType, popupInfo, newValue,
										ArcGISEditAttributesAdapter$UPDATE_TYPE.JUST_CHECK);
							}
						}
						
						// One listener serves all three buttons and tells them apart by the button
						// constant.
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								ArcGISEditAttributesAdapter$UPDATE_TYPE updateType;
								switch (which) {
								case AlertDialog.BUTTON_POSITIVE:
									// keep current values: update the subtype and clear
									// attributes that are not in the domain of the new type
									updateType = ArcGISEditAttributesAdapter$UPDATE_TYPE.UPDATE_SUBTYPE;
									setRequiredState(spinner, false);
									selectedPosition = position;
									applyFeatureType(templates[0], featureType, popupInfo, newValue, updateType);
									break;
								case AlertDialog.BUTTON_NEUTRAL:
									// reset to defaults: update the subtype and the
									// attributes that differ from the template
									updateType = ArcGISEditAttributesAdapter$UPDATE_TYPE.UPDATE_SUBTYPE_AND_ATTRIBUTES;
									setRequiredState(spinner, false);
									selectedPosition = position;
									applyFeatureType(templates[0], featureType, popupInfo, newValue, updateType);
									break;
								case AlertDialog.BUTTON_NEGATIVE:
									// Cancel puts the spinner back on the earlier item. That
									// setSelection fires onItemSelected again with the stored
									// position, so it is ignored there.
									if (selectedPosition == AdapterView.INVALID_POSITION)
										selectedPosition = 0;
									spinner.setSelection(selectedPosition);
									break;
								}
							}
						};
						
						// The dialog is shown only when the switch would alter some attribute.
						// Otherwise the switch is applied at once below.
						if (featureTypeDifferent) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									mContext);
							AlertDialog alertDialog = alertDialogBuilder
									.setTitle(
											Popup.getPopupString(
													"ags_changing_feature_type",
													"Changing Feature Type",
													mContext))
												.setMessage(
														Popup.getPopupString(
																"ags_apply_feature_type_change",
																"You are changing the feature type. Would you like to keep your current values (where possible) or reset to defaults?",
																mContext))
													.setPositiveButton(
															Popup.getPopupString("ags_current_values",
																	"Keep Current Values", mContext),
																	onClickListener)
															.setNeutralButton(
																	Popup.getPopupString("ags_default_values",
																			"Reset to Default Values", mContext),
																	onClickListener)
																.setNegativeButton(
																		Popup.getPopupString("ags_cancel",
																				"Cancel", mContext),
																		onClickListener)
																	.show();
												
							// Touching outside would close the dialog with no choice made, leaving
							// the spinner on the new item without applying it.
							alertDialog.setCanceledOnTouchOutside(false);
	
							// Back restores the earlier item like Cancel does. Returning false
							// lets the dialog still handle the key and close.
							alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										int index = selectedPosition == AdapterView.INVALID_POSITION ? 0
												: selectedPosition;
										spinner.setSelection(index);
									}
									return false;
								}
							});
							// Marked as handled even though the dialog is still open. The value is
							// written later by applyFeatureType, not by the plain store below.
							handled = true;
						} else {
							// actually apply the change when there aren't any conflicting attributes
							applyFeatureType(templates[0], selectedFeatureType, popupInfo, newValue, ArcGISEditAttributesAdapter$UPDATE_TYPE.UPDATE_SUBTYPE_AND_ATTRIBUTES);
							handled = true;
						}
					}
					// Coded-value spinners store the String key and range spinners store the item
					// text; a nullable field's placeholder stores null.
					if (!handled) {
						setRequiredState(spinner, false);
						selectedPosition = position;
						mAttributes.put(fieldName, spinner.getAdapter().getItem(position));
						if (mPopup.getPopupListener() != null) {
							mPopup.getPopupListener().onPopupModified();
						}
					}

				} // end of if selectedPosition != position

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	/**
	 * Applies <code>Template</code> and <code>FeatureType</code> information
	 * for the requested update type.
	 * 
	 * @param template
	 *            The new template. This parameter is null if no new template is
	 *            available
	 * @param featureType
	 *            The new FeatureType. If null, nothing is done.
	 * @param popupInfo
	 *            The ArcGISPopupInfo from which the values are retrieved
	 * @param newValue
	 *            The new feature type value (subtype value)
	 * @param updateType
	 *            One of UPDATE_SUBTYPE, UPDATE_SUBTYPE_AND_ATTRIBUTES or
	 *            JUST_CHECK
	 * @return true if the new FeatureType would change (for JUST_CHECK) or
	 *         has changed any attributes, false otherwise.
	 */
	boolean applyFeatureType(FeatureTemplate template, FeatureType featureType,
			ArcGISPopupInfo popupInfo, Object newValue, ArcGISEditAttributesAdapter$UPDATE_TYPE updateType) {
		// With no feature type there is nothing to compare against. This also covers a key that
		// getType did not resolve.
		if (featureType == null) {
			return false;
		}
		boolean changesMade = false;
		FeatureType oldFeatureType = mFeatureType;
		// JUST_CHECK leaves mFeatureType alone, so the "old" domains below stay those of the
		// current type when the real update follows.
		if (updateType != ArcGISEditAttributesAdapter$UPDATE_TYPE.JUST_CHECK)
			mFeatureType = featureType;
		Field[] fields = popupInfo.getFields();

		// With no template, only domain changes can count as a conflict.
		Map prototype = (template != null) ? template.getPrototype() : Collections.emptyMap();

		for (Field f : fields) {
			// The type-id field is skipped here and written last with newValue.
			if (!f.getName().equalsIgnoreCase(popupInfo.getTypeIdField())) {
				Object newAttributeValue = prototype.get(f.getName());
				Object currentAttributeValue = mAttributes.get(f.getName());
				// Before any type has been applied, the field's own domain counts as the old one.
				Domain oldFieldDomain = (oldFeatureType != null) ? (Domain) oldFeatureType
						.getDomains().get(f.getName()) : f.getDomain();
				Domain newFieldDomain = (Domain) featureType.getDomains().get(
						f.getName());
				
				boolean attributeInDomain = false;
				// An inherited domain defers to the field's domain. A current value found inside
				// it is not treated as a conflict.
				if (newFieldDomain instanceof InheritedDomain) {
					Domain fieldDomain = f.getDomain();
					if (fieldDomain instanceof CodedValueDomain) {
						CodedValueDomain cvd = (CodedValueDomain) fieldDomain;
						attributeInDomain = cvd.getCodedValues().containsValue(currentAttributeValue);
					} else if (fieldDomain instanceof RangeDomain) {
						RangeDomain rd = (RangeDomain) fieldDomain;
						if (currentAttributeValue==null) {
							attributeInDomain = false;
						} else {
							try {
								// Only a Double is range-checked. For example, 5.0 fits a 0–10
								// domain. An Integer or String throws ClassCastException and
								// counts as outside.
								double value = (Double)currentAttributeValue;
								attributeInDomain = (value>=rd.getMinValue() && value<=rd.getMaxValue()); 
							} catch (ClassCastException cce) {
								// nothing to do, attribute already initialized to false
							}
						}
					}
				}

				// A field conflicts when its domain changes and the value is not known to fit, or
				// when the template gives a non-null value different from the current one.
				if ((newFieldDomain != null && !newFieldDomain.equals(oldFieldDomain) && !attributeInDomain)
						|| (newAttributeValue != null && !newAttributeValue.equals(currentAttributeValue))) {
					// The prototype value is written even when it is null, so a domain-only
					// conflict clears the field.
					if (updateType == ArcGISEditAttributesAdapter$UPDATE_TYPE.UPDATE_SUBTYPE_AND_ATTRIBUTES) {
						mAttributes.put(f.getName(), newAttributeValue);
						changesMade = true;
					} else if (updateType == ArcGISEditAttributesAdapter$UPDATE_TYPE.JUST_CHECK) {
						// The check stops at the first conflict.
						return true;
					} else {
						// UPDATE_SUBTYPE keeps values that merely differ from the template. It
						// clears only those that may not fit the new domain.
						changesMade = true;
						if (updateType == ArcGISEditAttributesAdapter$UPDATE_TYPE.UPDATE_SUBTYPE && newFieldDomain != null && !newFieldDomain.equals(oldFieldDomain) && !attributeInDomain) {
							mAttributes.put(f.getName(), null);
						}
					}
				}
			}
		}

		// These steps happen only on a real update: store the type id, rebuild the title symbol,
		// refresh the attribute views, then notify.
		if (updateType != ArcGISEditAttributesAdapter$UPDATE_TYPE.JUST_CHECK) {
			mAttributes.put(popupInfo.getTypeIdField(), newValue);

			View pvTitle = mPopup.getLayout().getTitleView();
			if (pvTitle instanceof ArcGISTitleView) {
				ArcGISTitleView av = (ArcGISTitleView) pvTitle;
				// The template may be null here when no template matched the type's name.
				av.mSymbol = popupInfo.createSymbolFromTemplate(template);
				av.refresh();
			}

			View pvAttributes = mPopup.getLayout().getAttributesView();
			if (pvAttributes instanceof PopupRefreshable) {
				((PopupRefreshable) pvAttributes).refresh();
			}

			// call listener for popup modified
			if (mPopup.getPopupListener() != null)
				mPopup.getPopupListener().onPopupModified();
		}
		return changesMade;
	}

	/**
	 * Creates a Layout with the default fields.
	 * 
	 * @param featureType
	 *            The type of view to create.
	 * @return A ViewGroup based upon the given type.
	 */
	@Override
	protected ViewGroup createDefaultLayout(ArcGISAttributesAdapter$FIELD_TYPE featureType) {
		// Builds the fallback layout: label, separator, then an editor chosen by field kind.
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);

		ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout().getStyle();

		// add a label
		ArcGISAttributesAdapter$FieldLabelView labelView = new ArcGISAttributesAdapter$FieldLabelView(mContext, "", style);
		// The fixed ids 1 and 2 let the label and value views be found by id inside this layout.
		labelView.setId(1);
		layout.addView(labelView);
		
		// add a separator

		View separatorView = (View) ((style.getCustomFieldSeparator() == null) ? new ArcGISAttributesAdapter$SeparatorView(mContext, style) : style.getCustomFieldSeparator());
		layout.addView(separatorView);

		// add a value view
		View valueView;
		switch (featureType) {
		// Both domain kinds are edited with the same required-aware spinner; only the adapter set
		// in getView differs.
		case CODED_VALUE_DOMAIN:
		case RANGE_DOMAIN:
			valueView = new ArcGISEditAttributesAdapter$SpinnerRequiredView(this, mContext);
			break;
		case DATE:
			valueView = new ArcGISEditAttributesAdapter$DateRequiredButton(this, mContext);
			break;
		default:
			valueView = new ArcGISEditAttributesAdapter$DefaultAttributeValueEditText(this, mContext);
		}
		valueView.setId(2);
		layout.addView(valueView);
		return layout;
	}

	/**
	 * Gets an editing view for the attribute at the given index.
	 * 
	 * @param position
	 *            The index of the attributes desired.
	 * @param view
	 *            Not used; a new layout is always created.
	 * @param parent
	 *            The <code>ViewGroup</code> used as the parent of the view.
	 * @return A View describing the attributes, or null if the attribute
	 *         can't be edited.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A new layout is built on every call. Fields that are read-only, hidden or of an
		// unsupported type get null instead of a view.
		ArcGISAttributesAdapter$AttributeInfo allAttribInfo = getAttributeInfo(position);

		if ((allAttribInfo.field != null && !allAttribInfo.field.isEditable())
				|| (allAttribInfo.fieldInfo != null && (!allAttribInfo.fieldInfo.isVisible() || !allAttribInfo.fieldInfo.isEditable()))) {
			return null;
		}
		ArcGISPopupInfo popupInfo;
		if (!(mPopup.popupSource instanceof ArcGISPopupInfo)) {
			popupInfo = new ArcGISPopupInfo(mPopup.popupSource);
		} else {
			popupInfo = (ArcGISPopupInfo)mPopup.popupSource;
		}
		
		// get the field type if the field is not null, otherwise use default
		// edittext template
		ArcGISAttributesAdapter$FIELD_TYPE fieldType = determineFieldType(allAttribInfo);

		// don't return a view if the field type is unsupported
		if (fieldType == ArcGISAttributesAdapter$FIELD_TYPE.UNSUPPORTED)
			return null;

		// get the layout for this field type
		ArcGISAttributesAdapter$LayoutResource layoutResource = getLayoutResource(fieldType);
		ViewGroup layout = layoutResource.createLayout();
		
		// configure the label
		TextView labelTextView = (TextView) layout
				.findViewById(layoutResource.mLabelViewId);
		// The label is empty with no field information, the field name with no field info, and
		// otherwise the field-info label in upper case for the default locale.
		labelTextView
				.setText((allAttribInfo.field == null && allAttribInfo.fieldInfo == null) ? ""
						: (allAttribInfo.fieldInfo == null) ? allAttribInfo.field.getName()
								: allAttribInfo.fieldInfo.getLabel().toUpperCase(
										Locale.getDefault()));

		switch (fieldType) {
		case CODED_VALUE_DOMAIN:
			Spinner spinner = (Spinner) layout
					.findViewById(layoutResource.mValueViewId);
			// A TRUE tag marks a non-nullable field. setRequiredState acts only on views tagged
			// TRUE, so nullable fields never count as pending.
			if (allAttribInfo.field!=null) {
				spinner.setTag(allAttribInfo.field.isNullable() ? Boolean.FALSE : Boolean.TRUE);
				// The listener is attached before setAdapter, so its first callback is the initial
				// selection, which it ignores.
				configureSpinner(spinner, allAttribInfo.field.getName());
			}
			Map codedValues = ((CodedValueDomain) allAttribInfo.domain)
					.getCodedValues();
			Object keySet = null;
			if (allAttribInfo.field != null
					&& !allAttribInfo.field.getName().equals(popupInfo.getTypeIdField())
					&& allAttribInfo.field.isNullable()) {
				// Nullable fields other than the type-id field get a null key labelled with the
				// placeholder, so "no value" can be picked.
				codedValues.put(keySet, NULL);
			}
			ArcGISEditAttributesAdapter$CodedValueSpinnerAdapter cvsAdapter = new ArcGISEditAttributesAdapter$CodedValueSpinnerAdapter(this,
					codedValues);

			spinner.setAdapter(cvsAdapter);
			spinner.setSelection(cvsAdapter.getPosition(allAttribInfo));

			// make spinner required if allAttribInfo.field is not nullable
			if ((allAttribInfo.value == null || String.valueOf(
					allAttribInfo.value).length() == 0)
					&& allAttribInfo.field != null) {
				setRequiredState(spinner, !allAttribInfo.field.isNullable());
			}
			break;
		case RANGE_DOMAIN:
			Spinner rangeSpinner = (Spinner) layout
					.findViewById(layoutResource.mValueViewId);
			if (allAttribInfo.field != null) {
				rangeSpinner.setTag(allAttribInfo.field.isNullable() ? Boolean.FALSE : Boolean.TRUE);
				configureSpinner(rangeSpinner, allAttribInfo.field.getName());
			}
			// invoke the constructor that uses a range as opposed to an array
			// of strings
			double minValue = (allAttribInfo.domain == null) ? Double.MIN_VALUE
					: ((RangeDomain) allAttribInfo.domain).getMinValue();
			double maxValue = (allAttribInfo.domain == null) ? Double.MAX_VALUE
					: ((RangeDomain) allAttribInfo.domain).getMaxValue();
			rangeSpinner.setAdapter(new ArcGISEditAttributesAdapter$RangeSpinnerAdapter(this,minValue, maxValue));

			// select the appropriate range and make spinner required if
			// allAttribInfo.field is not nullable
			if (allAttribInfo.value == null) {
				if (allAttribInfo.field != null) {
					setRequiredState(rangeSpinner, !allAttribInfo.field.isNullable());
				}
			} else {
				// subtracts min value so that the range will start at zero (because the adapter will start at zero)
				Double valueDouble = Double.parseDouble(allAttribInfo.value.toString());
				int valueInt = (int)(valueDouble - minValue); 
				rangeSpinner.setSelection(valueInt);
			}
			break;
		case DATE:
			// Configure the Date Button
			Button dateBtn = (Button) layout
					.findViewById(layoutResource.mValueViewId);
			if (allAttribInfo.field!=null) {
				dateBtn.setTag(allAttribInfo.field.isNullable() ? Boolean.FALSE : Boolean.TRUE);
			}
			// Long.MIN_VALUE and Long.MAX_VALUE are the values the picker dialog treats as having
			// no limit.
			long minDate = Long.MIN_VALUE;
			long maxDate = Long.MAX_VALUE;
			if (allAttribInfo.domain != null && allAttribInfo.domain instanceof RangeDomain) {
				minDate = (long)((RangeDomain)allAttribInfo.domain).getMinValue();
				maxDate = (long)((RangeDomain)allAttribInfo.domain).getMaxValue();
			}

			ArcGISAttributesAdapter$AttributeInfo attribInfo = allAttribInfo;
			long dateMillis = System.currentTimeMillis();
			// make this view required if the value is empty and the field is not nullable
			if (allAttribInfo.value == null) {
				if (allAttribInfo.field != null) {
					setRequiredState(dateBtn, !allAttribInfo.field.isNullable());
				}
			} else {
				try {
					// Dates are stored as epoch milliseconds. A value that is not numeric leaves
					// the button showing its hint.
					dateMillis = Long.parseLong(allAttribInfo.value.toString());
					if (allAttribInfo.field != null) {
						String dateText = mValueFormat.formatValue(mFeatureType, dateMillis, mPopup.popupSource
								.getFieldInfo(allAttribInfo.field.getName()));
						dateBtn.setText(dateText);
					}
				} catch (NumberFormatException nfe) {
					// leave the button text empty if the value isn't a number
				}
			}
			dateBtn.setOnClickListener(new ArcGISEditAttributesAdapter$DateButtonOnClickListener(this, attribInfo, minDate, maxDate));
			break;
		default:
			EditText editText = (EditText) layout
					.findViewById(layoutResource.mValueViewId);

			if (allAttribInfo.field!=null) {
				editText.setTag(allAttribInfo.field.isNullable() ? Boolean.FALSE : Boolean.TRUE);
			}

			// configure the behavior of the view to handle a basic EditText
			configureEditText(editText, (allAttribInfo.field == null) ? "" : allAttribInfo.field.getName(),
					(allAttribInfo.field == null) ? -1 : allAttribInfo.field.getLength(),
					(allAttribInfo.field == null) ? 60 : allAttribInfo.field.getFieldType(),
							allAttribInfo.domain);
			// set the value
			String attributeValueStr = (allAttribInfo.value == null) ? null : String.valueOf(allAttribInfo.value);
			editText.setText(attributeValueStr);

			// configure hints and make editText required if its value is not
			// nullable
			if (allAttribInfo.fieldInfo != null) {
				// The tooltip is the hint unless it is null or empty; then the label is used.
				editText.setHint(((allAttribInfo.fieldInfo.getTooltip() != null)
						&& (!allAttribInfo.fieldInfo.getTooltip().equals("")))
					? allAttribInfo.fieldInfo.getTooltip()
					: allAttribInfo.fieldInfo.getLabel());
			}
			// Required state is set after setText, so the watcher's handling of the initial text
			// cannot undo it.
			if ((attributeValueStr == null || attributeValueStr.length() == 0)
					&& allAttribInfo.field != null) {
				setRequiredState(editText, !allAttribInfo.field.isNullable());
			}
			break;
		}

		return layout;
	}

	/**
	 * Returns a copy of the edited attributes.
	 * 
	 * @return Map containing all the attributes.
	 */
	public Map getAttributes() {
		
		// The LinkedHashMap copy keeps the order of the entries. Changes to it do not reach the
		// adapter.
		final Map attribsTemp = new LinkedHashMap(this.mAttributes);
		return attribsTemp;
	}

	/**
	 * Returns true if no required field is left without a value.
	 */
	@Override
	public boolean isValid() {
		// Valid exactly when no view is pending, whatever the visual flags show.
		if (pendingRequiredCount.get() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resets validity of the <code>ArcGISEditAttributesAdapter</code> to true.
	 */
	@Override
	public void refresh() {
		// Only the counter is reset; views keep their flags. Later clears are skipped while the
		// counter is 0, so it cannot go negative.
		pendingRequiredCount.set(0);
		if (mPopup.getPopupListener() != null)
			mPopup.getPopupListener().onPopupValidityChanged(true);
	}

	/*
	 * Sets the behavior of the given EditText.
	 * 
	 * @param editText The EditText to modify.
	 * 
	 * @param fieldName The attribute name for which this EditText is to be used.
	 * 
	 * @param length The size of the attribute.
	 * 
	 * @param fieldType The field type.
	 */
	protected void setBehavior(EditText editText, String fieldName, int length,
			int fieldType) {
		// No domain is passed, so decimal fields get no range clamping through this path.
		configureEditText(editText, fieldName, length, fieldType, null);
	}

	/**
	 * Used to set the required state of the <code>View</code>.
	 * 
	 * @param view
	 *            The View needing a required state.
	 * @param required
	 *            True if this <code>View</code> requires a value from the user,
	 *            false otherwise.
	 */
	protected void setRequiredState(View view, boolean required) {
		// Only Required views tagged TRUE (non-nullable) are touched. A call that would not change
		// the state is dropped, so each view adds to the pending counter at most once.
		if ((view instanceof ArcGISEditAttributesAdapter$Required)
				&& Boolean.TRUE.equals(view.getTag())) {
			if (((ArcGISEditAttributesAdapter$Required) view).getRequiredState() != required) {
				((ArcGISEditAttributesAdapter$Required) view).setRequiredState(required);
			}
		}
	}
}
