package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The GPTaskInfo class contains information about a task, which includes
 * GPTaskInfo.ParamDirection and GPTaskInfo.ParamType information.
 */
public class GPTaskInfo {

	private String _name;
	private String _displayName;
	private String _category;
	private String _helpUrl;
	private GPParameterInfo[] _parameterInfo;
	private ExecutionType _execType;

	/**
	 * The parser must sit on the object's START_OBJECT. Each pass reads a field name and then
	 * advances to its value, and unknown fields are skipped whole, so nested objects do not throw
	 * off the loop.
	 */
	public static GPTaskInfo fromJson(JsonParser parser) throws IOException {
		GPTaskInfo taskInfo = null;
		if (!JsonUtils.isStartObject(parser))
			throw new EsriServiceException("Unable to parse the Response for this GPTaskInfo.");

		taskInfo = new GPTaskInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String attribute = parser.getCurrentName();
			parser.nextToken();
			if ("name".equals(attribute)) {
				taskInfo.setName(parser.getText());
			} else if ("displayName".equals(attribute)) {
				taskInfo.setDisplayName(parser.getText());
			} else if ("category".equals(attribute)) {
				taskInfo.setCategory(parser.getText());
			} else if ("helpUrl".equals(attribute)) {
				taskInfo.setHelpUrl(parser.getText());
			} else if ("executionType".equals(attribute)) {
				// An unrecognised execution type yields null, and a JSON null value may yield a
				// null string that the lookup cannot handle.
				taskInfo.setExecutionType(ExecutionType.fromString(parser.getText()));
			} else if ("parameters".equals(attribute)) {

				// If "parameters" is not an array, the parameter info stays null rather than
				// empty.
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					ArrayList<GPParameterInfo> params = new ArrayList<GPParameterInfo>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
							GPParameterInfo param = null;
							param = GPParameterInfo.fromJson(parser);
							params.add(param);
						} else {
							// Non-object entries are skipped, so the result holds only the entries
							// that parsed as objects.
							parser.skipChildren();
						}
					}
					taskInfo.setParameters(params.toArray(new GPParameterInfo[] {}));

				}
			} else {
				parser.skipChildren();
			}

		}
		return taskInfo;
	}

	/**
	 * Sends no extra query parameters and no credentials; use the overload below for secured
	 * services.
	 */
	public static GPTaskInfo fromUrl(String taskUrl) throws IOException {
		JsonParser parser = RequestHandler.fetchParser(taskUrl, (Map) null);
		try {
			return fromJson(parser);
		} finally {
			parser.close();
		}
	}

	/**
	 * Get the task info from the GP task URL.
	 *
	 * @param taskUrl
	 *            the task URL.
	 * @param credentials
	 *            the credentials when requesting the task info.
	 * @return the GPTaskInfo
	 * @throws IOException
	 *             when input/output exception occurs.
	 */
	public static GPTaskInfo fromUrl(String taskUrl,
			final UserCredentials credentials) throws IOException {

		JsonParser parser = RequestHandler.fetchParser(taskUrl, null, AuthContext.forUrl(taskUrl, credentials));

		try {
			return fromJson(parser);
		} finally {
			parser.close();
		}
	}

	/**
	 * Gets the Category.
	 *
	 * @return the category
	 */
	public String getCategory() {
		return _category;
	}

	/**
	 * Gets the DisplayName of the task.
	 *
	 * @return the display name
	 */
	public String getDisplayName() {
		return _displayName;
	}

	/**
	 * Returns the ExecutionType of this GP task according to the GP service
	 * JSON metadata parameter "executionType". The ExecutionType enum
	 * constants are {@link ExecutionType#ESRI_EXECUTION_TYPE_SYNCHRONOUS}
	 * and {@link ExecutionType#ESRI_EXECUTION_TYPE_ASYNCHRONOUS}.
	 *
	 * @return the execution type.
	 *
	 * @see ExecutionType
	 * @see GPSubmitJobAndPollTask
	 */
	public ExecutionType getExecutionType() {
		return _execType;
	}

	/**
	 * Gets the HelpUrl.
	 *
	 * @return the help url
	 */
	public String getHelpUrl() {
		return _helpUrl;
	}

	/**
	 * Gets the Name of the task.
	 *
	 * @return the name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Gets the ParameterInfo array.
	 *
	 * @return the info for the parameters of this task
	 */
	public GPParameterInfo[] getParameters() {
		return _parameterInfo;
	}

	protected void setCategory(String category) {
		_category = category;
	}

	protected void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	protected void setExecutionType(ExecutionType etype) {
		_execType = etype;
	}

	protected void setHelpUrl(String helpUrl) {
		_helpUrl = helpUrl;
	}

	protected void setName(String name) {
		_name = name;
	}

	protected void setParameters(GPParameterInfo[] parameterInfo) {
		_parameterInfo = parameterInfo;
	}

	public static enum ExecutionType {

		/**
		 * GP asynchronous type.
		 */
		ESRI_EXECUTION_TYPE_ASYNCHRONOUS("esriExecutionTypeAsynchronous"),

		/**
		 * GP synchronous type.
		 */
		ESRI_EXECUTION_TYPE_SYNCHRONOUS("esriExecutionTypeSynchronous");

		String value;

		private ExecutionType(final String value) {
			this.value = value;
		}

		/**
		 * Comparison ignores case. Any other value returns null instead of throwing.
		 */
		static ExecutionType fromString(final String input) {
			ExecutionType t = null;
			if (input.equalsIgnoreCase("esriExecutionTypeSynchronous")) {
				t = ESRI_EXECUTION_TYPE_SYNCHRONOUS;
			}
			if (input.equalsIgnoreCase("esriExecutionTypeAsynchronous")) {
				t = ESRI_EXECUTION_TYPE_ASYNCHRONOUS;
			}
			return t;

		}

		@Override
		public final String toString() {
			return value;
		}
	}

	/**
	 * The GPParameterInfo class contains information about a parameter.
	 */
	public static class GPParameterInfo {

		private String _name;
		private Class _dataType;
		private String _displayName;
		private ParamDirection _direction;
		private GPParameter _defaultValue;
		private ParamType _type;
		private String _category;
		private String[] _choiceList;

		/**
		 * Same token protocol as GPTaskInfo.fromJson: start on START_OBJECT and return positioned
		 * on its END_OBJECT.
		 */
		public static GPParameterInfo fromJson(JsonParser parser) throws IOException {
			GPParameterInfo param = null;
			if (!JsonUtils.isStartObject(parser))
				throw new EsriServiceException("Unable to parse the Response for this GPParameterInfo.");

			param = new GPParameterInfo();
			GPParameter defVal = null;
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String attribute = parser.getCurrentName();
				parser.nextToken();
				if ("name".equals(attribute)) {
					// Name and display name are trimmed; category and choice values are kept as
					// sent.
					param.setName(parser.getText().trim());
				} else if ("dataType".equals(attribute)) {
					param.setDataType(parser.getText());
				} else if ("displayName".equals(attribute)) {
					param.setDisplayName(parser.getText().trim());
				} else if ("direction".equals(attribute)) {
					param.setDirection(ParamDirection.fromString(parser.getText()));
				} else if ("defaultValue".equals(attribute)) {
					// Only an object default is parsed; a scalar or null default leaves the
					// default value null.
					if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
						defVal = GPParameter.createFromJson(parser);
						param.setDefaultValue(defVal);
					} else {
						parser.skipChildren();
					}

				} else if ("parameterType".equals(attribute)) {
					param.setParameterType(ParamType.fromString(parser.getText()));
				} else if ("category".equals(attribute)) {
					param.setCategory(parser.getText());
				} else if ("choiceList".equals(attribute)) {
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						ArrayList<String> choices = new ArrayList<String>();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
								choices.add(parser.getText());
							} else {
								parser.skipChildren();
							}
						}
						param.setChoiceList(choices.toArray(new String[] {}));

					}
				} else {
					parser.skipChildren();
				}

			}
			// The name is applied after the loop because "name" may appear after "defaultValue" in
			// the JSON.
			if (defVal != null) {
				defVal.setParamName(param.getName());
			}
			return param;
		}

		/**
		 * Gets the category.
		 *
		 * @return the category
		 */
		public String getCategory() {
			return _category;
		}

		/**
		 * Gets the choice list.
		 *
		 * @return the list of choices
		 */
		public String[] getChoiceList() {
			return _choiceList;
		}

		/**
		 * Gets the GP data type.
		 *
		 * @return the GP data type
		 */
		public Class getDataType() {
			return _dataType;
		}

		/**
		 * Gets the default value of the parameter.
		 *
		 * @return the default value of the parameter
		 */
		public GPParameter getDefaultValue() {
			return _defaultValue;
		}

		/**
		 * Gets the direction.
		 *
		 * @return the direction
		 */
		public ParamDirection getDirection() {
			return _direction;
		}

		/**
		 * Gets the display name of the parameter.
		 *
		 * @return the display name
		 */
		public String getDisplayName() {
			return _displayName;
		}

		/**
		 * Gets the name of the parameter.
		 *
		 * @return the name
		 */
		public String getName() {
			return _name;
		}

		/**
		 * Gets the parameter type.
		 *
		 * @return the parameter type.
		 */
		public ParamType getParameterType() {
			return _type;
		}

		protected void setCategory(String category) {
			_category = category;
		}

		protected void setChoiceList(String[] choiceList) {
			_choiceList = choiceList;
		}

		protected void setDataType(String dataType) {
			// Matching is by substring, so order matters. "GPRasterDataLayer" also contains
			// "GPRasterData" and must be tested first. A type matching none leaves the data type
			// unchanged, null for a new instance.
			if (dataType.contains("GPBoolean"))
				_dataType = com.esri.core.tasks.ags.geoprocessing.GPBoolean.class;
			else if (dataType.contains("GPDataFile"))
				_dataType = com.esri.core.tasks.ags.geoprocessing.GPDataFile.class;
			else if (dataType.contains("GPDate"))
				_dataType = com.esri.core.tasks.ags.geoprocessing.GPDate.class;
			else if (dataType.contains("GPDouble"))
				_dataType = com.esri.core.tasks.ags.geoprocessing.GPDouble.class;
			else if (dataType.contains("GPFeatureRecordSetLayer"))
				_dataType = com.esri.core.tasks.ags.geoprocessing.GPFeatureRecordSetLayer.class;
			else if (dataType.contains("GPLinearUnit"))
				_dataType = com.esri.core.tasks.ags.geoprocessing.GPLinearUnit.class;
			else if (dataType.contains("GPLong"))
				_dataType = com.esri.core.tasks.ags.geoprocessing.GPLong.class;
			else if (dataType.contains("GPMapImage"))
				_dataType = com.esri.core.tasks.ags.geoprocessing.GPMapImage.class;
			else if (dataType.contains("GPRasterDataLayer"))
				_dataType = com.esri.core.tasks.ags.geoprocessing.GPRasterDataLayer.class;
			else if (dataType.contains("GPRasterData"))
				_dataType = com.esri.core.tasks.ags.geoprocessing.GPRasterData.class;
			else if (dataType.contains("GPRecordSet"))
				_dataType = com.esri.core.tasks.ags.geoprocessing.GPRecordSet.class;
			else if (dataType.contains("GPString"))
				_dataType = com.esri.core.tasks.ags.geoprocessing.GPString.class;
		}

		protected void setDefaultValue(GPParameter defaultValue) {
			_defaultValue = defaultValue;
		}

		protected void setDirection(ParamDirection direction) {
			_direction = direction;
		}

		protected void setDisplayName(String displayName) {
			_displayName = displayName;
		}

		protected void setName(String name) {
			_name = name;
		}

		protected void setParameterType(ParamType type) {
			_type = type;
		}
	}

	public static enum ParamDirection {

		/**
		 * The GP input parameter.
		 */
		ESRI_GP_PARAMETER_DIRECTION_INPUT("esriGPParameterDirectionInput"),

		/**
		 * The GP output parameter.
		 */
		ESRI_GP_PARAMETER_DIRECTION_OUTPUT("esriGPParameterDirectionOutput");

		String value;

		private ParamDirection(final String value) {
			this.value = value;
		}

		static ParamDirection fromString(String input) {
			// Any value other than the output direction, compared ignoring case, falls back to
			// input.
			ParamDirection dir = ESRI_GP_PARAMETER_DIRECTION_INPUT;
			if (input.equalsIgnoreCase("esriGPParameterDirectionOutput")) {
				dir = ESRI_GP_PARAMETER_DIRECTION_OUTPUT;
			}
			return dir;

		}

		@Override
		public final String toString() {
			return value;
		}
	}

	public static enum ParamType {

		/**
		 * The GP parameter is required for execution.
		 */
		ESRI_GP_PARAMETER_TYPE_REQUIRED("esriGPParameterTypeRequired"),

		/**
		 * The GP parameter is optional for execution.
		 */
		ESRI_GP_PARAMETER_TYPE_OPTIONAL("esriGPParameterTypeOptional"),

		/**
		 * The GP parameter is derived from the execution.
		 */
		ESRI_GP_PARAMETER_TYPE_DERIVED("esriGPParameterTypeDerived");

		String value;

		private ParamType(final String value) {
			this.value = value;
		}

		static ParamType fromString(String input) {
			// Any value that is neither optional nor derived, compared ignoring case, falls back
			// to required.
			ParamType type = ESRI_GP_PARAMETER_TYPE_REQUIRED;
			if (input.equalsIgnoreCase("esriGPParameterTypeOptional")) {
				type = ESRI_GP_PARAMETER_TYPE_OPTIONAL;
			}
			if (input.equalsIgnoreCase("esriGPParameterTypeDerived")) {
				type = ESRI_GP_PARAMETER_TYPE_DERIVED;
			}
			return type;

		}

		@Override
		public final String toString() {
			return value;
		}
	}

}
