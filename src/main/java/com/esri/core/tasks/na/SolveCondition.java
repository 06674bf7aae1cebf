/*
 * Turns a network-analysis solve failure into readable messages. Each instance holds a SolveCode
 * and an optional array of integer details, which are stored through setDetails after
 * construction. getMessagesForCondition switches on the code and reads the route parameters that
 * were used for the solve. For stop codes each detail is an index into the stop features, and the
 * message uses that stop's name. For barrier codes the detail index is printed as it is. For
 * attribute codes each detail picks an entry from an array in the route parameters, and for the
 * remaining codes one fixed message is returned.
 */
package com.esri.core.tasks.na;

import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class represents a solve condition. Solving can fail in a few ways.
 * These ways are encoded in error codes. Solve code and details of a particular
 * solving failure. Details can be empty (null) for some codes.
 */
class SolveCondition {
	/**
	 * Integer indexes whose meaning depends on mCode: a stop index, a barrier index, or a position
	 * in a route-parameter array. Stays null until setDetails is called.
	 */
	private int[] mDetails = null;
	/**
	 * getMessagesForCondition returns null instead of an array when this is null.
	 */
	private SolveCode mCode = null;
	/**
	 * Maps the raw integer through SolveCode.fromInteger. Details stay null until setDetails is
	 * called.
	 */
	SolveCondition(int code) {
		mCode = SolveCode.fromInteger(code);
	}
	
	SolveCondition(SolveCode code) {
		mCode = code;
	}

	/**
	 * Keeps the caller's array reference without copying it, so later writes to that array change
	 * the messages that are produced.
	 */
	void setDetails(int[] details) {
		mDetails = details;
	}

	public SolveCode getCode() {
		return mCode;
	}

	/**
	 * Returns the stored reference itself, so a caller can modify the details held here.
	 */
	public int[] getDetails() {
		return mDetails;
	}

	/**
	 * Gets the message for the given condition. If the code is null, it returns
	 * null.
	 */
	public String[] getMessagesForCondition(RouteParameters routeParams) {
		if (mCode == null) {
			return null;
		} else {
			// Collects one message per detail for the indexed codes, or a single message for the
			// fixed ones. It can stay empty when a guarded case finds a null array.
			List<String> result = new ArrayList<String>();
			switch (mCode) {
			// Each detail is a stop index. getStopRelatedMessage fills the %s with that stop's
			// name or a fallback of the form "Stop at index n".
			case STOP_UNLOCATED:
				for (int detail : mDetails) {
					result.add(getStopRelatedMessage(stop_unlocated,detail,routeParams));
				}
				break;
			case INSUFFICIENT_NUMBER_OF_STOPS:
				result.add(insufficient_number_of_stops);
				break;
			case STOP_LOCATED_ON_NON_TRAVERSABLE_ELEMENT:
				for (int detail : mDetails) {
					result.add(getStopRelatedMessage(stop_located_on_non_traversable_element,detail,routeParams));
				}
				break;
			case STOP_LOCATED_ON_SOFT_RESTRICTED_ELEMENT:
				for (int detail : mDetails) {
					result.add(getStopRelatedMessage(stop_located_on_soft_restricted_element,detail,routeParams));
				}
				break;
			// Barrier details are formatted directly with %d. For example, detail 2 gives "Point
			// barrier at index 2 was not located".
			case POINT_BARRIER_UNLOCATED:
				for (int detail : mDetails) {
					result.add(String.format(point_barrier_unlocated, detail));
				}
				break;
			case POINT_BARRIER_INVALID_ADDED_COST_ATTRIBUTE_NAME:
				for (int detail : mDetails) {
					result.add(String.format(
							point_barrier_invalid_added_cost_attribute_name,detail));
				}
				break;
			case LINE_BARRIER_INVALID_SCALED_COST_ATTRIBUTE_NAME:
				for (int detail : mDetails) {
					result.add(String.format(
							line_barrier_invalid_scaled_cost_attribute_name,detail));
				}
				break;
			case LINE_BARRIER_DOES_NOT_COVER_ANY_NETWORK_ELEMENTS:
				for (int detail : mDetails) {
					result.add(String.format(
							line_barrier_does_not_cover_any_network_elements,detail));
				}
				break;
			case POLYGON_BARRIER_INVALID_SCALED_COST_ATTRIBUTE_NAME:
				for (int detail : mDetails) {
					result.add(String.format(
							polygon_barrier_invalid_scaled_cost_attribute_name,detail));
				}
				break;
			case POLYGON_BARRIER_DOES_NOT_COVER_ANY_NETWORK_ELEMENTS:
				for (int detail : mDetails) {
					result.add(String.format(
							polygon_barrier_does_not_cover_any_network_elements,detail));
				}
				break;
			// Ignores the details and names the impedance attribute taken from the route
			// parameters.
			case INVALID_IMPEDANCE_ATTRIBUTE:
				result.add(String.format(
						invalid_impedance_attribute,routeParams.getImpedanceAttributeName()));
				break;
			// Each detail selects a restriction attribute name. For example, details {1} with
			// names {"Oneway","Height"} give "Height is an invalid restriction attribute". If
			// either array is null, no message is added for this code.
			case INVALID_RESTRICTION_ATTRIBUTE:
				String[] rParams = routeParams.getRestrictionAttributeNames();
				if (rParams != null && mDetails != null) {
					for (int detail : mDetails) {
						result.add(String.format(
								invalid_restrictions_attribute,rParams[detail]));
					}
				}
				break;
			case INVALID_ACCUMULATE_ATTRIBUTE:
				// Same indexing as the restriction case, applied to the accumulate attribute
				// names.
				String[] aParams = routeParams.getAccumulateAttributeNames();
				if (aParams != null && mDetails != null) {
					for (int detail : mDetails) {
						result.add(String.format(
								invalid_accumulate_attrubte,aParams[detail]));
					}
				}
				break;
			// The message is filled with the impedance attribute name from the route parameters,
			// not with any detail.
			case INVALID_DIRECTIONS_TIME_ATTRIBUTE:
				result.add(String.format(
						invalid_directions_time_attribute,routeParams.getImpedanceAttributeName()));
				break;
			// Uses the enum constant name of the directions length unit as the reported value.
			case INVALID_DIRECTIONS_DISTANCE_ATTRIBUTE:
				result.add(String.format(
						invalid_directions_distance_attribute,routeParams.getDirectionsLengthUnit().name()));
				break;
			// Each detail indexes the attribute parameter values. This case reports the attribute
			// name of the chosen entry.
			case  INVALID_ATTRIBUTE_PARAMETERS_ATTRIBUTE_NAME:
				AttributeParameterValue[] apvs = routeParams.getAttributeParameterValues();
				if (apvs != null && mDetails != null) {
					for (int detail : mDetails) {
						result.add(String.format(
								invalid_attribute_parameters_attribute_name,apvs[detail].getAttributeName()));
					}
				}
				break;			
			// Reports the parameter name of the entry at each detail index.
			case INVALID_ATRRIBUTE_PARAMETERS_PARAMETER_NAME:
				AttributeParameterValue[] apvs2 = routeParams.getAttributeParameterValues();
				if (apvs2 != null && mDetails != null) {
					for (int detail : mDetails) {
						result.add(String.format(
								invalid_attribute_parameters_parameter_value,apvs2[detail].getParameterName()));
					}
				}
				break;		
			// This case and the two that follow report the value of the chosen entry, which is
			// formatted with %s.
			case INVALID_ATTRIBUTE_PARAMETERS_VALUE_TYPE:
				AttributeParameterValue[] apvs3 = routeParams.getAttributeParameterValues();
				if (apvs3 != null && mDetails != null) {
					for (int detail : mDetails) {
						result.add(String.format(
								invalid_attribute_parameters_value_type,apvs3[detail].getValue()));
					}
				}
				break;			
			case INVALID_ATTRIBUTE_PARAMETERS_RESTRICTION_USAGE_VALUE:
				AttributeParameterValue[] apvs4 = routeParams.getAttributeParameterValues();
				if (apvs4 != null && mDetails != null) {
					for (int detail : mDetails) {
						result.add(String.format(
								invalid_attribute_parameters_restrictions_usage_value,apvs4[detail].getValue()));
					}
				}
				break;	
			case NEUTRAL_ATTRIBUTE_PARAMETERS_RESTRICTION_USAGE_VALUE:
				AttributeParameterValue[] apvs5 = routeParams.getAttributeParameterValues();
				if (apvs5 != null && mDetails != null) {
					for (int detail : mDetails) {
						result.add(String.format(
								neutral_attribute_parameters_restrictions_usage_value,apvs5[detail].getValue()));
					}
				}
				break;	
			// As in the restriction case, each detail selects a restriction attribute name, here
			// reported as traversed.
			case TRAVERSED_SOFT_RESTRICTED_ELEMENTS: 
				String[] rParams2 = routeParams.getRestrictionAttributeNames();
				if (rParams2 != null && mDetails != null) {
					for (int detail : mDetails) {
						result.add(String.format(
								traversed_soft_restricted_elements,  rParams2[detail]));
					}
				}
				break;
			// This code and the codes up to the time problems carry no details. Each adds exactly
			// one fixed message.
			case NETWORK_HAS_NO_HIERARCHY_ATTRIBUTES:
				result.add(network_has_no_hierarchy_attribute);
				break;
			case NO_PATH_FOUND_BETWEEN_STOPS:
				result.add(no_path_found_between_stops);
				break;
			case UNDEFINED_INPUT_SPATIAL_REFERENCE:
				result.add(undefined_input_spatial_reference);
				break;
			case UNDEFINED_OUTPUT_SPATIAL_REFERENCE:
				result.add(undefined_output_spatial_reference);
				break;
			//***************DIRECTIONS PROBLEMS******************* 
			case INVALID_DIRECTIONS_STYLE:
				result.add(invalid_directions_style);
				break;
			case INVALID_DIRECTIONS_LANGUAGE:
				result.add(invalid_directions_language);
				break;
			case DIRECTIONS_TIME_AND_IMPEDANCE_ATTRIBUTE_MISMATCH:
				result.add(directions_and_time_attribute_mismatch);
				break;
			case INVALID_DIRECTIONS_ROAD_CLASS_ATTRIBUTE:
				result.add(invalid_directions_road_class_attribute);
				break;
			//***************TIME PROBLEMS******************* 
			case ROUTE_LOCAL_START_TIME_BEFORE_UNIX_EPOCH:
				result.add(route_local_start_time_before_unix_epoch);
				break;
			// Each detail is a stop index resolved through getStopRelatedMessage.
			case ROUTE_UTC_START_TIME_AT_STOP_BEFORE_UNIX_EPOCH:
				for (int detail : mDetails) {
					result.add(getStopRelatedMessage(route_utc_start_time_at_stop_before_unix_epoch,detail,routeParams));
				}
				break;
			case STOP_LOCAL_TIME_WINDOW_STARTS_BEFORE_UNIX_EPOCH:
				for (int detail : mDetails) {
					result.add(getStopRelatedMessage(stop_local_time_window_start_before_unix_epoch,detail,routeParams));
				}
				break;
			case STOP_UTC_TIME_WINDOW_STARTS_BEFORE_UNIX_EPOCH:
				for (int detail : mDetails) {
					result.add(getStopRelatedMessage(stop_utc_time_window_start_before_unix_epoch,detail,routeParams));
				}
				break;
			case STOP_TIME_WINDOW_IS_INVERTED:
				for (int detail : mDetails) {
					result.add(getStopRelatedMessage(stop_time_window_is_inverted,detail,routeParams));
				}
				break;
			// Any code without its own case yields the one generic message.
			default:
				result.add(default_message);
			}
			// The array length equals the number of messages added, which can be zero.
			return result.toArray(new String[result.size()]);
		}
	}
	
	/**
	 * Looks up the stop at the given index and substitutes its "Name" attribute into the
	 * template's %s. The route parameters' stops must be an NAFeaturesAsFeature, because of the
	 * cast below.
	 */
	private String getStopRelatedMessage(String template, int index, RouteParameters routeParams) {
		String stopMessage = template;
		// Find name
		List<Graphic> graphics = ((NAFeaturesAsFeature) routeParams.getStops()).getFeatures();
		// When the index is outside the feature list, the template is returned unformatted, with
		// its %s still in place.
		if (index >= 0 && index < graphics.size()) {
			String name = (String) graphics.get(index).getAttributeValue("Name");
			// A stop with a null name falls back to its index. For example, index 3 with no name
			// gives "Stop at index 3 was not located" for the unlocated template.
			String nameOrDefault = name ==  null ? String.format(unnamed_stop, index) : name;
			stopMessage = String.format(stopMessage,nameOrDefault);
		}
		return stopMessage;
	}

	/**
	 * Templates with %s receive a stop name, an attribute name or a parameter value. Templates
	 * with %d receive a barrier index. Templates with no placeholder are added as they are.
	 */
	private static final String insufficient_number_of_stops = "Insufficient number of stops";
	private static final String stop_unlocated = "%s was not located";
	private static final String stop_located_on_non_traversable_element = "%s is located on a non traversable element";
	private static final String stop_located_on_soft_restricted_element = "%s is located on a soft restricted element";
	private static final String point_barrier_unlocated = "Point barrier at index %d was not located";
	private static final String point_barrier_invalid_added_cost_attribute_name = "Point barrier at index %d has an invalid added cost attribute name";
	private static final String line_barrier_invalid_scaled_cost_attribute_name = "Line barrier at index %d has an invalid scaled cost attribute name";
	private static final String line_barrier_does_not_cover_any_network_elements = "Line barrier at index %d does not cover any network elements";
	private static final String polygon_barrier_invalid_scaled_cost_attribute_name = "Polygon barrier at index %d has an invalid scaled cost attribute name";
	private static final String polygon_barrier_does_not_cover_any_network_elements = "Polygon barrier at index %d does not cover any network elements";
	private static final String	invalid_impedance_attribute = "%s is an invalid impedance attribute";
	private static final String invalid_restrictions_attribute = "%s is an invalid restriction attribute";
	private static final String invalid_accumulate_attrubte = "%s is an invalid accumulate attribute";
	private static final String invalid_directions_time_attribute = "%s is an invalid directions time attribute";
	private static final String invalid_directions_distance_attribute = "%s is an invalid directions distance attribute";
	private static final String invalid_attribute_parameters_attribute_name = "%s is an invalid attribute parameter value attribute name";
	private static final String invalid_attribute_parameters_parameter_value = "%s is an invalid attribute parameter value parameter value";
	private static final String invalid_attribute_parameters_value_type = "%s is an invalid attribute parameter value type";
	private static final String invalid_attribute_parameters_restrictions_usage_value = "%s is an invalid attribute parameter restrictions usage value";
	private static final String neutral_attribute_parameters_restrictions_usage_value = "%s is a neutral attribute parameter restrictions usage value";
	private static final String traversed_soft_restricted_elements = "Elements with soft restriction: %s were traversed";
	private static final String network_has_no_hierarchy_attribute = "Network has no hierarchy attribute";
	private static final String no_path_found_between_stops = "No path was found between the stops";
	private static final String undefined_input_spatial_reference = "Undefined input spatial reference";
	private static final String undefined_output_spatial_reference = "Undefined output spatial reference";
	//***************DIRECTIONS PROBLEMS******************* 
	private static final String invalid_directions_style = "Invalid directions style";
	private static final String invalid_directions_language = "Invalid directions language";
	private static final String directions_and_time_attribute_mismatch = "Directions and time attribute mismatch";
	private static final String invalid_directions_road_class_attribute = "Invalid directions road class attribute";
	//***************TIME PROBLEMS******************* 
	private static final String route_local_start_time_before_unix_epoch = "Route local start time is before the Unix epoch";
	private static final String route_utc_start_time_at_stop_before_unix_epoch = "%s has a UTC start time before the Unix epoch";
	private static final String stop_local_time_window_start_before_unix_epoch = "%s has a local start time before the Unix epoch";
	private static final String stop_utc_time_window_start_before_unix_epoch = "%s has a time window start before the Unix epoch";
	private static final String stop_time_window_is_inverted = "%s has an inverted time window";
	/**
	 * Fallback stop label used only when a stop's "Name" attribute is null.
	 */
	private static final String unnamed_stop = "Stop at index %d";
	
	/**
	 * Used by the default branch for any code that has no specific message.
	 */
	private static final String default_message = "Network Analyst Error";
	
	
}
