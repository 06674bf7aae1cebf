/*
 * Declares how to fetch a layer's service info as a LoadResult and how to notify the web map load
 * listener with the credentials used.
 */
package com.esri.android.map;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMapLayer;

interface WebMapLayerLoader {

	LoadResult loadServiceInfo(ServiceTask task, Layer layer,
			WebMapLayer webMapLayer);

	void invokeOnWebMapLoadListener(WebMapLayer webMapLayer, Layer layer,
			UserCredentials credentials);
}
