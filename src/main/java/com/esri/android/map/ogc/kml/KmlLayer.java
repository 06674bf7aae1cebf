package com.esri.android.map.ogc.kml;

import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.internal.map.KmlLayerInternal;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.ogc.kml.KmlNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 显示本地文件或 HTTP(S) 地址上的 KML/KMZ 数据的图层。
 */
public class KmlLayer extends Layer implements TimeAwareLayer {

  private TimeExtent timeInterval;
  private KmlLayerInternal internal;
  private KmlNodeEventListener nodeEventListener;
  private static int maxNodeCount = 5;
  private boolean remoteUrl = false;

  /**
   * 初始化 KmlLayer 实例。初始化成功后图层状态设置为 INITIALIZED，
   * 否则设置为初始化失败的状态。
   *
   * @param path - SD卡上 kml 或 kmz 文件的位置。参考：/sdcard/kml/xxx.kml 或 http(s) 地址。
   */
  public KmlLayer(String path) {
    this(path, null);
  }

  /**
   * 初始化数据来源为互联网或者SD卡的 KmlLayer 实例。初始化成功后图层状态设置为 INITIALIZED，
   * 否则设置为初始化失败的状态。
   *
   * @param path - 通过HTTP(S)或SD卡上 kml 或 kmz 文件的位置。参考：/sdcard/kml/xxx.kml 或 http(s) 地址。
   * @param credentials 提供用额户名和密码拥有对安全 KML来源的读取权限。
   */
  public KmlLayer(String path, UserCredentials credentials) {
    // Credentials must be set before initLayer, which passes them to open.
    this.credentials = credentials;
    setUrl(path);
    initLayer();
  }

  void dispatchNodeRefresh(String event, KmlNode node) {
    if (nodeEventListener != null) {
      // Event names are compared case-insensitively with the Event strings; other events
      // are ignored.
      if (Event.BEGIN_NODE_AUTO_REFRESH.toString().equalsIgnoreCase(event))
        nodeEventListener.onNodeBeginRefresh(node);
      else if (Event.END_NODE_AUTO_REFRESH.toString().equalsIgnoreCase(event))
        nodeEventListener.onNodeEndRefresh(node);
    }
  }

  /**
   * 清除之前设为高亮的KML节点。
   */
  public void clearHighlightedNodes() {
    if (internal != null)
      internal.clearHighlightedNodes();
  }

  @Override
  public long create() {
    // The native layer and its listener are created once; later calls return the same handle.
    if (internal == null) {
      internal = new KmlLayerInternal(new SpatialReferenceAdapter(this));
      internal.setNodeEventListener(new KmlNodeRefreshAdapter(this));
    }

    return internal.getNativeHandle();
  }

  /**
   * 在指定位置获取Kml节点。
   *
   * @param x - 屏幕水平方向上的坐标。
   * @param y - 屏幕垂直方向上的坐标。
   * @param baseTol - 搜索容差。
   * @return 作为 {@link KmlNode} 返回的KML节点对象。
   */
  public KmlNode[] getKmlNodes(double x, double y, int baseTol) {
    return getKmlNodes(x, y, baseTol, true);
  }

  /**
   * 在指定位置获取Kml节点。
   *
   * @param x - 屏幕水平方向上的坐标。
   * @param y - 屏幕垂直方向上的坐标。
   * @param baseTol - 搜索容差。
   * @param isSelected - true以选择方式命中，否则只命中不执行任何操作。
   * @return 作为 {@link KmlNode} 返回的KML节点对象。
   */
  public KmlNode[] getKmlNodes(double x, double y, int baseTol, boolean isSelected) {
    int count = 0;

    try {
      List<KmlNode> nodes = new ArrayList<KmlNode>();

      // Selection mode is off during the hit test so it only queries. It is turned on afterwards
      // only when something was hit and isSelected is true.
      internal.setSelectionMode(false);

      // At most maxNodeCount (5) nodes are asked for, and null hits are dropped.
      count = internal.hitTest(x, y, baseTol, KmlLayer.maxNodeCount);
      if (count > 0) {
        for (int idx = 0; idx < count; idx++) {
          KmlNode node = internal.getHitNode(idx);
          if (node != null) {
            nodes.add(node);
          }
        }

        if (isSelected)
          internal.setSelectionMode(true);
      }

      return nodes.toArray(new KmlNode[0]);
    }
    catch (Exception cause) {
      throw new RuntimeException(cause);
    }
  }

  /**
   * 返回根节点的列表。如果没有可用的节点，返回空列表。
   *
   * @return 返回 {@link List List<com.esri.core.map.ogc.kml.KmlNode>}对象。
   */
  public List<KmlNode> getRootNodes() {
    List<KmlNode> list = new ArrayList<KmlNode>();

    try {
      if (internal != null) {
        int count = internal.getRootNodeCount();

        for (int idx = 0; idx < count; idx++)
          list.add(internal.getRootNode(idx));
      }

      return list;
    }
    catch (Exception cause) {
      throw new RuntimeException(cause);
    }
  }

  @Override
  public TimeExtent getTimeExtent() {
    if (internal != null)
      try {
        return internal.getTimeExtent();
      }
      catch (Exception cause) {
        throw new RuntimeException(cause);
      }

    return null;
  }

  @Override
  public TimeInfo getTimeInfo() {
    if (internal != null)
      try {
        return internal.getTimeInfo();
      }
      catch (Exception cause) {
        throw new RuntimeException(cause);
      }

    return null;
  }
  
  /**
   * Gets time interval applied by this layer.
   * @return The time interval.
   */
  @Override
  public TimeExtent getTimeInterval() {
    return timeInterval;
  }

  @Override
  public void initLayer() {
    if (internal == null)
      nativeHandle = create();

    String path = getUrl();
    boolean valid = false;

    if (path != null) {
      // A path starting with "http", in any case, is treated as remote and is not checked on disk.
      // Any other path must be an existing file.
      remoteUrl = path.toLowerCase(Locale.ENGLISH).startsWith("http");

      if (!remoteUrl) {
        File file = new File(path);
        valid = file.exists() && file.isFile();
      }
      else
        valid = true;
    }

    try {
      if (valid) {
        if (internal.open(path, credentials)) {
          nativeHandle = internal.getNativeHandle();
          setFullExtent(getFullExtent());

          // publish the layer status
          if (!remoteUrl) {
            changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
          }
        }
        else {
          // failed to initialize the layer
          Log.e("ArcGIS", "invalid path: " + path);
          changeStatus(OnStatusChangedListener.STATUS.fromInt(-1008));
        }

        // Returning here keeps a failed open from getting a second -1008 status below.
        return;
      }
      else {
        Log.e("ArcGIS", "invalid path: " + path);
      }
    }
    catch (Exception e) {
      Log.e("ArcGIS", "url =" + path, e);
    }

    // to inform the exception
    changeStatus(OnStatusChangedListener.STATUS.fromInt(-1008));
  }

  @Override
  public boolean isTimeAware() {
    if (internal != null)
      return internal.isTimeAware();

    return false;
  }

  @Override
  public void recycle() {
    super.recycle();
  }

  /**
   * 设置 KML 节点事件监听。目前支持两个事件：BEGIN_NODE_AUTO_REFRESH 和 END_NODE_AUTO_REFRESH
   * 在一个节点自动刷新的时候，会触发这两个事件。
   *
   * @param listener KML 节点事件监听。
   */
  public void setKmlNodeEventListener(KmlNodeEventListener listener) {
    // The listener is ignored while there is no native layer.
    if (internal != null)
      nodeEventListener = listener;
  }

  /**
   * 使用节点对象作为参数
   *
   * @param node 对象。
   * @param selected  如果 {@code selected} 为 'true' 指定KML对象为被选中，否则设置为未选中。
   */
  public void setSelectedNode(KmlNode node, boolean selected) {
    if (node != null && internal != null)
      internal.setSelectedNode(node, selected);
  }

  /**
   * 使用节点对象数组作为参数
   *
   * @param nodes {@link KmlNode} 对象的数组。
   * @param selected 如果 {@code selected} 为 'true' 指定KML对象为被选中，否则设置为未选中。
   */
  public void setSelectedNodes(KmlNode[] nodes, boolean selected) {
    if (nodes != null && nodes.length > 0)
      for (KmlNode node : nodes)
        setSelectedNode(node, selected);
  }

  /**
   * 使用指定的 TimeExtent 设置关联的时间范围。
   *
   * @param time descirbe period during which the KML node is visible.
   */
  @Override
  public void setTimeInterval(TimeExtent time) {
    // A null interval is ignored and the stored one is kept.
    if (internal != null && time != null) {
      timeInterval = time;
      internal.setTimeInterval(timeInterval);
    }
  }

  /**
   * For remote layers a negative status ends initialization without calling the base class. A
   * security exception supplies its own code; anything else becomes INITIALIZATION_FAILED. Local
   * layers only forward the status.
   */
  protected void updateSpatialReferenceStatus(int status, Object objStatus) {
    if (remoteUrl) {
      if (status < 0) {
        OnStatusChangedListener.STATUS mapStatus;
        if (objStatus instanceof EsriSecurityException)
          mapStatus = OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) objStatus).getCode());
        else
          mapStatus = OnStatusChangedListener.STATUS.INITIALIZATION_FAILED;

        changeStatus(mapStatus);
        return;
      }
      else
        changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    }
    super.updateSpatialReferenceStatus(status);
  }

  /**
   * 定义KmlLayer指定的事件
   */
  enum Event {

    /**
     * 在节点被刷新后触发该事件。
     */
    END_NODE_AUTO_REFRESH("node_auto_refreshed"),
    
    /**
     *  该事件在刷新节点时触发。
     */
    BEGIN_NODE_AUTO_REFRESH("begin_node_auto_refresh");
    
    private String value;

    Event(String event) {
      this.value = event;
    }

    /**
     * Returns the string dispatchNodeRefresh matches incoming events against; changing it breaks
     * that match.
     */
    @Override
    public final String toString() {
      return value;
    }
  }

  /**
   * KML 节点刷新监听程序
   *
   */
  public interface KmlNodeEventListener {
      /**
       * 节点已开始刷新
       *
       * @param node 开始刷新的节点
       */
      void onNodeBeginRefresh(KmlNode node);

      /**
       * 节点已经结束刷新
       *
       * @param node 已刷新的节点
       */
      void onNodeEndRefresh(KmlNode node);
  }
}
