/*
 * Builds the header of a popup: a symbol image on the left, with title, edit-info and
 * geometry-info text lines stacked to its right. The constructor creates the child views,
 * registers with the popup's style, lays the views out and then calls refresh. refresh formats the
 * title, builds the edit-info sentence from the feature's edit-tracking attributes and renders the
 * feature's symbol into a bitmap through the MapView. A setSymbol overload replaces that image and
 * stops later refreshes from redrawing it.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.popup.ArcGISPopupStyle.IPopupStylable;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.internal.util.DateUtil;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements IPopupStylable so that style changes reach applyStyle, and PopupRefreshable so that
 * callers can rebuild its content with refresh.
 */
public class ArcGISTitleView extends RelativeLayout implements IPopupStylable, PopupRefreshable {
  
  /**
   * Starts as the feature's own symbol. When it is null, refresh may replace it with a symbol
   * created from the graphic, and that symbol is then kept for later refreshes.
   */
  protected Symbol mSymbol;
  
  protected TextView mTitle;
  protected TextView mGeometryInfo;
  protected TextView mEditInfo;
  protected ImageView mSymbolView;
  MapView mapView;
  Popup popup;
  ArcGISValueFormat valueFormat;

  /**
   * The 48 dp size is converted to pixels for the square image box, for the sample polygon and
   * line, and as the fallback size of a point symbol.
   */
  final static int symbolSizeDp = 48;
  private int symbolPaddingLeft = 1; 
  private int symbolPaddingTop = 1; 
  private int symbolPaddingRight = 2; 
  private int symbolPaddingBottom = 2; 
  private static final int paddingLeft = 1; 
  private static final int paddingTop = 1; 
  private static final int paddingRight = 2; 
  private static final int paddingBottom = 2; 
  
  /**
   * These indices must match the order of tokenKeys in buildEditInfo. formatDateToken switches on
   * the same values.
   */
  private static final int userIdIndex = 0;
  private static final int minutesIndex = 1;
  private static final int hoursIndex = 2;
  private static final int weekdayIndex = 3;
  private static final int formattedDateIndex = 4;
  private static final int formattedTimeIndex = 5;
  
  /**
   * An int is wide enough for these: a week is 604,800,000 ms, below Integer.MAX_VALUE
   * (2,147,483,647).
   */
  private static final int millisPerMinute = 1000*60;
  private static final int millisPerHour = millisPerMinute*60;
  private static final int millisPerDay = millisPerHour*24;
  private static final int millisPerWeek = millisPerDay*7;
  
  /**
   * These English templates are used when no string resource matches the lookup key. Each ${name}
   * placeholder is replaced in buildEditInfo.
   */
  private static final String createdLabel = "Created";
  private static final String editedLabel = "Edited";
  private static final String createdByTemplate = createdLabel + " by ${userId}";
  private static final String editedByTemplate = editedLabel + " by ${userId}";
  private static final String secondsAgoSuffix = " seconds ago";
  private static final String minuteAgoSuffix = " a minute ago";
  private static final String minutesAgoSuffix = " ${minutes} minutes ago";
  private static final String hourAgoSuffix = " an hour ago";
  private static final String hoursAgoSuffix = " ${hours} hours ago";
  private static final String weekdaySuffix = " on ${weekday} at ${formattedTime}";
  private static final String fullDateSuffix = " on ${formattedDate} at ${formattedTime}";
  
  /**
   * Set to true by each setSymbol overload. Once it is true, refresh no longer redraws the symbol
   * image.
   */
  private boolean symbolOverridden;
  
  public ArcGISTitleView(Context context, Popup popup, MapView mapView) {
    super(context);   
    this.popup = popup;
    this.mapView = mapView;
    mSymbol = this.popup.feature.getSymbol();
    valueFormat = new ArcGISValueFormat(popup);
    RelativeLayout.LayoutParams params;
    
    // Title
    ArcGISPopupStyle style = this.popup.getLayout()
        .getStyle();
    // After registration, later style changes call applyStyle for the elements returned by
    // getRegisteredStyle.
    style.registerStylable(this);
    mTitle = new TextView(getContext());
    // The ids 1 to 4 exist so that the RIGHT_OF and BELOW rules below can refer to these views.
    // Changing them to clash would break the layout.
    mTitle.setId(1);
    mTitle.setPadding(10, 0, 0, 0);
    mTitle.setTextSize(
        TypedValue.COMPLEX_UNIT_DIP,
        style.getPopupTitleFontSize());
    mTitle.setTypeface(style.getPopupTitleFontType(),
        style.getPopupTitleFontStyle());
    mTitle.setTextColor(style.getPopupTitleColor());
    
    // Geometry Info
    mGeometryInfo = new TextView(getContext());
    mGeometryInfo.setId(2);
    mGeometryInfo.setPadding(10, 0, 0, 0);
    
    // Edit Info
    mEditInfo = new TextView(getContext());
    mEditInfo.setId(3);
    mEditInfo.setPadding(10, 0, 0, 0);
    
    mSymbolView = new ImageView(getContext());
    mSymbolView.setPadding(symbolPaddingLeft, symbolPaddingTop, symbolPaddingRight, symbolPaddingBottom);
    
    mSymbolView.setId(4);
    mSymbolView.setFocusable(true);
    mSymbolView.setFocusableInTouchMode(true);

    mSymbolView.setScaleType(ImageView.ScaleType.CENTER);
    // The symbol occupies a square of sz pixels pinned to the left edge, and every text line is
    // placed to its right.
    int sz = PopupUtil.convertDpInPixels(getContext(), symbolSizeDp);
    params = new LayoutParams(sz, sz);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
    addView(mSymbolView, params);

    // Layout title view
    params = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.RIGHT_OF, mSymbolView.getId());
    addView(mTitle, params);
    
    params = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.RIGHT_OF, mSymbolView.getId());
    // The vertical order is title, then edit info, then geometry info. When the edit line is GONE,
    // RelativeLayout places the geometry line directly under the title.
    params.addRule(RelativeLayout.BELOW, mTitle.getId());
    addView(mEditInfo, params);
    
    params = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.RIGHT_OF, mSymbolView.getId());
    params.addRule(RelativeLayout.BELOW, mEditInfo.getId());
    addView(mGeometryInfo, params);

    // Called last because refresh reads every child view and the popup fields set above.
    refresh();
  }
  
  private long getElapsedMillis(Calendar calendar) {
    return System.currentTimeMillis() - calendar.getTimeInMillis();
  }

  /**
   * Returns "" when the popup info is not an ArcGISPopupInfo, which leaves an empty visible line.
   * Returns null when there is no edit-fields info, or when there is neither a date nor an editor.
   * setEditInfo hides the line on null.
   */
  private String buildEditInfo() {
    if (!(popup.popupInfo instanceof ArcGISPopupInfo)) {
      return "";
    }

    ArcGISPopupInfo popupInfo = (ArcGISPopupInfo) popup.popupInfo;
    if (popupInfo != null) {
      EditFieldsInfo editInfo = popupInfo.getEditFieldsInfo();
      if (editInfo == null) {
        return null;
      }
      String editor = null;
      Object editDate = null;
      if (editInfo.getEditorField() != null) {
        editor = (String) popup.feature.getAttributeValue(editInfo.getEditorField());
      }
      if (editInfo.getEditDateField() != null) {
        editDate = popup.feature.getAttributeValue(editInfo.getEditDateField());
      }

      // CREATION is chosen only when both the editor and the edit-date attributes are null, or
      // when their fields are not configured. Any edit value at all selects EDIT.
      EditInfo.ACTION_TYPE action = ((editor == null) && (editDate == null)) ? 
          EditInfo.ACTION_TYPE.CREATION : 
          EditInfo.ACTION_TYPE.EDIT;
      
      String actionType = null;
      String labelTemplateString = null;
      Object date = null;
      final String[] tokenKeys = { "userId", "minutes", "hours",
          "weekday", "formattedDate", "formattedTime" };
      // Only the userId slot is ever filled from here. The date tokens are computed on demand by
      // formatDateToken.
      String[] tokenVals = { "", "", "", "", "", "" };

      switch (action) {
        case CREATION:
          editor = (String) popup.feature.getAttributeValue(editInfo
              .getCreatorField());
          // A null or empty user name selects the plain label without "by ${userId}", together
          // with the matching resource key.
          if (editor == null || editor.length() == 0) {
            labelTemplateString = createdLabel;
            actionType = "ags_creation";
          } else {
            labelTemplateString = createdByTemplate;
            actionType = "ags_creation_user";
          }
          date = popup.feature.getAttributeValue(editInfo
              .getCreationDateField());

          break;
        case EDIT:
          editor = (String) popup.feature.getAttributeValue(editInfo
              .getEditorField());
          if (editor == null || editor.length() == 0) {
            labelTemplateString = editedLabel;
            actionType = "ags_edit";
          } else {
            labelTemplateString = editedByTemplate;
            actionType = "ags_edit_user";
          }
          date = popup.feature.getAttributeValue(editInfo.getEditDateField());
          break;
      }

      Calendar editDateCal = null;
      long editDateMillis = 0;

      // The date must be non-null and have a non-empty string form. Otherwise no time phrase is
      // added.
      if ((date != null) && (String.valueOf(date).length() != 0)) {
        editDateMillis = DateUtil.toMillis(date);

        long curMillis = System.currentTimeMillis();
        editDateCal = Calendar.getInstance();
        editDateCal.setTimeInMillis(editDateMillis);

        // The elapsed time picks a bucket. For example, 90,000 ms lies in [60,000, 120,000) and
        // gives "a minute ago". Three hours (10,800,000 ms) gives the hours bucket. A future date
        // makes the difference negative, so it falls into "seconds ago".
        long diffMillis = curMillis - editDateMillis;
        String diffKey = "";
        if ((diffMillis < millisPerMinute)) {
          diffKey = actionType + "_seconds_ago";
          labelTemplateString += secondsAgoSuffix;
        } else if ((millisPerMinute <= diffMillis)
            && (diffMillis < millisPerMinute * 2)) {
          // minute
          diffKey = actionType + "_a_minute_ago";
          labelTemplateString += minuteAgoSuffix;
        } else if (diffMillis < millisPerHour) {
          diffKey = actionType + "_minutes_ago";
          labelTemplateString += minutesAgoSuffix;
        } else if ((millisPerHour <= diffMillis)
            && (diffMillis < millisPerHour * 2)) {
          // hour
          diffKey = actionType + "_an_hour_ago";
          labelTemplateString += hourAgoSuffix;
        } else if (diffMillis < millisPerDay) {
          // hours
          diffKey = actionType + "_hours_ago";
          labelTemplateString += hoursAgoSuffix;
        } else if ((millisPerDay <= diffMillis)
            && (diffMillis < millisPerWeek)) {
          // weekday
          diffKey = actionType + "_weekday";
          labelTemplateString += weekdaySuffix;
        } else {
          diffKey = actionType + "_full";
          labelTemplateString += fullDateSuffix;
        }

        // Looks up a key such as "ags_edit_user_hours_ago". If a string resource of that name
        // exists, it replaces the whole English template, placeholders included.
        labelTemplateString = getStringOrDefault(
            diffKey,
          labelTemplateString);
      } else {
        if (editor != null && (editor.length() != 0)) {
          // With no date, the key is the bare action type, for example "ags_creation_user", which
          // gives a label with no time phrase.
          labelTemplateString = getStringOrDefault(
              actionType, labelTemplateString);
        } else {
          return null;
        }
      }

      tokenVals[userIdIndex] = editor;
      // Each key becomes a regex such as \$\{minutes\} and replaces every occurrence.
      // quoteReplacement keeps a $ or \ in a user name or formatted date from being read as a
      // group reference.
      for (int i = 0; i < tokenKeys.length; i++) {
        Pattern p = Pattern.compile(String.format("\\$\\{%1$s\\}",
            tokenKeys[i]));
        Matcher m = p.matcher(labelTemplateString);

        if (m.find()) {
          String replacementString = null;
          if (i == userIdIndex) {
            replacementString = tokenVals[i];
          } else {
            // When there was no date, editDateCal is null and formatDateToken returns null. The
            // token is then replaced by an empty string below.
            replacementString = formatDateToken(i, editDateCal);
          }

          if (replacementString == null) {
            replacementString = "";
          }
          labelTemplateString = m.replaceAll(Matcher.quoteReplacement(replacementString));
        }
      }
      return labelTemplateString;
    }
    return "";
  }

  /**
   * Minutes and hours are recomputed from the current time and truncated: 150,000 ms gives "2".
   * The weekday is the full name and the date and time use SHORT formats, all in the default
   * locale. Any exception is logged and yields null.
   */
  private String formatDateToken(int tokenIndex, Calendar date) {
    String replacement = null;
    if (date != null) {
      try {
        DateFormat formatter = null;
        switch (tokenIndex) {
          case minutesIndex:
            long elapsedMillis = getElapsedMillis(date);
            long minutes = elapsedMillis / millisPerMinute;
            replacement = Long.toString(minutes);
            break;
          case hoursIndex:
            elapsedMillis = getElapsedMillis(date);
            long hours = elapsedMillis / millisPerHour;
            replacement = Long.toString(hours);
            break;
          case weekdayIndex:
            formatter = new SimpleDateFormat("EEEE", Locale.getDefault());
            replacement = formatter.format(date.getTime());
            break;
          case formattedDateIndex:
            formatter = DateFormat.getDateInstance(DateFormat.SHORT);
            replacement = formatter.format(date.getTime());
            break;
          case formattedTimeIndex:
            formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
            replacement = formatter.format(date.getTime());
            break;
        }
      } catch (Exception e) {
        Log.e("PopupView",
            "Date = " + date.getTime().toLocaleString(), e);
      }
    }
    return replacement;
  }
  
  /**
   * getIdentifier returns 0 when no string resource of that name exists in the app's package, so
   * the default is returned in that case.
   */
  private String getStringOrDefault(String ID, String defaultString) {
    Resources resources = getContext().getResources();
    int id = resources.getIdentifier(ID, "string", getContext().getPackageName());
    if (id == 0) {
      return defaultString;
    }
    return resources.getString(id);
  }

  @Override
  public void applyStyle(ArcGISPopupStyle style,
      STYLE_ELEMENT element) {
    // Only the two elements listed in getRegisteredStyle are handled. Any other element leaves the
    // view unchanged.
    switch (element) {
      case POPUP_TITLE:
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
            style.getPopupTitleFontSize());
        mTitle.setTypeface(style.getPopupTitleFontType(),
            style.getPopupTitleFontStyle());
        mTitle.setTextColor(style.getPopupTitleColor());
        break;
      case POPUP_BACKGROUND:
        setBackgroundColor(style.getPopupBackgroundColor());
        break;
    }
  }

  public MapView getMapView() {
    return this.mapView;
  }

  @Override
  public Set<STYLE_ELEMENT> getRegisteredStyle() {
    return EnumSet
        .of(STYLE_ELEMENT.POPUP_BACKGROUND, STYLE_ELEMENT.POPUP_TITLE);
  }

  public Symbol getSymbol() {
    return mSymbol;
  }

  @Override
	public void refresh() {
		// The title template is expanded by ArcGISValueFormat. A null result, or the literal text
		// "null", is shown as empty.
		if (this.popup.popupInfo != null) {
			String titleString = valueFormat.formatValue(
				this.popup.mFeatureType,
				this.popup.popupInfo.getTitle(), null);

			if (titleString == null || titleString.equalsIgnoreCase("null")) {
				titleString = "";
			}

			mTitle.setText(titleString);
		}

		setEditInfo(buildEditInfo());

		// Update the symbol any time it hasn't been explicitly overridden.
		if (mapView != null && 
    		!symbolOverridden) {
			
			Geometry geom = null;
			// A feature without geometry is drawn as a point.
			Geometry.Type type = Geometry.Type.POINT;
			int width = 0;
			int height = 0;

			if (popup.feature.getGeometry() != null) {
				type = popup.feature.getGeometry().getType();
			}

			// Builds a sample geometry in pixel space for the preview image. Polygon-like types
			// get a closed square, line types a corner-to-corner diagonal, and points a single
			// location.
			switch (type) {
			case ENVELOPE:
			case MULTIPOINT:
			case POLYGON:
				Polygon poly = new Polygon();
				width = height = PopupUtil.convertDpInPixels(getContext(), symbolSizeDp);
				poly.startPath(0, 0);
				poly.lineTo(0, height);
				poly.lineTo(width, height);
				poly.lineTo(width, 0);
				poly.lineTo(0, 0);
				geom = poly;
				break;
			case LINE:
			case POLYLINE:
				Polyline line = new Polyline();
				width = height = PopupUtil.convertDpInPixels(getContext(), symbolSizeDp);
				line.startPath(0, 0);
				line.lineTo(width, height);
				geom = line;
				break;
			case POINT:
			default:
				if (mSymbol != null && mSymbol instanceof MarkerSymbol) {
					// The marker's height and width are treated as dp and converted to pixels. A
					// non-positive result falls back to 48 dp.
					height = PopupUtil.convertDpInPixels(getContext(), (int) ((MarkerSymbol) mSymbol).getHeight());
					if (height <= 0) {
						height = PopupUtil.convertDpInPixels(getContext(), symbolSizeDp);
					}
					width = PopupUtil.convertDpInPixels(getContext(), (int) ((MarkerSymbol) mSymbol).getWidth());
					if (width <= 0) {
						width = PopupUtil.convertDpInPixels(getContext(), symbolSizeDp);
					}
				} else {
					width = height = PopupUtil.convertDpInPixels(getContext(), symbolSizeDp);
				}

				// A text symbol is anchored at the origin and gets the text "abc" set on the
				// symbol object itself. Other point symbols sit at the bitmap's centre.
				if (mSymbol != null && mSymbol instanceof TextSymbol) {
					geom = new Point(0, 0);
					((TextSymbol) mSymbol).setText("abc");
				} else {
					geom = new Point(width / 2, height / 2);
				}
				break;
			}

			// Fall back to a symbol derived from the graphic
			if (mSymbol == null && popup.popupInfo != null && popup.feature != null
					&& popup.popupInfo instanceof ArcGISPopupInfo && 
					popup.feature instanceof Graphic) {
				// The fallback applies only when the feature has no symbol of its own and is a
				// Graphic shown with ArcGISPopupInfo.
				mSymbol = ((ArcGISPopupInfo) popup.popupInfo)
						.createSymbolFromGraphic((Graphic) popup
								.feature);
			}

			// The image is drawn on the popup's background colour at width by height pixels.
			Bitmap bitmap = mapView.createSymbolImage(
					mSymbol, geom, width, height, popup
							.getLayout().getStyle()
							.getPopupBackgroundColor());
			if (mSymbolView != null) {
				mSymbolView.setImageBitmap(bitmap);
			}
		}
	}

  /**
   * Null hides the line entirely. Any other string, including "", is shown in italics across its
   * full length.
   */
  public void setEditInfo(String str) {
    if (mEditInfo == null) {
      return;
    }

    if (str == null) {
      mEditInfo.setVisibility(GONE);
    } else {
      SpannableString text = SpannableString.valueOf(str);
      StyleSpan style = new StyleSpan(android.graphics.Typeface.ITALIC);
      text.setSpan(style, 0, text.length(), 0);
      mEditInfo.setText(text);
      mEditInfo.setVisibility(VISIBLE);
    }
  }
  
  /**
   * Shows the string as an italic line under the edit info. Nothing in this class calls it, so the
   * line stays empty until a caller supplies text.
   */
  public void setGeometryInfo(String str) {
    if (mGeometryInfo == null) {
      mGeometryInfo.setVisibility(GONE);
      return;
    }

    SpannableString text = SpannableString.valueOf(str);
    StyleSpan style = new StyleSpan(android.graphics.Typeface.ITALIC);
    text.setSpan(style, 0, text.length(), 0);
    mGeometryInfo.setText(text);
    mGeometryInfo.setVisibility(VISIBLE);
  }

  /**
   * While the map view is null, refresh skips drawing the symbol image.
   */
  public void setMapView(MapView mapView) {
    this.mapView = mapView;
  }
  
  /**
   * Each setSymbol overload swaps the image directly and marks the symbol as overridden, so later
   * refreshes keep this image.
   */
  public void setSymbol(int resId) {
    if (mSymbolView != null) {
      mSymbolView.setImageResource(resId);
      symbolOverridden = true;
    }
  }
  
  public void setSymbol(Bitmap bitmap) {
    if (mSymbolView != null) {
      mSymbolView.setImageBitmap(bitmap);
      symbolOverridden = true;
    }
  }
  
  public void setSymbol(Drawable drawable) {
    if (mSymbolView != null) {
      mSymbolView.setImageDrawable(drawable);
      symbolOverridden = true;
    }
  }
    
  /**
   * A later refresh overwrites this text whenever the popup has popup info.
   */
  public void setTitle(String str) {
    if (mTitle != null) {
      mTitle.setText(str);
    }
  }

}
