package com.esri.android.map.popup;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.popup.ArcGISPopupStyle.IPopupStylable;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.map.popup.PopupChartMediaValue;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupMediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * ListAdapter over the popup's media. Image media whose formatted source URL is null or empty are
 * dropped when the adapter is built; chart media are always kept. The list is fixed after
 * construction, which is what makes position-based ids stable.
 */
public class ArcGISMediaAdapter implements ListAdapter {

  private static final int         VIEW_TYPE = 1;

  protected ArrayList<PopupMediaInfo> mMediaInfos = new ArrayList<PopupMediaInfo>();

  ArcGISValueFormat                valueFormat;
  Popup                            popup;
  private int                      columnWidth = 300;
  private int                      gap = 1;
  protected ArrayList<View>        mMediaViewCache;
  private Context context;

  public ArcGISMediaAdapter(Context context, Popup popup) {
    this.popup = popup;
    this.valueFormat = new ArcGISValueFormat(popup);
    // Media are read only from ArcGISPopupInfo. For any other popup info the list stays empty and
    // mMediaViewCache stays null.
    if (this.popup.popupInfo != null && popup.popupInfo instanceof ArcGISPopupInfo) {
      com.esri.core.map.popup.PopupMediaInfo[] tempMediaInfos = ((ArcGISPopupInfo) popup.popupInfo).getMediaInfos();
      if (tempMediaInfos != null) {
        for (com.esri.core.map.popup.PopupMediaInfo mediaInfo : tempMediaInfos) {
          // Only do the check on image medias
          if (mediaInfo.getValue() instanceof PopupImageMediaValue) {
            PopupImageMediaValue imageValue = (PopupImageMediaValue) mediaInfo.getValue();
            String url = this.valueFormat.formatValue(this.popup.mFeatureType, imageValue.getSourceURL(), null);
            if (url == null || url.length() <= 0) {
              continue;
            }
          }
          mMediaInfos.add(mediaInfo);
        }

        mMediaViewCache = new ArrayList<View>(mMediaInfos.size());
      }
    }
    
    this.context = context;
    // Compute the views size in pixels
    this.columnWidth = PopupUtil.convertDpInPixels(context, this.columnWidth);
    this.gap = PopupUtil.convertDpInPixels(context, this.gap);
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  public int getColumnWidth() {
    return this.columnWidth;
  }

  @Override
  public int getCount() {
    if (this.mMediaInfos == null) {
      return 0;
    }
    return this.mMediaInfos.size();
  }

  @Override
  public PopupMediaInfo getItem(int index) {
    if (this.mMediaInfos == null) {
      return null;
    }
    return this.mMediaInfos.get(index);
  }

  @Override
  public long getItemId(int index) {
    // The position doubles as the id; this stays stable only because the list never changes after
    // construction.
    return index;
  }

  @Override
  public int getItemViewType(int position) {
    // A single view type, which must stay below getViewTypeCount(); this is also what lets getView
    // cast any convertView to RelativeLayout.
    return 0;
  }

  @Override
  public View getView(int index, View convertView, ViewGroup parent) {
    RelativeLayout convertLayout;
    TextView titleView;
    MediaView mediaView;

    PopupMediaInfo mediaInfo = this.mMediaInfos.get(index);

    if (mediaInfo == null) {
      return null;
    }

    // Recycled rows always come from the else branch below, so child id 1 is the MediaView and id
    // 2 is the title. Layout params are rebuilt because setColumnWidth may have changed the size
    // since the row was made.
    if (convertView != null) {
      convertLayout = (RelativeLayout) convertView;
      mediaView = (MediaView) convertLayout.findViewById(1);
      // Update the layout parameters to match the column width
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.columnWidth, this.columnWidth);
      layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      mediaView.setLayoutParams(layoutParams);
      titleView = (TextView) convertLayout.findViewById(2);
      // Update the layout parameters to match the column width
      layoutParams = new RelativeLayout.LayoutParams(this.columnWidth, this.columnWidth / 5);
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
      // Align the bottom of the title with the bottom of the media view (id 1)
      layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
      titleView.setLayoutParams(layoutParams);
      // The row is reloaded only when it now shows a different media. A recycled row for the same
      // media keeps its bitmap and title without fetching again.
      if (!mediaInfo.equals(mediaView.getMediaInfo())) {
        mediaView.setMediaInfo(mediaInfo);
        mediaView.startLoading();
        String title = this.valueFormat.formatValue(this.popup.mFeatureType, mediaInfo.getTitle(), null);
        titleView.setText(title);
      }
    } else {
      convertLayout = new RelativeLayout(context);

      mediaView = new MediaView(context, this.popup, mediaInfo);
      mediaView.setId(1);

      mediaView.startLoading();

      if (index >= this.mMediaViewCache.size() || this.mMediaViewCache.get(index) == null) {
        for (int j = this.mMediaViewCache.size(); j <= index; j++) {
          this.mMediaViewCache.add(null);
        }
        this.mMediaViewCache.add(index, mediaView);
      }

      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.columnWidth, this.columnWidth);
      layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      mediaView.setLayoutParams(layoutParams);

      convertLayout.addView(mediaView);

      String title = this.valueFormat.formatValue(this.popup.mFeatureType, mediaInfo.getTitle(), null);

      titleView = new TextView(context);
      titleView.setId(2);
      titleView.setSingleLine();
      titleView.setText(title);
      titleView.setEllipsize(TextUtils.TruncateAt.END);
      titleView.setTextColor(Color.WHITE);
      titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      // Alpha 180 of 255 keeps the title strip partly see-through over the media.
      titleView.setBackgroundColor(Color.argb(180, 100, 100, 100));
      // Update the layout parameters to match the column width
      layoutParams = new RelativeLayout.LayoutParams(this.columnWidth, this.columnWidth / 5);
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
      // Align the bottom of the title with the bottom of the media view (id 1)
      layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
      titleView.setLayoutParams(layoutParams);

      convertLayout.addView(titleView);
    }
    // Set the layout parameters according to the column width
    convertLayout.setLayoutParams(new AbsListView.LayoutParams(this.columnWidth, this.columnWidth));

    return convertLayout;
  }

  @Override
  public int getViewTypeCount() {
    return VIEW_TYPE;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isEmpty() {
    return getCount() == 0;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
  }

  public void setColumnWidth(int columnWidth) {
    this.columnWidth = columnWidth;
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
  }

  interface MediaAdapterListener {
    void onNoMediaToDisplay();
  }

  /**
   * Shows one media: a spinner first, then either a fetched image or a chart rendered to a bitmap
   * on the shared lazy pool, and finally the result or an error posted back through handler.
   */
  static class MediaView extends RelativeLayout {

    protected static final int                MSG_LOADED          = 0;
    protected static final int                MSG_ERROR           = 1;
    protected static final int                MSG_STATUS          = 2;
    protected static final int                MSG_EXCEPTION       = 3;

    STATUS                                    loadStatus          = STATUS.NOT_LOADED;

    Bitmap                                    bitmap;
    String
        errorMessage;
    TextView                                  errorTextView;
    /** Counts the loads started; a message from any load but the last is dropped. */
    volatile int                              loads;
    org.a.a.c.d chart;

    PopupMediaInfo                     mediaInfo;
    ImageView                                 imageView;
    ArcGISValueFormat                         valueFormat;
    ArcGISPopupStyle                          style;
    Popup                                     popup;

    protected LoadStatusListener              loadStatusListener;

    /**
     * The Handler is built during field initialisation without a Looper, so it binds to the thread
     * that constructs the view. Views must therefore be created on the UI thread, so that messages
     * posted from the worker pool update widgets on that thread.
     */
    final Handler                             handler             = new Handler(new Handler.Callback() {
                                                                    @Override
                                                                    public boolean handleMessage(Message msg) {
                                                                      // MSG_LOADED carries a Bundle holding the decoded
                                                                      // bitmap under "bitmap"; MSG_ERROR and MSG_EXCEPTION
                                                                      // carry the String built by postMessage.
                                                                      if (msg.arg1 != loads) {
                                                                        return true;
                                                                      }
                                                                      switch (msg.what) {
                                                                      // Both loaded and error result in a requestLayout because the actual view will be changed in either case
                                                                      case MSG_LOADED:
                                                                        // Set-up the imageView to display the loaded bitmap
                                                                        Bundle bundle = (Bundle) msg.obj;
                                                                        Bitmap bmp = bundle.getParcelable("bitmap");
                                                                        imageView.setImageBitmap(bmp);
                                                                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                                        imageView.setFocusable(false);
                                                                        imageView.setFocusableInTouchMode(false);
                                                                        imageView.setOnTouchListener(null);
                                                                        imageView.setBackgroundColor(Color.argb(255, 250, 250, 250));
                                                                        // Set the layout of imageView to FILL_PARENT
                                                                        LayoutParams imageViewLayout = new LayoutParams(
                                                                            LayoutParams.FILL_PARENT,
                                                                            LayoutParams.FILL_PARENT);
                                                                        imageViewLayout
                                                                            .addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
                                                                        imageView.setLayoutParams(imageViewLayout);

                                                                        loadStatus = STATUS.LOADED;
                                                                        if (loadStatusListener != null) {
                                                                          loadStatusListener.onLoadStatusChanged(loadStatus);

                                                                        }
                                                                        break;

                                                                      // Error and exception both fall through into
                                                                      // MSG_STATUS, so the status becomes LOADED on
                                                                      // failure too; LOADED means loading finished, not
                                                                      // that it succeeded.
                                                                      case MSG_ERROR:
                                                                      case MSG_EXCEPTION:
                                                                        imageView.setVisibility(View.GONE);
                                                                        errorMessage = (String) msg.obj;
                                                                        if (errorMessage != null) {
                                                                          // Create error message view if value exists
                                                                          errorTextView = new TextView(getContext());
                                                                          errorTextView.setText(errorMessage);
                                                                          errorTextView.setGravity(Gravity.CENTER);
                                                                          errorTextView.setTextColor(Color.RED);
                                                                          errorTextView.setTypeface(Typeface.DEFAULT_BOLD);
                                                                          LayoutParams errorLayout = new LayoutParams(
                                                                              LayoutParams.FILL_PARENT,
                                                                              LayoutParams.WRAP_CONTENT);
                                                                          errorLayout.setMargins(10, 10, 10, 10);
                                                                          errorLayout.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
                                                                          addView(errorTextView, errorLayout);
                                                                        }
                                                                      case MSG_STATUS:
                                                                        loadStatus = STATUS.LOADED;
                                                                        if(loadStatusListener!=null)
                                                                        	loadStatusListener.onLoadStatusChanged(loadStatus);

                                                                        break;
                                                                      // Unknown codes are consumed without a relayout.
                                                                      default:
                                                                        return true;
                                                                      }

                                                                      // Request re-layout and re-draw of the parent layout to deal
                                                                      // with the
                                                                      // background size change
                                                                      requestLayout();
                                                                      postInvalidate();

                                                                      return true;
                                                                    }

                                                                  });

    /**
     * Instantiates a new media view.
     * 
     * @param context
     *          the context
     * @param popup
     *          the popup showing the media
     * @param mediaInfo
     *          the media to display
     */
    public MediaView(Context context, Popup popup, PopupMediaInfo mediaInfo) {
      super(context);
      this.mediaInfo = mediaInfo;
      this.popup = popup;
      this.valueFormat = new ArcGISValueFormat(popup);
      // The popup layout's style must be an ArcGISPopupStyle, or this cast throws
      // ClassCastException.
      this.style = this.popup.getLayout().getStyle();

      this.setBackgroundColor(Color.argb(255, 250, 250, 250));

      ProgressBar progressBar = new ProgressBar(getContext());

      imageView = new ImageView(getContext());
      imageView.setPadding(4, 4, 4, 4);
      // Borrows the indeterminate spinner drawable from a ProgressBar that is never added to the
      // layout. Its callback is pointed at imageView so the animation frames invalidate the view
      // that actually shows it.
      Drawable drawable = progressBar.getIndeterminateDrawable();
      if (drawable instanceof Animatable) {
        ((Animatable) drawable).start();
        drawable.setCallback(imageView);
      }
      imageView.setImageDrawable(drawable);

      LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
      this.addView(imageView, layoutParams);
    }

    /**
     * Decode bitmap.
     * 
     * @param input
     *          the encoded image bytes
     * @return the bitmap
     */
    private Bitmap decodeBitmap(byte[] input) {
      // Purgeable decoding lets the system drop the pixel memory while the bitmap is not drawn,
      // and re-decode it from the shared input array when needed. BitmapFactory returns null for
      // bytes it cannot decode.
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inInputShareable = true;
      opts.inPurgeable = true;
      return BitmapFactory.decodeByteArray(input, 0, input.length, opts);
    }

    /**
     * Queries server to get the image.
     * 
     * @param imageURI
     *          the image uri
     * @return the bitmap
     */
    Bitmap loadImage(String imageURI) throws MediaLoadException {
      // A null URI gives a null bitmap without an exception; the view then goes to LOADED showing
      // no image.
      Bitmap bmp = null;

      if (imageURI == null) {
        return bmp;
      }

      ByteArrayOutputStream blobAsStream = new ByteArrayOutputStream();

      try {
        // getBytes declares no exceptions but lets the request's IOExceptions through, so they are
        // told apart in the Exception branch; MalformedURLException is tested before IOException
        // because it is a subclass. OutOfMemoryError is caught here so a large image reaches the
        // caller as a MediaLoadException with its own message.
        bmp = decodeBitmap(com.esri.core.internal.io.handler.RequestHandler.getBytes(imageURI, (Map) null));
      } catch (OutOfMemoryError e) {
        throw new MediaLoadException(this, "cannot load image due to low memory");
      } catch (Exception e) {
        if (e instanceof MalformedURLException) {
          throw new MediaLoadException(this, "Cannot load image due to an invalid url");
        }
        if (e instanceof IOException) {
          throw new MediaLoadException(this, "Cannot load image");
        }
        e.printStackTrace();
        throw new MediaLoadException(this, "Cannot load image");
      } finally {

        try {
          blobAsStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

      }

      return bmp;
    }

    Bitmap renderChart(org.a.a.c.d chart) {
      // A 512 x 512 ARGB_8888 bitmap takes 512 * 512 * 4 = 1,048,576 bytes. It is drawn once,
      // round-tripped through PNG so that the returned bitmap is decoded with the purgeable
      // options, and then recycled.
      Bitmap b = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(b);
      Paint paint = new Paint();
      chart.a(canvas, 0, 0, 512, 512, paint);

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] bitmapdata = null;
      // PNG is lossless, so the quality value of 100 has no effect.
      if (b.compress(Bitmap.CompressFormat.PNG, 100, bos)) {
        bitmapdata = bos.toByteArray();
      }

      try {
        bos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

      Bitmap chartbmp = decodeBitmap(bitmapdata);
      b.recycle();

      return chartbmp;
    }

    /**
     * Start loading the bitmap or chart of the media and prepare to display
     */
    public void startLoading() {
      // Set up the view for loading status
      this.loadStatus = STATUS.LOADING;
      if (this.loadStatusListener != null) {
        this.loadStatusListener.onLoadStatusChanged(this.loadStatus);
      }
      // A recycled view may still show the error of the media it showed before.
      imageView.setVisibility(View.VISIBLE);
      removeView(errorTextView);
      errorMessage = null;
      // Loads of this view run one at a time; a load that a later one has replaced does nothing,
      // and its messages are dropped, so it cannot overwrite the fields or the shown bitmap.
      final int load = ++loads;
      SharedExecutors.getLazyPool().submit(new Runnable() {

        @Override
        public void run() {
          synchronized (MediaView.this) {
            if (load != loads) {
              return;
            }
            try {
              switch (mediaInfo.getType()) {
              case COLUMNCHART:
                // The boolean is passed as the constructor's vertical argument; BARCHART reuses the
                // column chart with false.
                chart = new ColumnChartMedia(MediaView.this, style, true);
                bitmap = renderChart(chart);
                break;
              case BARCHART:
                chart = new ColumnChartMedia(MediaView.this, style, false);
                bitmap = renderChart(chart);
                break;
              case LINECHART:
                chart = new LineChartMedia(MediaView.this, style);
                bitmap = renderChart(chart);
                break;
              case PIECHART:
                chart = new PieChartMedia(MediaView.this, style);
                bitmap = renderChart(chart);
                break;
              case IMAGE:
                PopupImageMediaValue imageValue = (PopupImageMediaValue) mediaInfo.getValue();
                String imageURI = valueFormat.formatValue(popup.mFeatureType, imageValue.getSourceURL(), null);
                if (imageURI == null || imageURI == "") {
                  // If there is no value the error is sent and the run thread is terminated
                  postMessage("No URL provided", MediaView.MSG_EXCEPTION, load);
                  return;
                }
                // Sets up the image in the parent view
                bitmap = loadImage(imageURI);
                break;
              }
            } catch (MediaLoadException e) {
              postMessage(e.getMessage(), MediaView.MSG_ERROR, load);
              return;
            } catch (OutOfMemoryError e) {
              postMessage("Ran out of memory when retrieving this media", MediaView.MSG_STATUS, load);
              return;
            }

            // Reaches this point when the bitmap of the image has been read correctly or the created chart
            // Like in other parts, we use a Handler to update the UI thread. Actually, we send a message
            // to this handler in order to update views in the handler's thread (the main thread).
            Message msg = handler.obtainMessage(MediaView.MSG_LOADED);
            msg.arg1 = load;
            Bundle bundle = new Bundle();
            bundle.putParcelable("bitmap", bitmap);
            msg.obj = bundle;
            msg.sendToTarget();
          }
        }
      });
    }

    void setMediaInfo(PopupMediaInfo mediaInfo) {
      this.mediaInfo = mediaInfo;
    }

    /**
     * obj is a String; the MSG_ERROR and MSG_EXCEPTION cases cast it back. arg1 is the load
     * that posts it.
     */
    void postMessage(String text, int msg, int load) {
      Message mgs = handler.obtainMessage(msg);
      mgs.arg1 = load;
      mgs.obj = text;
      mgs.sendToTarget();
    }

    /**
     * Gets the bitmap once the media has been loaded.
     * 
     * @return bitmap
     */
    public Bitmap getBitmap() {
      return this.bitmap;
    }

    /**
     * Gets the chart object created while loading a chart media.
     * 
     * @return the chart
     */
    public org.a.a.c.d getChart() {
      return chart;
    }

    /**
     * Gets the error message if the media failed to load
     */
    public String getErrorMessage() {
      return this.errorMessage;
    }

    /**
     * Each element of the gallery (ie. MediaView) displays a particular
     * popupMediaInfo
     */
    PopupMediaInfo getMediaInfo() {
      return mediaInfo;
    }

    /**
     * The margin used in charts
     * 
     * @return an array of four components
     */
    int[] getMargins() {
      // A new array on each call, so a chart that changes its margins does not affect another
      // chart's.
      return new int[] { 10, 20, 10, 20 };
    }

    /**
     * Gets the load status of the media.
     */
    public STATUS getLoadStatus() {
      return this.loadStatus;
    }

    public enum STATUS {
      NOT_LOADED,

      LOADING,

      LOADED
    }

    /**
     * The LoadStatusListener. Use it to get called when the load status of a
     * media changes.
     */
    public interface LoadStatusListener {

      /**
       * Gets called when the load status of a media changes.
       * 
       * @param status
       *            the load status of the media.
       */
      public void onLoadStatusChanged(STATUS status);
    }

    /**
     * Keeps the view the failure belongs to, next to the message shown to the user.
     */
    static class MediaLoadException extends Exception {

      final MediaView mediaView;

      public MediaLoadException(MediaView mediaView, String errorMsg) {
        super(errorMsg);
        this.mediaView = mediaView;
      }

      private static final long serialVersionUID = 1L;

    }

    /**
     * Draws one series with one bar per chart field. Each attribute value is rounded to one
     * decimal with HALF_UP: "12.25" becomes 12.3 and "-0.05" becomes -0.1. A null attribute counts
     * as 0.
     */
    static class ColumnChartMedia extends org.a.a.c.a_2 implements IPopupStylable {
      private org.a.a.e.a_2 chart;
      final MediaView           mediaView;
      private int               fieldCount;

      private static final long serialVersionUID = 1L;

      public ColumnChartMedia(MediaView mediaView, ArcGISPopupStyle style, boolean vertical) {
        super(new org.a.a.d.e(), new org.a.a.e.a_2(), org.a.a.c.b.DEFAULT);
        this.mediaView = mediaView;
        PopupChartMediaValue chartValue = (PopupChartMediaValue) mediaView.mediaInfo.getValue();
        // A null field list counts as zero fields, so no series is added to the dataset.
        this.fieldCount = chartValue.getFields() == null ?0 :  chartValue.getFields().length ;
        chart = this.e();

        // Order matters: chart and fieldCount must be assigned before this call, because
        // applyStyle writes into chart and adds one color per field.
        this.applyStyle(style, STYLE_ELEMENT.MEDIA_VALUES);
        // Register the chart to update when the style is changed by the user
        style.registerStylable(this);

        chart.l = vertical ? org.a.a.e.b.HORIZONTAL : org.a.a.e.b.VERTICAL;
        chart.n = false;
        chart.K = false;
        chart.U = mediaView.getMargins();
        chart.v = 0.2;
        chart.R = Paint.Align.RIGHT;
        chart.S= Paint.Align.RIGHT;
        org.a.a.d.e dataset = this.f();
        org.a.a.d.c series;
        // Double.MIN_VALUE is the smallest positive double (about 4.9e-324), not the most negative
        // one, so when every value is zero or negative the maximum stays at that tiny positive
        // number. The minimum starts at 0, so the range always includes zero: values -3 and -1
        // give min -3 and max 4.9e-324.
        double maxValue = Double.MIN_VALUE;
        double minValue = 0.0d;

        if (fieldCount > 0) {
          series = new org.a.a.d.c(mediaView.mediaInfo.getTitle());
          // Field labels are numbered from 1 to fieldCount in series order.
          int i = 1;
          for (String fieldName : chartValue.getFields()) {
            // First obtain the field label for use in the chart
            PopupFieldInfo fieldInfo = (mediaView.popup.popupInfo == null) ? null : mediaView.popup.popupInfo
                .getFieldInfo(fieldName);
            String fieldLabel = (fieldInfo == null || fieldInfo.getLabel() == null) ? fieldName : fieldInfo.getLabel();

            // Read the field value from the attributes of the feature
            Object rawValue = mediaView.popup.feature.getAttributeValue(fieldName);

            // Format the value to have one decimal digit. Charts can only have
            // series of double
            double value = 0;
            if (rawValue == null) {
              value = 0;
            }
            else {
              // BigDecimal is built from the text form, so "0.15" rounds to 0.2. It would not if
              // the binary double were used.
              BigDecimal bigDecimal = new BigDecimal(rawValue.toString());
              BigDecimal newBigDecimal = bigDecimal.setScale(1, RoundingMode.HALF_UP);
              value = newBigDecimal.doubleValue();
            }
            // Add the label and value to the chart
            chart.a(i++, fieldLabel);
            series.a(value);
            maxValue = value > maxValue ? value : maxValue;
            minValue = value < minValue ? value : minValue;
          }

          dataset.a(series.b());
        }
        chart.a();
        chart.b(minValue);
        chart.c(maxValue);
        chart.a(fieldCount + 0.5d);
        chart.j = 0;
        chart.k = fieldCount;
      }

      @Override
      public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT styleElement) {
        chart.J = style.getMediaChartValuesFontSize();
        chart.a(style.getMediaChartValuesFontType(), style.getMediaChartValuesFontStyle());

        chart.G = style.getMediaChartValuesColor();
        chart.I = style.getMediaChartValuesColor();

        // Make sure there are enough colors for all the bars
        for (int i = 0; i < this.fieldCount; i++) {
          // getColorRamp(i) must return at least two ints; only indexes 0 and 1 are read.
          int[] fieldColors = style.getColorRamp(i);
          org.a.a.e.d fieldColor = new org.a.a.e.d();
          fieldColor.a = fieldColors[0];
          fieldColor.b = fieldColors[1];

          chart.a(fieldColor);
        }
      }

      @Override
      public Set getRegisteredStyle() {
        return EnumSet.of(STYLE_ELEMENT.MEDIA_VALUES);
      }
    }

    static class LineChartMedia extends org.a.a.c.e implements IPopupStylable {
      org.a.a.e.a_2 chart;
      final MediaView mediaView;

      private static final long serialVersionUID = 1L;

      /**
       * Places the fields at x = 1..n and rounds each y to one decimal, with null counting as 0.
       * The y range runs from min(0, lowest) to highest + 1. For example, values 2.5, 7.0, 4.0
       * give the range 0 to 8.0, and 0.5 is added past the last x.
       */
      LineChartMedia(MediaView mediaView, ArcGISPopupStyle style) {
        super(new org.a.a.d.e(), new org.a.a.e.a_2());
        this.mediaView = mediaView;
        PopupChartMediaValue chartValue = (PopupChartMediaValue) mediaView.mediaInfo
            .getValue();
        this.chart = this.e();

        chart.K = false;
        chart.z = 5f;
        chart.U = mediaView.getMargins();
        chart.R = Paint.Align.RIGHT;
        chart.S = Paint.Align.RIGHT;

        this.applyStyle(style, STYLE_ELEMENT.MEDIA_VALUES);
        // Register the chart to update when the style is changed by the user
        style.registerStylable(this);

        // Set up the point types and colors of the chart

        int colors[] = new int[] { Color.RED };
        org.a.a.c.c[] pointType = new org.a.a.c.c[] { org.a.a.c.c.DIAMOND };
        // One series, so exactly one red diamond point style is added.
        for (int i = 0; i <= 0; i++) {
          org.a.a.e.e point = new org.a.a.e.e();
          point.c_3 = true;
          point.a = colors[0];
          point.f = pointType[0];
          chart.a(point);
        }


        // Set up the data of the series
        org.a.a.d.e dataset = this.f();
        org.a.a.d.f series = new org.a.a.d.f(mediaView.mediaInfo.getTitle());
        String[] fields = chartValue.getFields();
        double[] x = new double[fields.length];
        double[] y = new double[fields.length];
        double bottom = 0;
        // Same Double.MIN_VALUE starting point as the column chart, so all-negative data leaves
        // top just above zero.
        double top = Double.MIN_VALUE;

        // Prepare the data from the feature attributes
        for (int i = 0; i < fields.length; i++) {
          x[i] = i + 1;
          // Read the value from the attributes of the feature
          Object rawValue = mediaView.popup.feature
              .getAttributeValue(fields[i]);
          // Round to one digit past the decimal point
          if (rawValue != null) {
            BigDecimal bigDecimal = new BigDecimal(rawValue.toString());
            BigDecimal newBigDecimal = bigDecimal.setScale(1,
                RoundingMode.HALF_UP);
            y[i] = newBigDecimal.doubleValue();
          } else
            y[i] = 0.0;
        }

        double maxRangeX = x.length;

        // Pick the highest and lowest data values
        for (int i = 0; i < x.length; i++) {
          if (y[i] > top) {
            top = y[i];
          }

          if (y[i] < bottom) {
            bottom = y[i];
          }

          series.a(x[i], y[i]);
        }
        dataset.a(series);

        double minRangeY = bottom;
        double maxRangeY = top;

        // Prepare the data for the axis
        for (int i = 0, p = 1; i < fields.length; i++, p++) {
          // Lookup the fieldInfo information by name
          PopupFieldInfo fieldInfo = (mediaView.popup.popupInfo == null) ? null
              : mediaView.popup.popupInfo.getFieldInfo(fields[i]);
          String fieldLabel;
          if ((fieldInfo == null || fieldInfo.getLabel() == null)) {
            fieldLabel = fields[i];
          } else {
            fieldLabel = fieldInfo.getLabel();
          }
          this.chart.a(p, fieldLabel);
        }

        chart.a();

        // Calculate the range
        chart.a(maxRangeX + 0.5);
        chart.b(minRangeY);
        chart.c(maxRangeY + 1.0);
        chart.j = 0;
        chart.k = fields.length + 1;

      }

      /**
       * Applies the media values style of the popup to the chart.
       */
      @Override
      public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT styleElement) {
        chart.J = style.getMediaChartValuesFontSize();
        chart.e = style.getMediaChartValuesFontSize();
        chart.a(style.getMediaChartValuesFontType(), style.getMediaChartValuesFontStyle());

        chart.G = style.getMediaChartValuesColor();
        chart.I = style.getMediaChartValuesColor();
      }

      @Override
      public Set getRegisteredStyle() {
        return EnumSet.of(STYLE_ELEMENT.MEDIA_VALUES);
      }

    }

    /**
     * Slice values are parsed as written, with no rounding. Any negative value fails with "Invalid
     * chart". No fields, or only zero values, fail with "No values". For example, 0 and 0 fail,
     * while 0 and 5 load.
     */
    static class PieChartMedia extends org.a.a.c.f implements IPopupStylable {
      private org.a.a.e.c chartConfig;
      final MediaView          mediaView;
      private int              fieldCount;

      private static final long serialVersionUID = 1L;

      public PieChartMedia(MediaView mediaView, ArcGISPopupStyle style) throws MediaLoadException {
        super(new org.a.a.d.c(mediaView.mediaInfo.getTitle()), new org.a.a.e.c());
        this.mediaView = mediaView;
        PopupChartMediaValue chartValue = (PopupChartMediaValue) mediaView.mediaInfo.getValue();
        String fields[] = chartValue.getFields();
        this.fieldCount = fields == null ?0 :  chartValue.getFields().length ;
        org.a.a.d.c dataset;

        chartConfig = this.b();
        // Order matters: chartConfig and fieldCount must be assigned before this call, because
        // applyStyle reads both.
        this.applyStyle(style, STYLE_ELEMENT.MEDIA_VALUES);
        // Register the chart to update when the style is changed by the user
        style.registerStylable(this);
        chartConfig.U = mediaView.getMargins();
        chartConfig.K = false;

        // Set up the data of the series
        dataset = this.a();
        if (fieldCount > 0) {
          for (String fieldName : chartValue.getFields()) {
            // First obtain the field label for use in the chart
            PopupFieldInfo fieldInfo = (mediaView.popup.popupInfo == null) ? null : mediaView.popup.popupInfo
                .getFieldInfo(fieldName);
            String fieldLabel = (fieldInfo == null || fieldInfo.getLabel() == null) ? fieldName : fieldInfo.getLabel();

            // Read the field value from the attributes of the feature
            Object rawValue = mediaView.popup.feature.getAttributeValue(fieldName);

            // Throws exceptions in case data is invalid
            double value = 0;
            if (rawValue == null) {
              value = 0;
            }
            else {
              // Non-numeric attribute text throws NumberFormatException here, not
              // MediaLoadException.
              value = Double.parseDouble(rawValue.toString());
            }
            // Add the label and value to the chart
            if (value < 0.0d) {
              throw new MediaLoadException(mediaView, "Invalid chart");
            }
            dataset.a(fieldLabel, value);
          }
        }
        // Fail when no value is greater than zero
        boolean hasValue = false;
        // At least one slice must be strictly positive.
        for (int i = 0; i < dataset.a(); i++) {
          if (dataset.a(i) > 0)
            hasValue = true;
        }
        if (!hasValue)
          throw new MediaLoadException(mediaView, "No values");
      }

      @Override
      public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT styleElement) {
        this.chartConfig.J = style.getMediaChartValuesFontSize();
        this.chartConfig.a(style.getMediaChartValuesFontType(), style.getMediaChartValuesFontStyle());

        this.chartConfig.I = style.getMediaChartValuesColor();

        // Make sure there are enough colors for all the slices
        // All the slices will have the same text color to keep it simple
        for (int i = 0; i < this.chartConfig.g(); i++) {
          chartConfig.P.remove(chartConfig.a(i));
        }
        // One color pair per field, taken from the ramp by field index.
        for (int i = 0; i < fieldCount; i++) {
          int[] fieldColors = style.getColorRamp(i);
          org.a.a.e.d fieldColor = new org.a.a.e.d();
          fieldColor.a = fieldColors[0];
          fieldColor.b = fieldColors[1];
          chartConfig.a(fieldColor);
        }
      }

      @Override
      public Set getRegisteredStyle() {
        return EnumSet.of(STYLE_ELEMENT.MEDIA_VALUES);
      }

    }
  }
}
