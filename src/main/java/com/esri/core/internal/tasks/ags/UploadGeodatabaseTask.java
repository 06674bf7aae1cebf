package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.UploadEntity;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Uploads a file (a geodatabase delta) to the service's "uploads/upload" operation, so that a
 * later request can refer to it by its upload id.
 */
public class UploadGeodatabaseTask extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public UploadGeodatabaseTask(UploadParameters parameters, String url,
			UserCredentials credentials, TaskListener listener) {
		super(parameters, url, credentials, listener);
	}

	/**
	 * Posts the file as the multipart part "file". Throws EsriServiceException when the
	 * response is not a JSON object.
	 */
	public UploadResult upload() throws IOException {
		UploadParameters parameters = (UploadParameters) actionInput;
		Map params = parameters.generateRequestParams();
		InputStream stream = new FileInputStream(parameters.getFile());
		try {
			UploadEntity entity = new UploadEntity(stream, parameters.getContentType(), "file",
					parameters.getFile().getName(), params);
			JsonParser parser = JsonRequestHandler.postEntity(serviceURL + "/uploads/upload",
					entity, 1, getServiceCredentials());
			UploadResult result;
			try {
				result = UploadResult.fromJson(parser);
			} finally {
				parser.close();
			}
			if (result == null)
				throw new EsriServiceException("Unable to parse the upload response.");
			return result;
		} finally {
			stream.close();
		}
	}

	@Override
	public UploadResult execute() throws IOException {
		return upload();
	}
}
