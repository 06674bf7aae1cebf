/*
 * Runs a geoprocessing job through the inherited submit-and-poll path. Only when the job ends as
 * SUCCEEDED does it fetch each requested output parameter, each with its own result request. It
 * then bundles those outputs with the job resource. Data names are fetched before image names, so
 * the array holds data results first, in the order given, then image results. Any other status, or
 * no names at all, yields an empty parameter array.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Extends the GPSubmitJobAndPollTaskCore task but expect results
 * and not just an acknowledgement.
 */
class GPSubmitJobAndPollTaskWithResults extends
		GPSubmitJobAndPollTaskCore {

	private static final long serialVersionUID = 1L;

	public GPSubmitJobAndPollTaskWithResults(GPTaskParameters params,
			String serviceURL, final UserCredentials credentials) {
		super(params, serviceURL, credentials);

	}

	public GPSubmitJobAndPollTaskWithResults(GPTaskParameters params,
			String serviceURL, final UserCredentials credentials, final TaskListener responseListener) {
		super(params, serviceURL, credentials, responseListener);

	}

	/**
	 * Requests the named output with the image flag false, reusing this task's service URL and
	 * credentials.
	 */
	private GPParameter getResultData(GPJobResource jobInfo, String paramName)
			throws IOException {
		GPGetJobResultParameters params = new GPGetJobResultParameters(jobInfo,
				paramName, false);

		GPGetJobResultTask gpTask = new GPGetJobResultTask(params, serviceURL,
				credentials);

		return gpTask.execute();

	}

	/**
	 * Identical to getResultData except the image flag is true.
	 */
	private GPParameter getResultImage(GPJobResource jobInfo, String paramName)
			throws IOException {
		GPGetJobResultParameters params = new GPGetJobResultParameters(jobInfo,
				paramName, true);

		GPGetJobResultTask gpTask = new GPGetJobResultTask(params, serviceURL,
				credentials);

		return gpTask.execute();

	}

	@Override
	public GPJobResults execute() throws IOException {
		// The returned job resource is also what GPJobResults carries back, whatever its status.
		GPJobResource jobInfo = this.execInternal(true);

		// The cast holds because the constructors pass GPTaskParameters as the action input.
		GPTaskParameters gpParams = (GPTaskParameters) this.getActionInput();
		ArrayList<GPParameter> outputs = new ArrayList<GPParameter>();

		// A failed or cancelled job skips every result request rather than throwing.
		if (jobInfo.getJobStatus() == GPJobResource.JobStatus.SUCCEEDED) {

			String[] dataResults = gpParams.getOutputDataParamNames();
			String[] imageResults = gpParams.getOutputImageParamNames();
			// Either name array may be null and is then skipped. An IOException from any single
			// fetch abandons the outputs already gathered.
			if (dataResults != null) {
				for (String result : dataResults) {
					GPParameter param = getResultData(jobInfo, result);
					outputs.add(param);
				}
			}
			if (imageResults != null) {
				for (String result : imageResults) {
					GPParameter param = getResultImage(jobInfo, result);
					outputs.add(param);
				}
			}

		}
		return new GPJobResults(
				jobInfo,
				outputs.toArray(new GPParameter[] {}));
	}
}
