/*
 * Shows the features of one remote feature service layer, or of an in-memory feature collection,
 * as graphics on a native graphics layer, and sends edits, attachment calls and queries to the
 * service. A constructor creates the native handle and submits initLayer to the service executor.
 * initLayer loads and merges the layer info, derives the object id field, extent, renderer,
 * templates and edit flags, then picks a refresher by mode and calls finishInit. finishInit must
 * also be called from updateSpatialReferenceStatus before the first refresh runs. Queries pass
 * through applyDefaultQuery and canQueryLocally, then run natively or as remote tasks whose
 * results FeatureSetCallback applies to the graphics. Selected, persisted and hidden object ids
 * are tracked alongside the graphics so that syncGraphics can keep or re-hide them.
 */
package com.esri.android.map.ags;

import android.graphics.Color;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.ags.LayerServiceCapabilities;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.ApplyEditsInput;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.internal.tasks.ags.AttachmentsInput;
import com.esri.core.internal.tasks.ags.DeleteAttachmentTask;
import com.esri.core.internal.tasks.ags.LayerInfoParameters;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ags.QueryAttachmentsTask;
import com.esri.core.internal.tasks.ags.query.FeatureQueryParameters;
import com.esri.core.internal.tasks.ags.query.FeatureQueryTask;
import com.esri.core.internal.util.ArrayUtils;
import com.esri.core.internal.util.DateUtil;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.Query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;
import com.esri.core.geometry.Point;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.AttachmentInfo;

public class ArcGISFeatureLayer extends com.esri.android.map.GraphicsLayer implements
    PopupLayer, TimeAwareLayer {

  /**
   * Shared MIME lookup that addAttachment uses to turn a file extension into a content type.
   */
  static MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
  /**
   * Holds a feature collection's initial features until initLayer syncs them into graphics and
   * sets this to null; volatile because it is read on the init thread.
   */
  volatile FeatureSet featureSet = null;
  /**
   * Weak references to the futures of asynchronous remote queries started by the refreshers;
   * cancelPendingTasks cancels them so an older query cannot overwrite the graphics after a newer
   * refresh starts.
   */
  transient final ConcurrentLinkedQueue pendingFutures = new ConcurrentLinkedQueue();
  LayerServiceInfo layerServiceInfo = null;
  /**
   * Full extent projected into the layer's spatial reference. getProjectedExtent fills it on first
   * success and never recomputes it afterwards.
   */
  Envelope extentCache = null;
  /**
   * Last buffered envelope queried by ExtentRefreshTask; isScaleChanged measures the current map
   * extent against it.
   */
  Envelope envelopeCache = null;
  /**
   * Written from every result in FeatureSetCallback.handleFeatureSet and read by
   * ExtentRefreshTask.shouldRequery.
   */
  boolean lastQueryExceededTransferLimit = false;
  /**
   * Only setRequeryIfExceededTransferLimit changes this, and only in ONDEMAND mode with a service
   * version that passes its check.
   */
  boolean requeryIfExceededTransferLimit = false;
  /**
   * isScaleChanged forces a requery when the map width or height drops below this fraction of the
   * cached envelope; setConstraintFactor caps it at 1.0.
   */
  double constraintFactor = 0.1;
  final Options options = new Options();

  String definitionExpression = null;
  String defaultDefinitionExpression = null;
  /**
   * Read by the expiration timer thread, hence volatile.
   */
  volatile boolean autoRefreshOnExpiration = false;
  boolean table = false;
  /**
   * Taken from the service capabilities in initLayer and forced to false for feature collections;
   * it gates getEditCapabilities and the generalization offset in applyDefaultQuery.
   */
  boolean editingSupported = false;
  /**
   * Sent as includeGeometry with every applyEdits request.
   */
  boolean allowGeometryUpdates = true;

  Timer expirationTimer;

  /**
   * Seconds between expiration timer runs; zero or less means no timer.
   */
  int expirationInterval = 0;
  /**
   * Empty until initLayer reads it from the layer info; getObjectIdField reports the empty string
   * as null.
   */
  volatile String objectIdField = "";
  /**
   * Object ids, not graphic ids, of selected features. Graphic ids change when a graphic is
   * removed and added again, but object ids do not, so syncGraphics can still protect these
   * features from removal.
   */
  ArrayList selectedIds = new ArrayList();
  /**
   * Object ids that syncGraphics must not remove even when a refresh no longer returns them.
   */
  ArrayList persistedIds = new ArrayList();
  /**
   * Object ids of graphics made invisible; syncGraphics hides them again after each refresh.
   */
  ArrayList hiddenIds = new ArrayList();
  EditFieldsInfo editFieldsInfo = null;
  OwnershipBasedAccessControlForFeatures ownershipAccessControl = null;

  private TimeExtent timeInterval;
  private boolean loadCapabilities = false;

  /**
   * Init progress: -1 failed, 0 not done, 1 after one of the two finishInit calls, 2 ready.
   * requestRefresh only acts at 2.
   */
  final AtomicInteger initState = new AtomicInteger(0);

  /**
   * Chosen by mode in initLayer and null before that; code that reads it checks isInitialized
   * first.
   */
  FeatureRefreshTask refresher = null;

  /**
   * ExtentRefreshTask multiplies the visible extent's width and height by this before querying; a
   * value of 1.0 or less turns the buffering off.
   */
  double bufferFactor = 3.0;

  /**
   * Overrides parsed from caller-supplied layer JSON. initLayer merges them into the fetched layer
   * info and then clears this field.
   */
  private LayerServiceInfo pendingServiceInfo = null;

  /**
   * True only for the constructor that takes a FeatureSet; remote operations then throw
   * UnsupportedOperationException and editing stays off.
   */
  final boolean featureCollection;

  /**
   * Delegates with no layer JSON and initialize set to true, so initLayer is queued at once.
   */
  public ArcGISFeatureLayer(String url, MODE mode) {
    this(url, null, mode, true);
  }

  /**
   * Starts initialization immediately, without requesting capabilities.
   */
  public ArcGISFeatureLayer(String url, MODE mode, UserCredentials userCredentials) {
    super(false);
    this.featureCollection = false;
    setUrl(url);
    options.mode = mode;
    this.renderingMode = RenderingMode.STATIC;
    setCredentials(userCredentials);
    startLoading(true);
  }

  /**
   * Copies the caller's mode and offset into the layer's own Options. outFields go through
   * setOutFields, which trims them into a new array.
   */
  public ArcGISFeatureLayer(String url, Options options) {
    super(false);
    this.featureCollection = false;
    setUrl(url);
    this.renderingMode = RenderingMode.STATIC;
    if (options != null) {
      this.options.maxAllowableOffset = options.maxAllowableOffset;
      this.options.mode = options.mode;
      setOutFields(options.outFields);
    }
    startLoading(true);
  }

  public ArcGISFeatureLayer(String url, Options options, UserCredentials userCredentials) {
    this(url, options, userCredentials, false);
  }

  /**
   * loadCapabilities makes initLayer build its layer-info request with return-capabilities set.
   */
  public ArcGISFeatureLayer(String url, Options options, UserCredentials userCredentials,
      boolean loadCapabilities) {
    this(url, options, userCredentials, loadCapabilities, RenderingMode.STATIC);
  }

  public ArcGISFeatureLayer(String url, Options options, UserCredentials userCredentials,
      boolean loadCapabilities, RenderingMode renderingMode) {
    super(false);

    this.loadCapabilities = loadCapabilities;
    this.featureCollection = false;
    this.renderingMode = renderingMode;
    setUrl(url);
    if (options != null) {
      this.options.maxAllowableOffset = options.maxAllowableOffset;
      this.options.mode = options.mode;
      setOutFields(options.outFields);
    }
    setCredentials(userCredentials);
    startLoading(true);
  }

  public ArcGISFeatureLayer(String url, FeatureSet fs, Options options) {
    this(url, null, fs, options, true);
  }

  public ArcGISFeatureLayer(String featureServiceUrl, String layerServiceInfo, MODE mode) {
    this(featureServiceUrl, layerServiceInfo, mode, true);
  }

  public ArcGISFeatureLayer(String featureServiceUrl, String layerServiceInfo, MODE mode,
      boolean initialize) {
    this(featureServiceUrl, layerServiceInfo, mode, initialize, null, false);
  }

  public ArcGISFeatureLayer(String featureServiceUrl, String layerServiceInfo, MODE mode,
      boolean initialize, UserCredentials userCredentials) {
    this(featureServiceUrl, layerServiceInfo, mode, initialize, userCredentials, false);
  }

  public ArcGISFeatureLayer(String featureServiceUrl, String layerServiceInfo, MODE mode,
      boolean initialize, UserCredentials userCredentials, boolean loadCapabilities) {
    this(featureServiceUrl, layerServiceInfo, mode, initialize, userCredentials, loadCapabilities,
        RenderingMode.STATIC);
  }

  /**
   * Full form for a service URL plus optional layer JSON. The JSON becomes pendingServiceInfo and
   * is merged only after the service info is fetched.
   */
  public ArcGISFeatureLayer(String featureServiceUrl, String layerServiceInfo, MODE mode,
      boolean initialize, UserCredentials userCredentials, boolean loadCapabilities,
      RenderingMode renderingMode) {
    super(false);

    this.featureCollection = false;

    this.loadCapabilities = loadCapabilities;

    setUrl(featureServiceUrl);
    options.mode = mode;
    this.renderingMode = renderingMode;
    // Assigned directly rather than through setCredentials, unlike the other URL constructors.
    credentials = userCredentials;

    // A parse or start failure sets initState to -1 and reports a status built from the security
    // exception's code, or from -1004 for any other error.
    try {
      if (layerServiceInfo != null) {
        pendingServiceInfo = LayerServiceInfo.fromJson(JsonUtils
            .createParserFromString(layerServiceInfo));
      }
      startLoading(initialize);
    } catch (Exception e) {
      int code = -1004;
      if (e instanceof EsriSecurityException) {
        EsriSecurityException securityException = (EsriSecurityException) e;
        code = securityException.getCode();
      }
      initState.set(-1);
      Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", e);
      changeStatus(OnStatusChangedListener.STATUS.fromInt(code));
    }
  }

  /**
   * Builds a feature collection layer. The first string is parsed as layer-info JSON and no URL is
   * set; the second string, when present, is parsed with the first result passed in as well.
   */
  public ArcGISFeatureLayer(String featureServiceUrl, String layerServiceInfo, FeatureSet fs,
      Options options, boolean initialize) {
    super(false);

    this.featureCollection = true;
    this.renderingMode = RenderingMode.STATIC;
    // Kept until initLayer checks its spatial reference and syncs it into graphics.
    featureSet = fs;
    if (options != null) {
      this.options.maxAllowableOffset = options.maxAllowableOffset;
      this.options.mode = options.mode;
      setOutFields(options.outFields);
    }

    try {
      if (featureServiceUrl != null) {
        this.layerServiceInfo = LayerServiceInfo.fromJson(JsonUtils
            .createParserFromString(featureServiceUrl));
      }

      if (layerServiceInfo != null) {
        this.layerServiceInfo = LayerServiceInfo.fromJson(
            JsonUtils.createParserFromString(layerServiceInfo), this.layerServiceInfo);
      }
      startLoading(initialize);
    } catch (Exception e) {
      int code = -1004;
      if (e instanceof EsriSecurityException) {
        EsriSecurityException securityException = (EsriSecurityException) e;
        code = securityException.getCode();
      }
      initState.set(-1);
      Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", e);
      changeStatus(OnStatusChangedListener.STATUS.fromInt(code));
    }
  }

  /**
   * Gets attribute value as long instance from specified {@linkplain Graphic} instance.
   */
  private long getLongAttribute(Graphic graphic, String name) {
    // Returns -1 for a missing attribute or one that is neither Integer nor Long; a Double id of
    // 5.0, for example, gives -1.
    Object value = graphic.getAttributeValue(name);
    if (value instanceof Integer) {
      return ((Integer) value).longValue();
    } else if (value instanceof Long) {
      return ((Long) value).longValue();
    } else {
      return -1L;
    }
  }

  /**
   * Rewrites the field names a renderer refers to so they match the case the layer fields use; a
   * unique value renderer on "TYPE" becomes "Type" when the layer field is "Type". Each field
   * updates at most one of the three unique value slots, because the checks form an else-if chain.
   */
  private static final void matchRendererFields(Renderer renderer, Field[] fields) {
    if (renderer == null || fields == null) {
      return;
    }

    if (renderer instanceof UniqueValueRenderer) {
      UniqueValueRenderer uvr = (UniqueValueRenderer) renderer;
      for (Field field : fields) {
        if (field == null) {
          continue;
        }

        String name = field.getName();
        if (name.equalsIgnoreCase(uvr.getField1())) {
          uvr.setField1(name);
        } else if (name.equalsIgnoreCase(uvr.getField2())) {
          uvr.setField2(name);
        } else if (name.equalsIgnoreCase(uvr.getField3())) {
          uvr.setField3(name);
        }
      }
    } else if (renderer instanceof ClassBreaksRenderer) {
      ClassBreaksRenderer cbr = (ClassBreaksRenderer) renderer;
      for (Field field : fields) {
        if (field == null) {
          continue;
        }

        String name = field.getName();
        if (name.equalsIgnoreCase(cbr.getField())) {
          cbr.setField(name);
        }
      }
    }
  }

  /**
   * A null owner never matches. An empty owner counts as public and matches any user, even a null
   * one. Otherwise the owner must equal userName exactly, including case.
   */
  private boolean isOwnerMatch(String userName, String owner) {
    boolean isPublic = (owner != null) && (owner.length() == 0);
    return (owner != null) && (isPublic || (owner != null) && owner.equals(userName));
  }

  /**
   * Returns null, not an empty array, for null or empty input.
   */
  private long[] toLongArray(int[] in) {
    long[] out = null;
    if (in != null && in.length > 0) {
      out = new long[in.length];
      for (int i = 0; i < in.length; ++i) {
        out[i] = in[i];
      }
    }
    return out;
  }

  /**
   * Decides whether a query can be answered from graphics already in the native layer. Feature
   * collections always can once a handle exists. Remote layers need no time extent, no where
   * clause, all fields loaded, matching spatial references, and a completed refresh that fits the
   * mode. Because queryFeatures runs applyDefaultQuery first, any definition expression puts a
   * where clause on the query and sends it to the server.
   */
  private boolean canQueryLocally(Query query) {
    boolean bRet = true;

    if (nativeHandle == 0) {
      return false;
    }

    if (featureCollection) {
      return true;
    }

    if (query == null) {
      bRet = false;
    } else {
      if (query.getTimeExtent() != null) {
        bRet = false;
      }

      if (bRet) {
        String queryText = query.getWhere();
        boolean whereByClause = false;
        if (queryText != null && queryText.length() > 0) {
          whereByClause = true;
        }

        boolean fullOnly = false;
        // Local answers need full attributes, so only a null outFields or exactly ["*"] counts;
        // setOutFields never appends the id field when "*" is present.
        if (options.outFields == null || options.outFields.length == 1
            && "*".equals(options.outFields[0])) {
          fullOnly = true;
        }

        boolean nonOutSR = false;
        if (query.getOutSpatialReference() != null && query.getInSpatialReference() != null
            && !query.getOutSpatialReference().equals(query.getInSpatialReference())) {
          nonOutSR = true;
        }
        boolean nonInSR = false;
        // The in-spatial reference must match the layer's, since native queries run in layer
        // coordinates.
        if (query.getInSpatialReference() != null
            && !JsonUtils.areSpatialReferencesEqual(query.getInSpatialReference(),
                getSpatialReference())) {
          nonInSR = true;
        }

        if (nonInSR || nonOutSR || !fullOnly || whereByClause) {
          bRet = false;
        } else {
          // ONDEMAND answers locally only an intersects query whose envelope lies wholly inside
          // the current map extent. For a map extent of x 0..100 and y 0..50, an envelope of
          // 10..90 by 5..45 is local, while 10..120 goes remote.
          switch (options.mode) {
          case ONDEMAND:
            if (isInitialized() && refresher.completed.get()) {
              if (!whereByClause && SpatialRelationship.INTERSECTS == query.getSpatialRelationship()
                  && query.getGeometry() != null && query.getGeometry() instanceof Envelope) {

                Envelope inputEnv = (Envelope) query.getGeometry();
                Envelope extentEnv = getExtentEnvelope();

                bRet = extentEnv != null && !extentEnv.isEmpty()
                    && extentEnv.getXMax() >= inputEnv.getXMax()
                    && extentEnv.getYMax() >= inputEnv.getYMax()
                    && extentEnv.getXMin() <= inputEnv.getXMin()
                    && extentEnv.getYMin() <= inputEnv.getYMin();
              } else {
                bRet = false;
              }
            } else {
              bRet = false;
            }
            break;
          case SNAPSHOT:
            // SNAPSHOT holds the whole layer after the first load, so it goes remote only before
            // that load completes, or when the relation is not intersects and the geometry is not
            // an envelope. For example, CONTAINS with a polygon goes remote.
            if (!isInitialized() || !refresher.completed.get()) {
              bRet = false;
            } else {
              boolean intersect = SpatialRelationship.INTERSECTS == query.getSpatialRelationship();
              boolean not_envelope = query.getGeometry() == null
                  || !(query.getGeometry() instanceof Envelope);
              if (!intersect && not_envelope) {
                bRet = false;
              }
            }
            break;
          // SELECTION mode and any other mode always query the server.
          default:
            bRet = false;
            break;
          }
        }
      }
    }
    return bRet;
  }

  /**
   * Copies every query setting into task parameters. The time extent is copied only when the layer
   * is initialized and has time info.
   */
  private FeatureQueryParameters buildFeatureQuery(Query query) {
    FeatureQueryParameters inquery = new FeatureQueryParameters();

    inquery.setWhere(query.getWhere());
    inquery.setText(query.getText());
    inquery.setGeometry(query.getGeometry());
    inquery.setSpatialRelationship(query.getSpatialRelationship());
    inquery.setInSpatialReference(query.getInSpatialReference());
    inquery.setOutSpatialReference(query.getOutSpatialReference());
    inquery.setReturnGeometry(query.isReturnGeometry());
    inquery.setOutFields(query.getOutFields());
    inquery.setObjectIds(query.getObjectIdsInLong());
    inquery.setReturnIdsOnly(query.isReturnIdsOnly());
    inquery.setMaxAllowableOffset(query.getMaxAllowableOffset());

    if (isTimeAware()) {
      inquery.setTimeExtent(query.getTimeExtent());
    }
    return inquery;
  }

  /**
   * Creates the native handle if needed; a zero handle reports a status built from -1004. With
   * initialize false the handle exists but initLayer is not queued, and the caller must start it.
   */
  private void startLoading(boolean initialize) {
    if (nativeHandle == 0) {
      nativeHandle = create();
    }

    if (nativeHandle != 0) {
      if (initialize) {
        try {
          getServiceExecutor().submit(new Runnable() {

            @Override
            public void run() {
              initLayer();
            }
          });
        } catch (RejectedExecutionException ex) {

        }
      }
    } else {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
    }
  }

  /**
   * Loads missing drawables for picture marker symbols in collection features before they are
   * synced. Loading runs on the init thread, and an IOException leaves that symbol without a
   * drawable.
   */
  private void loadPictureSymbols() {
    if (featureSet != null) {
      Graphic[] graphics = featureSet.getGraphics();
      for (Graphic graphic : graphics) {
        if (graphic.getSymbol() instanceof PictureMarkerSymbol) {
          PictureMarkerSymbol picMarkerSymbol = (PictureMarkerSymbol) graphic.getSymbol();
          if (picMarkerSymbol.getDrawable() == null && picMarkerSymbol.getUrl() != null) {
            try {
              picMarkerSymbol.fetchDrawable();
            } catch (IOException e) {

            }
          }
        }
      }
    }
  }

  /**
   * Builds editing templates from the renderer only when the service supplied neither templates
   * nor sub-types. A simple renderer gives one template, a unique value renderer gives sub-types,
   * and a class breaks renderer gives templates. It must run after the renderer is set.
   */
  private void generateTemplates() {
    Renderer renderer = getRenderer();
    if (layerServiceInfo != null && renderer != null) {
      if (layerServiceInfo.getTemplates() != null && !layerServiceInfo.getTemplates().isEmpty()) {
        return;
      }

      if (layerServiceInfo.getSubTypes() != null && layerServiceInfo.getSubTypes().length > 0) {
        return;
      }

      if (renderer instanceof SimpleRenderer) {
        SimpleRenderer simpleRenderer = (SimpleRenderer) renderer;
        FeatureTemplate ft = new FeatureTemplate(
            simpleRenderer.getLabel() == null ? "" : simpleRenderer.getLabel(),
            simpleRenderer.getDescription() == null ? "" : simpleRenderer.getDescription(),
            new HashMap(), JsonUtils.toDrawingTool(layerServiceInfo.getGeometryType()));

        layerServiceInfo.setTemplates(Arrays.asList(new FeatureTemplate[] { ft }));
      } else if (renderer instanceof UniqueValueRenderer) {
        UniqueValueRenderer uvRenderer = (UniqueValueRenderer) renderer;

        FeatureType[] types = uvRenderer.toTypes(layerServiceInfo.getFields(),
            layerServiceInfo.getGeometryType());
        if (types != null) {
          layerServiceInfo.setSubTypes(types);
        }
      } else if (renderer instanceof ClassBreaksRenderer) {
        ClassBreaksRenderer cbRenderer = (ClassBreaksRenderer) renderer;
        List templates = cbRenderer.toTemplates(layerServiceInfo.getGeometryType());
        if (templates != null) {
          layerServiceInfo.setTemplates(templates);
        }
      }
    }
  }

  native int nativeAddSelectedGraphic(long nativeHandle, byte[] bs, String attributesJson);

  /**
   * Sends the geometry as shape bytes and the attributes as typed JSON to the native layer. It
   * returns the native result, or -1 when there is no handle or no graphic.
   */
  int addSelectedGraphic(Graphic graphic) {
    if (nativeHandle != 0 && graphic != null) {
      Geometry geometry = graphic.getGeometry();
      byte[] shapeJson = geometry == null ? null : GeometryEngine.geometryToEsriShape(geometry);

      String attrsJson = JsonUtils.mapToTypedJsonArray(graphic.getAttributes());

      return nativeAddSelectedGraphic(nativeHandle, shapeJson, attrsJson);
    }
    return -1;
  }

  /**
   * Changes and returns the same query. With definition "STATE='CA'" and where "POP>100", the
   * where becomes "STATE='CA' AND POP>100". With only one of the two, that one becomes the where,
   * and with neither the where is left alone.
   */
  Query applyDefaultQuery(Query query) {
    final StringBuilder sb = new StringBuilder();
    int nonEmpty = 0;
    if (definitionExpression != null && definitionExpression.trim().length() > 0) {
      sb.append(definitionExpression);
      nonEmpty++;
    }

    String where = query.getWhere();
    if (where != null && where.trim().length() > 0) {
      nonEmpty++;

      if (nonEmpty > 1) {
        sb.append(" AND ");
      }
      sb.append(where);
    }

    if (nonEmpty > 0) {
      query.setWhere(sb.toString());
    }

    // The layer's outFields override the query's. With none on either side, "*" is used.
    if (options.outFields != null && options.outFields.length > 0) {
      query.setOutFields(options.outFields);
    } else if (query.getOutFields() == null) {
      query.setOutFields(new String[] { "*" });
    }

    // Results are always requested in the layer's spatial reference, so their geometries can go
    // straight into the graphics.
    if (getSpatialReference() != null) {
      query.setOutSpatialReference(getSpatialReference());
    }

    if (isTimeAware()) {
      if (timeInterval != null) {
        query.setTimeExtent(timeInterval);
      }
    }

    // Editable layers never get a generalization offset, so their returned geometries keep full
    // detail for editing.
    if (!editingSupported && options.maxAllowableOffset > 0) {
      query.setMaxAllowableOffset(options.maxAllowableOffset);
    }

    return query;
  }

  /**
   * Converts the result's Integer ids to int[]; the callback receives null when the set is null or
   * has no ids.
   */
  void notifyObjectIds(CallbackListener callback, FeatureSet fs) {
    int[] oids = null;
    Integer[] objectIds;
    if (fs != null && (objectIds = fs.getObjectIds()) != null && objectIds.length > 0) {
      oids = new int[objectIds.length];
      int idc = 0;
      for (Integer id : objectIds) {
        oids[idc++] = id.intValue();
      }
    }
    callback.onCallback(oids);
  }

  /**
   * Brings the layer's graphics in line with fs by object id. Graphics found in fs are updated in
   * place, new ids are added, and missing ids are removed unless they are selected, persisted or
   * negative. Hidden ids are then applied again. A null or empty fs only removes.
   */
  void syncGraphics(FeatureSet fs) {
    Map curOIDGraphicIDMap = getGraphicIdMap();
    Set<Integer> existOids = curOIDGraphicIDMap.keySet();
    if (fs != null && fs.getGraphics() != null && fs.getGraphics().length > 0) {
      // The result's own object id field name is preferred, with the layer's as fallback.
      String oidName = fs.getObjectIdFieldName() == null ? objectIdField : fs.getObjectIdFieldName();

      // Matched entries are removed as they are found, so the map ends up holding only features
      // that are new to the layer.
      Map fsOIDGraphicsMap = FeatureUtil.getGraphicMap(fs, oidName);

      List updatedGraphicIds = new ArrayList();
      List updatingGraphics = new ArrayList();
      List removingGraphicIds = new ArrayList();

      for (int id : existOids) {
        Integer oid = Integer.valueOf(id);
        if (fsOIDGraphicsMap.containsKey(oid)) {
          updatedGraphicIds.add(curOIDGraphicIDMap.get(oid));
          updatingGraphics.add(fsOIDGraphicsMap.remove(oid));
        } else if (oid >= 0 && !selectedIds.contains(oid) && !persistedIds.contains(oid)) {
          removingGraphicIds.add(curOIDGraphicIDMap.get(oid));
        }
      }

      //update existing graphics
      if (!updatedGraphicIds.isEmpty()) {
        updateGraphics(ArrayUtils.toIntArray(updatedGraphicIds),
            (Graphic[]) updatingGraphics.toArray(new Graphic[updatingGraphics.size()]));
      }

      //remove nonexisting graphics
      if (!removingGraphicIds.isEmpty()) {
        removeGraphics(ArrayUtils.toIntArray(removingGraphicIds));
      }

      //add new changes to map
      if (!fsOIDGraphicsMap.isEmpty()) {
        addGraphics((Graphic[]) fsOIDGraphicsMap.values().toArray(
            new Graphic[fsOIDGraphicsMap.size()]));
      }

      // Re-hides tracked hidden ids, looking graphic ids up in the map taken when this method
      // started.
      for (Integer oid : (List<Integer>) hiddenIds) {
        Integer gid = (Integer) curOIDGraphicIDMap.get(oid);
        if (gid != null) {
          setGraphicVisible(gid.intValue(), false);
        }
      }
    } else {
      //remove nonexisting graphics
      List removingGraphicIds = new ArrayList();

      for (int id : existOids) {
        Integer oid = Integer.valueOf(id);
        if (oid >= 0 && !selectedIds.contains(oid) && !persistedIds.contains(oid)) {
          removingGraphicIds.add(curOIDGraphicIDMap.get(oid));
        }
      }

      if (!removingGraphicIds.isEmpty()) {
        removeGraphics(ArrayUtils.toIntArray(removingGraphicIds));
      }
    }
  }

  /**
   * Applies a selection result. NEW or null clears the selection first. NEW and ADD replace any
   * graphic with the same object id by the result graphic and select the new one. SUBTRACT removes
   * the graphic in SELECTION mode, where only selected features are shown, and only deselects it
   * otherwise.
   */
  void selectGraphics(FeatureSet fs, SELECTION_METHOD method) {
    if (method == null || method == SELECTION_METHOD.NEW) {
      clearSelection();
    }

    // A missing selection method acts as a new selection.
    SELECTION_METHOD selection = method == null ? SELECTION_METHOD.NEW : method;

    Graphic[] matchGraphics = fs == null ? null : fs.getGraphics();
    if (matchGraphics != null) {
      Map oidToLocalGraphicId = getGraphicIdMap();
      Integer objectId;

      for (Graphic graphic : matchGraphics) {
        Map attributes = graphic.getAttributes();
        // Despite its name, objectId holds the graphic id found for the feature's object id
        // attribute.
        objectId = (Integer) oidToLocalGraphicId.get(attributes == null ? null
            : (Integer) attributes.get(objectIdField));

        switch (selection) {
        case NEW:
        case ADD:
          if (objectId != null) {
            removeGraphic(objectId);
          }
          int addedGraphicId = addGraphic(graphic);
          setSelectedGraphics(new int[] { addedGraphicId }, true);
          break;
        case SUBTRACT:
          if (options.mode == MODE.SELECTION) {
            if (objectId != null) {
              removeGraphic(objectId);
            }
          } else {
            if (objectId != null) {
              setSelectedGraphics(new int[] { objectId }, false);
            }
          }
          break;
        }
      }
    }
  }

  /**
   * Forces ids-only results and turns the returned feature set into an int[] through
   * notifyObjectIds.
   */
  void queryObjectIdsRemote(final Query query, final CallbackListener callback) {
    if (featureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    query.setReturnIdsOnly(true);
    final String baseUrl = getUrl();
    FeatureQueryParameters inquery = buildFeatureQuery(query);
    FeatureQueryTask task = new FeatureQueryTask(inquery, baseUrl,
        credentials, new CallbackListener<FeatureSet>() {

          @Override
          public void onCallback(FeatureSet fs) {
            notifyObjectIds(callback, fs);
          }

          @Override
          public void onError(Throwable arg0) {
            callback.onError(arg0);
          }
        });

    try {
      getServiceExecutor().submit(task);
    } catch (RejectedExecutionException ex) {
    }
  }

  /**
   * With async true the task goes to the pool executor and its future is tracked for
   * cancelPendingTasks, which is how the refreshers submit. Otherwise it goes to the service
   * executor untracked. Results get the layer's field list before reaching the callback.
   */
  void queryFeaturesRemote(Query query, final CallbackListener callback, boolean async) {
    if (featureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    final String baseUrl = getUrl();
    FeatureQueryParameters inquery = buildFeatureQuery(query);
    FeatureQueryTask task = new FeatureQueryTask(inquery, baseUrl,
        credentials, new CallbackListener<FeatureSet>() {

          @Override
          public void onCallback(FeatureSet fs) {
            fillFeatureSetFields(fs);
            callback.onCallback(fs);
          }

          @Override
          public void onError(Throwable arg0) {
            callback.onError(arg0);
          }
        });

    if (async) {
      pendingFutures.add(new WeakReference(getPoolExecutor().submit(task)));
    } else {
      try {
        getServiceExecutor().submit(task);
      } catch (RejectedExecutionException ex) {
      }
    }
  }

  /**
   * ids are object ids; each is turned into a graphic id, and ids with no graphic are ignored.
   */
  void removeGraphicsByIds(List ids) {
    if (ids.isEmpty()) {
      return;
    }

    Map curOIDGraphicIDMap = getGraphicIdMap();
    for (int i = 0; i < ids.size(); ++i) {
      Integer gid = (Integer) curOIDGraphicIDMap.get(ids.get(i));
      if (gid != null) {
        removeGraphic(gid.intValue());
      }
    }
  }

  /**
   * When the layer already has graphics and an object id field, each incoming graphic replaces the
   * graphic with the same object id. Graphics with no object id, or whose id value is found by
   * binary search in getSelectionIDs, are dropped. When the layer is empty, all graphics are added
   * unchanged.
   */
  void addNewGraphics(Graphic[] addedGraphics) {
    if (addedGraphics == null || addedGraphics.length == 0) {
      return;
    }

    int[] selIds = getSelectionIDs();

    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      Map curOIDGraphicIDMap = getGraphicIdMap();

      List newGraphics = new ArrayList();
      for (Graphic g : addedGraphics) {
        Integer oid = (Integer) g.getAttributeValue(objectIdField);
        if (oid != null && (selIds == null || Arrays.binarySearch(selIds, oid.intValue()) < 0)) {
          Integer foundGraphicId = (Integer) curOIDGraphicIDMap.get(oid);
          if (foundGraphicId != null) {
            // remove old graphic
            removeGraphic(foundGraphicId.intValue());
          }
          newGraphics.add(g);
        }
      }

      addedGraphics = new Graphic[0];
      addedGraphics = (Graphic[]) newGraphics.toArray(addedGraphics);
    }
    addGraphics(addedGraphics);
  }

  /**
   * Mirrors a successful applyEdits locally. results[0], [1] and [2] hold add, delete and update
   * outcomes, index-aligned with the arrays passed in. Only successful entries are applied, and
   * any exception is logged and passed to cb.onError.
   */
  void applyEditResults(Graphic[] addedGraphics, Graphic[] deletedGraphics,
      Graphic[] updatedGraphics, FeatureEditResult[][] results, final CallbackListener cb) {
    try {
      if (results == null || results.length != 3) {
        return;
      }
      final String currentUser = getCredentials() == null ? null : getCredentials().getUserName();
      // One timestamp in epoch milliseconds is shared by every add and update in the batch.
      final Long currentDate = new Long(System.currentTimeMillis());
      int i;
      int oid;
      if (addedGraphics != null && addedGraphics.length > 0) {
        List addedGraphicsL = new ArrayList();
        for (i = 0; i < results[0].length; ++i) {
          if (results[0][i].isSuccess()) {
            Map attrs = addedGraphics[i].getAttributes();
            if (objectIdField != null && !objectIdField.equals("")) {
              // Stores the server-assigned id in the graphic's attribute map so the new graphic
              // can be matched later.
              oid = (int) results[0][i].getObjectId();
              attrs.put(objectIdField, Integer.valueOf(oid));
            }
            if (layerServiceInfo.getGlobalIdField() != null
                && !layerServiceInfo.getGlobalIdField().equals("")) {
              attrs.put(layerServiceInfo.getGlobalIdField(), results[0][i].getGlobalId());
            }

            if (editFieldsInfo != null) {
              if (editFieldsInfo.getCreatorField() != null) {
                attrs.put(editFieldsInfo.getCreatorField(), currentUser);
              }
              if (editFieldsInfo.getCreationDateField() != null) {
                attrs.put(editFieldsInfo.getCreationDateField(), currentDate);
              }
            }

            // Created without a symbol, so the renderer decides how it draws.
            addedGraphicsL.add(new Graphic(addedGraphics[i].getGeometry(), null, attrs));
          }
        }
        addNewGraphics((Graphic[]) addedGraphicsL.toArray(new Graphic[0]));
      }

      if (deletedGraphics != null && deletedGraphics.length > 0) {
        List deletedOIDs = new ArrayList();
        for (i = 0; i < results[1].length; ++i) {
          if (results[1][i].isSuccess()) {
            oid = (int) results[1][i].getObjectId();
            deletedOIDs.add(Integer.valueOf(oid));
          }
        }
        removeGraphicsByIds(deletedOIDs);
      }

      if (updatedGraphics != null && updatedGraphics.length > 0) {
        List updatedGraphicsL = new ArrayList();
        for (i = 0; i < results[2].length; ++i) {
          if (results[2][i].isSuccess() && updatedGraphics[i] != null) {
            Map attrs = updatedGraphics[i].getAttributes();
            if (editFieldsInfo != null) {
              if (editFieldsInfo.getEditorField() != null) {
                attrs.put(editFieldsInfo.getEditorField(), currentUser);
              }
              if (editFieldsInfo.getEditDateField() != null) {
                attrs.put(editFieldsInfo.getEditDateField(), currentDate);
              }
            }

            // Replaced through updateExistingGraphics, which only affects graphics already on the
            // layer.
            updatedGraphicsL.add(new Graphic(updatedGraphics[i].getGeometry(), null, attrs));
          }
        }
        updateExistingGraphics((Graphic[]) updatedGraphicsL.toArray(new Graphic[0]));
      }
    } catch (Exception e) {
      Log.e("ArcGIS", "Failed when updating local features.",
          new IllegalArgumentException("The applyEdits failed.\n" + e));

      cb.onError(e);
    }
  }

  /**
   * Trims each name and appends the object id field unless it is already listed or "*" is listed.
   * With id field OBJECTID, [" NAME ","POP"] becomes [NAME, POP, OBJECTID]. Null or empty input
   * stores null, which means all fields. initLayer calls this again once the id field is known.
   */
  void setOutFields(String[] withOutFields) {
    if (withOutFields != null && withOutFields.length > 0) {
      List outFields = new ArrayList();

      for (String field : withOutFields) {
        outFields.add(field.trim());
      }

      if (objectIdField != null && objectIdField.length() > 0 && !outFields.contains(objectIdField)
          && !outFields.contains("*")) {
        outFields.add(objectIdField);
      }

      options.outFields = (String[]) outFields.toArray(new String[0]);
    } else {
      options.outFields = null;
    }
  }

  /**
   * Takes the text after the last dot as the extension, but only when at least two characters
   * follow it and the name is longer than two. "photo.jpg" gives idx 6 and len 9, so the extension
   * is "jpg". "a.b" gives no extension. An unknown extension leaves the content type null.
   */
  public void addAttachment(int oid, final File file, final CallbackListener callback) {
    String fileName = file.getName();
    String contentType = null;

    if (fileName != null && fileName.length() > 2) {
      int idx = fileName.lastIndexOf('.') + 1;
      int len = fileName.length();
      if (idx > 0 && idx < len - 1) {
        String extension = fileName.substring(idx, len);
        contentType = mimeTypes.getMimeTypeFromExtension(extension);
      }
    }

    addAttachment(oid, file, contentType, callback);
  }

  /**
   * A null or empty contentType leaves the input's content type unset.
   */
  public void addAttachment(int oid, File file, String contentType,
      final CallbackListener callback) {
    if (featureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    AttachmentsInput attachmentsInput = new AttachmentsInput();
    attachmentsInput.setObjectId(oid);
    attachmentsInput.setFile(file, null);

    if (contentType != null && contentType.length() > 0) {
      attachmentsInput.setContentType(contentType);
    }
    final String baseUrl = getUrl();
    AddAttachmentTask task = new AddAttachmentTask(
        attachmentsInput, baseUrl, credentials, new CallbackListener() {

          @Override
          public void onCallback(Object res) {
            callback.onCallback(res);
          }

          @Override
          public void onError(Throwable thr) {
            callback.onError(thr);
          }
        });

    try {
      getServiceExecutor().submit(task);
    } catch (RejectedExecutionException ex) {

    }
  }

  /**
   * Deleted graphics are sent as object ids from toLongIds, where a graphic without an Integer or
   * Long id gives -1. On success the local graphics are updated before the caller's callback sees
   * the results.
   */
  public void applyEdits(final Graphic[] adds, final Graphic[] deletes, final Graphic[] updates,
      final CallbackListener callback) {
    if (featureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    ApplyEditsInput input = new ApplyEditsInput();

    input.adds = adds;
    input.deletes = toLongIds(deletes);
    input.updates = updates;
    input.includeGeometry = allowGeometryUpdates;
    input.setSpatialReference(getSpatialReference());
    final String baseUrl = getUrl();

    ApplyEditsTask task = new ApplyEditsTask(input, baseUrl,
        credentials, new CallbackListener<FeatureEditResult[][]>() {

          @Override
          public void onCallback(FeatureEditResult[][] results) {
            applyEditResults(adds, deletes, updates, results, callback);
            callback.onCallback(results);
          }

          @Override
          public void onError(Throwable thr) {
            callback.onError(thr);
          }
        });

    try {
      getServiceExecutor().submit(task);
    } catch (RejectedExecutionException ex) {
    }
  }

  /**
   * Gives a result the layer's field list only when the result has none.
   */
  void fillFeatureSetFields(FeatureSet fs) {
    if (fs != null && fs.getFields() == null) {
      if (layerServiceInfo != null && layerServiceInfo.getFields() != null) {
        fs.setFields(Arrays.asList(layerServiceInfo.getFields()));
      }
    }
  }

  /**
   * Answers a query from the native layer on the service executor. INTERSECTS runs the native
   * feature query with field ids, the geometry shape and the in-spatial reference JSON. EQUALS and
   * CONTAINS hit-test the geometry's bounding envelope and scan the feature list for the hit,
   * keeping its index. Other relations, or no match, call back with a null set.
   */
  void queryLocalFeatures(final Query query, final CallbackListener callback) {
    // The handle captured at submission is used by the envelope branch.
    final long nh = this.nativeHandle;

    try {
      getServiceExecutor().submit(new Runnable() {

        @Override
        public void run() {
          int[] gids = null;

          Envelope extent = null;
          SpatialRelationship sr = query.getSpatialRelationship();

          switch (sr) {
          case INTERSECTS:

            Geometry queryGeom = query.getGeometry();
            byte[] geomBytes = queryGeom == null ? null : GeometryEngine
                .geometryToEsriShape(queryGeom);
            String sref = query.getInSpatialReference() == null ? null : query
                .getInSpatialReference().toJson();
            gids = nativeQueryFeaturesGID(nativeHandle, JsonUtils.filterFieldsArrayToIds(
                options.outFields, layerServiceInfo.getFields()), geomBytes, sref);
            break;
          case EQUALS:
          case CONTAINS:
            if (query.getGeometry() instanceof Envelope) {
              extent = (Envelope) query.getGeometry();
            } else {
              extent = new Envelope();
              query.getGeometry().queryEnvelope(extent);
            }
            // Only one hit comes back, so these relations return at most one feature.
            int gid = nativeExtentHit(nh, extent.getXMax(), extent.getYMax(), extent.getXMin(),
                extent.getYMin());
            if (gid >= 0) {
              int type = nativeGetType(nh);
              int siz = nativeGetFeatureCount(nh, type);

              for (int i = 0; i < siz; i++) {
                int t = nativeGetFeatureAt(nh, type, i);

                if (t == gid) {
                  gids = new int[] { i };
                  break;
                }
              }
            }

            break;
          }

          FeatureSet fs = gids == null ? null : FeatureUtil.extractFeatureSetWithLocalId(nh,
              layerServiceInfo.getFields(), gids, options.outFields);

          callback.onCallback(fs);
        }
      });
    } catch (RejectedExecutionException ex) {
    }
  }

  /**
   * Replaces only graphics already present with the same object id: the old one is removed and the
   * new one is added, so it gets a new graphic id. New ids and ids found in the selection ids are
   * skipped.
   */
  void updateExistingGraphics(Graphic[] changedGraphics) {
    if (changedGraphics == null || changedGraphics.length == 0) {
      return;
    }

    int[] selIds = getSelectionIDs();
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      Map curOIDGraphicIDMap = getGraphicIdMap();

      List changingGraphics = new ArrayList();
      for (Graphic g : changedGraphics) {
        Integer oid = (Integer) g.getAttributeValue(objectIdField);
        if (oid != null && !(selIds != null && Arrays.binarySearch(selIds, oid.intValue()) >= 0)) {
          //no old objectId, drop & check next
          Integer gid = (Integer) curOIDGraphicIDMap.get(oid);
          if (gid == null) {
            continue;
          }

          removeGraphic(gid.intValue()); //remove old graphic
          changingGraphics.add(g);
        }
      }

      addGraphics((Graphic[]) changingGraphics.toArray(new Graphic[0]));
    }
  }

  /**
   * Removes each reference and cancels its future with interrupt; references whose futures were
   * already collected are only removed. The queue's iterator tolerates removal during iteration.
   */
  void cancelPendingTasks() {
    for (Iterator it = pendingFutures.iterator(); it.hasNext();) {
      WeakReference ref = (WeakReference) it.next();
      if (ref != null) {
        pendingFutures.remove(ref);
        Future f = (Future) ref.get();
        if (f != null) {
          f.cancel(true);
        }
      }
    }
  }

  /**
   * Returns object ids from the native layer. INTERSECTS runs the native id query. CONTAINS and
   * EQUALS work only with an envelope and return the one hit's object id. Anything else calls back
   * with null.
   */
  void queryIdsLocal(final Query query, final CallbackListener callback) {
    query.isReturnIdsOnly();
    final long nh = this.nativeHandle;
    try {
      getServiceExecutor().submit(new Runnable() {

        @Override
        public void run() {
          int[] gids = null;
          SpatialRelationship sr = query.getSpatialRelationship();
          switch (sr) {
          case INTERSECTS:
            Geometry queryGeom = query.getGeometry();
            byte[] geomBytes = queryGeom == null ? null : GeometryEngine
                .geometryToEsriShape(queryGeom);
            String sref = query.getInSpatialReference() == null ? null : query
                .getInSpatialReference().toJson();
            gids = nativeQueryOIDs(nativeHandle, JsonUtils.filterFieldsArrayToIds(options.outFields,
                layerServiceInfo.getFields()), geomBytes, sref);
            break;
          case CONTAINS:
          case EQUALS:
            if (query.getGeometry() instanceof Envelope) {
              Envelope extent = (Envelope) query.getGeometry();

              int hit = nativeExtentHit(nh, extent.getXMax(), extent.getYMax(), extent.getXMin(),
                  extent.getYMin());
              if (hit >= 0) {
                int type = nativeGetType(nativeHandle);
                gids = new int[] { nativeGetOID(nativeHandle, type, hit) };
              }
            }
            break;
          }

          callback.onCallback(gids);
        }
      });
    } catch (RejectedExecutionException ex) {
    }
  }

  /**
   * Does nothing before initialization; otherwise forces the refresher to query again.
   */
  void refreshFeatures(boolean resetCounter) {
    if (isInitialized()) {
      refresher.needsRefresh = true;
      refresher.refresh(resetCounter);

      Log.i("ArcGIS", "Refresh Features:" + resetCounter);
    }
  }

  /**
   * Returns null for a null or empty array; otherwise one id per graphic, with -1 where
   * getLongAttribute finds no Integer or Long id.
   */
  final long[] toLongIds(Graphic[] graphics) {
    long[] ret = null;
    if (graphics != null && graphics.length > 0) {
      ret = new long[graphics.length];
      for (int i = 0; i < graphics.length; ++i) {
        ret[i] = getLongAttribute(graphics[i], objectIdField);
      }
    }
    return ret;
  }

  /**
   * Removes the graphics and tracking lists and stops the expiration timer, keeping the reference;
   * a Timer can be cancelled again later without harm.
   */
  public void clear() {
    removeAll();
    if (expirationTimer != null) {
      try {
        expirationTimer.cancel();
      } catch (Exception ex) {
        /** ignorable **/
      }
    }
  }

  /**
   * Only forgets the persisted ids; the graphics stay until a later sync removes them.
   */
  public void clearPersistedGraphics() {
    persistedIds.clear();
  }

  @Override
  public void clearSelection() {
    super.clearSelection();
    selectedIds.clear();
  }

  /**
   * With a template, the attributes come from its prototype. Without one, the map holds only the
   * object id field, set to null, ready for the server to assign.
   */
  public Graphic createFeatureWithTemplate(FeatureTemplate template, Geometry geometry) {
    Map attributes = new LinkedHashMap();
    if (template != null) {
      attributes = template.getPrototype();
    } else if (objectIdField != null && objectIdField.length() > 0) {
      attributes.put(objectIdField, null);
    }

    return new Graphic(geometry, null, attributes);
  }

  /**
   * Uses only the type's first template and returns null when the type has none.
   */
  public Graphic createFeatureWithType(FeatureType featureType, Geometry geometry) {
    Graphic popupFeature = null;

    FeatureTemplate[] templates = featureType.getTemplates();
    if (templates != null && templates.length > 0) {
      popupFeature = createFeatureWithTemplate(templates[0], geometry);
    }
    return popupFeature;
  }

  /**
   * Builds one field info per layer field, keyed by name in field order. The object id and global
   * id fields are hidden and read-only. The scale range comes from the layer.
   */
  public ArcGISPopupInfo createPopupInfo() {
    PopupInfo p = new PopupInfo();
    p.setMaxScale(getMaxScale());
    p.setMinScale(getMinScale());
    LinkedHashMap fi = new LinkedHashMap();
    Field[] fields = getFields();
    if (fields != null) {
      for (Field field : fields) {
        PopupFieldInfo pfi = new PopupFieldInfo();
        pfi.setFieldName(field.getName());
        pfi.setLabel(field.getAlias());
        if ((getGlobalIdField() != null && getGlobalIdField().equals(field.getName()))
            || (getObjectIdField() != null && getObjectIdField().equals(field.getName()))) {
          pfi.setEditable(false);
          pfi.setVisible(false);
        }
        fi.put(field.getName(), pfi);
      }
    }
    p.setFieldInfos(fi);
    ArcGISPopupInfo arcgisInfo = new ArcGISPopupInfo(p);
    arcgisInfo.layerServiceInfo = layerServiceInfo;
    arcgisInfo.setWebMapFeatureCollection(featureCollection);
    return arcgisInfo;
  }

  /**
   * Projects the full extent from the default spatial reference into the layer's, or uses it as is
   * when they match. It returns null while no full extent is known, and the cached value is never
   * refreshed.
   */
  Envelope getProjectedExtent() {
    if (extentCache == null) {
      Envelope extent = getFullExtent();
      if (extent == null || extent.isEmpty()) {
        return null;
      }

      SpatialReference sr = getDefaultSpatialReference();
      SpatialReference lsr = getSpatialReference();
      if (lsr != null && sr != null && !JsonUtils.areSpatialReferencesEqual(sr, lsr)) {
        extentCache = new Envelope();
        Envelope env = (Envelope) GeometryEngine.project(extent, sr, lsr);
        extentCache = env;
      } else {
        extentCache = extent;
      }
    }
    return extentCache;
  }

  public void deleteAttachments(int oid, final int[] aids, final CallbackListener callback) {
    if (featureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    AttachmentsInput attachmentsInput = new AttachmentsInput();
    attachmentsInput.setObjectId(oid);

    attachmentsInput.setAttachmentIds(toLongArray(aids));
    final String baseUrl = getUrl();
    DeleteAttachmentTask task = new DeleteAttachmentTask(
        attachmentsInput, baseUrl, credentials, new CallbackListener() {

          @Override
          public void onCallback(Object res) {
            callback.onCallback(res);
          }

          @Override
          public void onError(Throwable thr) {
            callback.onError(thr);
          }
        });

    try {
      getServiceExecutor().submit(task);
    } catch (RejectedExecutionException ex) {

    }
  }

  /**
   * Asks the refresher to poll only when the layer is visible and fully ready; poll decides
   * whether a query is needed.
   */
  void requestRefresh() {
    if (isVisible() && initState.get() == 2) {
      FeatureRefreshTask rr = refresher;
      if (rr != null) {
        rr.poll();
      }
    }
  }

  /**
   * Maps the object id of each selected graphic to that graphic; selected graphics without an
   * object id are left out.
   */
  Map getSelectedByObjectId() {
    Map ret = new HashMap();

    int graphicsCount = getNumberOfGraphics();
    if (graphicsCount > 0 && getObjectIdField() != null) {
      int[] graphicIds = getSelectionIDs();
      if (graphicIds != null) {
        for (int gid : graphicIds) {
          Graphic g = getGraphic(gid);
          if (g != null) {
            Integer oid = (Integer) g.getAttributeValue(objectIdField);
            if (oid != null) {
              ret.put(oid, g);
            }
          }
        }
      }
    }
    return ret;
  }

  @Override
  public void finalize() {
    this.clear();
    super.finalize();
  }

  /**
   * Pairs graphic ids with object ids by position, assuming getGraphicOIDs returns them in the
   * same order. If two graphics share an object id, the later one wins. The map is empty when
   * there are no graphics or no id field.
   */
  Map getGraphicIdMap() {
    Map ret = new HashMap();
    int[] graphicIDs = getGraphicIDs();
    if (graphicIDs != null && graphicIDs.length > 0 && objectIdField != null
        && objectIdField.length() > 0) {
      int[] oids = getGraphicOIDs(objectIdField);
      for (int i = 0; i < graphicIDs.length; ++i) {
        ret.put(new Integer(oids[i]), new Integer(graphicIDs[i]));
      }
    }
    return ret;
  }

  public double getBufferFactor() {
    return bufferFactor;
  }

  public com.esri.core.ags.LayerServiceCapabilities getCapabilities() {
    return layerServiceInfo == null ? null : layerServiceInfo.getCapabilities();
  }

  public double getConstraintFactor() {
    return constraintFactor;
  }

  public String getDefaultDefinitionExpression() {
    return defaultDefinitionExpression;
  }

  public String getDefinitionExpression() {
    return definitionExpression;
  }

  public String getDisplayField() {
    return layerServiceInfo == null ? null : layerServiceInfo.getDisplayField();
  }

  /**
   * Starts with everything allowed. A non-editable layer allows nothing. If the service supports
   * any of create, update or delete, the unsupported ones are cleared. Ownership rules then limit
   * update and delete to the creator when others are not allowed: creator "alice" and user "bob"
   * give false, and an empty creator gives true.
   */
  public EditCapabilities getEditCapabilities(Graphic optionalFeature) {
    EditCapabilities ret = new EditCapabilities();

    // Nothing can be edited when the layer does not support editing.
    if (!editingSupported) {
      ret.canCreate = false;
      ret.canUpdate = false;
      ret.canDelete = false;
    } else {
      LayerServiceCapabilities cap = getCapabilities();
      if (cap.isCreateSupported() || cap.isUpdateSupported() || cap.isDeleteSupported()) {
        if (!cap.isCreateSupported()) {
          ret.canCreate = false;
        }
        if (!cap.isUpdateSupported()) {
          ret.canUpdate = false;
        }
        if (!cap.isDeleteSupported()) {
          ret.canDelete = false;
        }
      }

      if (optionalFeature != null && ownershipAccessControl != null) {
        String currentUser = getCredentials() == null ? null : getCredentials().getUserName();
        String featureOwner = null;

        if (editFieldsInfo != null) {
          featureOwner = (String) optionalFeature.getAttributeValue(editFieldsInfo
              .getCreatorField());
        }

        if (!ownershipAccessControl.isAllowOthersToUpdate()) {
          ret.canUpdate = isOwnerMatch(currentUser, featureOwner);
        }
        if (!ownershipAccessControl.isAllowOthersToDelete()) {
          ret.canDelete = isOwnerMatch(currentUser, featureOwner);
        }
      }
    }

    return ret;
  }

  public EditFieldsInfo getEditFieldsInfo() {
    return editFieldsInfo;
  }

  /*
   * Returns the editInfo for feature or table layers that support reporting editor tracking fields
   */
  public EditInfo getEditInfo(Graphic graphic, EditInfo.ACTION_TYPE actionType) {
    // EDIT reads the editor and edit date fields; every other action reads the creator and
    // creation date fields. Long.MIN_VALUE marks a missing time, and the result is null when
    // neither a user nor a time is found.
    if (editFieldsInfo == null) {
      return null;
    }

    String offender = null;
    long time = Long.MIN_VALUE;
    switch (actionType) {
    case EDIT:
      if (editFieldsInfo.getEditorField() != null) {
        offender = (String) graphic.getAttributeValue(editFieldsInfo.getEditorField());
      }

      if (editFieldsInfo.getEditDateField() != null) {
        time = DateUtil.toMillis(graphic.getAttributeValue(editFieldsInfo.getEditDateField()));
      }
      break;
    default:
      if (editFieldsInfo.getCreatorField() != null) {
        offender = (String) graphic.getAttributeValue(editFieldsInfo.getCreatorField());
      }

      if (editFieldsInfo.getCreationDateField() != null) {
        time = DateUtil.toMillis(graphic.getAttributeValue(editFieldsInfo.getCreationDateField()));
      }
      break;
    }
    return (offender != null && offender.length() != 0) || time != Long.MIN_VALUE
        ? new EditInfo(offender, time, actionType) : null;
  }

  public int getExpirationInterval() {
    return expirationInterval;
  }

  public Field getField(String name) {
    return layerServiceInfo == null ? null : layerServiceInfo.getField(name);
  }

  public Field[] getFields() {
    return layerServiceInfo == null ? null : layerServiceInfo.getFields();
  }

  public Geometry.Type getGeometryType() {
    return layerServiceInfo == null ? null : layerServiceInfo.getGeometryType();
  }

  public String getGlobalIdField() {
    return layerServiceInfo == null ? null : layerServiceInfo.getGlobalIdField();
  }

  /**
   * Linear scan of object ids; returns -1 when no graphic has that id.
   */
  public int getGraphicIDWithOID(int oid) {
    int graphicId = -1;
    int[] graphicIDs = getGraphicIDs();
    if (graphicIDs != null && graphicIDs.length > 0 && objectIdField != null
        && objectIdField.length() > 0) {
      int[] oids = getGraphicOIDs(objectIdField);
      if (oids != null && oids.length > 0) {
        for (int i = 0; i < oids.length; i++) {
          if (oids[i] == oid) {
            graphicId = graphicIDs[i];
            break;
          }
        }
      }
    }
    return graphicId;
  }

  /**
   * Every requested id starts at -1 and is replaced when found. For ids [5, 9] with only 5 on
   * graphic 12, the result is {5=12, 9=-1}. Each id scans all graphics.
   */
  public Map getGraphicIDsWithOIDs(int[] oids) {
    Map graphicIds = new HashMap();

    if (oids != null && oids.length > 0) {
      for (int i = 0; i < oids.length; ++i) {
        graphicIds.put(oids[i], -1);
      }
      int[] graphicIDs = getGraphicIDs();
      if (graphicIDs != null && graphicIDs.length > 0 && objectIdField != null
          && objectIdField.length() > 0) {
        int[] objectIds = getGraphicOIDs(objectIdField);
        if (objectIds != null && objectIds.length > 0) {
          for (int j = 0; j < oids.length; ++j) {
            for (int i = 0; i < objectIds.length; i++) {
              if (objectIds[i] == oids[j]) {
                graphicIds.put(oids[j], graphicIDs[i]);
                break;
              }
            }
          }
        }
      }
    }
    return graphicIds;
  }

  public LayerServiceInfo getLayerServiceInfo() {
    return layerServiceInfo;
  }

  public MODE getMode() {
    return options.mode;
  }

  public String getObjectIdField() {
    return objectIdField != null && objectIdField.length() > 0 ? objectIdField : null;
  }

  public String[] getOutFields() {
    return options.outFields == null ? null : options.outFields;
  }

  public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
    return ownershipAccessControl;
  }

  public ArcGISPopupInfo getPopupInfo() {
    return getPopupInfo(0);
  }

  /**
   * Fills in the layer info on popup infos that lack it, so popups can reach fields and
   * capabilities.
   */
  @Override
  public ArcGISPopupInfo getPopupInfo(int index) {
    ArcGISPopupInfo p = super.getPopupInfo(index);
    if (p != null && p.layerServiceInfo == null) {
      p.layerServiceInfo = layerServiceInfo;
    }
    return p;
  }

  /**
   * Prefers the inherited URL. Otherwise it uses the layer URL when it ends with the index and
   * querying is supported, so ".../FeatureServer/3" matches index 3.
   */
  @Override
  public final String getQueryUrl(int index) {
    String url = super.getQueryUrl(index);
    if (url != null) {
      return url;
    }

    if (getUrl() != null && getUrl().endsWith(Integer.toString(index))) {
      if (getCapabilities() != null && getCapabilities().isQuerySupported()) {
        url = getUrl();
      }
    }
    return url;
  }

  /**
   * Returns null when the layer has no graphics and an empty array when nothing is selected.
   */
  public Graphic[] getSelectedFeatures() {
    int graphicsCount = getNumberOfGraphics();
    ArrayList sg = null;
    Graphic[] ret = null;
    if (graphicsCount > 0) {
      sg = new ArrayList();
      int[] graphicIds = getSelectionIDs();
      if (graphicIds != null) {
        for (int gid : graphicIds) {
          Graphic g = getGraphic(gid);
          if (g != null) {
            sg.add(g);
          }
        }
      }

      ret = (Graphic[]) sg.toArray(new Graphic[0]);
    }
    return ret;
  }

  native String nativeGetSelectionSymbol(long nativeHandle);

  /**
   * Reads the native selection symbol as JSON; a parse failure is rethrown as RuntimeException.
   */
  public Symbol getSelectionSymbol() {
    if (nativeHandle != 0) {
      String json = nativeGetSelectionSymbol(nativeHandle);
      if (json != null) {
        try {
          return JsonUtils.readSymbol(JsonUtils.createParserFromString(json));
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    }
    return null;
  }

  public FeatureTemplate[] getTemplates() {
    List templates = layerServiceInfo.getTemplates();
    return templates == null ? null : (FeatureTemplate[]) templates
        .toArray(new FeatureTemplate[0]);
  }

  @Override
  public TimeExtent getTimeExtent() {
    if (isTimeAware()) {
      return layerServiceInfo.getTimeInfo().getTimeExtent();
    }
    return null;
  }

  @Override
  public TimeInfo getTimeInfo() {
    if (isTimeAware()) {
      return layerServiceInfo.getTimeInfo();
    }
    return null;
  }

  @Override
  public TimeExtent getTimeInterval() {
    return timeInterval;
  }

  public FeatureType getType(String id) {
    return layerServiceInfo == null ? null : layerServiceInfo.getSubType(id);
  }

  public String getTypeIdField() {
    return layerServiceInfo == null ? null : layerServiceInfo.getTypeIdField();
  }

  public FeatureType[] getTypes() {
    return layerServiceInfo == null ? null : layerServiceInfo.getSubTypes();
  }

  /**
   * Bounding envelope of the map's current extent polygon, or null when that is missing or empty;
   * refreshers and local queries test against it.
   */
  Envelope getExtentEnvelope() {
    Polygon extent = getExtent();
    if (extent != null && !extent.isEmpty()) {
      Envelope env = new Envelope();
      extent.queryEnvelope(env);
      return env;
    }

    return null;
  }

  public boolean hasAttachments() {
    return layerServiceInfo == null ? false
        : !featureCollection ? layerServiceInfo.isHasAttachments() : false;
  }

  /**
   * Queries need a view with positive size and a native handle.
   */
  final boolean isReady() {
    return getWidth() > 0 && getHeight() > 0 && nativeHandle != 0;
  }

  /**
   * Resets a failed state to 0 so init can be retried, then runs the steps in order. It fetches
   * layer info unless this is a collection, merges overrides and fills in the derived state. Then
   * it syncs collection features, picks the refresher and calls finishInit. Cancellation is only
   * logged, and any other failure sets -1 and reports a status.
   */
  @Override
  public void initLayer() {
    initState.compareAndSet(-1, 0); //reset error state
    loadPictureSymbols();
    try {
      if (loadCapabilities) {

        LayerInfoParameters qi = new LayerInfoParameters();
        qi.setReturnCapabilities(true);
        if (!featureCollection) {
          LayerServiceInfoTask info = new LayerServiceInfoTask(
              qi, getUrl(), credentials);
          layerServiceInfo = (LayerServiceInfo) loadServiceInfo(info);
        }
      } else {
        if (!featureCollection) {
          LayerServiceInfoTask info = new LayerServiceInfoTask(getUrl(),
              credentials);
          layerServiceInfo = (LayerServiceInfo) loadServiceInfo(info);
        }
      }

      if (layerServiceInfo == null) {
        throw new Exception("Failed to retrieve layer info.");
      }

      // Applies the caller's overrides. The definition expression goes through the setter before a
      // refresher exists, so no refresh starts. A renderer replaces the fetched one, and scales
      // apply only when positive.
      if (pendingServiceInfo != null) {
        if (pendingServiceInfo.getDefinitionExpression() != null) {
          setDefinitionExpression(pendingServiceInfo.getDefinitionExpression());
        }
        if (pendingServiceInfo.getDrawingInfo() != null) {
          if (layerServiceInfo.getDrawingInfo() == null) {
            layerServiceInfo.setDrawingInfo(pendingServiceInfo.getDrawingInfo());
          } else {
            layerServiceInfo.getDrawingInfo().setRenderer(
                pendingServiceInfo.getDrawingInfo().getRenderer());
          }
        }
        if (pendingServiceInfo.getMinScale() > 0) {
          layerServiceInfo.setMinScale(pendingServiceInfo.getMinScale());
        }
        if (pendingServiceInfo.getMaxScale() > 0) {
          layerServiceInfo.setMaxScale(pendingServiceInfo.getMaxScale());
        }
        pendingServiceInfo = null;
      }
      if (layerServiceInfo.getDrawingInfo() != null) {
        matchRendererFields(layerServiceInfo.getDrawingInfo().getRenderer(),
            layerServiceInfo.getFields());
      }

      // The service name is used only when the caller has not named the layer.
      if (getName() == null || getName().length() <= 0) {
        setName(layerServiceInfo.getName());
      }

      initializeMinMaxScale(layerServiceInfo.getMinScale(), layerServiceInfo.getMaxScale());

      objectIdField = layerServiceInfo == null ? "" : layerServiceInfo.getObjectIdField();
      // outFields were set before the id field was known, so they are rebuilt now to include it.
      if (options.outFields != null && objectIdField != null && objectIdField.length() > 0) {
        setOutFields(options.outFields);
      }
      MapGeometry mapGeometry = layerServiceInfo.getExtent();
      // A collection without an extent gets an empty envelope in the first graphic's spatial
      // reference, which still sets the layer's default spatial reference.
      if (layerServiceInfo.getExtent() == null && featureSet != null) {
        Graphic[] gs = featureSet.getGraphics();
        if (gs != null && gs.length > 0) {
          SpatialReference spatialReference = GraphicsUtil.getSpatialReference(gs[0]);
          if (spatialReference != null) {
            mapGeometry = new MapGeometry(new Envelope(), spatialReference);
            layerServiceInfo.setExtent(mapGeometry);
          }
        }
      }

      if (mapGeometry != null) {
        setFullExtent((Envelope) mapGeometry.getGeometry());
        setDefaultSpatialReference(mapGeometry.getSpatialReference());
      }

      defaultDefinitionExpression = layerServiceInfo.getDefinitionExpression();

      DrawingInfo drawingInfo = layerServiceInfo.getDrawingInfo();

      // A renderer the caller set beforehand wins over the service's; generateTemplates, which
      // follows, needs whichever renderer ends up set.
      if (drawingInfo != null && getRenderer() == null) {
        setRenderer(drawingInfo.getRenderer());
      }

      generateTemplates();

      Geometry.Type t = layerServiceInfo.getGeometryType();

      allowGeometryUpdates = layerServiceInfo.isAllowGeometryUpdates();

      if (layerServiceInfo.getType() != null) {
        table = "table".equalsIgnoreCase(layerServiceInfo.getType());
      }

      editFieldsInfo = layerServiceInfo.getEditFieldsInfo();

      ownershipAccessControl = layerServiceInfo.getOwnershipBasedAccessControlForFeatures();

      // A string serviceInfo replaces the capabilities from the layer info.
      if (serviceInfo != null && serviceInfo instanceof String) {
        layerServiceInfo.setCapabilities((String) serviceInfo);
      }

      if (layerServiceInfo.getCapabilities() != null) {
        editingSupported = layerServiceInfo.getCapabilities().isEditingSupported();
        if (editingSupported && featureCollection) {
          editingSupported = false;
        }
      }

      // Default renderers by geometry type; other geometry types are left with no renderer.
      if (getRenderer() == null) {
        if (Geometry.Type.POLYGON == t) {
          SimpleFillSymbol polygonSymbol = new SimpleFillSymbol(0x64000000);
          polygonSymbol.setOutline(new SimpleLineSymbol(Color.BLACK, 2));
          Renderer polygonRenderer = new SimpleRenderer(polygonSymbol);
          setRenderer(polygonRenderer);
        } else if (Geometry.Type.POLYLINE == t) {
          Renderer polylineRenderer = new SimpleRenderer(new SimpleLineSymbol(Color.RED, 1));
          setRenderer(polylineRenderer);
        } else if (Geometry.Type.POINT == t) {
          Renderer pointRenderer = new SimpleRenderer(new SimpleMarkerSymbol(Color.BLUE, 5,
              SimpleMarkerSymbol.STYLE.SQUARE));
          setRenderer(pointRenderer);
        }
      }

      // Collection features must already be in the layer's spatial reference. Otherwise the
      // exception fails init with state -1. After syncing, the feature set is released.
      if (featureCollection && featureSet != null) {
        if (featureSet.getSpatialReference() != null && getSpatialReference() != null
            && !JsonUtils.areSpatialReferencesEqual(featureSet.getSpatialReference(),
                getSpatialReference())) {
          throw new UnsupportedOperationException("The Feature collection need to be projected.");
        }
        syncGraphics(featureSet);
        updateGraphicsVisibility();
        featureSet = null;
      }

      FeatureRefreshTask ofr;
      // ONDEMAND loads by visible extent, SNAPSHOT loads the whole layer, and SELECTION disables
      // automatic loading.
      switch (options.mode) {
      case ONDEMAND:
        ofr = new ExtentRefreshTask(this);
        refresher = ofr;
        break;
      case SNAPSHOT:
        ofr = new FeatureRefreshTask(this);
        refresher = ofr;
        break;
      case SELECTION:
        ofr = new DisabledRefreshTask(this);
        refresher = ofr;
        break;
      default:
        break;
      }
      // finishInit after super.initLayer is one of the two calls needed before the first refresh.
      super.initLayer();
      finishInit();

    } catch (InterruptedException e) {
      Log.i("ArcGIS", "The operation is cancelled.");
    } catch (Exception ex) {
      initState.set(-1);
      Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", ex);

      int code = -1004;
      if (ex instanceof EsriSecurityException) {
        EsriSecurityException securityException = (EsriSecurityException) ex;
        code = securityException.getCode();
        changeStatus(OnStatusChangedListener.STATUS.fromInt(code));
      } else {
        changeStatus(OnStatusChangedListener.STATUS.fromInt(code));
      }
    }
  }

  /**
   * Runs the first refresh once finishInit has been called twice.
   */
  protected void initialUpdate() {
    requestRefresh();
  }

  public boolean isAllowGeometryUpdates() {
    return allowGeometryUpdates;
  }

  public boolean isAutoRefreshOnExpiration() {
    return autoRefreshOnExpiration;
  }

  public boolean isEditable() {
    return featureCollection ? false : editingSupported;
  }

  public boolean isLastQueryExceededTransferLimit() {
    return lastQueryExceededTransferLimit;
  }

  @Override
  public boolean isPopupAllowGeometryUpdate(Feature feature) {
    return isAllowGeometryUpdates();
  }

  @Override
  public boolean isPopupDeletable(Feature feature) {
    ArcGISPopupInfo popupInfo = getPopupInfo();
    if (popupInfo == null || getCapabilities() == null || featureCollection) {
      return false;
    }

    LayerServiceCapabilities capabilities = this.layerServiceInfo.getCapabilities();
    if (capabilities.isEditingSupported()) {
      if (!capabilities.isDeleteSupported()
          && (capabilities.isCreateSupported() || capabilities.isUpdateSupported())) {
        return false;
      }
      if (feature != null && layerServiceInfo.getOwnershipBasedAccessControlForFeatures() != null) {
        String currentUser = credentials == null ? null : credentials.getUserName();
        if (!layerServiceInfo.getOwnershipBasedAccessControlForFeatures()
            .isAllowOthersToDelete()) {
          String featureOwner = null;
          EditFieldsInfo editFieldsInfo = layerServiceInfo.getEditFieldsInfo();
          if (editFieldsInfo != null) {
            featureOwner = (String) feature.getAttributeValue(editFieldsInfo.getCreatorField());
          }
          return isOwnerMatch(currentUser, featureOwner);
        }
      }
      return true;

    }
    return false;
  }

  @Override
  public boolean isPopupEditable(Feature feature) {
    ArcGISPopupInfo popupInfo = getPopupInfo();
    if (popupInfo == null || getCapabilities() == null || featureCollection) {
      return false;
    }

    LayerServiceCapabilities capabilities = getCapabilities();
    if (capabilities.isEditingSupported()) {
      if (!capabilities.isUpdateSupported()
          && (capabilities.isCreateSupported() || capabilities.isDeleteSupported())) {
        return false;
      }
      if (feature != null && layerServiceInfo.getOwnershipBasedAccessControlForFeatures() != null) {
        String currentUser = credentials == null ? null : credentials.getUserName();
        if (!layerServiceInfo.getOwnershipBasedAccessControlForFeatures()
            .isAllowOthersToUpdate()) {
          String featureOwner = null;
          EditFieldsInfo editFieldsInfo = layerServiceInfo.getEditFieldsInfo();
          if (editFieldsInfo != null) {
            featureOwner = (String) feature.getAttributeValue(editFieldsInfo.getCreatorField());
          }
          return isOwnerMatch(currentUser, featureOwner);
        }
      }

      return true;
    }
    return false;
  }

  public boolean isRequeryIfExceededTransferLimit() {
    return requeryIfExceededTransferLimit;
  }

  public boolean isTable() {
    return table;
  }

  /**
   * False until initialization completes, so time settings are ignored on earlier queries.
   */
  @Override
  public boolean isTimeAware() {
    return !isInitialized() ? false : layerServiceInfo.getTimeInfo() != null;
  }

  /**
   * Called from initLayer and from updateSpatialReferenceStatus, in either order. The first call
   * moves 0 to 1 and the second moves 1 to 2 and starts the first refresh. After a failure (-1)
   * neither swap matches, so nothing runs.
   */
  synchronized void finishInit() {
    if (initState.compareAndSet(1, 2)) {
      initialUpdate();
    } else {
      initState.compareAndSet(0, 1);
    }
  }

  native int[] nativeQueryFeaturesGID(long nativeHandle, int[] outFields, byte[] inGeometry,
      String inSpatialRef);

  native int[] nativeQueryOIDs(long nativeHandle, int[] outFields, byte[] inGeometry,
      String inSpatialRef);

  native void nativeSetSelectionSymbol(long nativeHandle, String json);

  public void queryAttachmentInfos(final int oid, final CallbackListener callback) {
    if (featureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    AttachmentsInput attachmentsInput = new AttachmentsInput();
    attachmentsInput.setObjectId(oid);
    final String baseUrl = getUrl();
    QueryAttachmentsTask task = new QueryAttachmentsTask(attachmentsInput, baseUrl, credentials,
        new CallbackListener() {

          @Override
          public void onCallback(Object res) {
            callback.onCallback(res);
          }

          @Override
          public void onError(Throwable thr) {
            callback.onError(thr);
          }
        });
    try {
      getServiceExecutor().submit(task);
    } catch (RejectedExecutionException ex) {
    }
  }

  /**
   * A local query only passes results to the caller, because skipApply is set. A remote query also
   * replaces graphics already on the layer with the fresh copies, because replaceGraphics is set.
   */
  public void queryFeatures(Query query, final CallbackListener featureSetCallback) {
    query = applyDefaultQuery(query);
    if (canQueryLocally(query)) {
      queryLocalFeatures(query, new FeatureSetCallback(this, featureSetCallback, null, true, null,
          true, true));
    } else {
      queryFeaturesRemote(query, new FeatureSetCallback(this, featureSetCallback, null, true, null,
          true, false), false);
    }
  }

  /**
   * Local queries return graphic-layer ids from the native layer; remote ones return object ids
   * from the server.
   */
  public void queryIds(Query query, final CallbackListener callback) {
    query = applyDefaultQuery(query);
    if (canQueryLocally(query)) {
      queryIdsLocal(query, callback);
    } else {
      queryObjectIdsRemote(query, callback);
    }
  }

  /**
   * In-flight asynchronous queries are cancelled before the native resources are recycled.
   */
  @Override
  public void recycle() {
    cancelPendingTasks();
    super.recycle();
  }

  public void refresh() {
    requestRefresh();
  }

  /**
   * Tracking lists are cleared with the graphics so no stale object ids protect or hide future
   * graphics.
   */
  @Override
  public void removeAll() {
    super.removeAll();
    selectedIds.clear();
    persistedIds.clear();
    hiddenIds.clear();
  }

  /**
   * The object id is read before removal, while the graphic still exists, and is dropped from the
   * persisted and hidden lists.
   */
  @Override
  public void removeGraphic(int graphicId) {
    Integer objid = getObjectID(graphicId, getObjectIdField());
    if (objid != null && objid.intValue() >= 0) {
      persistedIds.remove(objid);
      hiddenIds.remove(objid);
    }
    super.removeGraphic(graphicId);
  }

  /**
   * Opens the attachment stream on the calling thread. Base URL ".../0", oid 7 and aid 3 give
   * ".../0/7/attachments/3", sent with f=json and the layer's credentials.
   */
  public InputStream retrieveAttachment(int oid, int aid) {
    if (featureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    final StringBuilder sb = new StringBuilder(getUrl());
    sb.append('/').append(oid).append("/attachments/").append(aid);
    Map m = new HashMap();
    m.put("f", "json");
    return RequestHandler.openStreamWithCredentials(
        sb.toString(), m, AuthContext.create(getUrl(), credentials));
  }

  /**
   * Both paths apply results through selectGraphics with the given method, so local and remote
   * selections change the graphics alike.
   */
  public void selectFeatures(Query query, final SELECTION_METHOD selectionMethod,
      final CallbackListener callbacks) {
    query = applyDefaultQuery(query);
    if (canQueryLocally(query)) {
      queryLocalFeatures(query, new FeatureSetCallback(this, callbacks, selectionMethod, null,
          true, false));
    } else {
      queryFeaturesRemote(query, new FeatureSetCallback(this, callbacks, selectionMethod, null,
          true, false), false);
    }
  }

  public void setAutoRefreshOnExpiration(boolean autoRefreshOnExpiration) {
    if (featureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    this.autoRefreshOnExpiration = autoRefreshOnExpiration;
  }

  public void setBufferFactor(double ratio) {
    bufferFactor = ratio;
  }

  public void setConstraintFactor(double f) {
    // Values above 1.0, and NaN, become 1.0; smaller values, negative ones included, are kept.
    constraintFactor = !(f <= 1.0) ? 1.0 : f;
  }

  /**
   * Compares references first, then contents. Replacing "A" with another "A" updates the field
   * without a refresh. A refresh is requested only when initialized and none is already pending.
   */
  public void setDefinitionExpression(String definitionExpression) {
    String oldExp = this.definitionExpression;
    if (this.definitionExpression != definitionExpression) {
      this.definitionExpression = definitionExpression;
      if (isInitialized() && !refresher.needsRefresh) {
        if ((definitionExpression != null && !definitionExpression.equals(oldExp))
            || (definitionExpression == null && oldExp != null)) {
          refresher.needsRefresh = true;
          requestRefresh();
        }
      }
    }
  }

  /**
   * Replaces any running timer with a non-daemon one. For 60 seconds it first runs after 60000 ms
   * and then every 60000 ms. A run refreshes only while autoRefreshOnExpiration is true.
   */
  public void setExpirationInterval(int seconds) {
    if (featureCollection) {
      throw new UnsupportedOperationException(
          "The operation is not supported for feature collection.");
    }
    expirationInterval = seconds;

    if (expirationTimer != null) {
      expirationTimer.cancel();
    }

    if (expirationInterval > 0) {
      expirationTimer = new Timer(false);
      expirationTimer.scheduleAtFixedRate(new TimerTask() {

        @Override
        public void run() {
          if (autoRefreshOnExpiration) {
            refreshFeatures(true);
          }
        }
      }, expirationInterval * 1000, expirationInterval * 1000);
    }
  }

  /**
   * Keeps hiddenIds in step with visibility so syncGraphics can hide the feature again after its
   * graphic is replaced.
   */
  @Override
  public void setGraphicVisible(int id, boolean visible) {
    super.setGraphicVisible(id, visible);
    Integer objid = getObjectID(id, getObjectIdField());
    if (objid != null && objid.intValue() >= 0) {
      if (!visible) {
        if (!hiddenIds.contains(objid)) {
          hiddenIds.add(objid);
        }
      } else {
        if (hiddenIds.contains(objid)) {
          hiddenIds.remove(objid);
        }
      }
    }
  }

  /**
   * Ids are graphic ids, stored as object ids; persisted features survive syncGraphics even when a
   * refresh no longer returns them.
   */
  public void setPersistedGraphics(int[] ids, boolean persisted) {
    if (ids == null) {
      return;
    }

    for (int gid : ids) {
      Integer objid = getObjectID(gid, getObjectIdField());
      if (objid != null && objid.intValue() >= 0) {
        if (persisted) {
          if (!persistedIds.contains(objid)) {
            persistedIds.add(objid);
          }
        } else {
          if (persistedIds.contains(objid)) {
            persistedIds.remove(objid);
          }
        }
      }
    }
  }

  /**
   * For feature collections, web-map popup infos get this layer's info before they are stored.
   */
  @Override
  public void setPopupInfos(Map popupInfos) {
    if (featureCollection) {
      for (Iterator it = popupInfos.entrySet().iterator(); it.hasNext();) {
        Entry entry = (Entry) it.next();
        ArcGISPopupInfo gisPopupInfo = (ArcGISPopupInfo) entry.getValue();
        if (gisPopupInfo != null && gisPopupInfo.isWebMapFeatureCollection()) {
          gisPopupInfo.layerServiceInfo = layerServiceInfo;
        }
      }
    }

    super.setPopupInfos(popupInfos);
  }

  /**
   * Needs layer info whose version does not start with the tested prefix, and ONDEMAND mode;
   * otherwise the request is logged and ignored.
   */
  public void setRequeryIfExceededTransferLimit(boolean requeryIfExceededTransferLimit) {
    String ver = layerServiceInfo == null ? null : layerServiceInfo.getVersion();
    if (ver == null || ver.startsWith("10.0") || options == null
        || options.mode != MODE.ONDEMAND) {
      Log.i("ArcGIS",
          "Exceeded transfer limit is not supported. Please ensure you are using at least ArcGIS 10.1 or later, and that you are in ONDEMAND mode.");
      return;
    }
    this.requeryIfExceededTransferLimit = requeryIfExceededTransferLimit;
  }

  /**
   * The parent selection changes first. The matching object ids are then added to or removed from
   * selectedIds so syncGraphics keeps selected features.
   */
  @Override
  public void setSelectedGraphics(int[] ids, boolean selected) {

    super.setSelectedGraphics(ids, selected);

    if (ids == null) {
      return;
    }

    for (int gid : ids) {
      Integer objid = getObjectID(gid, getObjectIdField());
      if (objid != null && objid.intValue() >= 0) {
        if (selected) {
          if (!selectedIds.contains(objid)) {
            selectedIds.add(objid);
          }
        } else {
          if (selectedIds.contains(objid)) {
            selectedIds.remove(objid);
          }
        }
      }
    }
  }

  /**
   * A null symbol is passed to the native layer as null JSON; serialization failures become
   * IllegalArgumentException.
   */
  public void setSelectionSymbol(Symbol symbol) {
    if (nativeHandle != 0) {
      try {
        nativeSetSelectionSymbol(nativeHandle, symbol == null ? null : symbol.toJson());
      } catch (Exception ex) {
        throw new IllegalArgumentException(ex);
      }
    }
  }

  /**
   * A non-null interval marks a refresh as needed. refresh is always called, but it only polls
   * when the layer is visible and ready.
   */
  @Override
  public void setTimeInterval(TimeExtent timeInterval) {
    this.timeInterval = timeInterval;
    if (isInitialized() && !refresher.needsRefresh) {
      if (timeInterval != null) {
        refresher.needsRefresh = true;
      }
    }
    refresh();
  }

  /**
   * The spatial reference status is the other finishInit trigger besides initLayer.
   */
  @Override
  public void updateSpatialReferenceStatus(int status) {
    super.updateSpatialReferenceStatus(status);
    finishInit();
  }

  private static final String SUPPORTED_VERSION = "10.0";

  /**
   * SNAPSHOT loads every feature once, ONDEMAND loads features around the visible extent, and
   * SELECTION loads only what a selection query adds.
   */
  public enum MODE {
  	SNAPSHOT, ONDEMAND, SELECTION;
  }

  /**
   * Only these three fields are copied from the caller's Options by the constructors.
   */
  public static class Options {
  	public ArcGISFeatureLayer.MODE mode = ArcGISFeatureLayer.MODE.SNAPSHOT;
  	public double maxAllowableOffset = 0.0D;
  	public String[] outFields = null;

  }

  public enum SELECTION_METHOD {
  	ADD, NEW, SUBTRACT;
  }

  /**
   * Every flag defaults to true; getEditCapabilities clears the ones that do not apply.
   */
  public static class EditCapabilities {
  	boolean canCreate = true;
  	boolean canUpdate = true;
  	boolean canDelete = true;

  	public boolean isCreate() {
  		return this.canCreate;
  	}

  	public boolean isDelete() {
  		return this.canDelete;
  	}

  	public boolean isUpdate() {
  		return this.canUpdate;
  	}
  }

  /**
   * Refresher for SNAPSHOT mode and base for the others. needsRefresh starts true so the first
   * poll loads data. completed starts true for feature collections, which are never queried, so
   * canQueryLocally sees them as loaded.
   */
  static class FeatureRefreshTask implements Serializable {
  	private static final long serialVersionUID = 1L;
  	final ArcGISFeatureLayer featureLayer;
  	boolean needsRefresh;
  	AtomicBoolean completed;

  	FeatureRefreshTask(ArcGISFeatureLayer layer) {
  		this.featureLayer = layer;
  		this.needsRefresh = true;
  		this.completed = new AtomicBoolean(
  				this.featureLayer.featureCollection);
  	}

  	/**
  	 * Clears completed, then, if the view is ready, cancels older queries and fetches every
  	 * feature with where 1=1 plus the layer defaults. The callback syncs graphics and sets
  	 * completed again. When not ready, needsRefresh stays true for the next poll.
  	 */
  	public void refresh(boolean isByPassCache) {
  		if (this.featureLayer.featureCollection)
  			return;
  		this.completed.getAndSet(false);
  		if (this.featureLayer.isReady()) {
  			this.featureLayer.cancelPendingTasks();

  			this.needsRefresh = false;

  			Query query = new Query();
  			query.setWhere("1=1");

  			this.featureLayer.queryFeaturesRemote(this.featureLayer
  					.applyDefaultQuery(query), new FeatureSetCallback(
  					this.featureLayer, null, null, false, this.completed,
  					false, false), true);
  		}
  	}

  	/**
  	 * Refreshes only when flagged; a feature collection just clears the flag. Always returns
  	 * false.
  	 */
  	public boolean poll() {
  		if (this.needsRefresh)
  			if (this.featureLayer.featureCollection)
  				this.needsRefresh = false;
  			else
  				refresh(true);
  		return false;
  	}
  }

  /**
   * Refresher for ONDEMAND mode: it queries a buffered envelope around the visible extent and
   * requeries when the map leaves that envelope or zooms in far.
   */
  static class ExtentRefreshTask extends ArcGISFeatureLayer.FeatureRefreshTask {
  	private static final long serialVersionUID = 1L;
  	final ArcGISFeatureLayer featureLayer;
  	private Envelope lastExtent = null;

  	ExtentRefreshTask(ArcGISFeatureLayer layer) {
  		super(layer);
  		this.featureLayer = layer;
  	}

  	/**
  	 * Scales width and height about the same centre. With centre (50, 50), width 100, height 40
  	 * and factor 3, the result is 300 by 120 around (50, 50).
  	 */
  	private Envelope expandExtent(Envelope ext) {
  		if ((ext != null) && (!ext.isEmpty())
  				&& (this.featureLayer.bufferFactor > 1.0D)) {
  			Point center = ext.getCenter();
  			double w = ext.getWidth() * this.featureLayer.bufferFactor;
  			double h = ext.getHeight() * this.featureLayer.bufferFactor;
  			Envelope env = new Envelope(center, w, h);
  			env.normalize();
  			ext = env;
  		}
  		return ext;
  	}

  	/**
  	 * Queries asynchronously by envelope; the callback syncs graphics and sets completed.
  	 */
  	private void queryExtent(Envelope ext,
  			SpatialReference spatialReference) {
  		if ((ext != null) && (!ext.isEmpty())) {
  			Query query = new Query();
  			query.setGeometry(ext);
  			query.setInSpatialReference(spatialReference);
  			this.featureLayer.queryFeaturesRemote(this.featureLayer
  					.applyDefaultQuery(query), new FeatureSetCallback(
  					this.featureLayer, null, ext, false, this.completed, false,
  					false), true);
  		}
  	}

  	/**
  	 * Returns true when the data fetched for lastEnv still serves mapEnv, so poll skips a query.
  	 * If lastEnv contains mapEnv, it is true unless requery-on-limit is on and the last query hit
  	 * the limit. If not, it is true when lastEnv holds the whole layer extent, or when the
  	 * uncovered side lies beyond the layer extent.
  	 */
  	private boolean shouldRequery(Envelope lastEnv, Envelope mapEnv) {
  		Envelope projectedExtent = this.featureLayer.getProjectedExtent();
  		if ((lastEnv == null) || (lastEnv.isEmpty()) || (mapEnv == null)
  				|| (mapEnv.isEmpty()))
  			return false;
  		boolean containsExisting = (lastEnv.getXMin() <= mapEnv.getXMin())
  				&& (lastEnv.getXMax() >= mapEnv.getXMax())
  				&& (lastEnv.getYMin() <= mapEnv.getYMin())
  				&& (lastEnv.getYMax() >= mapEnv.getYMax());
  		if (!containsExisting) {
  			if ((projectedExtent != null)
  					&& (!projectedExtent.isEmpty()
  							&& lastEnv.contains(projectedExtent))) {
  				return true;
  			}
  			if (this.featureLayer.lastQueryExceededTransferLimit) {
  				return containsExisting;
  			}
  			if (projectedExtent == null) {
  				return false;
  			}
  			// Only the first side where lastEnv sticks out past the layer extent is tested. With
  			// layer x 0..200 and lastEnv x -50..250, a map spanning x -100..100 counts as covered
  			// when its y range lies inside lastEnv, because the uncovered part is left of the
  			// layer.
  			if (lastEnv.getXMin() < projectedExtent.getXMin()) {
  				if ((mapEnv.getXMax() > lastEnv.getXMin())
  						&& (mapEnv.getXMax() < lastEnv.getXMax())
  						&& (mapEnv.getYMin() > lastEnv.getYMin())
  						&& (mapEnv.getYMax() < lastEnv.getYMax())) {
  					return true;
  				}
  			} else if (lastEnv.getXMax() > projectedExtent.getXMax()) {
  				if ((mapEnv.getXMin() < lastEnv.getXMax())
  						&& (mapEnv.getXMin() > lastEnv.getXMin())
  						&& (mapEnv.getYMin() > lastEnv.getYMin())
  						&& (mapEnv.getYMax() < lastEnv.getYMax())) {
  					return true;
  				}
  			} else if (lastEnv.getYMin() < projectedExtent.getYMin()) {
  				if ((mapEnv.getYMax() > lastEnv.getYMin())
  						&& (mapEnv.getYMax() < lastEnv.getYMax())
  						&& (mapEnv.getXMin() > lastEnv.getXMin())
  						&& (mapEnv.getXMax() < lastEnv.getXMax())) {
  					return true;
  				}
  			} else if (lastEnv.getYMax() > projectedExtent.getYMax()) {
  				if ((mapEnv.getYMin() < lastEnv.getYMax())
  						&& (mapEnv.getYMin() > lastEnv.getYMin())
  						&& (mapEnv.getXMin() > lastEnv.getXMin())
  						&& (mapEnv.getXMax() < lastEnv.getXMax())) {
  					return true;
  				}
  			}
  			return false;
  		}
  		if (!(this.featureLayer.requeryIfExceededTransferLimit)
  				|| !(this.featureLayer.lastQueryExceededTransferLimit))
  			return containsExisting;

  		return false;
  	}

  	/**
  	 * True when the map has zoomed in below constraintFactor of the cached envelope. A cached
  	 * width of 3000 with factor 0.1 means a map width of 250, under 300, triggers a requery.
  	 */
  	private boolean isScaleChanged(Envelope mapEnv) {
  		if ((this.featureLayer.envelopeCache == null)
  				|| (this.featureLayer.envelopeCache.isEmpty())
  				|| (mapEnv == null) || (mapEnv.isEmpty())) {
  			return false;
  		}
  		if ((mapEnv.getWidth() < this.featureLayer.envelopeCache.getWidth()
  				* this.featureLayer.constraintFactor)
  				|| (mapEnv.getHeight() < this.featureLayer.envelopeCache
  						.getHeight() * this.featureLayer.constraintFactor)) {
  			return true;
  		}
  		return false;
  	}

  	/**
  	 * Cancels in-flight queries even when it cannot query yet. Otherwise it stores the buffered
  	 * extent both as lastExtent and as the layer's envelopeCache, and clears needsRefresh only
  	 * once a query is issued.
  	 */
  	@Override
  	public void refresh(boolean isByPassCache) {
  		if (this.featureLayer.featureCollection)
  			return;
  		Envelope ext = this.featureLayer.getExtentEnvelope();
  		Envelope cachedExtent;
  		this.completed.getAndSet(false);
  		this.featureLayer.cancelPendingTasks();
  		if (!this.featureLayer.isReady() || ext == null || ext.isEmpty()) {
  			return;
  		}
		
  		cachedExtent = this.lastExtent = expandExtent(ext);
  		this.needsRefresh = false;
  		this.featureLayer.envelopeCache = cachedExtent;
  		queryExtent(cachedExtent, this.featureLayer.getSpatialReference());
  	}

  	/**
  	 * Returns false when it issued a refresh and true when the existing data was kept.
  	 */
  	@Override
  	public boolean poll() {
  		Envelope mapExtent = this.featureLayer.getExtentEnvelope();
  		boolean result = true;
  		if (this.featureLayer.featureCollection) {
  			this.needsRefresh = false;
  		} else if (this.needsRefresh
  				|| (this.lastExtent == null)
  				|| (!shouldRequery(this.lastExtent, mapExtent))
  				|| (isScaleChanged(mapExtent))) {
  			refresh(true);
  			result = false;
  		}

  		return result;
  	}
  }

  /**
   * Refresher for SELECTION mode: nothing is loaded automatically, and poll always reports the
   * data as current.
   */
  static class DisabledRefreshTask extends ArcGISFeatureLayer.FeatureRefreshTask {
  	private static final long serialVersionUID = 1L;
  	final ArcGISFeatureLayer featureLayer;

  	public DisabledRefreshTask(ArcGISFeatureLayer layer) {
  		super(layer);
  		this.featureLayer = layer;
  		this.needsRefresh = false;
  	}

  	@Override
  	public void refresh(boolean isByPassCache) {
  	}

  	@Override
  	public boolean poll() {
  		return true;
  	}
  }

  /**
   * Applies a query result to the layer. skipApply only forwards it. Otherwise, in order: a
   * selection method goes to selectGraphics, replaceGraphics to updateExistingGraphics,
   * returnGraphics to addNewGraphics, and anything else to syncGraphics. The completed flag is
   * then set.
   */
  static class FeatureSetCallback implements CallbackListener {
  	final ArcGISFeatureLayer featureLayer;
  	final CallbackListener callback;
  	final Envelope extent;
  	final ArcGISFeatureLayer.SELECTION_METHOD selectionMethod;
  	final AtomicBoolean completedFlag;
  	boolean active;
  	final boolean returnGraphics;
  	final boolean replaceGraphics;
  	final boolean skipApply;

  	/**
  	 * Extent-based form used by refreshers and queryFeatures; it never carries a selection method.
  	 */
  	FeatureSetCallback(ArcGISFeatureLayer layer,
  			CallbackListener callback, Envelope extent,
  			boolean returnGraphics, AtomicBoolean completedFlag,
  			boolean replaceGraphics, boolean skipApply) {
  		this.featureLayer = layer;
  		this.active = true;
  		this.callback = callback;
  		this.extent = extent;
  		this.selectionMethod = null;
  		this.completedFlag = completedFlag;
  		this.returnGraphics = returnGraphics;
  		this.replaceGraphics = replaceGraphics;
  		this.skipApply = skipApply;
  	}

  	/**
  	 * Selection form used by selectFeatures; returnGraphics is always false here.
  	 */
  	FeatureSetCallback(ArcGISFeatureLayer layer,
  			CallbackListener callback,
  			ArcGISFeatureLayer.SELECTION_METHOD selectionMethod,
  			AtomicBoolean completedFlag, boolean replaceGraphics,
  			boolean skipApply) {
  		this.featureLayer = layer;
  		this.active = true;
  		this.callback = callback;
  		this.extent = null;
  		this.selectionMethod = selectionMethod;
  		this.completedFlag = completedFlag;
  		this.returnGraphics = false;
  		this.replaceGraphics = replaceGraphics;
  		this.skipApply = skipApply;
  	}

  	public void handleFeatureSet(FeatureSet result) {
  		// An interrupted thread, as after cancelPendingTasks, skips applying the result, but the
  		// callback below still receives it.
  		if (!Thread.currentThread().isInterrupted())
  			try {
  				// A null result throws here; the exception is caught and reported through onError,
  				// and the callback then still receives null.
  				this.featureLayer.lastQueryExceededTransferLimit = result
  						.isExceededTransferLimit();
  				if (!this.skipApply)
  					if (this.selectionMethod != null) {
  						this.featureLayer.selectGraphics(result,
  								this.selectionMethod);
  					} else if (this.replaceGraphics) {
  						this.featureLayer
  								.updateExistingGraphics(result == null ? null
  										: result.getGraphics());
  					} else if (this.returnGraphics) {
  						this.featureLayer.addNewGraphics(result == null ? null
  								: result.getGraphics());
  					} else {
  						this.featureLayer.syncGraphics(result);
  					}
  				if (this.completedFlag != null) {
  					this.completedFlag.getAndSet(true);
  				}

  			} catch (Exception e) {
  				onError(e);
  			}
  		if (this.callback != null)
  			this.callback.onCallback(result);
  	}

  	@Override
  	public void onCallback(Object result) {
  		handleFeatureSet((FeatureSet)result);
  	}
	
  	/**
  	 * Without a caller callback the error is only logged, twice.
  	 */
  	public void onError(Throwable t) {
  		Log.e("ArcGIS", "ArcGISFeatureLayer.FeatureSetCallback.onError", t);
  		if (this.callback != null)
  			this.callback.onError(t);
  		else
  			Log.e("ArcGIS", "FeatureSetCallback.onError", t);
  	}
  }

  /**
   * Task listener that, for task id 1, mirrors edit results into the layer's graphics before
   * passing them on.
   */
  static class ApplyEditsListener implements TaskListener {
  	final ArcGISFeatureLayer featureLayer;
  	final String tag;
  	final CallbackListener callback;
  	final Graphic[] addedGraphics;
  	final Graphic[] updatedGraphics;
  	final Graphic[] deletedGraphics;

  	ApplyEditsListener(ArcGISFeatureLayer layer,
  			String tag, CallbackListener callback,
  			Graphic[] added, Graphic[] updated,
  			Graphic[] deleted) {
  		this.featureLayer = layer;
  		this.tag = tag;
  		this.callback = callback;
  		this.addedGraphics = added;
  		this.updatedGraphics = updated;
  		this.deletedGraphics = deleted;
  	}

  	public void onEditBatch(short taskId, FeatureEditResult[][] result) {
  		if (taskId == 1) {
  			this.featureLayer.applyEditResults(this.addedGraphics,
  					this.deletedGraphics, this.updatedGraphics, result,
  					this.callback);
  			this.callback.onCallback(result);
  		}
  	}
	
  	@Override
  	public void onCompletion(short taskId, Object result) {
  		onEditBatch(taskId, (FeatureEditResult[][])result);
  	}
	
  	@Override
  	public void onError(Throwable error) {
  		this.callback.onError(error);
  		Log.w("ArcGIS", error);
  	}
  }

   /**
    * Timer task that logs and refreshes. The auto-refresh flag is passed as resetCounter, so the
    * refresh itself happens whatever the flag's value.
    */
   static class ExpirationTask extends TimerTask {
  	final ArcGISFeatureLayer featureLayer;

  	ExpirationTask(ArcGISFeatureLayer layer) {
  		this.featureLayer = layer;
  	}

  	public void run() {
  		Log.i("ArcGIS", "Features expired.");
  		this.featureLayer.refreshFeatures(this.featureLayer
  				.isAutoRefreshOnExpiration());
  	}
  }

  /**
   * Task listener that, for task id 1, gives a feature set the layer's fields before forwarding
   * it.
   */
  static class FeatureSetListener implements TaskListener {
  	final ArcGISFeatureLayer featureLayer;
  	final String tag;
  	final CallbackListener callback;

  	FeatureSetListener(ArcGISFeatureLayer layer,
  			String tag, CallbackListener callback) {
  		this.featureLayer = layer;
  		this.tag = tag;
  		this.callback = callback;
  	}

  	public void onFeatureSet(short taskId, FeatureSet result) {
  		if (taskId == 1) {
  			this.featureLayer.fillFeatureSetFields(result);
  			this.callback.onCallback(result);
  		}
  	}
	
  	@Override
  	public void onCompletion(short taskId, Object result) {
  		onFeatureSet(taskId, (FeatureSet)result);
  	}
	
  	@Override
  	public void onError(Throwable error) {
  		this.callback.onError(error);
  		Log.w("ArcGIS", error);
  	}
  }

  /**
   * Task listener that, for task id 1, fills in fields and forwards the result's object ids as
   * int[].
   */
  static class ObjectIdsListener implements TaskListener {
  	final ArcGISFeatureLayer featureLayer;
  	final String tag;
  	final CallbackListener callback;

  	ObjectIdsListener(ArcGISFeatureLayer layer,
  			String tag, CallbackListener callback) {
  		this.featureLayer = layer;
  		this.tag = tag;
  		this.callback = callback;
  	}

  	public void onFeatureSet(short taskId, FeatureSet result) {
  		if (taskId == 1) {
  			this.featureLayer.fillFeatureSetFields(result);
  			this.featureLayer.notifyObjectIds(this.callback, result);
  		}
  	}
	
  	@Override
  	public void onCompletion(short taskId, Object result) {
  		onFeatureSet(taskId, (FeatureSet)result);
  	}
	
  	@Override
  	public void onError(Throwable error) {
  		this.callback.onError(error);
  		Log.w("ArcGIS", error);
  	}
  }

  /**
   * Runnable that queries the native layer with the query's object ids and geometry shape, and
   * turns the returned ids into graphics through getGraphic. The callback gets null when nothing
   * matches. An uninitialized layer, or any exception, is reported through onError.
   */
  static class LocalFeaturesQuery implements Runnable {
  	final ArcGISFeatureLayer featureLayer;
  	final long layerHandle;
  	final Query query;
  	final CallbackListener callback;

  	LocalFeaturesQuery(ArcGISFeatureLayer layer,
  			long handle, Query query,
  			CallbackListener callback) {
  		this.featureLayer = layer;
  		this.layerHandle = handle;
  		this.query = query;
  		this.callback = callback;
  	}

  	public void run() {
  		try {
  			if (this.featureLayer.isInitialized()) {
  				ArrayList<String> outFieldList = new ArrayList<String>();
  				if (this.featureLayer.options.outFields != null) {
  					for (String s : this.featureLayer.options.outFields) {
  						if ((s != null) && (s.equals("*")))
  							break;
  						outFieldList.add(s);
  					}
  				}

  				int[] ids = this.featureLayer.nativeQueryFeaturesGID(
  						this.layerHandle, this.query.getObjectIds(),
  						this.query.getGeometry() == null ? null
  								: GeometryEngine.geometryToEsriShape(this.query
  										.getGeometry()),
  						this.featureLayer.getObjectIdField());
  				FeatureSet result = null;
  				if ((ids != null) && (ids.length > 0)) {
  					ArrayList<Graphic> graphics = new ArrayList<Graphic>();
  					for (int i : ids) {
  						Graphic g = this.featureLayer.getGraphic(i);
  						if (g != null) {
  							graphics.add(g);
  						}
  					}
  					if (!graphics.isEmpty()) {
  						result = new FeatureSet();
  						result.setSpatialReference(this.featureLayer
  								.getSpatialReference());
  						result.setGraphics(graphics
  								.toArray(new Graphic[0]));
  					}
  				}
  				this.callback.onCallback(result);
  				return;
  			}
  			this.callback
  					.onError(new UnsupportedOperationException(
  							"Layer is not initialized."));

  			return;
  		} catch (Exception e) {
  			Log.e("ArcGIS", "query Cached Features Failed.", e);
  			this.callback.onError(e);
  		}
  	}
  }

  /**
   * Runnable that returns the ids from the native id query directly. An uninitialized layer, or
   * any exception, is reported through onError.
   */
  static class LocalIdsQuery implements Runnable {
  	final ArcGISFeatureLayer featureLayer;
  	final long layerHandle;
  	final Query query;
  	final CallbackListener callback;

  	LocalIdsQuery(ArcGISFeatureLayer layer,
  			long handle, Query query,
  			CallbackListener callback) {
  		this.featureLayer = layer;
  		this.layerHandle = handle;
  		this.query = query;
  		this.callback = callback;
  	}

  	public void run() {
  		try {
  			if (this.featureLayer.isInitialized()) {
  				ArrayList<String> outFieldList = new ArrayList<String>();
  				if ((this.featureLayer.objectIdField != null)
  						&& (this.featureLayer.objectIdField.length() > 0))
  					outFieldList.add(this.featureLayer.objectIdField);
  				int[] ids = this.featureLayer.nativeQueryOIDs(
  						this.layerHandle, this.query.getObjectIds(),
  						this.query.getGeometry() == null ? null
  								: GeometryEngine.geometryToEsriShape(this.query
  										.getGeometry()),
  						this.featureLayer.getObjectIdField());
  				this.callback.onCallback(ids);
  				return;
  			}
  			this.callback
  					.onError(new UnsupportedOperationException(
  							"Layer is not initialized."));

  			return;
  		} catch (Exception e) {
  			Log.e("ArcGIS", "query Cached FeaturesID Failed.", e);
  			this.callback.onError(e);
  		}
  	}
  }

  /**
   * Task listener that forwards a single edit result for task id 1.
   */
  static class EditResultListener implements TaskListener {
  	final ArcGISFeatureLayer featureLayer;
  	final String tag;
  	final CallbackListener callback;

  	EditResultListener(ArcGISFeatureLayer layer,
  			String tag, CallbackListener callback) {
  		this.featureLayer = layer;
  		this.tag = tag;
  		this.callback = callback;
  	}

  	public void onEditResult(short taskId, FeatureEditResult result) {
  		if (taskId == 1) {
  			this.callback.onCallback(result);
  		}
  	}
	

  	@Override
  	public void onCompletion(short taskId, Object result) {
  		onEditResult(taskId, (FeatureEditResult)result);
  	}
	
  	@Override
  	public void onError(Throwable error) {
  		this.callback.onError(error);
  		Log.w("ArcGIS", error);
  	}
  }

  /**
   * Task listener that forwards an array of edit results for task id 1.
   */
  static class EditResultsListener implements TaskListener {
  	final ArcGISFeatureLayer featureLayer;
  	final String tag;
  	final CallbackListener callback;

  	EditResultsListener(ArcGISFeatureLayer layer,
  			String tag, CallbackListener callback) {
  		this.featureLayer = layer;
  		this.tag = tag;
  		this.callback = callback;
  	}

  	public void onEditResults(short taskId, FeatureEditResult[] result) {
  		if (taskId == 1) {
  			this.callback.onCallback(result);
  		}
  	}
	
  	@Override
  	public void onCompletion(short taskId, Object result) {
  		onEditResults(taskId, (FeatureEditResult[])result);
  	}
	
  	@Override
  	public void onError(Throwable error) {
  		this.callback.onError(error);
  		Log.w("ArcGIS", error);
  	}
  }

  /**
   * Task listener that forwards attachment infos for task id 1; errors go to the callback and are
   * logged as warnings.
   */
  static class AttachmentsListener implements TaskListener {
  	final ArcGISFeatureLayer featureLayer;
  	final String tag;
  	final CallbackListener callback;

  	AttachmentsListener(ArcGISFeatureLayer layer,
  			String tag, CallbackListener callback) {
  		this.featureLayer = layer;
  		this.tag = tag;
  		this.callback = callback;
  	}

  	public void onAttachments(short taskId, AttachmentInfo[] result) {
  		if (taskId == 1) {
  			this.callback.onCallback(result);
  		}
  	}
	
  	@Override
  	public void onCompletion(short taskId, Object result) {
  		onAttachments(taskId, (AttachmentInfo[])result);
  	}
	
  	@Override
  	public void onError(Throwable error) {
  		this.callback.onError(error);
  		Log.w("ArcGIS", error);
  	}
  }
}
