/*
 * Shows a WMS service as a dynamic map layer by asking the service for images. The constructor
 * stores the options and, if submitInit is true, queues initLayer on the pool executor. initLayer
 * reads the capabilities, either from serviceInfo or fetched over the network, and fills the
 * version, request URL, supported codes, formats, extents, layer info list and layer names.
 * getImage reads those fields to build each GetMap request, so it relies on initLayer having
 * finished. When no spatial reference was given, updateSpatialReferenceStatus can later replace
 * the SRS parameter with a supported code that matches the map.
 */
package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.wms.BoundingBox;
import com.esri.core.internal.tasks.wms.GetCapabilitiesRequest;
import com.esri.core.internal.tasks.wms.GetMapRequest;
import com.esri.core.internal.tasks.wms.GetMapTask;
import com.esri.core.internal.tasks.wms.Layer2;
import com.esri.core.internal.tasks.wms.WmsCapabilities;
import com.esri.core.internal.tasks.wms.WmsGetCapabilitiesTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class WMSLayer extends DynamicLayer {
	private String spatialRefParam;
	/**
	 * Filled in initLayer from getAllLayers(). The set keeps insertion order and drops duplicates.
	 * Its entries are read back as Strings when a matching SRS code is chosen.
	 */
	private Set supportedSRCodes = new LinkedHashSet();
	private String serviceName;
	/**
	 * True only when the constructor got a non-null spatial reference. It decides where extents
	 * come from and whether updateSpatialReferenceStatus may change spatialRefParam.
	 */
	private boolean referenceGiven;
	/**
	 * When non-null, getImage requests these layers instead of every name in layerNames.
	 */
	private String[] visibleLayers = null;
	private boolean transparent = true;
	private String[] layerNames = null;
	private String imageFormat = "image/png";
	private String version = null;
	private String[] supportedImageFormats = null;
	private boolean useSupportedSRs = true;
	private List layerInfos;

	public WMSLayer(String serviceURL) {
		this(serviceURL, null, true, null, null, true);
	}

	public WMSLayer(String serviceURL, SpatialReference spatialReference) {
		this(serviceURL, spatialReference, true, null, null, true);
	}

	public WMSLayer(String serviceURL, boolean useSupportedSRs) {
		this(serviceURL, null, useSupportedSRs, null, null, true);
	}

	public WMSLayer(String serviceURL, String[] visibleLayers) {
		this(serviceURL, null, true, visibleLayers, null, true);
	}

	/**
	 * Credentials are set before the task is submitted, so the background initLayer uses them.
	 */
	public WMSLayer(final String serviceURL,
			SpatialReference spatialReference, boolean useSupportedSRs,
			String[] visibleLayers, UserCredentials credentials,
			boolean submitInit) {
		super(serviceURL);
		this.setCredentials(credentials);
		this.visibleLayers = visibleLayers;
		this.useSupportedSRs = useSupportedSRs;
		this.setDefaultSpatialReference(spatialReference);
		if (spatialReference != null) {
			this.referenceGiven = true;
		}

		// A rejected submission is swallowed and initLayer does not run from here. With submitInit
		// false, the caller must call initLayer itself.
		if(submitInit){
			try{
				this.getPoolExecutor().submit(
					new Runnable(){
						public void run() {
							initLayer();
							
						}		
					});
			}catch (RejectedExecutionException e) {
				// the executor refused the task; the layer stays uninitialized
			}
	 	}
	}
	


	/**
	 * Walks the tree breadth-first with two queues kept in step: each Layer2 and its empty
	 * WMSLayerInfo are queued together, so every pair of polls matches. Example: root A with
	 * children B and C, where B has child D, gives [A, B, C, D], and A's subLayers is [B, C].
	 * Nested layers therefore appear both in the flat list and inside their parent.
	 */
	private List flattenLayerInfos(Layer2 aLayer) {
		if (aLayer == null) {
			return null;
		}
		List newLayerInfos = new ArrayList();

		LinkedList layerQueue = new LinkedList();
		LinkedList layerInfoQueue = new LinkedList();
		layerQueue.add(aLayer);
		layerInfoQueue.add(new WMSLayerInfo());

		while (true) {
			Layer2 poppedLayer = (Layer2) layerQueue.poll();
			if (poppedLayer == null) {
				break;
			}
			WMSLayerInfo poppedLayerInfo = (WMSLayerInfo) layerInfoQueue.poll();
			poppedLayerInfo.setName(poppedLayer.getName());
			poppedLayerInfo.setTitle(poppedLayer.getTitle());
			poppedLayerInfo.setLegendUrl(poppedLayer.getLegendUrl());
			poppedLayerInfo.setExtent(poppedLayer.getExtent());
			poppedLayerInfo.setSpatialReference(poppedLayer.getSpatialReference());
			if (poppedLayer.getSubLayers() != null && poppedLayer.getSubLayers().size() > 0) {
				List subLayerInfos = new ArrayList();
				Iterator poppedLayerItr = poppedLayer.getSubLayers().iterator();
				while (poppedLayerItr.hasNext()) {
					Layer2 nextPoppedLayerSubLayer = (Layer2) poppedLayerItr
							.next();
					// The child info is linked into the parent's list while still empty; it is
					// filled in when its Layer2 is polled later.
					WMSLayerInfo subLayerInfo = new WMSLayerInfo();
					subLayerInfos.add(subLayerInfo);
					layerQueue.add(nextPoppedLayerSubLayer);
					layerInfoQueue.add(subLayerInfo);
				}
				poppedLayerInfo.setSubLayers(subLayerInfos);
			}

			newLayerInfos.add(poppedLayerInfo);
		}
		return newLayerInfos;
	}

	@Override
	public byte[] getImage(int width, int height, Envelope extent) {
		// A null visibleLayers falls back to all named layers found by initLayer.
		GetMapRequest mapRequest = new GetMapRequest(
				getVersion(),
				this.visibleLayers != null ? this.visibleLayers : this.layerNames,
				this.spatialRefParam,
				extent,
				width,
				height,
				this.imageFormat != null ? this.imageFormat : null,
				this.transparent);
		GetMapTask mapTask = new GetMapTask(mapRequest, this.serviceName, this.credentials);
		return mapTask.fetchMap();
	}

	public String getImageFormat() {
		return this.imageFormat;
	}

	public WMSLayerInfo[] getLayers()  {
		// Returns null rather than an empty array when nothing was loaded.
		if(layerInfos == null || layerInfos.size() == 0){
			return null;
		}
		return (WMSLayerInfo[]) layerInfos.toArray(new WMSLayerInfo[0]);
	}

	public String[] getSupportedImageFormats() {
		return this.supportedImageFormats;
	}

	public SpatialReference[] getSupportedSpatialReferences() {
		return this.supportedSRs;
	}

	public String getVersion() {
		return this.version;
	}

	public String[] getVisibleLayers() {
		return this.visibleLayers;
	}

	@Override
	public void initLayer() {
		WmsCapabilities layerInfo = null;
		// The native handle is created only once, so calling initLayer again reuses it.
		if (this.nativeHandle == 0L) {

			this.nativeHandle = create();
		}

		if (this.nativeHandle == 0L) {
			changeStatus(STATUS.fromInt(-1000));
			Log.e("ArcGIS",
					"initialize fail : " + STATUS.fromInt(-1000));
			return;
		}

		try {
			//the spatial reference used in this WMSLayer must have an ID
			SpatialReference tmpSr = getDefaultSpatialReference();
			// An ID of -1 is rejected; the catch below turns this into status -1002.
			if(tmpSr!=null && tmpSr.getID()==-1){
				throw new RuntimeException("The Spatial reference has to have a valid id");
			}
			
			// Capabilities set beforehand in serviceInfo skip the network fetch.
			if (this.serviceInfo != null) {
				layerInfo = (WmsCapabilities) this.serviceInfo;
			} else {
				WmsGetCapabilitiesTask capabilitiesTask = new WmsGetCapabilitiesTask(
						new GetCapabilitiesRequest(), getUrl(),
						this.credentials);
				layerInfo = capabilitiesTask.fetchCapabilities();
			}

			this.version = layerInfo.getVersion();
			this.serviceName = layerInfo.getOnlineResource();
			// Requests go to the capabilities' online resource, or to the layer URL when that is
			// missing.
			if (this.serviceName == null) {
				this.serviceName = getUrl();
			}

			this.supportedSRCodes.addAll(layerInfo.getAllLayers());
			this.supportedImageFormats = (String[]) layerInfo.getFormats()
					.toArray(new String[0]);
			// With no spatial reference given, the spatial reference, extents and SRS parameter
			// all come from the capabilities. Otherwise the SRS code is derived from the given
			// reference, and the extent comes from the first top-level layer.
			if (!this.referenceGiven) {
				setDefaultSpatialReference(layerInfo.getSpatialReference());
				this.setFullExtent(layerInfo.getEnvelope());
				this.setInitialExtent(layerInfo.getEnvelope());
				this.spatialRefParam = layerInfo.getBoundingBox().getSrs();
			} else {
				this.spatialRefParam = BoundingBox.toSrsCode(getDefaultSpatialReference(), layerInfo.getAllLayers());
				Envelope boundingBoxEnv = layerInfo.findEnvelope((Layer2) layerInfo.getLayers().get(0),
								this.spatialRefParam, this.getDefaultSpatialReference(), this.version);
				this.setFullExtent(boundingBoxEnv);
				this.setInitialExtent(boundingBoxEnv);
			}
			// Add spatial references
			if (this.useSupportedSRs) {
				int[] spatialReferenceCodes = BoundingBox
						.toWkids(this.supportedSRCodes);
				// The array is built only for two or more codes; with zero or one, supportedSRs
				// keeps its previous value.
				if (spatialReferenceCodes != null
						&& spatialReferenceCodes.length > 1) {
					this.supportedSRs = new SpatialReference[spatialReferenceCodes.length];

					for (int i = 0; i < spatialReferenceCodes.length; ++i) {
						this.supportedSRs[i] = SpatialReference
								.create(spatialReferenceCodes[i]);
					}
				}
			}

			// With null keywords, each top-level layer tree is flattened. With non-empty keywords,
			// each entry becomes one info holding only name, title and legend URL. With an empty
			// list, layerInfos stays unchanged.
			if (layerInfo.getKeywords() == null) {
				Iterator i = layerInfo.getLayers().iterator();
				while (i.hasNext()) {
					Layer2 topLayer = (Layer2) i.next();
					if (this.layerInfos == null) {
						this.layerInfos = new LinkedList();
					}

					List topLayerFlat = flattenLayerInfos(topLayer);
					this.layerInfos.addAll(topLayerFlat);
				}
			} else if (layerInfo.getKeywords().size() > 0) {
				this.layerInfos = new ArrayList();
				Iterator i = layerInfo.getKeywords().iterator();
				while (i.hasNext()) {
					Layer2 topLayer = (Layer2) i.next();
					WMSLayerInfo info = new WMSLayerInfo();
					info.setName(topLayer.getName());
					info.setTitle(topLayer.getTitle());
					info.setLegendUrl(topLayer.getLegendUrl());
					this.layerInfos.add(info);
				}
			}

			// Collects the non-null names from every level of the flattened list; layers without a
			// name are skipped.
			if (this.layerInfos != null && this.layerInfos.size() > 0) {
				List names = new ArrayList();
				Iterator i = this.layerInfos.iterator();
				while (i.hasNext()) {
					WMSLayerInfo info = (WMSLayerInfo) i.next();
					if (info.getName() != null) {
						names.add(info.getName());
					}
				}

				this.layerNames = (String[]) names.toArray(new String[0]);
			}
			// The superclass initialization is reached only if every step above succeeded.
			super.initLayer();
		} catch (Exception e) {
			// A security exception reports its own code as the status; any other exception reports
			// -1002.
			Log.e("ArcGIS", "url =" + getUrl(), e);

			if (e instanceof EsriSecurityException) {
				changeStatus(STATUS.fromInt(((EsriSecurityException) e)
						.getCode()));
			} else {
				changeStatus(STATUS.fromInt(-1002));
			}
		}
	}

	public boolean isTransparent() {
		return this.transparent;
	}
	public void setImageFormat(String aImageFormat) {
		this.imageFormat = aImageFormat;
	}
	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public void setVisibleLayer(String[] layerName) {
		this.visibleLayers = layerName;
	}
	
	@Override
	public void updateSpatialReferenceStatus(int status) {
		// Only runs when no spatial reference was given and the status is 2. The first supported
		// code, in insertion order, that matches the map's latest WKID wins, and its original
		// string is kept. If that WKID is 3857, codes 3857, 3785, 102100 and 102113 all count as
		// matches. Example: codes parsing to 4326 and then 102100 with a 3857 map select the
		// second string.
		if (!this.referenceGiven && status == 2 && this.supportedSRCodes != null) {
			boolean foundSr = false;
			Iterator it = this.supportedSRCodes.iterator();
			while(it.hasNext()){
				String curCodeStr = (String)it.next();
				int curCode = BoundingBox.parseWkid(curCodeStr);
				int wkid3857 = 3857;
				int latestWKID = getSpatialReference().getLatestID();
				if(latestWKID == wkid3857){
					if(curCode == wkid3857 || curCode == 3785 || curCode == 102100 || curCode == 102113){
						foundSr = true;
						spatialRefParam = curCodeStr;
						break;
					}
				}else if(curCode  == latestWKID){
					foundSr = true;
					spatialRefParam = curCodeStr;
					break;
				}
			}
			// With no supported code matching, the code is built from the map's spatial reference
			// alone.
			if(!foundSr){
				spatialRefParam = BoundingBox.toSrsCode(getSpatialReference(), null);
			}
		}
		// The superclass is notified for every status, whether or not the parameter changed.
		super.updateSpatialReferenceStatus(status);
	}	
	
}
