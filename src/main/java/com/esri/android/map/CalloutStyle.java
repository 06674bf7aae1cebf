package com.esri.android.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * Styling options to be applied to the bubble view upon expansion.
 * 
 */
public class CalloutStyle {

  /**
   * Zero max size. The max-size setters ignore values <= 0, so once a positive limit is set they
   * cannot bring it back to this value.
   */
  final static int DEFAULT_VALUE = 0;
  
  private static final int DEFAULT_ANCHOR = 5;

  /**
   * Held in pixels. The no-argument constructor keeps 5 unconverted. The Context constructor
   * treats it as 5 dp, giving 10 px at density 2.0.
   */
  private int cornerCurve = 5;
  private int titleTextColor = Color.BLACK;
  private int titleTextSize = 10;
  private int titleTextStyle = Typeface.NORMAL;
  private Typeface titleTextTypeface = Typeface.DEFAULT;
  private int backgroundColor = Color.WHITE;
  private int backgroundAlpha = 255;
  private int frameColor = Color.BLACK;
  private int anchor = DEFAULT_ANCHOR;
  private int maxWidth = DEFAULT_VALUE;
  private int maxHeight = DEFAULT_VALUE;
  // Set while anchor 8 is requested; the previous anchor value is kept
  private boolean anchorOverride = false;
  
  /**
   * Constructs a new CalloutStyle instance with default values.
   */
  public CalloutStyle() {
    
  }

  /**
   * Constructs a new CalloutStyle instance using default style values.
   */
  public CalloutStyle(Context context) {
    // Convert corner curve to px
    cornerCurve = dpToPx(cornerCurve, context);
  }

  /**
   * Constructs a new CalloutStyle instance using attribute-based style values.
   * 
   * @param attrs the callout style attributes as set in XML.
   */
  public CalloutStyle(Context context, AttributeSet attrs) {
    // Read the attributes in dp or px
    maxWidth = readDpAttribute(context, attrs, "maxWidthDp", "maxWidth", DEFAULT_VALUE);
    maxHeight = readDpAttribute(context, attrs, "maxHeightDp", "maxHeight", DEFAULT_VALUE);
    backgroundColor =
        readColorAttribute(context, attrs, "backgroundColor", Color.WHITE);
    // Not clamped: any integer in the attribute is stored, even outside 0-255.
    backgroundAlpha =
        attrs.getAttributeIntValue(null, "backgroundAlpha", 255);
    frameColor =
        readColorAttribute(context, attrs, "frameColor", Color.BLACK);
    titleTextColor =
        readColorAttribute(context, attrs, "titleTextColor", Color.BLACK);
    titleTextSize = attrs.getAttributeIntValue(null, "titleTextSize", 10);
    titleTextStyle =
        attrs.getAttributeIntValue(null, "titleTextStyle", Typeface.NORMAL);
    // Built with NORMAL style. titleTextStyle is stored separately and is not applied to this
    // typeface.
    titleTextTypeface =
        Typeface.create(
            attrs.getAttributeValue(null, "titleTextTypeface"),
            Typeface.NORMAL);
    
    // The default of 5 counts as dp here, unlike the no-argument constructor.
    cornerCurve = readDpAttribute(context, attrs, "cornerCurveDp", "cornerCurve", 5);
    
    // Goes through setAnchor so that 8 sets the override flag instead of replacing the stored
    // anchor.
    int anchor = attrs.getAttributeIntValue(null, "anchor", DEFAULT_ANCHOR);
    setAnchor(anchor);
  }

  /**
   * Rounds the scaled value, e.g. 30 px at density 1.5 gives 20 dp.
   */
  private int pxToDp(int px, Context context) {
    float density = context.getResources().getDisplayMetrics().density;
    return round(px / density);
  }

  /**
   * -1 marks an attribute that is not a resource reference. In that case the raw value is read, or
   * defaultValue if the attribute is absent.
   */
  private int readColorAttribute(Context context, AttributeSet attrs, String name, int defaultValue) {
    // Resolve a color resource if one is referenced, otherwise read the value directly
    int colorId = attrs.getAttributeResourceValue(null, name, -1);
    return colorId >= 0 ? context.getResources().getColor(colorId) : attrs.getAttributeIntValue(null, name, defaultValue);
  }

  /**
   * A positive dp attribute wins and is converted. Otherwise a px attribute of 0 or more is used
   * as is. Only when both are missing does defaultValue apply, and it is treated as dp. At density
   * 2.0: maxWidthDp=100 gives 200, maxWidth=100 gives 100, neither gives 2 * default.
   */
  private int readDpAttribute(Context context, AttributeSet attrs, String nameDp, String name, int defaultValue) {
    int result;
    int valueDp = attrs.getAttributeIntValue(null, nameDp, -1);
    if (valueDp > 0) {
      result = dpToPx(valueDp, context);
    } else{
      int value = attrs.getAttributeIntValue(null, name, -1);
      // 0 px is accepted here, while 0 dp above falls through to this branch.
      result =  value < 0 ? dpToPx(defaultValue, context) : value;
    }
    return result;
  }

  private int dpToPx(int dp, Context context) {
    float density = context.getResources().getDisplayMetrics().density;
    return round(dp * density);
  }

  /**
   * Rounds half away from zero when |d| >= 1, e.g. 7.5 gives 8 and -2.5 gives -3.
   */
  private int round(double d) {
    return (int)(d + Integer.signum((int) d) * 0.5);    
  }

  /**
   * Returns the stored anchor even while getAnchor reports 8 because of the override.
   */
  int getRawAnchor() {
    return anchor;
  }

  /**
   * Sets the anchor directly, without changing the override flag.
   */
  void setRawAnchor(int anchor) {
    // While anchorOverride is set, getAnchor keeps returning 8 whatever is stored here.
    this.anchor = anchor;
  }
  /**
   * Returns the anchor placement being used by the current bubble view.
   * 
   * @return an integer value corresponding to the anchor location.
   */
  public int getAnchor() {
    return anchorOverride ? 8 : anchor;
  }

  /**
   * Returns the current background opacity level of the bubble view.
   * 
   * @return integer value representing alpha between 0 - 255.
   */
  public int getBackgroundAlpha() {
    return backgroundAlpha;
  }

  /**
   * Returns the current background color value of the bubble view.
   * 
   * @return integer color value.
   */
  public int getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Returns the corner curve value of the bubble view.
   * 
   * @return corner curve value.
   */
  public int getCornerCurve() {
    return cornerCurve;
  }
  
  /**
   * Returns the corner curve value of the bubble view.
   * 
   * @return corner curve value in dp.
   */
  public int getCornerCurveDp(Context context) {
    return pxToDp(cornerCurve, context);
  }

  /**
   * Returns the current frame color value of the bubble view.
   * 
   * @return integer color value.
   */
  public int getFrameColor() {
    return frameColor;
  }

  /**
   * Returns the maximum height of the expanded CalloutView.
   * 
   * @return resulting height of the expanded CalloutView in pixels.
   */
  public int getMaxHeight() {
    return maxHeight;
  }
  
  /**
   * Returns the maximum height of the expanded CalloutView.
   * 
   * @return resulting height of the expanded CalloutView in dp.
   */
  public int getMaxHeightDp(Context context) {
    return pxToDp(maxHeight, context);
  }

  /**
   * Returns the maximum width of the expanded CalloutView.
   * 
   * @return resulting width of the expanded CalloutView in pixels.
   */
  public int getMaxWidth() {
    return maxWidth;
  }
  
  /**
   * Returns the maximum width of the expanded CalloutView.
   * 
   * @return resulting width of the expanded CalloutView in dp.
   */
  public int getMaxWidthDp(Context context) {
    return pxToDp(maxWidth, context);
  }

  /**
   * Returns the current color value of the title text of the expanded
   * bubble view.
   * 
   * @return integer color value.
   */
  @Deprecated
  public int getTitleTextColor() {
    return titleTextColor;
  }

  /**
   * Returns the current size of the title text of the expanded bubble
   * view.
   * 
   * @return integer size.
   */
  @Deprecated
  public int getTitleTextSize() {
    return titleTextSize;
  }

  /**
   * Returns the current style of the title text of the expanded bubble
   * view.
   * 
   * @return integer representing the style.
   */
  @Deprecated
  public int getTitleTextStyle() {
    return titleTextStyle;
  }

  /**
   * Returns the current typeface of the title text of the expanded bubble
   * view.
   * 
   * @return typeface representing the font.
   */
  @Deprecated
  public Typeface getTitleTextTypeFace() {
    return titleTextTypeface;
  }

  /**
   * Sets the anchor placement for the target expanded bubble view.
   * 
   * @param anchor An integer value corresponding to the anchor location.
   */
  public void setAnchor(int anchor) {
    // Setting 8 only raises the override and keeps the previous anchor. Any later non-8 value
    // clears the override, even one equal to the stored anchor. If 8 is already stored through
    // setRawAnchor, the flag stays unchanged.
    if (this.anchor != anchor || (anchor != 8 && anchorOverride)) {
      if (anchor == 8) {
        anchorOverride = true;
      } else {
        anchorOverride = false;
        this.anchor = anchor;
      }
    }
  }

  /**
   * Sets the opacity level of the target bubble view.
   * 
   * @param backgroundAlpha integer value representing alpha between 0 - 255.
   */
  public void setBackgroundAlpha(int backgroundAlpha) {
    this.backgroundAlpha = backgroundAlpha;
  }

  /**
   * Sets the color opacity value for the background of the target bubble
   * view.
   * 
   * @param backgroundColor integer color value.
   */
  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  /**
   * Sets the corner curve value of the expanded bubble view.
   * 
   * @param cornerCurve corner curve value.
   */
  public void setCornerCurve(int cornerCurve) {
    this.cornerCurve = cornerCurve;
  }
  
  /**
   * Sets the corner curve value of the expanded bubble view.
   * 
   * @param cornerCurveDp corner curve value in dp.
   */
  public void setCornerCurveDp(int cornerCurveDp, Context context) {
    this.cornerCurve = dpToPx(cornerCurveDp, context);
  }

  /**
   * Sets the color value for the frame/border of the target bubble view.
   * 
   * @param frameColor integer color value.
   */
  public void setFrameColor(int frameColor) {
    this.frameColor = frameColor;
  }

  /**
   * Sets the maximum height for the expanded bubble view.
   * 
   * @param maxHeight integer height value in pixels.
   */
  public void setMaxHeight(int maxHeight) {
    // Values <= 0 are ignored, not stored.
    if (maxHeight > 0) {
      this.maxHeight = maxHeight;
    }
  }
  
  /**
   * Sets the maximum height for the expanded bubble view.
   * 
   * @param maxHeightDp value in dp.
   */
  public void setMaxHeightDp(int maxHeightDp, Context context) {
    if (maxHeightDp > 0) {
      this.maxHeight = dpToPx(maxHeightDp, context);
    }
  }

  /**
   * Sets the maximum width for the expanded bubble view.
   * 
   * @param maxWidth integer width value in pixels.
   */
  public void setMaxWidth(int maxWidth) {
    if (maxWidth > 0) {
      this.maxWidth = maxWidth;
    }
  }
  
  /**
   * Sets the maximum width for the expanded bubble view.
   * 
   * @param maxWidthDp value in dp.
   */
  public void setMaxWidthDp(int maxWidthDp, Context context) {
    if (maxWidthDp > 0) {
      this.maxWidth = dpToPx(maxWidthDp, context);
    }
  }

  /**
   * Sets the color value for the title text of the expanded bubble view.
   * 
   * @param titleTextColor integer color value.
   */
  @Deprecated
  public void setTitleTextColor(int titleTextColor) {
    this.titleTextColor = titleTextColor;
  }

  /**
   * Sets the size value for the title text of the expanded bubble view.
   * 
   * @param titleTextSize integer size value.
   */
  @Deprecated
  public void setTitleTextSize(int titleTextSize) {
    this.titleTextSize = titleTextSize;
  }

  /**
   * Sets the style value for the title text of the expanded bubble view.
   * 
   * @param titleTextStyle integer style value (i.e.
   *          Typeface.NORMAL/BOLD/ITALIC).
   */
  @Deprecated
  public void setTitleTextStyle(int titleTextStyle) {
    this.titleTextStyle = titleTextStyle;
  }

  /**
   * Sets the typeface value for the title text of the expanded bubble view.
   * 
   * @param titleTextTypeface Typeface pattern of the title text font.
   */
  @Deprecated
  public void setTitleTextTypeFace(Typeface titleTextTypeface) {
    this.titleTextTypeface = titleTextTypeface;
  }
}
