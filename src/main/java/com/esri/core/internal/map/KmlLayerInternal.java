package com.esri.core.internal.map;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.ogc.kml.KmlNode;

import org.codehaus.jackson.JsonParser;

/**
 * The Java side of a native KML layer: it opens a KML or KMZ document in the map engine, asks
 * the engine for its nodes, hit tests and selection, and receives the engine's callbacks (node
 * refreshes, spatial reference status). A handle of 0 means there is no native layer.
 */
public class KmlLayerInternal {

	/**
	 * Told when the engine refreshes a node (e.g. a network link reloads).
	 */
	public interface KmlNodeEventListener {
		void onNodeRefresh(String event, KmlNode node);
	}

	/**
	 * Told the status of the layer's spatial reference once the engine knows it.
	 */
	public interface SpatialReferenceCallback {
		void updateSpatialReferenceStatus(int status, Object obj);
	}

	private final long nativeHandle;
	private final SpatialReferenceCallback spatialReferenceCallback;
	private KmlNodeEventListener nodeEventListener;

	public KmlLayerInternal(SpatialReferenceCallback callback) {
		this.spatialReferenceCallback = callback;
		this.nativeHandle = nativeCreate();
	}

	public long getNativeHandle() {
		return nativeHandle;
	}

	public void setNodeEventListener(KmlNodeEventListener listener) {
		this.nodeEventListener = listener;
	}

	/**
	 * Opens the document at the path or URL, with the credentials' user name and password when
	 * given. True when the engine could read it.
	 */
	public boolean open(String path, UserCredentials credentials) {
		if (nativeHandle == 0L || path == null)
			return false;
		String user = credentials == null ? null : credentials.getUserName();
		String password = credentials == null ? null : credentials.getPassword();
		return nativeOpen(nativeHandle, path, user, password);
	}

	public int getRootNodeCount() {
		return nativeHandle != 0L ? nativeGetRootNodeCount(nativeHandle) : 0;
	}

	public KmlNode getRootNode(int index) {
		return nativeHandle != 0L ? nativeGetRootNode(nativeHandle, index) : null;
	}

	/**
	 * Hit tests at the screen point with the tolerance in pixels, finding at most maxCount
	 * nodes; the count found is returned and the nodes are read with getHitNode.
	 */
	public int hitTest(double x, double y, int tolerance, int maxCount) {
		return nativeHandle != 0L ? nativeHitTest(nativeHandle, x, y, tolerance, maxCount) : 0;
	}

	public KmlNode getHitNode(int index) {
		return nativeHandle != 0L ? nativeGetHitNode(nativeHandle, index) : null;
	}

	/**
	 * With true, hit tests select (highlight) what they find.
	 */
	public void setSelectionMode(boolean selectionMode) {
		if (nativeHandle != 0L)
			nativeSetSelectionMode(nativeHandle, selectionMode);
	}

	public void setSelectedNode(KmlNode node, boolean selected) {
		if (nativeHandle != 0L && node != null)
			nativeSetSelectedNode(nativeHandle, node, selected);
	}

	public void clearHighlightedNodes() {
		if (nativeHandle != 0L)
			nativeClearHighlightedNodes(nativeHandle);
	}

	public boolean isTimeAware() {
		return nativeHandle != 0L && nativeIsTimeAware(nativeHandle);
	}

	/**
	 * The time the document covers, from the engine's JSON; null when it has none.
	 */
	public TimeExtent getTimeExtent() throws Exception {
		String json = nativeHandle != 0L ? nativeGetTimeExtent(nativeHandle) : null;
		if (json == null || json.length() == 0)
			return null;
		JsonParser parser = JsonUtils.createParserFromString(json);
		try {
			parser.nextToken();
			return TimeExtent.fromJson(parser);
		} finally {
			parser.close();
		}
	}

	/**
	 * The document's time information, from the engine's JSON; null when it has none.
	 */
	public TimeInfo getTimeInfo() throws Exception {
		String json = nativeHandle != 0L ? nativeGetTimeInfo(nativeHandle) : null;
		if (json == null || json.length() == 0)
			return null;
		JsonParser parser = JsonUtils.createParserFromString(json);
		try {
			parser.nextToken();
			return TimeInfo.fromJson(parser);
		} finally {
			parser.close();
		}
	}

	/**
	 * Shows only the features of this time; null shows all.
	 */
	public void setTimeInterval(TimeExtent timeInterval) {
		if (nativeHandle != 0L)
			nativeSetTimeInterval(nativeHandle, timeInterval == null ? null : timeInterval.toJson());
	}

	/**
	 * Called by the engine when it refreshes a node.
	 */
	void onNodeRefresh(String event, KmlNode node) {
		KmlNodeEventListener listener = nodeEventListener;
		if (listener != null)
			listener.onNodeRefresh(event, node);
	}

	/**
	 * Called by the engine once the spatial reference status is known.
	 */
	void updateSpatialReferenceStatus(int status, Object obj) {
		if (spatialReferenceCallback != null)
			spatialReferenceCallback.updateSpatialReferenceStatus(status, obj);
	}

	private native long nativeCreate();

	private static native boolean nativeOpen(long handle, String path, String user,
			String password);

	private static native int nativeGetRootNodeCount(long handle);

	private static native KmlNode nativeGetRootNode(long handle, int index);

	private static native int nativeHitTest(long handle, double x, double y, int tolerance,
			int maxCount);

	private static native KmlNode nativeGetHitNode(long handle, int index);

	private static native void nativeSetSelectionMode(long handle, boolean selectionMode);

	private static native void nativeSetSelectedNode(long handle, KmlNode node, boolean selected);

	private static native void nativeClearHighlightedNodes(long handle);

	private static native boolean nativeIsTimeAware(long handle);

	private static native String nativeGetTimeExtent(long handle);

	private static native String nativeGetTimeInfo(long handle);

	private static native void nativeSetTimeInterval(long handle, String timeExtentJson);
}
