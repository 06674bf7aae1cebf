package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.BinaryRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads the description of a feature service (or of one of its layers) into a temporary
 * file, from which the local geodatabase builds its tables.
 */
public class GeodatabaseTask extends ServiceTask {
	private static final long serialVersionUID = 1L;

	public GeodatabaseTask(GeodatabaseInput input, String url, UserCredentials credentials,
			TaskListener listener) {
		super(input, url, credentials, listener);
	}

	/**
	 * The path of the downloaded file. Throws EsriServiceException when nothing came back.
	 */
	public String fetchGeodatabase() throws IOException {
		InputStream in = BinaryRequestHandler.openStream(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());
		if (in == null)
			throw new EsriServiceException("No response from " + serviceURL);
		File file = File.createTempFile("FeatureService", ".json");
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} finally {
			out.close();
			in.close();
		}
		return file.getAbsolutePath();
	}

	@Override
	public String execute() throws IOException {
		return fetchGeodatabase();
	}
}
