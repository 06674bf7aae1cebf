/*
 * Sends a validated GetMapRequest to a WMS and returns the response bytes. The three-argument
 * constructor splits any query string off the service URL. Its parameters are then merged into
 * each request, and the bare URL is used as the target.
 */
package com.esri.core.internal.tasks.wms;

import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.Map;

public class GetMapTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	private String baseUrl = null;
	private Map extraParams = null;

	public GetMapTask(GetMapRequest request, String serviceURL,
			UserCredentials credentials) {

		this(request, serviceURL, credentials, null);

		// For example, svc?map=a&x gives baseUrl svc and extraParams with map set to a and x set
		// to an empty string.
		if (this.serviceURL.contains("?")) {
			String[] urlParts = this.serviceURL.split("\\?"); 
			
			this.baseUrl = urlParts[0];
			if (urlParts.length == 2) {
				String[] params = urlParts[1].split("&");
				extraParams = new HashMap<String, String>();
				for (int i = 0; i < params.length; i++) {
					String[] param = params[i].split("=");
					extraParams.put(param[0], param.length == 1 ? "" : param[1]);
				}
			}

		}
	}

	public GetMapTask(GetMapRequest request, String serviceURL,
			UserCredentials credentials, TaskListener taskListener) {
		super(request, serviceURL, credentials, taskListener);
		
		if (request == null) {
			throw new EsriServiceException("The WMS get map task requires input parameters");
		}

		if (!request.validate()) {
			throw new EsriServiceException(
					"At least one parameter is missing or incorrect. The parameter might be version number, "
							+ "layer names, spatial reference, bounds, width or height. ");
		}

	}

	public byte[] fetchMap() {
		byte [] result;
		Map sendParams = actionInput.generateRequestParams();
		// URL parameters are added after the request's own, so a key present in both takes the
		// URL's value.
		if (extraParams != null)
			sendParams.putAll(extraParams);
		
		result = HttpRequestHandler.getBytesWithCredentials(baseUrl != null ? baseUrl
				: serviceURL, sendParams, getServiceCredentials());
		
		return result;

	}

	@Override
	public Object execute() {
		return fetchMap();
	}

}
