package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceCapabilities;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.legend.LegendTask;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.ags.ExportMapInput;
import com.esri.core.internal.tasks.ags.ExportMapTask;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.Field;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.TimeOptions;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class ArcGISDynamicMapServiceLayer extends DynamicLayer implements
		TimeAwareLayer {
	/**
	 * Contains all the layers available from the mapservice.
	 * */
	private ArcGISLayerInfo[] allLayers = null;

	/**
	 * Captures the capabilities of a MapService.
	 * */
	private MapServiceCapabilities capabilities = null;

	/**
	 * Contains a list of map layer info. This should be helpful in building the
	 * layer tree.
	 * */
	private ArcGISLayerInfo[] layers = null;

	/**
	 * A map of Definition Expressions keyed by layer id.
	 * */
	Map layerDefinitions = null;

	/**
	 * The ids of the layers in this map service layer that should be made
	 * visible.
	 * */
	int[] layerIds;

	/**
	 * The ids of the layers that are excluded from the legend.
	 * */
	int[] excludedLayerIds;

	/**
	 * Time options keyed by layer id.
	 */
	private Map timeOptions = new HashMap();
	/**
	 * Indicate if the map service supports dynamic layers.
	 * */
	private boolean dynamicLayersSupported = false;
	/**
	 * An array of DynamicLayerInfos which describe the settings
	 * (DrawingOptions) for each dynamically created layer
	 * */
	private List dynamicLayerInfos = new ArrayList();
	/**
	 * Holds the drawing options for layers.
	 * */
	private final Map drawingOptions = new HashMap();

	Map layerServiceInfos = Collections.synchronizedMap(new HashMap());

	public ArcGISDynamicMapServiceLayer(String url) {
		this(url, null, null, true);
	}

	public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers) {
		this(url, visibleLayers, null, true);
	}

	public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers,
			UserCredentials credentials) {
		this(url, visibleLayers, null, credentials);
	}

	public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers,
			UserCredentials credentials, boolean background) {
		this(url, visibleLayers, null, credentials, background);
	}

	/**
	 * Constructs a dynamic layer from a map server.
	 * 
	 * @param url
	 *            URL to the map server.
	 * @param visibleLayers
	 *            the indices of the top-level layers in this map service layer
	 *            that should be made visible.
	 * @param drawingOptions
	 *            the drawing options for the layer
	 * @param credentials
	 *            the credential to access secure service
	 */
	public ArcGISDynamicMapServiceLayer(final String url, int[] visibleLayers,
			Map drawingOptions, UserCredentials credentials) {
		super(url);
		// Sorted in place because createLayerInfo looks ids up with Arrays.binarySearch; the
		// caller's array is reordered too.
		if (visibleLayers != null)
			Arrays.sort(visibleLayers);
		this.layerIds = visibleLayers;
		if (drawingOptions != null) {
			this.drawingOptions.putAll(drawingOptions);
		}
		this.setCredentials(credentials);
		try {
			// Initialization always runs on the service executor. If submission is rejected, the
			// layer stays uninitialized and no status change is raised here.
			getServiceExecutor().submit(new Runnable() {
				@Override
				public void run() {
					initLayer();
				}
			});
		} catch (RejectedExecutionException e) {
			// a rejected initialization is ignored
		}
	}

	/**
	 * Constructs a dynamic layer from a map server.
	 * 
	 * @param url
	 *            URL to the map server.
	 * @param layerIds
	 *            the ids of the layers in this map service layer that should
	 *            be made visible.
	 * 
	 * @param excludedLayerIds
	 *            the ids of the layers in this map service layer that should
	 *            be excluded from the legend.
	 * 
	 * @param credentials
	 *            the credential to access secure service
	 * 
	 * @param background
	 *            if true, will initialize layer in background
	 * */
	public ArcGISDynamicMapServiceLayer(final String url, int[] layerIds,
			int[] excludedLayerIds, UserCredentials credentials,
			boolean background) {
		super(url);
		if (layerIds != null) {
			// Sorted in place for the binary searches in createLayerInfo; the caller's array is
			// reordered.
			Arrays.sort(layerIds);
		}
		this.layerIds = layerIds;
		this.credentials = credentials;
		if (excludedLayerIds != null) {
			// Must stay sorted for the binary search that sets showLegend.
			Arrays.sort(excludedLayerIds);
			this.excludedLayerIds = excludedLayerIds;
		}
		// When background is false, initLayer is not started here, so the caller has to run it.
		if (background) {
			try {
				getPoolExecutor().submit(new Runnable() {
					public void run() {
						initLayer();
					}
				});
			} catch (RejectedExecutionException e) {
				// a rejected initialization is ignored
			}
		}
	}

	/**
	 * Creates an ArcGISLayerInfo object from LayerServiceInfo object provided
	 * above.
	 * */
	static ArcGISLayerInfo createLayerInfo(LayerServiceInfo lsi,
			ArcGISLayerInfo parentLayerInfo, int[] allVisibleLayerIds,
			int[] allExcludedLayerIds) {
		ArcGISLayerInfo layerInfo = new ArcGISLayerInfo(lsi.getName(),
				lsi.getId());
		layerInfo.setMinScale(lsi.getMinScale());
		layerInfo.setMaxScale(lsi.getMaxScale());
		// A null or empty id list falls back to the service's default visibility. Otherwise only
		// listed ids are visible. For example, with ids {2, 5}, layer 3 is hidden even if it is
		// visible by default.
		layerInfo.visible = allVisibleLayerIds != null
				&& allVisibleLayerIds.length > 0 ? Arrays.binarySearch(
				allVisibleLayerIds, layerInfo.id) >= 0 : lsi
				.isDefaultVisibility();
		// Every layer shows in the legend unless its id is in the sorted excluded list.
		layerInfo.showLegend = allExcludedLayerIds == null
				|| allExcludedLayerIds.length <= 0
				|| Arrays.binarySearch(allExcludedLayerIds, layerInfo.id) < 0;

		// Adds a layer info to its parent as a sub layer if a parent was
		// provided.
		if (parentLayerInfo != null)
			parentLayerInfo.addLayer(layerInfo);

		// Stores the layer info's layer service info for later use.
		layerInfo.layerServiceInfo = lsi;

		return layerInfo;
	}

	/**
	 * Checks if a layer id is visible.
	 * 
	 * @param layerId
	 *            a layer id
	 * @return the visibility of the layer with that id, or true if no such
	 *         layer is known
	 */
	private boolean isLayerVisible(int layerId) {
		// Ids not found in allLayers count as visible, so their dynamic layer infos are still
		// sent.
		for (ArcGISLayerInfo pli : allLayers) {
			if (pli.getId() == layerId)
				return pli.isVisible();
		}
		return true;
	}

	private boolean isLayerInfoVisible(ArcGISLayerInfo pli) {
		if (pli.getParentLayer() != null) {
			// A layer counts as visible only if it and every ancestor are visible. For example, a
			// visible leaf under a hidden group is treated as hidden.
			return pli.visible & isLayerInfoVisible(pli.getParentLayer());
		}
		return pli.visible;
	}

	private boolean legendRetrieved;

	/**
	 * Any failure while fetching legends is reported as false, so retrieveLegendInfo can try again
	 * later.
	 */
	static boolean fetchLegend(MapServiceInfo mapServiceInfo,
			ArcGISLayerInfo[] pLayers, UserCredentials credentials) {
		boolean bResult = false;
		try {
			LegendTask task = new LegendTask(pLayers, mapServiceInfo.getUrl(),
					credentials);
			bResult = task.fetchLegends();
		} catch (Exception ex) {
		}
		return bResult;
	}

	/**
	 * Builds the layer tree in two passes because a child may be listed before its parent. A
	 * negative parent id marks a top-level layer. A child whose parent id is not in the list gets
	 * no parent and is not added to the top-level list. With duplicate ids, the later info wins
	 * the parent lookup.
	 */
	static ArcGISLayerInfo[] buildLayerInfos(
			LayerServiceInfo[] layerServiceInfos,
			ArrayList<ArcGISLayerInfo> topLevelLayerInfos,
			int[] allVisibleLayerIds, int[] allExcludedLayerIds) {
		ArrayList<ArcGISLayerInfo> allLayerInfos = new ArrayList<ArcGISLayerInfo>();
		Map<Integer, ArcGISLayerInfo> map = new LinkedHashMap<Integer, ArcGISLayerInfo>();
		Map<ArcGISLayerInfo, Integer> lldmap = new LinkedHashMap<ArcGISLayerInfo, Integer>();
		ArcGISLayerInfo layerInfo = null;
		for (LayerServiceInfo lsi : layerServiceInfos) {
			layerInfo = createLayerInfo(lsi, null, allVisibleLayerIds,
					allExcludedLayerIds);
			map.put(lsi.getId(), layerInfo);
			allLayerInfos.add(layerInfo);

			if (lsi.getParentLayerId() >= 0)
				lldmap.put(layerInfo, lsi.getParentLayerId());
			else
				topLevelLayerInfos.add(layerInfo);
		}
		// Parents are linked here rather than in createLayerInfo, because the first pass passes a
		// null parent.
		for (Map.Entry<ArcGISLayerInfo, Integer> entry : lldmap.entrySet()) {
			if (entry.getKey() != null) {
				ArcGISLayerInfo parent = map.get(entry.getValue());
				if (parent != null) {
					ArcGISLayerInfo l = entry.getKey();
					parent.addLayer(l);
					l.parentLayer = parent;
				}
			}
		}
		return allLayerInfos.toArray(new ArcGISLayerInfo[0]);
	}

	/**
	 * Applies the drawing options, definition expressions and time options to
	 * the dynamic layer infos of the visible layers.
	 * 
	 * @return A list of dynamic layer infos that can be sent to the map service
	 *         as part of the request to draw the map.
	 */
	private List createHandler() {
		List handler = new ArrayList();
		// Settings are written onto the shared DynamicLayerInfo objects, so they stay on them in
		// later calls even after an entry is removed from the maps.
		for (DynamicLayerInfo mli : (List<DynamicLayerInfo>) dynamicLayerInfos) {
			int layerId = mli.getId();
			// Only visible layers are sent to the map service.
			if (isLayerVisible(layerId)) {
				if (drawingOptions != null) {
					DrawingInfo mdi = (DrawingInfo) drawingOptions
							.get(layerId);
					if (mdi != null)
						mli.setDrawingInfo(mdi);
				}
				if (layerDefinitions != null) {
					String sExpression = (String) layerDefinitions.get(layerId);
					// An empty expression is skipped and does not clear an expression already set
					// on the info.
					if (sExpression != null && sExpression.length() > 0)
						mli.setDefinitionExpression(sExpression);
				}
				if (timeOptions != null) {
					TimeOptions option = (TimeOptions) timeOptions.get(layerId);
					if (option != null)
						mli.setLayerTimeOptions(option);
				}
				handler.add(mli);
			}

		}
		return handler;
	}

	void setLayerInfos(LayerServiceInfo[] layerServiceInfos) {
		if (layerServiceInfos != null) {
			ArrayList<ArcGISLayerInfo> topLevelLayerInfos = new ArrayList<ArcGISLayerInfo>();
			allLayers = buildLayerInfos(layerServiceInfos,
					topLevelLayerInfos, layerIds, excludedLayerIds);
			// When the service reports no layer infos, allLayers keeps its previous value and only
			// the top-level array is emptied.
			layers = topLevelLayerInfos.toArray(new ArcGISLayerInfo[0]);
		} else
			layers = new ArcGISLayerInfo[0];
	}

	/**
	 * Gets the map image for the specified extent.
	 * 
	 * @param width
	 *            width of the image
	 * @param height
	 *            height of the image
	 * @param extent
	 *            an envelope in the map's spatial reference
	 * @param infos
	 *            the layer infos whose hidden leaf layers are listed in the
	 *            request
	 * 
	 * @return the image in byte array
	 * 
	 * @see #getImage(int, int, Envelope)
	 * */
	byte[] exportMap(int width, int height, Envelope extent,
			ArcGISLayerInfo[] infos) {
		byte[] mapImage = null;
		ExportMapInput expMapInput = new ExportMapInput(extent,
				getSpatialReference(), width, height);
		expMapInput.setLayerDefs(getLayerDefinitions());
		expMapInput.setWrapAround(isWrapAroundEnabled());
		expMapInput.setCenterMeridian(getCenterMeridan());
		expMapInput.setCrossDateline(isCrossDateline());
		// Dynamic layers are sent only after initialization with service support, because
		// isDynamicLayersSupported returns false before that.
		if (isDynamicLayersSupported() && dynamicLayerInfos != null) {
			expMapInput.setDynamicLayers(createHandler());
		}
		ExportMapTask task = new ExportMapTask(expMapInput, getUrl(),
				getCredentials());
		// Lists the ids of leaf layers hidden directly or through an ancestor, comma separated.
		// For example, hidden leaves 3 and 7 give "3,7"; if none are hidden, the string is empty.
		if (infos != null && infos.length > 0) {
			StringBuilder b = new StringBuilder();
			boolean appended = false;
			for (ArcGISLayerInfo li : infos) {
				if ((li.getLayers() == null || li.getLayers().length <= 0)
						&& !isLayerInfoVisible(li)) {
					if (appended)
						b.append(',');
					else
						appended = true;
					b.append(li.id);
				}
			}
			expMapInput.setLayers(b.toString());
		}
		expMapInput.setDpi(getDpi());
		expMapInput.setImageSpatialReference(getSpatialReference());
		// Per-layer time options and the time interval are sent only when initialization produced
		// a TimeInfo.
		if (isTimeAware()) {
			expMapInput.setLayerTimeOptions(timeOptions);
			if (timeInterval != null) {
				expMapInput.setTimeExtent(timeInterval);
			}
		}

		mapImage = task.export();
		return mapImage;
	}

	public List createDynamicLayerInfos() {
		List dynamicInfos = new ArrayList();

		if (this.dynamicLayersSupported) {
			// Explicit visible ids take precedence. Otherwise only layers visible in the built
			// tree are used. The result is empty when dynamic layers are unsupported. The field is
			// read directly rather than through isDynamicLayersSupported, so this works inside
			// initLayer before initialization completes.
			if (this.layerIds != null && this.layerIds.length > 0) {
				for (int id : this.layerIds) {
					DynamicLayerInfo dli = new DynamicLayerInfo(id);
					dynamicInfos.add(dli);
				}
			} else {
				if (this.allLayers != null && this.allLayers.length > 0) {
					for (ArcGISLayerInfo pli : this.allLayers) {
						if (pli.isVisible()) {
							DynamicLayerInfo dli = new DynamicLayerInfo(
									pli.getId());
							dynamicInfos.add(dli);
						}
					}
				}
			}
		}
		return dynamicInfos;
	}

	/**
	 * @deprecated Use {@link #createPopupInfo(int, CallbackListener)} for
	 *             asynchronous behavior.
	 */
	@Deprecated
	public ArcGISPopupInfo createPopupInfo(int layerId) {

		// This calls the overridden getPopupInfo, which may block on a network fetch.
		ArcGISPopupInfo layerPopupInfo = getPopupInfo(layerId);
		if (null == layerPopupInfo) {

			layerPopupInfo = new ArcGISPopupInfo(new PopupInfo());
			try {
				layerPopupInfo.fetchLayerInfo(this.getUrl() + "/" + layerId,
						this.credentials);
				LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
				for (Field f : layerPopupInfo.layerServiceInfo.getFields()) {
					PopupFieldInfo pInfo = new PopupFieldInfo();
					pInfo.setFieldName(f.getName());
					pInfo.setLabel(f.getAlias());
					fieldInfos.put(f.getName(), pInfo);
				}
				layerPopupInfo.setFieldInfos(fieldInfos);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
			}

		}
		return layerPopupInfo;
	}

	/**
	 * Fetches a popupInfo of the layer and returns an object of
	 * ArcGISPopupInfo.
	 * 
	 * @param layerId
	 *            ID for the sub-layer.
	 * @return Future<ArcGISPopupInfo>
	 */
	public Future<ArcGISPopupInfo> fetchPopupInfo(final int layerId,
			final CallbackListener<ArcGISPopupInfo> callbackListener) {

		// Returns null when the base layer has no popup info for this id; unlike createPopupInfo,
		// it never creates one.
		Future<ArcGISPopupInfo> future = SharedExecutors.fixedPool
				.submit(new Callable<ArcGISPopupInfo>() {

					@Override
					public ArcGISPopupInfo call() throws IOException,
							ClassNotFoundException, IllegalAccessException,
							InstantiationException, InterruptedException,
							NoSuchMethodException, InvocationTargetException {
						ArcGISPopupInfo layerPopupInfo = ArcGISDynamicMapServiceLayer.super
								.getPopupInfo(layerId);
						try {
							// The task stops before any network request if it was cancelled while
							// queued.
							if (Thread.currentThread().isInterrupted()) {
								throw new InterruptedException();
							}

							if (layerPopupInfo != null
									&& layerPopupInfo.layerServiceInfo == null) {
								layerPopupInfo.layerServiceInfo = (LayerServiceInfo) layerServiceInfos
										.get(layerId);
								// fetch the layer service info from the
								// sub-layer's url when it is not cached
								LayerServiceInfo lsInfo = layerPopupInfo.layerServiceInfo;
								if (lsInfo == null) {
									LayerServiceInfoTask task = new LayerServiceInfoTask(
											getUrl() + "/" + layerId,
											credentials);
									lsInfo = task.execute();
									layerPopupInfo.layerServiceInfo = lsInfo;
									// The fetched info is cached by layer id. A null result is
									// cached as null, so a later call fetches again.
									layerServiceInfos.put(layerId, lsInfo);
								}
							}
						} catch (Exception e) {
							layerPopupInfo = null;
							if (callbackListener != null) {
								callbackListener.onError(e);
							}
							throw e;
						} finally {
							if (callbackListener != null) {
								callbackListener.onCallback(layerPopupInfo);
							}
						}

						return layerPopupInfo;
					}
				});
		return future;
	}

	/**
	 * Creates the popup info of a sub-layer asynchronously, fetching the
	 * layer service info when it is not cached.
	 * 
	 * @param layerId
	 *            ID for the sub-layer.
	 * @return Future<ArcGISPopupInfo>
	 */
	public Future<ArcGISPopupInfo> createPopupInfo(final int layerId,
			final CallbackListener<ArcGISPopupInfo> callbackListener) {

		Future<ArcGISPopupInfo> future = SharedExecutors.fixedPool
				.submit(new Callable<ArcGISPopupInfo>() {

					@Override
					public ArcGISPopupInfo call() throws IOException,
							ClassNotFoundException, IllegalAccessException,
							InstantiationException, InterruptedException,
							NoSuchMethodException, InvocationTargetException {
						ArcGISPopupInfo layerPopupInfo = ArcGISDynamicMapServiceLayer.super
								.getPopupInfo(layerId);
						try {
							if (Thread.currentThread().isInterrupted()) {
								throw new InterruptedException();
							}
							// When the base layer has no popup info, a new one is built. Field
							// infos are filled only when the layer service info was fetched here.
							if (layerPopupInfo == null) {
								layerPopupInfo = new ArcGISPopupInfo(
										new PopupInfo());
								layerPopupInfo.layerServiceInfo = (LayerServiceInfo) layerServiceInfos
										.get(layerId);
								// fetch the layer service info from the
								// sub-layer's url when it is not cached
								LayerServiceInfo lsInfo = layerPopupInfo.layerServiceInfo;
								if (lsInfo == null) {
									LayerServiceInfoTask task = new LayerServiceInfoTask(
											getUrl() + "/" + layerId,
											credentials);
									lsInfo = task.execute();
									layerPopupInfo.layerServiceInfo = lsInfo;
									if (lsInfo != null) {
										LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
										for (Field f : lsInfo.getFields()) {
											PopupFieldInfo pInfo = new PopupFieldInfo();
											pInfo.setFieldName(f.getName());
											pInfo.setLabel(f.getAlias());
											fieldInfos.put(f.getName(), pInfo);
										}
										layerPopupInfo.setFieldInfos(fieldInfos);
									}
									layerServiceInfos.put(layerId, lsInfo);
								}
							} else {
								// An existing popup info gets its layer service info from the
								// cache, or from the sub-layer's URL, but its field infos are left
								// unchanged.
								if (layerPopupInfo.layerServiceInfo == null) {
									layerPopupInfo.layerServiceInfo = (LayerServiceInfo) layerServiceInfos
											.get(layerId);
									if (layerPopupInfo.layerServiceInfo == null) {
										LayerServiceInfoTask task = new LayerServiceInfoTask(
											getUrl() + "/" + layerId,
											credentials);
										layerPopupInfo.layerServiceInfo = task.execute();
										layerServiceInfos.put(layerId,
												layerPopupInfo.layerServiceInfo);
									}
									
								}
							}
						} catch (Exception e) {
							layerPopupInfo = null;
							if (callbackListener != null) {
								callbackListener.onError(e);
							}
							throw e;
						} finally {
							if (callbackListener != null) {
								callbackListener.onCallback(layerPopupInfo);
							}
						}

						return layerPopupInfo;
					}
				});
		return future;
	}

	/**
	 * Gets the layer service information of a sub-layer asynchronously.
	 * 
	 * @param layerId
	 *            ID for the sub-layer.
	 * @param callbackListener
	 *            Results callback listener which has the LayerServiceInfo
	 * @return Future<LayerServiceInfo>
	 */
	public Future fetchLayerServiceInfo(final int layerId,
			final CallbackListener<LayerServiceInfo> callbackListener) {
		return SharedExecutors.fixedPool.submit(
				new Callable<LayerServiceInfo>() {

					@Override
					public LayerServiceInfo call() throws IOException,
							ClassNotFoundException, IllegalAccessException,
							InstantiationException, InterruptedException,
							NoSuchMethodException, InvocationTargetException {
						// The cache is checked first, so a cached entry causes no request.
						LayerServiceInfo layerInfo = (LayerServiceInfo) layerServiceInfos
								.get(layerId);
						try {
							if (Thread.currentThread().isInterrupted()) {
								throw new InterruptedException();
							}
							if (layerInfo == null) {
								// fetch the layer service info from the
								// sub-layer's url
								LayerServiceInfoTask task = new LayerServiceInfoTask(
										getUrl() + "/" + layerId, credentials);
								layerInfo = task.execute();
								layerServiceInfos.put(layerId, layerInfo);
							}
						} catch (Exception e) {
							layerInfo = null;
							if (callbackListener != null) {
								callbackListener.onError(e);
							}
							throw e;
						} finally {
							if (callbackListener != null) {
								callbackListener.onCallback(layerInfo);
							}
						}
						return layerInfo;
					}
				});
	}

	/**
	 * Gets the layer service information
	 * 
	 * @param layerId
	 *            ID for the sub-layer.
	 * @return LayerServiceInfo
	 */
	public LayerServiceInfo getLayerServiceInfo(int layerId) {
		// A null map means nothing is cached, and the result is null.
		if(this.layerServiceInfos == null)
			return null;
		return (LayerServiceInfo) this.layerServiceInfos.get(layerId);
	}

	/**
	 * Returns all the layers in the dynamic map service layer.
	 * */
	public ArcGISLayerInfo[] getAllLayers() {
		return allLayers;
	}

	/**
	 * Gets the capabilities of the layer.
	 * */
	public MapServiceCapabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Gets drawing options for all available renderers.
	 * */
	public Map getDrawingOptions() {
		return drawingOptions;
	}

	/**
	 * Gets the dynamic layer infos used when drawing the map.
	 * 
	 * @return List<DynamicLayerInfo>
	 */
	public List getDynamicLayerInfos() {
		return this.dynamicLayerInfos;
	}

	/**
	 * Gets the map image for the specified extent.
	 * 
	 * @param width
	 *            Width of the image
	 * @param height
	 *            Height of the image
	 * @param extent
	 *            Envelope that define what portion of the map view to be drawn.
	 *            The Envelope will have the same spatial reference as the map
	 *            view.
	 * @return The image in byte array format.
	 */
	@Override
	public byte[] getImage(int width, int height, Envelope extent) {
		// The whole tree is passed so that hidden leaves at any depth are found.
		return exportMap(width, height, extent, this.getAllLayers());
	}

	/**
	 * Use this method to get a map of definition expressions for the map layer.
	 * 
	 * @return the layerDefinitions Returns the layerDefinitions list.
	 */
	public Map getLayerDefinitions() {
		return layerDefinitions;
	}

	/**
	 * Gets an array of layer infos. This should help in building the layer
	 * tree.
	 * */
	public ArcGISLayerInfo[] getLayers() {
		return layers;
	}

	/**
	 * Gets the map service associated with this layer.
	 * 
	 * @return the mapServiceInfo Returns the mapServiceInfo. Returns null if
	 *         serviceInfo is not instance of MapServiceInfo
	 * */
	public MapServiceInfo getMapServiceInfo() {
		if (serviceInfo instanceof MapServiceInfo)
			return (MapServiceInfo) serviceInfo;
		else
			return null;
	}

	/**
	 * Get the popup info for the layer at the specified layer ID.
	 * 
	 * 
	 * @deprecated Use createPopupInfo(int, CallbackListener) API for
	 * asynchronous behavior.
	 */
	@Override
	@Deprecated
	public ArcGISPopupInfo getPopupInfo(int layerId) {
		ArcGISPopupInfo pInfo = super.getPopupInfo(layerId);
		// The layer info is fetched on demand on the calling thread. Failures are only logged.
		if (pInfo != null && pInfo.layerServiceInfo == null) {
			// we need to call the layerUrl associated with popupInfo to get
			// layer service info
			try {
				pInfo.fetchLayerInfo(pInfo.layerUrl, this.credentials);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
			}
		}
		return pInfo;
	}

	/**
	 * Returns the query url set on the layer. If none is set, it returns
	 * "getUrl()/layerId" if the map service has a layer with that id and no
	 * sub-layers. Otherwise, it returns null.
	 * 
	 * @param layerId
	 *            layer id
	 * @return the query url or null
	 */
	@Override
	public final String getQueryUrl(int layerId) {
		String queryUrl = super.getQueryUrl(layerId);
		if (queryUrl != null)
			return queryUrl;
		MapServiceInfo serviceInfo = this.getMapServiceInfo();
		if (serviceInfo != null) {
			LayerServiceInfo[] layerInfos = serviceInfo
					.getMapServiceLayerInfos();
			if (layerInfos != null) {
				for (LayerServiceInfo layerInfo : layerInfos) {
					if (layerInfo.getId() == layerId) {
						// Only layers without sub-layers get a derived URL. For example, leaf 2 of
						// ".../MapServer" gives ".../MapServer/2", while a group layer yields
						// null.
						if (layerInfo.getSubLayerIds() == null
								|| layerInfo.getSubLayerIds() != null
								&& layerInfo.getSubLayerIds()
										.size() == 0) {
							return this.getUrl() + "/" + layerId;
						}
					}
				}
			}
		}
		return queryUrl;
	}

	/**
	 * Convenience method that returns the TimeExtent from the TimeInfo object.
	 * 
	 * @return the TimeExtent if available or null if this layer is not
	 *         TimeAware.
	 * @see #getTimeInfo()
	 */
	@Override
	public TimeExtent getTimeExtent() {

		if (isTimeAware()) {
			return timeInfo.getTimeExtent();
		}
		return null;
	}

	/**
	 * Returns the {@link TimeInfo} obtained from the service or null if none is
	 * available.
	 * 
	 * @see #isTimeAware()
	 */
	@Override
	public TimeInfo getTimeInfo() {
		return this.timeInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TimeExtent getTimeInterval() {
		return this.timeInterval;

	}

	/**
	 * Map of TimeOptions keyed by layer id, used when exporting the map image.
	 */
	public Map getTimeOptions() {
		return timeOptions;
	}

	@Override
	public void initLayer() {

		// The native handle is created once. If creation fails, initialization stops before any
		// request is made.
		if (nativeHandle == 0) {
			nativeHandle = create();
		}
		if (nativeHandle == 0) {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
			Log.e("ArcGIS", "initialize fail : "
					+ OnStatusChangedListener.STATUS.fromInt(-1000));
			return;
		}
		try {

			MapServiceInfo mapServiceInfo = null;
			// A service info that is already set is reused and assumed to be a MapServiceInfo, so
			// no request is made.
			if (this.serviceInfo != null) {
				mapServiceInfo = (MapServiceInfo) this.serviceInfo;
			} else {
				MapServiceInfoTask task = new MapServiceInfoTask(
						getUrl(), credentials);
				mapServiceInfo = task.execute();
			}

			if (this.serviceInfo == null) {
				this.serviceInfo = mapServiceInfo;
			}
			// Reaching the catch below turns a missing service info into a failed status.
			if (mapServiceInfo == null)
				throw new Exception(
						"layer initialization failed due to invalid URL or credential");

			// A name that is already set is kept.
			if (getName() == null || getName().length() <= 0) {
				setName(mapServiceInfo.getMapName());
			}
			capabilities = mapServiceInfo.getCapabilities();
			setFullExtent(mapServiceInfo.getFullExtent());
			setDefaultSpatialReference(mapServiceInfo.getSpatialReference());
			// Must run before createDynamicLayerInfos, which reads allLayers when no visible ids
			// were given.
			setLayerInfos(mapServiceInfo.getMapServiceLayerInfos());
			this.dynamicLayersSupported = mapServiceInfo
					.isDynamicLayersSupported();
			// Dynamic layer infos are built only when none were set, so infos supplied earlier are
			// kept.
			if (this.dynamicLayersSupported && this.dynamicLayerInfos.isEmpty())
				this.dynamicLayerInfos.addAll(createDynamicLayerInfos());
			// get the min max scale
			initializeMinMaxScale(mapServiceInfo.getMinScale(),
					mapServiceInfo.getMaxScale());
			// A preset initial extent is taken as WGS 84 (4326) and projected to the service's
			// spatial reference. This needs setDefaultSpatialReference to have run first.
			setInitialExtent(getInitialExtent() == null ? mapServiceInfo
					.getInitialExtent() : (Envelope) (GeometryEngine.project(
					getInitialExtent(), SpatialReference.create(4326),
					getDefaultSpatialReference())));
			this.timeInfo = mapServiceInfo.getTimeInfo();
			// Runs last so that every field above is set before the base class completes
			// initialization.
			super.initLayer();
		} catch (Exception e) {
			Log.e("ArcGIS", "url =" + getUrl(), e);
			// A security failure reports its own code as the status; every other failure maps to
			// one fixed status.
			if (e instanceof EsriSecurityException) {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(((EsriSecurityException) e).getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1002));
			}
		}

	}

	/**
	 * Indicates whether the layer supports dynamic layers.
	 * 
	 * @return true if the layer is initialized and it is supported, false
	 *         otherwise.
	 */
	public boolean isDynamicLayersSupported() {
		// Returns false before initialization even if the service info said dynamic layers are
		// supported.
		return isInitialized() ? this.dynamicLayersSupported : false;
	}

	/**
	 * Indicates if the layer is initialized and the time-info is available to
	 * enable time aware functionality
	 * 
	 * @see TimeAwareLayer isTimeAware
	 */
	@Override
	public boolean isTimeAware() {
		return isInitialized() && this.timeInfo != null;
	}

	public boolean retrieveLegendInfo() {
		// A successful legend fetch happens only once; a false result is retried on the next call.
		if (legendRetrieved != true && isShowLegend()) {
			legendRetrieved = fetchLegend((MapServiceInfo) serviceInfo,
					allLayers, this.getCredentials());
		}
		return legendRetrieved;
	}

	/**
	 * Sets drawing options for layers on the MapService. A null or empty map
	 * clears the drawing options.
	 * 
	 * @param drawingOptions
	 *            Map of the drawing options.
	 * 
	 * */
	public void setDrawingOptions(Map drawingOptions) {
		// A non-empty map is merged into the existing options, and its keys overwrite earlier
		// ones; it does not replace them.
		if (drawingOptions != null && !drawingOptions.isEmpty()) {
			this.drawingOptions.putAll(drawingOptions);
		} else
			this.drawingOptions.clear();
	}

	/**
	 * Sets the dynamic layer infos used when drawing the map. A null or empty
	 * list clears the current dynamic layer infos.
	 * 
	 * @param dynamicLayerInfos
	 *            the dynamicLayerInfos to set
	 */
	public void setDynamicLayerInfos(List dynamicLayerInfos) {
		// A null or empty list clears the current list in place. Any other list becomes the stored
		// list itself.
		if (dynamicLayerInfos == null || dynamicLayerInfos.isEmpty()) {
			if (this.dynamicLayerInfos != null) {
				this.dynamicLayerInfos.clear();
				return;
			}
		}
		this.dynamicLayerInfos = dynamicLayerInfos;
	}

	/**
	 * Sets sql query based on the layer id. Definition query will be applied to
	 * each layer in the service by the layer id.
	 * 
	 * @param layerDefs
	 *            the layer definitions to set
	 */

	public void setLayerDefinitions(Map layerDefs) {
		this.layerDefinitions = layerDefs;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void setTimeInterval(TimeExtent interval) {
		this.timeInterval = interval;
		// The refresh makes the next image export use the new interval.
		refresh();

	}

	/**
	 * Sets time options keyed by layer Id. A null or empty map clears the
	 * time options.
	 * 
	 * @param options
	 *            for layers keyed by layer Id
	 */
	public void setTimeOptions(Map options) {
		// A non-empty map is merged into the existing options by layer id; it does not replace
		// them.
		if (options != null && !options.isEmpty()) {
			this.timeOptions.putAll(options);
		} else
			this.timeOptions.clear();
	}

	private TimeExtent timeInterval;

	private TimeInfo timeInfo;
}
