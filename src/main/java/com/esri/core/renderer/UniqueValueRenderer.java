package com.esri.core.renderer;

import com.esri.core.geometry.Geometry.Type;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureTemplate.DRAWING_TOOL;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Unique value renderer is used to render individual features with matching
 * attribute values. Each unique attribute value represents a separate class. A
 * single, or up to three attribute fields can be used with the renderer. The
 * renderer also contains a default symbol for the features that do not match
 * any of the unique values.
 * 
 */
public class UniqueValueRenderer extends BaseRenderer {

	public static final String TYPE = "uniqueValue";
	private static final String DEFAULT_DELIMITER = ",";
	private static final long serialVersionUID = 1L;

	String primaryField = null;
	// Used if the 2nd or 3rd field is to be used in the renderer
	String secondaryField = null;
	String tertiaryField = null;
	// If more than one attribute is specified, the field delimiter is used to separate the field values
	String fieldDelimiter = null;
	/**
	 * Raw list of UniqueValue entries; getSymbol, toJson and toTypes cast every element to
	 * UniqueValue.
	 */
	List uniqueValues = new ArrayList();
	// Use the default symbol for any features that do not match the unique values.
	Symbol defaultSymbol;
	String defaultLabel;

	public UniqueValueRenderer() {
	}

	public UniqueValueRenderer(JsonNode node) throws IOException {
		super(node);

		// A null node leaves every property at its default.
		if (node == null) {
			return;
		}
		JsonNode field1 = node.get("field1");
		if (field1 != null && !field1.isNull()) {
			primaryField = field1.getTextValue();
			// Blank or whitespace-only names become null, which the rest of the class treats as a
			// field that is not used.
			primaryField = (primaryField == null || primaryField.trim()
					.length() == 0) ? null : primaryField;
		}
		JsonNode field2 = node.get("field2");
		if (field2 != null && !field2.isNull()) {
			secondaryField = field2.getTextValue();
			secondaryField = (secondaryField == null || secondaryField.trim()
					.length() == 0) ? null : secondaryField;
		}
		JsonNode field3 = node.get("field3");
		if (field3 != null && !field3.isNull()) {
			tertiaryField = field3.getTextValue();
			tertiaryField = (tertiaryField == null || tertiaryField.trim()
					.length() == 0) ? null : tertiaryField;
		}
		JsonNode fieldDelim = node.get("fieldDelimiter");
		if (fieldDelim != null && !fieldDelim.isNull()) {
			fieldDelimiter = fieldDelim.getTextValue();
			fieldDelimiter = (fieldDelimiter == null || fieldDelimiter
					.length() == 0) ? null : fieldDelimiter;
		}
		JsonNode defaultSymbolNode = node.get("defaultSymbol");
		if (defaultSymbolNode != null && !defaultSymbolNode.isNull()) {
			defaultSymbol = SymbolHelper.parseSymbol(defaultSymbolNode);
		}
		JsonNode defaultLabelNode = node.get("defaultLabel");
		if (defaultLabelNode != null && !defaultLabelNode.isNull()) {
			defaultLabel = defaultLabelNode.getTextValue();
		}
		// The "," fallback applies only to splitting here. The delimiter field itself stays null
		// when absent or empty. A whitespace-only delimiter is kept as is, unlike field names,
		// which become null when blank.
		String temFieldDelimiter = fieldDelimiter;
		if (temFieldDelimiter == null || temFieldDelimiter.equals("")) {
			temFieldDelimiter = DEFAULT_DELIMITER;
		}

		JsonNode uniqueValueInfosNode = node.get("uniqueValueInfos");
		if (uniqueValueInfosNode != null && !uniqueValueInfosNode.isNull() &&
			uniqueValueInfosNode.isArray()) {
			for (JsonNode pointNode : uniqueValueInfosNode) {
				UniqueValue uniVal = new UniqueValue(pointNode);
				// Entries whose value array is null or empty are dropped. When a second or third
				// field is set, only the first value is kept, and it is split on the delimiter
				// into one value per field. For example, "A,B" with the default delimiter becomes
				// ["A","B"]. The delimiter is matched literally, and trailing empty values are kept.
				if (uniVal.value != null && uniVal.value.length > 0) {
					if (secondaryField != null || tertiaryField != null) {
						uniVal.setValue(uniVal.value[0].toString().split(
								Pattern.quote(temFieldDelimiter), -1));
					}
					uniqueValues.add(uniVal);
				}
			}
		}
	}

	/**
	 * Compares a renderer value with an attribute value by parsing the renderer value as the
	 * attribute's type. So "5" matches Integer 5 and "2.5" matches Double 2.5. Two nulls match; a
	 * single null never matches.
	 */
	private boolean valuesMatch(Object uVal, Object aVal) {
		if (uVal == null || aVal == null) {
			return uVal == aVal;
		}
		try {
			if (aVal instanceof Integer) {
				if (Integer.valueOf(uVal.toString()).equals((Integer) aVal)) {
					return true;
				}
			} else if (aVal instanceof Float) {
				if (Float.valueOf(uVal.toString()).equals((Float) aVal)) {
					return true;
				}
			} else if (aVal instanceof Long) {
				if (Long.valueOf(uVal.toString()).equals((Long) aVal)) {
					return true;
				}
			} else if (aVal instanceof Short) {
				if (Short.valueOf(uVal.toString()).equals((Short) aVal)) {
					return true;
				}
			} else if (aVal instanceof Double) {
				if (Double.valueOf(uVal.toString()).equals((Double) aVal)) {
					return true;
				}
			} else if (aVal instanceof Boolean) {
				// Boolean.valueOf never throws. Any string other than "true" (ignoring case)
				// parses as false, so it matches a false attribute.
				if (Boolean.valueOf(uVal.toString()).equals((Boolean) aVal)) {
					return true;
				}
			} else {
				if (uVal.equals(aVal)) {
					return true;
				}
			}
		} catch (Exception e) {
			// When parsing fails, both sides are compared as strings. For example, "5.0" against
			// Integer 5 throws, and then "5.0" does not equal "5".
			return uVal.toString().equals(aVal.toString());
		}

		return false;
	}

/**
 * Adds a unique value to the renderer. 
 * @param value  the unique value to add.
 * @return true if the unique value was successfully added, else false.
 */
	public boolean addUniqueValue(UniqueValue value) {
		if (value != null) {
			return uniqueValues.add(value);
		}
		return false;
	}

/**
 * Gets the default symbol label.
 * @return the default symbol label 
 */
	public String getDefaultLabel() {
		return defaultLabel;
	}

/**
 * Gets the default symbol.
 * @return the default symbol.
 */
	public Symbol getDefaultSymbol() {
		return defaultSymbol;
	}

/**
 * Gets the primary field name used in the render.
 * @return the primary field name used in the render.
 */
	public String getField1() {
		return primaryField;
	}

/**
 * Gets the secondary field name used in the render.
 * @return the secondary field name used in the render.
 */
	public String getField2() {
		return secondaryField;
	}

/**
 * Gets the tertiary field name used in the render.
 * @return the tertiary field name used in the render.
 */
	public String getField3() {
		return tertiaryField;
	}

/**
 * If more than one attribute is specified, the field delimiter is used to separate the field values.
 * @return the field delimiter.
 */
	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

/**
 * Gets the symbol used to render the specified feature.
 * @param feature the feature to render.
 * @return the symbol used to render the specified feature.
 */
	@Override
	public Symbol getSymbol(Feature feature) {
		int numberOfFields = 1;
		// The field count depends on the second field first. A third field is ignored unless a
		// second field is also set.
		if (secondaryField == null) {
			numberOfFields = 1;
		} else if (tertiaryField == null) {
			numberOfFields = 2;
		} else {
			numberOfFields = 3;
		}

		Object primaryAttValue = feature.getAttributeValue(primaryField);
		Object secondaryAttValue = null;
		Object tertiaryAttValue = null;
		if (numberOfFields > 1) {
			secondaryAttValue = feature.getAttributeValue(secondaryField);
		}
		if (numberOfFields == 3) {
			tertiaryAttValue = feature.getAttributeValue(tertiaryField);
		}

		// If any of the fields identified by the renderer are missing
		// use the default symbol
		if ((primaryField != null) && (primaryAttValue == null)
				|| ((numberOfFields > 1) && (secondaryAttValue == null))
				|| ((numberOfFields == 3) && (tertiaryAttValue == null))) {
			// && binds tighter than ||, so a null value for any used field returns the default
			// symbol. The primary check is skipped when no primary field is set.
			return defaultSymbol;
		}

		// Entries are tried in list order and the first full match wins, so an earlier entry hides
		// a later one with the same values. An entry with fewer values than fields is skipped once
		// its leading values match.
		for (Object ob : uniqueValues) {
			UniqueValue value = (UniqueValue) ob;
			if ((value.value != null) && (value.value.length != 0)) {
				boolean valuesFound = valuesMatch(value.value[0],
						primaryAttValue);
				if (numberOfFields > 1) {
					if (valuesFound) {
						if (value.value.length < 2) {
							continue;
						}
						valuesFound = valuesMatch(value.value[1],
								secondaryAttValue);
					}
					if (numberOfFields == 3) {
						if (valuesFound) {
							if (value.value.length < 3) {
								continue;
							}
							valuesFound = valuesMatch(value.value[2],
									tertiaryAttValue);
						}
					}
				}
				if (valuesFound) {
					return value.symbol;
				}
			}
		}
		return defaultSymbol;
	}

	/**
	 * This method is deprecated. use
     * {@linkplain UniqueValueRenderer#getSymbol(com.esri.core.map.Feature) } to obtain the symbol for a given feature.
	 * @param graphic
	 *            Input graphic for which the symbol is required.
	 * @return The symbol that is associated with the graphic as defined by the
	 *         renderer.
	 */
	@Deprecated
	public Symbol getSymbol(Graphic graphic) {
		return getSymbol((Feature)graphic);
	}

	@Override
	protected String getType() {
		return TYPE;
	}

/**
 * Gets the unique values used to render the features.
 * @return the unique values used to render the features.
 */
	public List getUniqueValueInfos() {
		// Returns the list itself, not a copy, so changes made through it change what getSymbol
		// and toJson see.
		return uniqueValues;
	}

/**
 * Removes the specified unique value from the renderer.
 * 
 * @param value the unique value to remove. 
 * @return true if the unique value was successfully removed, otherwise false.
 */
	public boolean removeUniqueValue(UniqueValue value) {
		if (value != null) {
			return uniqueValues.remove(value);
		}
		return false;
	}

/**
 * Sets the default symbol label.
 * 
 * @param defaultLabel the default symbol label to set.
 */
	public void setDefaultLabel(String defaultLabel) {
		this.defaultLabel = defaultLabel;
	}

/**
 * Sets the default symbol.
 * @param defaultSymbol the default symbol to set.
 */
	public void setDefaultSymbol(Symbol defaultSymbol) {
		this.defaultSymbol = defaultSymbol;
	}

/**
 * Sets the primary field name to use in the renderer.
 * @param primaryField the primary field name to set.
 */
	public void setField1(String primaryField) {
		this.primaryField = primaryField;
	}

/**
 * Sets the secondary field name to use in the renderer.
 * @param secondaryField the secondary field name to use in the renderer.
 */
	public void setField2(String secondaryField) {
		this.secondaryField = secondaryField;
	}

/**
 * Sets the tertiary field name to use in the renderer.
 * @param tertiaryField the tertiary field name to use in the renderer.
 */
	public void setField3(String tertiaryField) {
		this.tertiaryField = tertiaryField;
	}

/**
 * Sets the field delimiter for the field values.
 * 
 * @param fieldDelimiter the field delimiter to set.
 */
	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

/**
 * Sets the unique values.
 * @param uniqueValues the unique values to set.
 */
	public void setUniqueValueInfos(List uniqueValues) {
		// Keeps the given list itself. It must hold only UniqueValue objects.
		this.uniqueValues = uniqueValues;
	}

	@SneakyThrows
	@Override
	protected void toJson(JsonGenerator writer) {
		super.toJson(writer);
		if (primaryField != null) {
			writer.writeStringField("field1", primaryField);
		}
		if (secondaryField != null) {
			writer.writeStringField("field2", secondaryField);
		}
		if (tertiaryField != null) {
			writer.writeStringField("field3", tertiaryField);
		}
		String fieldDel = fieldDelimiter;
		// With two or three fields and no delimiter set, "," is written, which is the same default
		// the constructor applies when splitting values.
		if ((fieldDel == null || fieldDel.equals(""))
				&& (secondaryField != null || tertiaryField != null)) {
			fieldDel = DEFAULT_DELIMITER;
		}
		if (fieldDel != null) {
			writer.writeStringField("fieldDelimiter", fieldDel);
		}
		if (defaultSymbol != null) {
			writer.writeFieldName("defaultSymbol");
			writer.writeRawValue(defaultSymbol.toJson());
		}
		if (defaultLabel != null) {
			writer.writeStringField("defaultLabel", defaultLabel);
		}
		boolean first = true;
		// The array is always written, and it is empty when there are no unique values.
		writer.writeFieldName("uniqueValueInfos");
		writer.writeStartArray();
		for (Object object : uniqueValues) {
			if (first) {
				first = false;

			} else {
				// writeRaw writes text verbatim without the generator's own separator handling, so
				// the comma between entries has to be written here.
				writer.writeRaw(",");
			}
			UniqueValue value = (UniqueValue) object;
			writer.writeRaw(value.toJson(fieldDel));
		}
		writer.writeEndArray();

	}

    /**
     * Gets an array of feature types to be used for creating new features. The number of feature types in the array
     * may be dependent on distinct field values in the renderer.
     *
     * @param fields Array of field that may be used by renderer
     * @param geometryType Type of geometry to be used
     * @return FeatureType[] Array of Feature Types.
     */
    public FeatureType[] toTypes(Field[] fields, Type geometryType) {
        int numberOfFields = 1;
        if (this.secondaryField == null) {
            numberOfFields = 1;
        } else if (this.tertiaryField == null) {
            numberOfFields = 2;
        } else {
            numberOfFields = 3;
        }
        // -1 marks a field not found in the given fields; its values are then kept unconverted.
        int[] fieldTypes = {-1, -1, -1};
        String[] fieldNames = {primaryField, secondaryField, tertiaryField};
        DRAWING_TOOL drawingTool = JsonUtils.toDrawingTool(geometryType);

        if (fields != null && fields.length > 0) {
            int foundFields = 0;
            for (Field field : fields) {
                // Names are matched ignoring case. The loop stops once the match count equals the
                // number of used fields.
                if (primaryField != null && field.getName().equalsIgnoreCase(primaryField)) {
                    fieldTypes[0] = field.getFieldType();
                    foundFields++;
                }
                if (this.secondaryField != null && field.getName().equalsIgnoreCase(secondaryField)) {
                    fieldTypes[1] = field.getFieldType();
                    foundFields++;
                }
                if (tertiaryField != null && field.getName().equalsIgnoreCase(tertiaryField)) {
                    fieldTypes[2] = field.getFieldType();
                    foundFields++;
                }
                if (foundFields == numberOfFields) {
                    break;
                }
            }
        }

        List<FeatureType> types = new ArrayList<>();
        // Type ids are "0", "1", ... counted over produced types only, so they stay consecutive
        // when entries are skipped.
        int typeIndex = 0;
        if (uniqueValues != null) {
            for (UniqueValue uniqueValue : (List<UniqueValue>) uniqueValues) {
                if (uniqueValue != null) {
                    Object[] values = uniqueValue.getValue();
                    // Only entries with exactly one value per used field yield a type. Other
                    // entries are skipped without using up a type id.
                    if (values != null && values.length == numberOfFields) {
                        // LinkedHashMap keeps the attributes in field order.
                        Map<String, Object> template = new LinkedHashMap<>(3);
                        for (int i = 0; i < numberOfFields; i++) {
                            // Blank field names and null values are left out of the template.
                            if (fieldNames[i] == null || fieldNames[i].trim().length() == 0) {
                                continue;
                            }
                            Object temp = values[i];
                            if (temp == null) {
                                continue;
                            }
                            // A value that fails to parse or is not a string keeps its original value. Field
                            // types not listed below also leave the value unchanged.
                            try {
                                // Convert the string value to the numeric type of the field
                                int fieldType = fieldTypes[i];
                                if (fieldType == 10 || fieldType == 20) {
                                    temp = Integer.valueOf((String) temp);
                                } else if (fieldType == 30 || fieldType == 40) {
                                    temp = Double.valueOf((String) temp);
                                } else if (fieldType == 50) {
                                    temp = Long.valueOf((String) temp);
                                } else if (fieldType == 80) {
                                    temp = Integer.valueOf((String) temp);
                                }
                            } catch (NumberFormatException | ClassCastException nfe) {

                            }
                            template.put(fieldNames[i], temp);
                        }
                        // A null label or description becomes an empty string.
                        String label = uniqueValue.label == null ? "" : uniqueValue.label;
                        String desc = uniqueValue.description == null ? "" : uniqueValue.description;
                        // Create the template for the feature
                        FeatureTemplate featureTemplate = new FeatureTemplate(label, desc,
                            template, drawingTool);
                        // Create the feature type, which encodes the attributes and their values.
                        FeatureType ft = new FeatureType(String.valueOf(typeIndex++), null,
                            Arrays.asList(featureTemplate));

                        types.add(ft);
                    }
                }
            }
        }
        return types.toArray(new FeatureType[]{});
    }

}
