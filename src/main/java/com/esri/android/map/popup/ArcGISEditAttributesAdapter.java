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
import android.text.TextWatcher;
import android.text.Editable;
import android.database.DataSetObserver;
import android.widget.SpinnerAdapter;
import com.esri.core.internal.util.TextUtil;
import android.widget.BaseAdapter;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import java.util.EnumSet;
import java.util.Set;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.Toast;
import java.util.Calendar;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.Path;
import android.widget.AbsListView;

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
			editText.addTextChangedListener(new RangeTextWatcher(this, editText, fieldName,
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
			RangeTextWatcher rangeWatcher = new RangeTextWatcher(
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
			editText.addTextChangedListener(new DefaultTextWatcher(this, editText, fieldName,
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
		if (!(mPopup.popupInfo instanceof ArcGISPopupInfo))
			pi = new ArcGISPopupInfo(mPopup.popupInfo);
		else
			pi = (ArcGISPopupInfo) mPopup.popupInfo;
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
										UPDATE_TYPE.JUST_CHECK);
							}
						}
						
						// One listener serves all three buttons and tells them apart by the button
						// constant.
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								UPDATE_TYPE updateType;
								switch (which) {
								case AlertDialog.BUTTON_POSITIVE:
									// keep current values: update the subtype and clear
									// attributes that are not in the domain of the new type
									updateType = UPDATE_TYPE.UPDATE_SUBTYPE;
									setRequiredState(spinner, false);
									selectedPosition = position;
									applyFeatureType(templates[0], featureType, popupInfo, newValue, updateType);
									break;
								case AlertDialog.BUTTON_NEUTRAL:
									// reset to defaults: update the subtype and the
									// attributes that differ from the template
									updateType = UPDATE_TYPE.UPDATE_SUBTYPE_AND_ATTRIBUTES;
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
							applyFeatureType(templates[0], selectedFeatureType, popupInfo, newValue, UPDATE_TYPE.UPDATE_SUBTYPE_AND_ATTRIBUTES);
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
			ArcGISPopupInfo popupInfo, Object newValue, UPDATE_TYPE updateType) {
		// With no feature type there is nothing to compare against. This also covers a key that
		// getType did not resolve.
		if (featureType == null) {
			return false;
		}
		boolean changesMade = false;
		FeatureType oldFeatureType = mFeatureType;
		// JUST_CHECK leaves mFeatureType alone, so the "old" domains below stay those of the
		// current type when the real update follows.
		if (updateType != UPDATE_TYPE.JUST_CHECK)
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
				Domain oldFieldDomain = (oldFeatureType != null) ? oldFeatureType
						.getDomains().get(f.getName()) : f.getDomain();
				Domain newFieldDomain = featureType.getDomains().get(
						f.getName());
				
				boolean attributeInDomain = false;
				// An inherited domain defers to the field's domain. A current value found inside
				// it is not treated as a conflict.
				if (newFieldDomain instanceof InheritedDomain) {
					Domain fieldDomain = f.getDomain();
					if (fieldDomain instanceof CodedValueDomain) {
						CodedValueDomain cvd = (CodedValueDomain) fieldDomain;
						attributeInDomain = cvd.getCodedValues().containsKey(String.valueOf(currentAttributeValue));
					} else if (fieldDomain instanceof RangeDomain) {
						RangeDomain rd = (RangeDomain) fieldDomain;
						if (currentAttributeValue==null) {
							attributeInDomain = false;
						} else {
							try {
								// Only a Number is range-checked. For example, 5.0 fits a 0–10
								// domain. A String throws ClassCastException and counts as
								// outside.
								double value = ((Number)currentAttributeValue).doubleValue();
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
					if (updateType == UPDATE_TYPE.UPDATE_SUBTYPE_AND_ATTRIBUTES) {
						mAttributes.put(f.getName(), newAttributeValue);
						changesMade = true;
					} else if (updateType == UPDATE_TYPE.JUST_CHECK) {
						// The check stops at the first conflict.
						return true;
					} else {
						// UPDATE_SUBTYPE keeps values that merely differ from the template. It
						// clears only those that may not fit the new domain.
						changesMade = true;
						if (updateType == UPDATE_TYPE.UPDATE_SUBTYPE && newFieldDomain != null && !newFieldDomain.equals(oldFieldDomain) && !attributeInDomain) {
							mAttributes.put(f.getName(), null);
						}
					}
				}
			}
		}

		// These steps happen only on a real update: store the type id, rebuild the title symbol,
		// refresh the attribute views, then notify.
		if (updateType != UPDATE_TYPE.JUST_CHECK) {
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
	protected ViewGroup createDefaultLayout(ArcGISAttributesAdapter.FIELD_TYPE featureType) {
		// Builds the fallback layout: label, separator, then an editor chosen by field kind.
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);

		ArcGISPopupStyle style = mPopup.getLayout().getStyle();

		// add a label
		ArcGISAttributesAdapter.FieldLabelView labelView = new ArcGISAttributesAdapter.FieldLabelView(mContext, "", style);
		// The fixed ids 1 and 2 let the label and value views be found by id inside this layout.
		labelView.setId(1);
		layout.addView(labelView);
		
		// add a separator

		View separatorView = (style.getCustomFieldSeparator() == null) ? new ArcGISAttributesAdapter.SeparatorView(mContext, style) : style.getCustomFieldSeparator();
		layout.addView(separatorView);

		// add a value view
		View valueView;
		switch (featureType) {
		// Both domain kinds are edited with the same required-aware spinner; only the adapter set
		// in getView differs.
		case CODED_VALUE_DOMAIN:
		case RANGE_DOMAIN:
			valueView = new SpinnerRequiredView(this, mContext);
			break;
		case DATE:
			valueView = new DateRequiredButton(this, mContext);
			break;
		default:
			valueView = new DefaultAttributeValueEditText(this, mContext);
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
		ArcGISAttributesAdapter.AttributeInfo allAttribInfo = getAttributeInfo(position);

		if ((allAttribInfo.field != null && !allAttribInfo.field.isEditable())
				|| (allAttribInfo.fieldInfo != null && (!allAttribInfo.fieldInfo.isVisible() || !allAttribInfo.fieldInfo.isEditable()))) {
			return null;
		}
		ArcGISPopupInfo popupInfo;
		if (!(mPopup.popupInfo instanceof ArcGISPopupInfo)) {
			popupInfo = new ArcGISPopupInfo(mPopup.popupInfo);
		} else {
			popupInfo = (ArcGISPopupInfo)mPopup.popupInfo;
		}
		
		// get the field type if the field is not null, otherwise use default
		// edittext template
		ArcGISAttributesAdapter.FIELD_TYPE fieldType = determineFieldType(allAttribInfo);

		// don't return a view if the field type is unsupported
		if (fieldType == ArcGISAttributesAdapter.FIELD_TYPE.UNSUPPORTED)
			return null;

		// get the layout for this field type
		ArcGISAttributesAdapter.LayoutResource layoutResource = getLayoutResource(fieldType);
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
			CodedValueSpinnerAdapter cvsAdapter = new CodedValueSpinnerAdapter(this,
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
			rangeSpinner.setAdapter(new RangeSpinnerAdapter(this,minValue, maxValue));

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

			ArcGISAttributesAdapter.AttributeInfo attribInfo = allAttribInfo;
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
						String dateText = mValueFormat.formatValue(mFeatureType, dateMillis, mPopup.popupInfo
								.getFieldInfo(allAttribInfo.field.getName()));
						dateBtn.setText(dateText);
					}
				} catch (NumberFormatException nfe) {
					// leave the button text empty if the value isn't a number
				}
			}
			dateBtn.setOnClickListener(new DateButtonOnClickListener(this, attribInfo, minDate, maxDate));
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
		return new LinkedHashMap(this.mAttributes);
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
		if ((view instanceof Required)
				&& Boolean.TRUE.equals(view.getTag())) {
			if (((Required) view).getRequiredState() != required) {
				((Required) view).setRequiredState(required);
			}
		}
	}

	/**
	 * JUST_CHECK only reports conflicts. UPDATE_SUBTYPE keeps values and clears those outside the new
	 * domain. UPDATE_SUBTYPE_AND_ATTRIBUTES takes the template's values.
	 */
	enum UPDATE_TYPE {
			JUST_CHECK, UPDATE_SUBTYPE, UPDATE_SUBTYPE_AND_ATTRIBUTES;
		}

	/*
	* A view that can be flagged as requiring a value from the user.
	*/
	public interface Required {
		/**
		 * Implementations update the adapter's shared pending counter. The adapter calls this only
		 * when the state actually changes.
		 */
		void setRequiredState(boolean required);

		boolean getRequiredState();
	}

	/*
	* The <code>TextChangedListener</code> used when a <code>EditText</code> is
	* edited.
	* 
	* @see android.text.TextWatcher
	*/
	static abstract class AttributeTextWatcher implements
			TextWatcher {
		final ArcGISEditAttributesAdapter adapter;

		private boolean skipNextChange;
		int valueType;
		private String attributeName;
		protected EditText editText;

		public AttributeTextWatcher(
				 ArcGISEditAttributesAdapter adapter, EditText editText, String attributeName,
				int valueType) {
			this.adapter = adapter;
			// The first onTextChanged comes from getView's setText of the stored value. Skipping it
			// keeps loading from reporting a modification.
			skipNextChange = true;
			this.valueType = valueType;
			this.attributeName = attributeName;
			this.editText = editText;
		}

		/*
		 * Parses the given String for this attribute's valueType and assigns it
		 * to the corresponding value in mAttributes, or null if it can't be
		 * parsed.
		 */
		protected void storeValue(String value) {
			// Types 10 and 20 are stored as Integer and 30 and 40 as Double; text that fails to parse,
			// such as "" or "-", becomes null. Other types keep the String.
			Object storedValue = value;
			if (valueType == 10 || valueType == 20) {
				try {

					storedValue = Integer.valueOf(value);

				} catch (NumberFormatException e) {
					storedValue = null;
				}
			} else if (valueType == 30 || valueType == 40) {
				try {
					storedValue = Double.valueOf(value);
				} catch (NumberFormatException e) {
					storedValue = null;
				}
			}
			adapter.mAttributes.put(attributeName, storedValue);
		}

		/*
		 * Called before the text of the <code>EditText</code> is changed.
		 * 
		 * @see
		 * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
		 * int, int, int)
		 */
		@Override
		public void beforeTextChanged(CharSequence text, int start, int before,
				int after) {
			// A change that inserts nothing may empty the box, so it is marked required first.
			// afterTextChanged clears the mark if text remains.
			if (after == 0) {
				adapter.setRequiredState(editText, true);
			}
		}

		/*
		 * Called when the text of the <code>EditText</code> has changed. The
		 * first change is skipped.
		 * 
		 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence,
		 * int, int, int)
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// With no listener the first change still uses up the skip, so a listener added later is
			// not suppressed by mistake.
			if (adapter.mPopup.getPopupListener() == null || skipNextChange) {
				skipNextChange = false;
			} else {
				adapter.mPopup.getPopupListener().onPopupModified();
			}

		}
	}

	/*
	* The DefaultTextWatcher listens for changes to EditTexts and updates
	* values in the mAttributes map.
	* 
	* @see ArcGISEditAttributesAdapter.AttributeTextWatcher
	*/
	static class DefaultTextWatcher extends
			ArcGISEditAttributesAdapter.AttributeTextWatcher {
		final ArcGISEditAttributesAdapter adapter4;

		public DefaultTextWatcher(
				 ArcGISEditAttributesAdapter adapter, EditText editText, String attributeName,
				int valueType) {
			super(adapter, editText, attributeName, valueType);
			adapter4 = adapter;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Store first, then mark required when the text is empty; for example, deleting the last
			// character stores "" and marks the field.
			super.storeValue(s.toString());
			adapter4.setRequiredState(editText, s.length() <= 0);
		}
	}

	/*
	* The RangeTextWatcher listens for changes to EditTexts and updates values
	* in the mAttributes map. In some cases, it won't allow the value to be
	* changed (e.g., if the number the user enters is too big to fit in Java's
	* short data type).
	* 
	* @see ArcGISEditAttributesAdapter.AttributeTextWatcher
	*/
	static class RangeTextWatcher extends
			ArcGISEditAttributesAdapter.AttributeTextWatcher {
		final ArcGISEditAttributesAdapter adapter3;

		RangeDomain rangeDomain;

		public RangeTextWatcher(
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
			super.storeValue(editText.getText().toString());
		}
	}

	/**
	* A <code>SpinnerAdapter</code> that displays the names of coded values.
	*/
	public static class CodedValueSpinnerAdapter implements
			SpinnerAdapter {
		final ArcGISEditAttributesAdapter adapter;

		/**
		 * Insertion order fixes each item's position. Keys are codes, String or null, and values are
		 * the names shown.
		 */
		LinkedHashMap valueMap;
		private String[] items;

		/**
		 * Creates an adapter for the given coded values.
		 * 
		 * @param keyVals
		 *            The coded values from which to populate this adapter.
		 */
		public CodedValueSpinnerAdapter(ArcGISEditAttributesAdapter adapter, Map keyVals) {
			// A null map gives an empty adapter instead of failing.
			super();
			this.adapter = adapter;
			// handle the case where there is no domain
			if (keyVals == null) {
				this.valueMap = new LinkedHashMap(0);
				items = new String[0];
			} else
				setKeyValues(keyVals);
		}

		/*
		 * Returns the number of items in the adapter.
		 * 
		 * @see android.widget.SpinnerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return items.length;
		}

		/*
		 * Gets a TextViewSpinner that displays in the drop down popup the name of
		 * the coded value at the specified position.
		 * 
		 * @param position The position of the item within the adapter's data
		 * set whose view we want.
		 * 
		 * @param convertView For reusing any views if possible. Only a
		 * TextViewSpinner can be used here or a new view will be instantiated.
		 * 
		 * @param parent The parent View group to which this View will belong.
		 * 
		 * @see android.widget.SpinnerAdapter#getDropDownView(int,
		 * android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// reuse convertView if it is a TextViewSpinner
			TextViewSpinner tvs;
			if ((convertView != null)
					&& (convertView instanceof TextViewSpinner)) {
				tvs = (TextViewSpinner) convertView;
			} else {
				tvs = new TextViewSpinner(adapter, adapter.mContext);
			}
			// The text is the name mapped to the key; the null key shows the placeholder.
			tvs.setText((CharSequence) valueMap
					.get(getItem(position)));
			return tvs;
		}

		/**
		 * Returns the piece of data at the requested position.
		 * 
		 * @see android.widget.SpinnerAdapter#getItem(int)
		 */
		@Override
		public String getItem(int position) {
			// A position past the end gives null; negative positions are not checked.
			if (position >= getCount())
				return null;
			return items[position];
		}

		/**
		 * Returns the ID of the item at the given position.
		 * 
		 * @see android.widget.SpinnerAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			if (position >= getCount())
				return -1L;
			return position;
		}

		/**
		 * Returns the view type of the item; all items share one type.
		 * 
		 * @see android.widget.SpinnerAdapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * Gets the position in the valueMap of the given
		 * ArcGISAttributesAdapter.AttributeInfo's value
		 * 
		 * @param attributeInfo
		 *            The AttributeInfo to search for.
		 * @return the position in the valueMap of the given AttributeInfo's
		 *         value
		 */
		public int getPosition(ArcGISAttributesAdapter.AttributeInfo attributeInfo) {
			// Matches the value's string form against each key. For type 30 it also matches
			// numerically, so key "1.50" matches value 1.5. With no match it returns the item count,
			// one past the last index.
			String value = attributeInfo.value == null ? null
					: attributeInfo.value.toString();
			boolean checkNumericEquivalence = (attributeInfo.field == null || attributeInfo.field
					.getFieldType() != 30) ? false
					: true;

			int position = -1;
			for (Object key : valueMap.keySet()) {
				position++;
				// if the retrieved key and the one passed in are equal (handles null
				// keys, too)
				if ((key == null && value == null) || (key != null && key.equals(value)))
					return position;

				// compare numerically if both are non-empty
				if (!(TextUtil.isEmpty((String)key) || TextUtil.isEmpty(value))) {
					if (checkNumericEquivalence) {
						Double key2 = Double.valueOf((String) key);
						Double value2 = Double.valueOf(value.toString());
						if (key2.equals(value2))
							return position;
					}
				}
			}
			return position + 1;
		}

		/*
		 * Gets a TextViewSpinner that displays the name of the coded value at
		 * the specified position.
		 * 
		 * @param position The position of the item within the adapter's data
		 * set of the item whose view we want.
		 * 
		 * @param convertView For reusing any views if possible. Only a
		 * TextViewSpinner can be used here or a new view will be instantiated.
		 * 
		 * @param parent The parent View group to which this new View is
		 * attached to.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// reuse convertView if it is a TextViewSpinner
			TextViewSpinner tvs;
			if ((convertView != null)
					&& (convertView instanceof TextViewSpinner)) {
				tvs = (TextViewSpinner) convertView;
			} else {
				tvs = new TextViewSpinner(adapter, adapter.mContext);

				// Padding is set only on new views; reused views keep theirs.
				int dpPadding = PopupUtil.convertDpInPixels(
						adapter.mContext, 10);
				tvs.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
			}
			tvs.setText(position >= getCount() ? null : (CharSequence) valueMap
					.get(getItem(position)));
			return tvs;
		}

		/**
		 * Returns the number of types of views that will be created.
		 * 
		 * @see android.widget.SpinnerAdapter#getViewTypeCount()
		 */
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * Returns whether this adapter is supplying stable IDs.
		 * 
		 * @see android.widget.SpinnerAdapter#hasStableIds()
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Returns whether the adapter has no items.
		 * 
		 * @see android.widget.SpinnerAdapter#isEmpty()
		 */
		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		/**
		 * Observers are not supported; does nothing.
		 * 
		 * @see android.widget.SpinnerAdapter#registerDataSetObserver(android.database.DataSetObserver)
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		/*
		 * Observers are not supported; does nothing.
		 * 
		 * @see android.widget.SpinnerAdapter#unregisterDataSetObserver(android
		 * .database.DataSetObserver)
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		/**
		 * The entries are copied into valueMap. Keys must be String or null, otherwise toArray throws
		 * ArrayStoreException.
		 */
		public void setKeyValues(Map keyVals) {
			int size;
			if (this.valueMap == null) {
				size = (keyVals == null) ? 0 : keyVals.size();
				this.valueMap = new LinkedHashMap(size);
			} else
				this.valueMap.clear();
			if (keyVals != null)
				this.valueMap.putAll(keyVals);
			items = (String[]) this.valueMap.keySet().toArray(new String[0]);
		}
	}

	/*
	* A <code>BaseAdapter</code> controlling the item in a
	* <code>Spinner</code> that displays a range of values.
	*/
	public static class RangeSpinnerAdapter extends BaseAdapter {
		final ArcGISEditAttributesAdapter adapter;

		/* The minimum value to be included in the range */
		private int minValue;

		/* The maximum value to be included in the range */
		private int maxValue;

		/*
		 * The list of values to appear in the Spinner, if one was given.
		 */
		private String[] values;

		/**
		 * Creates an adapter with the given range of values.
		 * 
		 * @param min
		 *            The minimum value in the range.
		 * @param max
		 *            The maximum value in the range
		 */
		public RangeSpinnerAdapter(
				 ArcGISEditAttributesAdapter adapter, double min, double max) {
			super();
			this.adapter = adapter;
			// The bounds are truncated to int, so 2.9 becomes 2. If min is greater than max, the range
			// shrinks to the single value min.
			minValue = (int) min;
			maxValue = (int) max;

			// make sure the range holds at least the minimum value
			if (minValue > maxValue)
				maxValue = minValue;

		}

		/**
		 * Creates an adapter with the given set of values.
		 * 
		 * @param vals
		 *            A range of values to display in the Spinner.
		 */
		public RangeSpinnerAdapter(ArcGISEditAttributesAdapter adapter, String[] vals) {
			super();
			this.adapter = adapter;
			// setValues always leaves values non-null, so this adapter always uses the list, which is
			// empty for a null array.
			setValues(vals);
		}

		/**
		 * Returns the number of items in the range.
		 */
		@Override
		public int getCount() {
			if (values != null)
				return values.length;
			// Both ends count. For example, min 3 and max 7 give 5 items, "3" to "7".
			return maxValue - minValue + 1;

		}

		/*
		 * Returns the item at the given index: the value from the list if one
		 * was given, otherwise 'minValue' plus 'index'.
		 */
		@Override
		public String getItem(int index) {

			if (values != null) {
				if (index >= getCount())
					return null;
				return values[index];
			}

			// On the range path, item i is min + i, with no bound check.
			return Integer.toString(minValue + index);
		}

		/**
		 * Returns the ID of the item at the given index, which is its index.
		 */
		@Override
		public long getItemId(int index) {
			if (index >= getCount()) {
				return -1L;
			} else
				return index;

		}

		/*
		 * Gets a TextViewSpinner that displays the value at the specified
		 * position in the range.
		 * 
		 * @param position The position of the item within the range.
		 * 
		 * @param convertView For reusing any views if possible. Only a
		 * TextViewSpinner can be used here or a new view will be instantiated.
		 * 
		 * @param parent The parent View group to which this View will belong.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// reuse convertView if it is a TextViewSpinner
			TextViewSpinner tvs;
			if ((convertView != null)
					&& (convertView instanceof TextViewSpinner)) {
				tvs = (TextViewSpinner) convertView;
			} else {
				tvs = new TextViewSpinner(adapter, adapter.mContext);
			}

			tvs.setText(getItem(position));
			return tvs;
		}

		/**
		 * Sets the list of possible values. The given array is copied.
		 * 
		 * @param newValues
		 *            The values that are allowed in the range.
		 */
		@Deprecated
		public void setValues(String[] newValues) {
			if (newValues != null) {
				values = new String[newValues.length];
				System.arraycopy(newValues, 0, values, 0, newValues.length);
			} else
				values = new String[0];
		}
	}

	/**
	 * Used as an onClickListener for a Date button and controlling a date/time
	 * picker dialog. When clicked, a <code>DatePicker</code> dialog pops up and
	 * allows the user to select the date and time.
	 */
	public static class DateButtonOnClickListener implements View.OnClickListener {
		final ArcGISEditAttributesAdapter adapter;

		/**
		 * Contains the attribute name and other information for the field with
		 * which this listener is associated.
		 */
		protected ArcGISAttributesAdapter.AttributeInfo mAttributeInfo;

		/**
		 * The date given to the deprecated constructor.
		 */
		protected long mDate;
		/**
		 * The minimum date, in milliseconds since January 1, 1970, that can be
		 * picked.
		 */
		protected long mMin;
		/**
		 * The maximum date, in milliseconds since January 1, 1970, that can be
		 * picked.
		 */
		protected long mMax;

		/**
		 * The dialog is made on the first click and reused, so its listeners are wired only once.
		 */
		public DateTimePickerDialog dateTimeDialog;

		/**
		 * Constructs a <code>DateButtonOnClickListener</code> for the given
		 * <code>AttributeInfo</code> that's to be used to initialize the date
		 * and time fields of the date/time picker dialog.
		 * 
		 * @param attInfo
		 *            The attribute information for the field with which this
		 *            listener is associated.
		 * @param min
		 *            The minimum date that is allowed to be set.
		 * @param max
		 *            The maximum date that is allowed to be set.
		 */
		public DateButtonOnClickListener(
				 ArcGISEditAttributesAdapter adapter, ArcGISAttributesAdapter.AttributeInfo attInfo,
				long min, long max) {
			this.adapter = adapter;
			mAttributeInfo = attInfo;
			mMin = min;
			mMax = max;
		}

		/**
		 * Constructs a <code>DateButtonOnClickListener</code> for the given
		 * <code>AttributeInfo</code> and the given date.
		 * 
		 * @param attInfo
		 *            The attribute information for the field with which this
		 *            listener is associated.
		 * @param date
		 *            The initial date.
		 * @param min
		 *            The minimum date that is allowed to be set.
		 * @param max
		 *            The maximum date that is allowed to be set.
		 * 
		 * @deprecated
		 */
		@Deprecated
		public DateButtonOnClickListener(
				 ArcGISEditAttributesAdapter adapter, ArcGISAttributesAdapter.AttributeInfo attInfo,
				long date, long min, long max) {
			this.adapter = adapter;
			mAttributeInfo = attInfo;
			mDate = date;
			mMin = min;
			mMax = max;
		}

		/**
		 * Handles an onclick event for the button. Sets up the picker dialog if
		 * necessary and makes it visible.
		 */
		@Override
		public void onClick(final View v) {
			// set up the date/time picker if it hasn't been accessed
			if (dateTimeDialog == null) {
				// fieldInfo must be non-null here; its label becomes the dialog title.
				dateTimeDialog = new DateTimePickerDialog(
						adapter, adapter.mContext,  mAttributeInfo.fieldInfo.getLabel());
				dateTimeDialog.setMinDate(mMin);
				dateTimeDialog.setMaxDate(mMax);
				dateTimeDialog.setOkOnClickListener(new View.OnClickListener() {
					public void onClick(View dlgView) {
						// The date part comes from the dialog's calendar; only hour and minute come
						// from the time picker.
						long milliseconds = dateTimeDialog.getTime();

						// get the old date value
						long oldDateTime = adapter.toMillis(adapter
								.getAttributeValue(mAttributeInfo.fieldInfo.getFieldName()));

						// Put the new date into the attribute hash. This
						// is
						// done as a long number. When the popup
						// updates, it re-reads the attribute numbers.
						adapter.mAttributes.put(mAttributeInfo.fieldInfo.getFieldName(),
								milliseconds);

						String dateText = adapter.mValueFormat.formatValue(
								adapter.mFeatureType, milliseconds,
								adapter.mPopup.popupInfo
										.getFieldInfo(mAttributeInfo.fieldInfo.getFieldName()));

						((TextView) v).setText(dateText);

						// make sure the listener gets an onPopupModified
						if (adapter.mPopup.getPopupListener() != null
								&& (milliseconds != oldDateTime)) {
							adapter.mPopup.getPopupListener().onPopupModified();
						}

						dateTimeDialog.dismiss();
					}

				});
				// add an onclick handler for when the user presses
				// "Cancel"
				dateTimeDialog.setCancelOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dateTimeDialog.dismiss();
					}
				});
			}

			// show() must come first: the pickers are created in onCreate on the first show, and
			// setTime would otherwise use null pickers.
			dateTimeDialog.show();
			// Every open reloads the stored value, or the current time if none can be read.
			long dateValue = adapter.toMillis(adapter
					.getAttributeValue(mAttributeInfo.fieldInfo.getFieldName()));
			dateTimeDialog.setTime(dateValue);
		}

	}

	/*
	* A <code>Button</code> used to pick a date that can be flagged as required.
	*/
	static class DateRequiredButton extends Button implements
			ArcGISEditAttributesAdapter.Required, ArcGISPopupStyle.IPopupStylable {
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
		public DateRequiredButton(
				 ArcGISEditAttributesAdapter adapter, Context context) {
			super(context);
			this.adapter = adapter;
			ArcGISPopupStyle style = adapter.mPopup
					.getLayout().getStyle();

			setGravity(Gravity.LEFT);
			this.setPadding(PopupUtil.convertDpInPixels(adapter.mContext, 10), 0, 0, 0);
			setGravity(Gravity.CENTER_VERTICAL);
			setHint(Popup.getPopupString("ags_enter_a_date", "Enter a date",
					getContext()));

			// configure everything with the current style
			this.applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);
			this.applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);

			// add this view to the list of those to be updated if style changes
			// occur
			style.registerStylable(this);
		}

		/**
		 * Applies the <code>ArcGISPopupStyle</code> for this view.
		 */
		@Override
		public void applyStyle(ArcGISPopupStyle style,
				ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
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
			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE,
					ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);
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

	/**
	 * The default dialog content. The dialog reads the two public pickers directly, so both must exist
	 * after construction.
	 */
	static class DateTimeLayout extends LinearLayout {
		final ArcGISEditAttributesAdapter adapter;

		public DatePicker datePicker;
		public TimePicker timePicker;

		/**
		 * Creates the default DateTimeLayout to be used as the default for a
		 * DateTimePickerDialog.
		 * 
		 * @param context
		 *            The context in which this view is to be displayed.
		 */
		public DateTimeLayout(
				 ArcGISEditAttributesAdapter adapter, Context context) {
			super(context);
			this.adapter = adapter;
			this.setOrientation(LinearLayout.VERTICAL);

			datePicker = new DatePicker(getContext());
			timePicker = new TimePicker(getContext());

			// Date above time; each spans the width at its natural height.
			this.addView(datePicker, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			this.addView(timePicker, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * A dialog containing both a <code>DatePicker</code> and a
	 * <code>TimePicker</code> for picking a date and time, limited to a minimum
	 * and maximum date.
	 */
	public static class DateTimePickerDialog extends Dialog implements
			DatePicker.OnDateChangedListener {
		final ArcGISEditAttributesAdapter adapter;

		// stores the view if a custom view is to be displayed
		private View contentView;

		// the presentation of the date aspect of the entire date/time data
		private DatePicker datePicker;

		// the presentation of the time aspect of the entire date/time data
		private TimePicker timePicker;

		/**
		 * Read only once, in onCreate. It must be set before the first show to reach the OK button.
		 */
		private View.OnClickListener okListener;
		// called when the Cancel button is clicked
		private View.OnClickListener cancelListener;

		// the actual data value
		private Calendar calendar;

		// the allowed date range
		private long minDate = Long.MIN_VALUE;
		private long maxDate = Long.MAX_VALUE;
		private Button okButton;
		private Button cancelButton;

		/**
		 * Instantiates a <code>DateTimePickerDialog</code> with the given
		 * context and title.
		 * 
		 * @param context
		 *            The context in which this picker dialog is running.
		 * @param title
		 *            The title to be used for the dialog.
		 */
		public DateTimePickerDialog(
				 ArcGISEditAttributesAdapter adapter, Context context, String title) {
			// The title is set here because onCreate does not set it.
			super(context);
			this.adapter = adapter;
			super.setTitle(title);
		}

		/**
		 * Gets the minimum time that can be set. Defaults to
		 * <code>Long.MIN_VALUE</code>.
		 * 
		 * @return The minimum time that can be set.
		 */
		long getMinDate() {
			return this.minDate;
		}

		/**
		 * Sets the minimum time that can be set.
		 * 
		 * @param min
		 *            The minimum time that can be set.
		 */
		void setMinDate(long min) {
			minDate = min;
		}

		/**
		 * Gets the maximum time that can be set. Defaults to
		 * <code>Long.MAX_VALUE</code>.
		 * 
		 * @return The maximum time that can be set.
		 */
		long getMaxDate() {
			return this.maxDate;
		}

		/**
		 * Sets the maximum time that can be set.
		 * 
		 * @param max
		 *            The maximum time that can be set.
		 */
		void setMaxDate(long max) {
			this.maxDate = max;
		}

		/**
		 * Gets the time set in the DateTimePickerDialog as a long value.
		 * 
		 * @return The time set in the DateTimePickerDialog as a long value.
		 */
		public long getTime() {
			// Seconds and milliseconds carry over from the calendar. For example, after setTime at
			// 10:15:30.500, picking 11:00 gives 11:00:30.500.
			if (calendar == null) {
				calendar = Calendar.getInstance();
			}

			calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			return calendar.getTimeInMillis();
		}

		@Override
		protected void onCreate(Bundle savedInstance) {
			super.onCreate(savedInstance);

			ScrollView content = new ScrollView(getContext());
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);

			// A custom layout needs an Activity context for the cast. Only its direct children are
			// searched, so a nested picker is not found and stays null.
			if (adapter.mDatePickerResourceId > 0) {
				// inflate the custom view and search its direct children for a
				// DatePicker and a TimePicker

				contentView = ((Activity) adapter.mContext).getLayoutInflater().inflate(adapter.mDatePickerResourceId, null);
				if (contentView instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup) contentView)
							.getChildCount(); i++) {
						View subView = ((ViewGroup) contentView).getChildAt(i);
						if (subView instanceof DatePicker) {
							datePicker = (DatePicker) subView;
						} else if (subView instanceof TimePicker) {
							timePicker = (TimePicker) subView;

						}
					}
				}
				// if the view isn't a ViewGroup, we don't have a chance of
				// splitting out the DatePicker and TimePicker.
			} else {
				// make the default DateTimeLayout that contains a DatePicker
				// and a TimePicker
				contentView = new ArcGISEditAttributesAdapter.DateTimeLayout(adapter, getContext());
				datePicker = ((ArcGISEditAttributesAdapter.DateTimeLayout) contentView).datePicker;
				timePicker = ((ArcGISEditAttributesAdapter.DateTimeLayout) contentView).timePicker;
			}

			// add the custom view to the layout
			layout.addView(contentView, LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			LinearLayout buttonLayout = new LinearLayout(getContext());
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

			// make the OK button
			okButton = new Button(getContext());
			okButton.setText(android.R.string.ok);
			// Listeners are bound when the buttons are made; later setter calls do not reach these
			// buttons.
			okButton.setOnClickListener(okListener);

			// make the Cancel button
			cancelButton = new Button(getContext());
			cancelButton.setText(android.R.string.cancel);
			cancelButton.setOnClickListener(cancelListener);

			// add both buttons to add layout
			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Both buttons share one params object with weight 1, so they split the row equally.
			buttonLayoutParams.weight = 1;
			buttonLayout.addView(okButton, buttonLayoutParams);
			buttonLayout.addView(cancelButton, buttonLayoutParams);

			// add everything to the content view
			layout.addView(buttonLayout, LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			content.addView(layout);
			setContentView(content);

		}

		/**
		 * Sent when the date has changed. Resets the picker to the maximum or
		 * minimum date if the new date is outside the allowed range.
		 * 
		 * @param datePicker
		 *            The view associated with this listener.
		 * @param year
		 *            The year.
		 * @param monthOfYear
		 *            The month of the year. January has a value of zero.
		 * @param dayOfMonth
		 *            The day of the month ranging from 1 through 31.
		 * 
		 * @see android.widget.DatePicker.OnDateChangedListener#onDateChanged(android.widget.DatePicker,
		 *      int, int, int)
		 */
		public void onDateChanged(DatePicker datePicker, int year,
				int monthOfYear, int dayOfMonth) {
			// The new date keeps the calendar's time of day, so the limits are checked against full
			// milliseconds, time included.
			if (calendar == null) {
				calendar = Calendar.getInstance();
			}
			calendar.set(year, monthOfYear, dayOfMonth);

			// Long.MAX_VALUE and Long.MIN_VALUE mean "no limit", and the checks for them are skipped.
			if (maxDate < Long.MAX_VALUE && maxDate < calendar.getTimeInMillis()) {
				Calendar tempCal = Calendar.getInstance();
				tempCal.setTimeInMillis(maxDate);
				Toast.makeText(
						getContext(),
						Popup.getPopupString("ags_cannot_exceed_maximum_date",
								adapter.mContext)
								+ ": "
								+ ArcGISValueFormat.dateFormat.format(tempCal.getTime()), Toast.LENGTH_SHORT)
						.show();
				// init resets the shown date and reattaches this dialog as the date listener.
				this.datePicker.init(tempCal.get(Calendar.YEAR),
						tempCal.get(Calendar.MONTH),
						tempCal.get(Calendar.DAY_OF_MONTH), this);
			} else if (minDate > Long.MIN_VALUE
					&& minDate > calendar.getTimeInMillis()) {
				Calendar tempCal = Calendar.getInstance();
				tempCal.setTimeInMillis(minDate);
				Toast.makeText(
						getContext(),
						Popup.getPopupString("ags_cannot_exceed_minimum_date",
								adapter.mContext)
								+ ": "
								+ ArcGISValueFormat.dateFormat.format(tempCal.getTime()), Toast.LENGTH_SHORT)
						.show();
				this.datePicker.init(tempCal.get(Calendar.YEAR),
						tempCal.get(Calendar.MONTH),
						tempCal.get(Calendar.DAY_OF_MONTH), this);
			}
		}


		/**
		 * Sets whatever's to be called when the Cancel button is clicked.
		 * 
		 * @param listener
		 *            The <code>OnClickListener</code> to be used for the Cancel
		 *            button.
		 */
		public void setCancelOnClickListener(View.OnClickListener listener) {
			cancelListener = listener;
		}

		/**
		 * Sets whatever's to be called when the OK button is clicked.
		 * 
		 * @param listener
		 *            The <code>OnClickListener</code> to be used for the OK
		 *            button.
		 */
		public void setOkOnClickListener(View.OnClickListener listener) {
			okListener = listener;
		}

		/**
		 * Sets the initial time to display.
		 * 
		 * @param millis
		 *            milliseconds since January 1, 1970.
		 */
		public void setTime(long millis) {
			// The pickers must already exist, so this is valid only after show(). Date changes are
			// tracked only once init here attaches the listener.
			if (calendar == null) {
				calendar = Calendar.getInstance();
			}
			calendar.setTimeInMillis(millis);
			datePicker.init(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), this);
			this.timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}

	}

	/**
	* An <code>EditText</code> drawn with a red line and exclamation point when
	* it is required.
	*/
	public static class DefaultAttributeValueEditText extends EditText
			implements ArcGISEditAttributesAdapter.Required,
			ArcGISPopupStyle.IPopupStylable {
		final ArcGISEditAttributesAdapter adapter;

		/**
		 * The drawable holds the required flag that getRequiredState reads.
		 */
		EditTextBackgroundDrawable backgroundDrawable;

		/**
		 * Creates the view.
		 * 
		 * @param context
		 *            The application context in which this view is used.
		 */
		public DefaultAttributeValueEditText(
				 ArcGISEditAttributesAdapter adapter, Context context) {
			super(context);
			this.adapter = adapter;
			ArcGISPopupStyle style = adapter.mPopup
					.getLayout().getStyle();

			// construct the background
			backgroundDrawable = new EditTextBackgroundDrawable(
					adapter);
			// A custom drawable is used so the required line and the "!" can be drawn.
			setBackgroundDrawable(backgroundDrawable);

			// apply 10 dp padding
			int dpPadding = PopupUtil.convertDpInPixels(adapter.mContext, 10);
			this.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);

			// configure everything with the current style
			this.applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);

			// add this view to the list of those to be updated if style changes
			// occur
			style.registerStylable(this);
		}

		/**
		 * Applies the <code>ArcGISPopupStyle</code> for this view.
		 */
		@Override
		public void applyStyle(ArcGISPopupStyle style,
				ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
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
				backgroundDrawable = new EditTextBackgroundDrawable(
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
			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE,
					ArcGISPopupStyle.STYLE_ELEMENT.EDIT_FIELD);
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

	/*
	* Draws a box in the popup's background color with a line along the bottom.
	* When required, the line is red and a red exclamation mark is drawn.
	*/
	public static class EditTextBackgroundDrawable extends
			ShapeDrawable {
		final ArcGISEditAttributesAdapter adapter;

		/**
		 * In pixels, not dp.
		 */
		public static final int STROKE_WIDTH = 2;
		boolean required;

		public EditTextBackgroundDrawable(
				 ArcGISEditAttributesAdapter adapter) {
			super(new RectShape());
			this.adapter = adapter;
			required = false;
		}

		@Override
		public void draw(final Canvas canvas) {

			ArcGISPopupStyle style = adapter.mPopup
					.getLayout().getStyle();

			// create some tools for painting
			final Paint paint = new Paint();

			// create bounds around the view
			final Rect boundRect = getBounds();

			// create a painting area
			RectF rectangle = new RectF(boundRect.left, boundRect.top,
					boundRect.right, boundRect.bottom);

			paint.setAntiAlias(true);

			// paint the view's background the same color as the popup's -- this
			// prevents other views from bleeding through
			paint.setColor(style.getPopupBackgroundColor());
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(rectangle, paint);

			// set parameters for painting lines
			paint.setStrokeWidth(STROKE_WIDTH);
			paint.setAntiAlias(true);

			// set a red line if required, the edit field color otherwise
			if (required)
				paint.setColor(Color.RED);
			else
				paint.setColor(style.getEditFieldColor());

			paint.setStyle(Paint.Style.STROKE);

			// set the length of the accent is proportional to the height of the
			// view
			final int ACCENT_LENGTH = (boundRect.bottom - boundRect.top) / 8;

			// draw the bottom edge of the EditText, extending up the sides a
			// short amount
			canvas.drawLine(boundRect.left, boundRect.bottom - ACCENT_LENGTH,
					boundRect.left, boundRect.bottom, paint);
			canvas.drawLine(boundRect.left, boundRect.bottom, boundRect.right,
					boundRect.bottom, paint);
			canvas.drawLine(boundRect.right, boundRect.bottom, boundRect.right,
					boundRect.bottom - ACCENT_LENGTH, paint);

			// draw an exclamation mark if required
			if (required) {
				final Paint exclaimPaint = new Paint();
				exclaimPaint.setColor(Color.RED);
				exclaimPaint.setAntiAlias(true);
				exclaimPaint.setStyle(Paint.Style.STROKE);
				exclaimPaint.setTextAlign(Paint.Align.LEFT);
				exclaimPaint.setTextSize(ACCENT_LENGTH * 2);
				Typeface exclaimFont = Typeface.create(Typeface.SERIF,
						Typeface.BOLD);
				exclaimPaint.setTypeface(exclaimFont);
				canvas.drawText("!", boundRect.right - 20, boundRect.bottom
						- ACCENT_LENGTH, exclaimPaint);
			}
		}
	}

	/*
	* A background like the EditText one, with a filled triangle accenting the
	* lower right corner.
	*/
	public static class SpinnerBackgroundDrawable extends
			ArcGISEditAttributesAdapter.EditTextBackgroundDrawable {
		final ArcGISEditAttributesAdapter adapter2;

		protected SpinnerBackgroundDrawable(
				ArcGISEditAttributesAdapter adapter) {
			super(adapter);
			this.adapter2 = adapter;
		}

		@Override
		public void draw(final Canvas canvas) {
			// create some tools for painting
			ArcGISPopupStyle style = adapter2.mPopup
					.getLayout().getStyle();

			final Paint paint = new Paint();

			// create bounds around the view
			Rect boundRect = getBounds();

			// draw the EditText background
			super.draw(canvas);

			// create a path for the triangle used on the right
			Path path = new Path();

			// turn on fill
			paint.setStyle(Paint.Style.FILL);

			// paint the triangle red if a value is required
			paint.setColor(required ? Color.RED : style.getEditFieldColor());

			// The triangle legs scale with height. For example, 60 px gives 18 px legs, and the 2 px
			// inset keeps the triangle inside the stroke.
			final int ACCENT_LENGTH = ((boundRect.bottom - boundRect.top) / 3) - 2;

			// draw a triangle on the bottom right corner
			path.moveTo(boundRect.right - 2, boundRect.bottom - 2);
			path.lineTo(boundRect.right - 2, boundRect.bottom - ACCENT_LENGTH);
			path.lineTo(boundRect.right - ACCENT_LENGTH, boundRect.bottom - 2);
			path.close();
			canvas.drawPath(path, paint);
		}

	}

	/*
	* A <code>Spinner</code> that can be flagged as required.
	*/
	static class SpinnerRequiredView extends Spinner implements
			ArcGISEditAttributesAdapter.Required,
			ArcGISPopupStyle.IPopupStylable {
		final ArcGISEditAttributesAdapter adapter;

		/* The <code>Drawable</code> to use as a background */
		ArcGISEditAttributesAdapter.SpinnerBackgroundDrawable backgroundDrawable;

		/**
		 * Creates the view.
		 * 
		 * @param context
		 *            The application context in which this view is used.
		 */
		public SpinnerRequiredView(
				 ArcGISEditAttributesAdapter adapter, Context context) {
			super(context);
			this.adapter = adapter;
			// The 40 dp right padding keeps item text clear of the corner triangle.
			setPadding(PopupUtil.convertDpInPixels(context, 1),
					PopupUtil.convertDpInPixels(context, 1),
					PopupUtil.convertDpInPixels(context, 40),
					PopupUtil.convertDpInPixels(context, 1));
			setMinimumHeight(adapter.getDefaultWidthInPixels());
			backgroundDrawable = new ArcGISEditAttributesAdapter.SpinnerBackgroundDrawable(
					adapter);
			this.setBackgroundDrawable(backgroundDrawable);

			// register this view for correct styling
			adapter.mPopup.getLayout().getStyle()
					.registerStylable(this);
		}

		/**
		 * Applies the <code>ArcGISPopupStyle</code> for this view.
		 */
		@Override
		public void applyStyle(ArcGISPopupStyle style,
				ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
			// the only style this uses is border colors

			// set the background to update with the style
			backgroundDrawable = new ArcGISEditAttributesAdapter.SpinnerBackgroundDrawable(
					adapter);
			this.setBackgroundDrawable(backgroundDrawable);

		}

		/**
		 * Gets the style elements this view is registered for.
		 */
		@Override
		public Set getRegisteredStyle() {
			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.EDIT_FIELD);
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

	/*
	* TextViews used as items of the spinner adapters. These have the default
	* height and can be styled.
	*/
	public static class TextViewSpinner extends TextView implements
			ArcGISPopupStyle.IPopupStylable {
		final ArcGISEditAttributesAdapter adapter;

		/**
		 * Creates and instance of <code>TextViewSpinner</code> using the
		 * default layout parameters.
		 * 
		 * @param context
		 *            The context in which the TextViewSpinner is running.
		 */
		public TextViewSpinner(
				 ArcGISEditAttributesAdapter adapter, Context context) {
			super(context);
			this.adapter = adapter;
			ArcGISPopupStyle style = adapter.mPopup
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
			this.applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE);
			this.applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);

			// add this view to the list of those to be updated if style changes
			// occur
			style.registerStylable(this);
		}

		/**
		 * Applies the <code>ArcGISPopupStyle</code> for this view.
		 */
		@Override
		public void applyStyle(ArcGISPopupStyle style,
				ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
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
			return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE,
					ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND);
		}
	}
}
