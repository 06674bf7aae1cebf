/*
 * Fetches a map service's "/legend" resource and attaches decoded legend images to matching layer
 * infos. fetchLegends indexes the given infos by ID and then streams the reply. For each layer's
 * legend array it builds Legend objects from the label and image data and hands the list to the
 * info with the matching layerId. It returns true on success or when there are no infos, and false
 * when the reply is not an object.
 */
package com.esri.core.internal.legend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Legend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LegendTask extends ServiceTask {
	private ArcGISLayerInfo[] layerInfos;

	private static final long serialVersionUID = 1L;

	public LegendTask(ArcGISLayerInfo[] layerInfos, String url,
			UserCredentials credentials) {
		this(layerInfos, url, credentials, null);
	}

	public LegendTask(ArcGISLayerInfo[] layerInfos, String url,
			UserCredentials credentials, TaskListener taskListener) {
		// no request input
		super(null, url, credentials, taskListener);
		this.layerInfos = layerInfos;
	}

	public Boolean fetchLegends() throws IOException {
		// No request is sent when there is nothing to update.
		if (layerInfos == null || layerInfos.length == 0) {
			return true;
		}

		Map mapLayerIdToInfo = new HashMap();
		for (ArcGISLayerInfo layerInfo : layerInfos) {
			// Null entries are skipped, and an info with a duplicate ID replaces the earlier one.
			if (layerInfo != null)
				mapLayerIdToInfo.put(layerInfo.getId(), layerInfo);
		}

		JsonParser jp = com.esri.core.internal.io.handler.JsonRequestHandler
				.getJsonParser(this.serviceURL + "/legend", null, this
						.getServiceCredentials());
		try {
		if (!JsonUtils.isStartObject(jp)) {
			return false;
		}

		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		// Purgeable bitmaps let Android free their pixel memory under memory pressure and decode
		// them again when needed.
		bitmapFactoryOptions.inPurgeable = true;

		// layerId is set back to -1 after each legend array, so a legend with no preceding layerId
		// is not attached to the previous layer.
		int layerId = -1;
		List lgnds = null;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken();
			if ("layers".equals(fieldName)) {
				if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
					continue;
				}
				while (jp.nextToken() != JsonToken.END_ARRAY) {// Layers array
					while (jp.nextToken() != JsonToken.END_OBJECT) {// Layer
																	// object
						lgnds = new ArrayList();
						fieldName = jp.getCurrentName();
						jp.nextToken();
						if ("layerId".equals(fieldName)) {
							layerId = jp.getIntValue();
						} else if ("legend".equals(fieldName)) {
							if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
								continue;
							}
							while (jp.nextToken() != JsonToken.END_ARRAY) {// Legends
																			// array
								String label = null;
								byte[] bytes = null;

								while (jp.nextToken() != JsonToken.END_OBJECT) {
									fieldName = jp.getCurrentName();
									jp.nextToken();
									if ("label".equals(fieldName)) {
										label = jp.getText();
									} else if ("imageData".equals(fieldName)) {
										// getBinaryValue decodes the base64 text of imageData into
										// raw bytes.
										bytes = jp.getBinaryValue();
									} else
										jp.skipChildren();
								}

								// An entry missing either its label or its image is dropped.
								if (label != null && bytes != null) {
									Bitmap bitmap = BitmapFactory
											.decodeByteArray(bytes, 0,
													bytes.length,
													bitmapFactoryOptions);
									Legend legend = new Legend(bitmap, label);
									lgnds.add(legend);
								}
							}
							// The list is attached only when "layerId" came before "legend" in the
							// same layer object. For example, {"layerId":2,"legend":[...]} sets
							// the list on the info whose ID is 2.
							if (layerId >= 0) {
								ArcGISLayerInfo layerInfo = (ArcGISLayerInfo) mapLayerIdToInfo
										.get(layerId);
								if (layerInfo != null) {
									layerInfo.setLegend(lgnds);
								}
							}
							layerId = -1;
						} else
							jp.skipChildren();
					}
				}
			}
		}
		return true;
		} finally {
			// The parser is closed on every exit, including the early false return.
			jp.close();
		}
	}

	@Override
	public Object execute() throws IOException {
		return fetchLegends();
	}
}
