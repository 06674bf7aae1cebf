package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The GPTaskParameters class is used to initiate a GP execution.
 */
class GPTaskParameters extends
		GPBasicTaskParameters {

	private static final long serialVersionUID = 1L;

	/**
	 * Expected to hold GPParameter instances. generateRequestParams casts each element, so any
	 * other element type throws there.
	 */
	private List _inputParameters;
	private SpatialReference _outSR;
	private SpatialReference _processSR;
	private String[] _outputDataParamNames;
	private String[] _outputImageParamNames;
	/**
	 * Milliseconds between status callbacks while polling.
	 */
	private long _statusCallbackInterval = 1000;
	/**
	 * True means submit and poll; Geoprocessor.submitJob sets it false to return right after
	 * submission.
	 */
	private boolean _pollForCompletion = true;
	private boolean _returnZ = false;
	private boolean _returnM = false;

	private GPServiceInfo _serviceInfo;
	private GPTaskInfo _taskInfo;

	/**
	 * Output name arrays stay null unless given; GPSubmitJobAndPollTaskWithResults treats null as
	 * "none requested".
	 */
	public GPTaskParameters(List inputParams) {
		this.setGPInputParameters(inputParams);
	}

	public GPTaskParameters(List inputParams, String[] outputDataParams) {
		this.setGPInputParameters(inputParams);
		this.setOutputDataParamNames(outputDataParams);
	}

	public GPTaskParameters(List inputParams, String[] outputDataParams, String[] outputImageParams) {
		this.setGPInputParameters(inputParams);
		this.setOutputDataParamNames(outputDataParams);
		this.setOutputImageParamNames(outputImageParams);
	}

	@Override
	public Map generateRequestParams() {

		// A LinkedHashMap keeps the request order: input parameters in list order, then env:outSR,
		// env:processSR, returnZ, returnM. A repeated parameter name keeps its first position but
		// takes the last value. For example, names a, b, a send a with the second value, then b.
		Map params = new LinkedHashMap();

		for (GPParameter inputParam : (List<GPParameter>) _inputParameters) {
			try {
				params.put(inputParam.getParamName(), inputParam.generateValueParams());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		SpatialReference sr = _outSR;
		if (sr != null) {
			// Sent whenever a reference is set, whatever its ID.
			params.put("env:outSR", String.valueOf(sr.getID()));
		}

		SpatialReference psr = _processSR;
		if (psr != null) {
			params.put("env:processSR", String.valueOf(psr.getID()));
		}

		// Always sent, as "true" or "false", even at their false defaults.
		params.put("returnZ", String.valueOf(isReturnZ()));
		params.put("returnM", String.valueOf(isReturnM()));
		return params;
	}

	/**
	 * Gets the list of GP task input parameters.
	 *
	 * @return the GP input parameters.
	 */
	public List getGPInputParameters() {
		return _inputParameters;
	}

	/**
	 * Gets the output spatial reference, sent to the service as "env:outSR".
	 *
	 * @return the spatial reference.
	 */
	public SpatialReference getOutSR() {
		return _outSR;
	}

	/**
	 * Gets the names of output parameters whose values are requested as data
	 * when the job results are fetched.
	 *
	 * @return the names of the GP parameters the values of which are intended to
	 *         be represented as data types.
	 *
	 * @see GPParameter
	 * @see GPJobResults
	 */
	public String[] getOutputDataParamNames() {
		return _outputDataParamNames;
	}

	/**
	 * Gets the names of output parameters whose values are requested as images
	 * when the job results are fetched.
	 *
	 * @return the names of the GP parameters the values of which are intended to
	 *         be represented as images.
	 *
	 * @see GPParameter
	 * @see GPJobResults
	 */
	public String[] getOutputImageParamNames() {
		return _outputImageParamNames;
	}

	/**
	 * Gets the spatial reference in which a geoprocessing service executes.
	 *
	 * @return The processing spatial reference.
	 */
	public SpatialReference getProcessSR() {
		return _processSR;
	}

	GPServiceInfo getServiceInfo() {
		return _serviceInfo;
	}

	/**
	 * Gets the interval, in milliseconds, between status callbacks during
	 * execution. Default is 1000 milliseconds.
	 *
	 * @return the status call interval in milliseconds
	 *
	 * @see GPJobResource.JobStatus
	 */
	public long getStatusCallbackInterval() {
		return _statusCallbackInterval;
	}

	GPTaskInfo getTaskInfo() {
		return _taskInfo;
	}

	/**
	 * Gets a flag of whether to enable asynchronous mode. Default is true.
	 *
	 * @return true --- the asynchronous mode is enabled; false --- synchronous
	 *         mode.
	 *
	 * @see GPSubmitJobAndPollTask
	 */
	public boolean isPollForCompletion() {
		return _pollForCompletion;
	}

	/**
	 * Gets whether M values are included in the result geometry. Default is
	 * <code>false</code>.
	 *
	 * @return a flag of whether M values should be included in the result
	 *         geometry.
	 */
	public boolean isReturnM() {
		return _returnM;
	}

	/**
	 * Gets whether Z values are included in the result geometry. Default is
	 * <code>false</code>.
	 *
	 * @return a flag of whether Z values should be included in the result
	 *         geometry.
	 */
	public boolean isReturnZ() {
		return _returnZ;
	}

	/**
	 * Sets the input parameters for the geoprocessing task.
	 *
	 * @param inputParameters
	 *            the GP input parameters.
	 *
	 * @see GPParameter
	 */
	public void setGPInputParameters(List inputParameters) {
		_inputParameters = inputParameters;
	}

	/**
	 * Sets the output spatial reference, sent to the service as "env:outSR".
	 *
	 * @param outSR
	 *            the output spatial reference.
	 */
	public void setOutSR(SpatialReference outSR) {
		_outSR = outSR;
	}

	/**
	 * Sets the names of output parameters whose values are requested as data
	 * when the job results are fetched.
	 *
	 * @param dataTypeParams
	 *            the names of the GP parameters the values of which are
	 *            intended to be represented as data types.
	 *
	 * @see GPParameter
	 * @see GPJobResults
	 */
	public void setOutputDataParamNames(String[] dataTypeParams) {
		_outputDataParamNames = dataTypeParams;
	}

	/**
	 * Sets the names of output parameters whose values are requested as images
	 * when the job results are fetched.
	 *
	 * @param imgParams
	 *            the names of the GP parameters the values of which are
	 *            intended to be represented as images.
	 *
	 * @see GPParameter
	 * @see GPJobResults
	 */
	public void setOutputImageParamNames(String[] imgParams) {
		_outputImageParamNames = imgParams;
	}

	/**
	 * Sets whether to enable asynchronous mode. Default is true.
	 *
	 * @param pollForCompletion
	 *            true --- the asynchronous mode is enabled; false --- the
	 *            synchronous mode is used.
	 *
	 * @see GPSubmitJobAndPollTask
	 */
	public void setPollForCompletion(boolean pollForCompletion) {
		_pollForCompletion = pollForCompletion;
	}

	/**
	 * Sets the spatial reference in which a geoprocessing service executes.
	 *
	 * @param processSR
	 *            The processing spatial reference.
	 */
	public void setProcessSR(SpatialReference processSR) {
		_processSR = processSR;
	}

	/**
	 * Sets whether M values should be included in the result geometry. Default
	 * is false.
	 *
	 * @param returnM
	 *            a flag of whether to returnM.
	 */
	public void setReturnM(boolean returnM) {
		_returnM = returnM;
	}

	/**
	 * Sets whether Z values should be included in the result geometry. Default
	 * is false.
	 *
	 * @param returnZ
	 *            a flag of whether to returnZ.
	 */
	public void setReturnZ(boolean returnZ) {
		_returnZ = returnZ;
	}

	/**
	 * Sets the interval, in milliseconds, between status callbacks during
	 * execution. Default is 1000 milliseconds.
	 *
	 * @param statusCallbackInterval
	 *            the status call interval in milliseconds.
	 */
	public void setStatusCallbackInterval(long statusCallbackInterval) {
		_statusCallbackInterval = statusCallbackInterval;
	}

	/**
	 * Validates the input parameters. This validation is called from the
	 * GPTask constructor.
	 *
	 * @return true --- the input parameters are valid; false --- the input
	 *         parameters do not satisfy the requirement --- not
	 *         <code>null</code>.
	 */
	@Override
	public boolean validate() {
		// Only non-null is required; an empty list is valid.
		if (_inputParameters != null) {
			return true;
		}
		return false;
	}

}
