/*
 * Converts between JSON and the map, geometry, symbol and renderer types through static helpers
 * built on Jackson's streaming parser and generator. Writers either take a caller's JsonGenerator
 * or build one over a StringWriter and return the finished text. The token-walking readers
 * (attributes, graphic, arrays, time zone) need the parser to sit on the opening token, and they
 * stop on its closing token so the caller can carry on from there. A typed map format
 * (mapToTypedJsonArray with parseTypedMap) stores each entry with a numeric type code so values of
 * the listed types come back as the same Java type, and writeMap with readMap does the same job
 * over Java object streams. Many methods use @SneakyThrows, so checked IOExceptions escape without
 * being declared.
 */
package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;

@SuppressWarnings({"unchecked","rawtypes"})
public class JsonUtils implements Serializable
{
	// Geometry type names as they appear in JSON. geometryTypeToString and parseGeometryType map
	// them to and from Geometry.Type, and any other name or type maps to null.
	private static final String pointType = "esriGeometryPoint";
	private static final String multipointType = "esriGeometryMultipoint";
	private static final String polylineType = "esriGeometryPolyline";
	private static final String polygonType = "esriGeometryPolygon";
	private static final String envelopeType = "esriGeometryEnvelope";

	// Type codes written as the "t" member by mapToTypedJsonArray and read back by parseTypedMap.
	// Both sides must use the same values, because stored JSON carries the number and not the
	// name. Code 10 marks a null value.
	private static final int stringType = 0;
	private static final int intType = 1;
	private static final int doubleType = 2;
	private static final int longType = 3;
	private static final int booleanType = 4;
	private static final int floatType = 5;
	private static final int dateType = 6;
	private static final int calendarType = 7;
	private static final int shortType = 8;
	private static final int nullType = 10;

	private static final long serialVersionUID = 1L;

	// Shared mapper that readTree and parseRenderer use to build node trees; getMapper hands it
	// out.
	static final ObjectMapper mapper = new ObjectMapper();

	// Shared plain factory for the generators and parsers created here. Each createParser method
	// turns on the same three lenient read features.
	public static final JsonFactory jsonFactory = new JsonFactory();

	// Reads the member as a double and narrows it to float; a missing member gives defaultValue.
	public static final float getFloat(JsonNode node, String name, float defaultValue)
	{
		JsonNode valueNode = node.get(name);
		return (float)(valueNode != null ? valueNode.getDoubleValue() : defaultValue);
	}

	// Packs 8-bit channels into one ARGB int with alpha in the top byte, so (255, 255, 0, 0) gives
	// 0xFFFF0000. Each channel must be 0 to 255, or its bits run into the neighbouring channel.
	private static final int packArgb(int a, int r, int g, int b)
	{
		return a << 24 | r << 16 | g << 8 | b;
	}

	// A missing member gives defaultValue.
	public static final int getInt(JsonNode node, String name, int defaultValue)
	{
		JsonNode valueNode = node.get(name);
		return valueNode != null ? valueNode.getIntValue() : defaultValue;
	}

	// Reads the whole renderer object into a tree, picks the renderer class from its "type" text
	// and builds it reflectively through a one-argument JsonNode constructor. A missing "type" or
	// an unrecognised type yields null. Lookup and construction failures propagate as the declared
	// reflective exceptions.
	private static final Renderer parseRenderer(JsonParser parser, Class hostClass) throws IOException,
		ClassNotFoundException, IllegalAccessException, InstantiationException,
		NoSuchMethodException, InvocationTargetException
	{
		JsonNode rendererNode = mapper.readTree(parser);
		Renderer renderer = null;
		JsonNode typeNode = rendererNode != null ? rendererNode.get("type") : null;
		if (typeNode != null)
		{
			Constructor ctr;
			Object[] params;
			String rendererType = typeNode.getTextValue();
			if ("simple".equals(rendererType))
			{
				ctr = Class.forName("com.esri.core.renderer.SimpleRenderer").getConstructor(JsonNode.class);
				params = new Object[]
				{ rendererNode };
			}
			else if ("uniqueValue".equals(rendererType))
			{
				ctr = Class.forName("com.esri.core.renderer.UniqueValueRenderer").getConstructor(
					JsonNode.class);
				params = new Object[]
				{ rendererNode };
			}
			else if ("classBreaks".equals(rendererType))
			{
				ctr = Class.forName("com.esri.core.renderer.ClassBreaksRenderer").getConstructor(
					JsonNode.class);
				params = new Object[]
				{ rendererNode };
			}
			else if ("dictionary".equals(rendererType))
			{
				// The dictionary renderer's constructor is looked up among the declared
				// constructors and made accessible, so it does not need to be public.
				ctr = Class.forName("com.esri.core.renderer.DictionaryRenderer").getDeclaredConstructor(
					JsonNode.class);
				ctr.setAccessible(true);
				params = new Object[]
				{ rendererNode };
			}
			else
			{
				return renderer;
			}
			// Any exception thrown by the renderer constructor arrives here wrapped in
			// InvocationTargetException.
			renderer = (Renderer)ctr.newInstance(params);
		}
		return renderer;
	}

	// Returns null for null and for any type outside the five that have a JSON name, such as LINE.
	public static final String geometryTypeToString(Geometry.Type geometryType)
	{
		return Geometry.Type.POINT.equals(geometryType) ? pointType : Geometry.Type.MULTIPOINT
			.equals(geometryType) ? multipointType : Geometry.Type.POLYLINE.equals(geometryType) ? polylineType
			: Geometry.Type.POLYGON.equals(geometryType) ? polygonType : Geometry.Type.ENVELOPE
				.equals(geometryType) ? envelopeType : null;
	}

	// When getID() is anything other than -1, writes {"wkid":..,"latestWkid":..}; otherwise it
	// writes {"wkt":..} from the text. With neither, the generator is closed and a checked
	// Exception is thrown, which @SneakyThrows lets escape undeclared.
	@SneakyThrows
	public static final String spatialReferenceToJson(SpatialReference spatialReference) {
		String result = null;
		StringWriter writer = new StringWriter();
		JsonGenerator jg = createGenerator(writer);
		jg.writeStartObject();
		if (spatialReference.getID() != -1) {
			jg.writeNumberField("wkid", spatialReference.getID());
			jg.writeNumberField("latestWkid", spatialReference.getLatestID());
		} else if (spatialReference.getText() != null) {
			jg.writeStringField("wkt", spatialReference.getText());
		} else {
			jg.close();
			throw new Exception("The input spatial reference is invalid");
		}
		jg.writeEndObject();
		jg.close();
		result = writer.toString();

		return result;
	}

	// Builds {"attributes":{...},"geometry":{...}}. It uses a MappingJsonFactory so that
	// writeObject can serialize the attribute map through an object mapper. The geometry text from
	// GeometryEngine is already JSON, so it is inserted raw. Closing the generator flushes it
	// before the buffer is read.
	@SneakyThrows
	public static String featureToJson(Feature feature, SpatialReference spatialReference,
			boolean includeGeometry) {
		StringWriter stringWriter = new StringWriter();
		JsonFactory jf = new MappingJsonFactory();
		JsonGenerator jg = jf.createJsonGenerator(stringWriter);

		jg.writeStartObject();

		Map<String, Object> attributes = feature.getAttributes();
		jg.writeFieldName("attributes");
		jg.writeObject(attributes);

		// the geometry is only written when the flag is set
		if (null != feature.getGeometry() && includeGeometry) {
			jg.writeFieldName("geometry");
			jg.writeRawValue(GeometryEngine.geometryToJson(spatialReference,
					feature.getGeometry()));
		}
		jg.writeEndObject();

		jg.close();
		return stringWriter.getBuffer().toString();
	}

	// The Graphic is passed on as a Feature, and its geometry is included whenever it is present.
	public static String graphicToJson(Graphic graphic, SpatialReference spatialReference) {
		return featureToJson(graphic, spatialReference, true);
	}

	// Serializes any object through a mapping generator. The generator is closed first so that its
	// pending output reaches the writer before the buffer is read.
	public static final String toJson(Object obj) throws IOException {
		StringWriter stringWriter = new StringWriter();
		JsonFactory jf = new MappingJsonFactory();
		JsonGenerator jg = jf.createJsonGenerator(stringWriter);
		jg.writeObject(obj);
		jg.close();
		stringWriter.close();
		return stringWriter.getBuffer().toString();
	}

	public static final String getStringOrNull(JsonNode node, String name)
	{
		return getStringOr(node, name, null);
	}

	// A member that is present but not textual gives null from getTextValue, not defValue.
	public static final String getStringOr(JsonNode node, String name, String defValue)
	{
		JsonNode valueNode = node.get(name);
		return valueNode != null ? valueNode.getTextValue() : defValue;
	}

	// Comma-joins the non-negative values with no spaces, so {3, -1, 5} gives "3,5". An empty or
	// all-negative array gives an empty string.
	public static final String intArrayToString(int[] values)
	{
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (int value : values)
		{
			if (value < 0)
				continue;

			if (first)
			{
				builder.append(value);
				first = false;
			}
			else
			{
				builder.append(',');
				builder.append(value);
			}
		}
		return builder.toString();
	}

	// A null array gives null, and a null delimiter means a single space. Values are appended as
	// StringBuilder renders them, so {1, null} joined with "," gives "1,null".
	public static final String joinObjects(Object[] values, String delimiter)
	{
		StringBuilder builder = null;
		if (values != null)
		{
			builder = new StringBuilder();
			boolean first = true;
			for (Object value : values)
			{
				if (first)
					first = false;
				else
				{
					String dd = delimiter == null ? " " : delimiter;
					builder.append(dd);
				}
				builder.append(value);
			}
		}
		return builder == null ? null : builder.toString();
	}

	// Comma-joins the non-null strings, so {"a", null, "b"} gives "a,b"; the array itself must not
	// be null.
	public static final String joinStrings(String[] values)
	{
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (String value : values)
		{
			if (value == null)
			{
				continue;
			}

			if (first)
			{
				builder.append(value);
				first = false;
			}
			else
			{
				builder.append(',');
				builder.append(value);
			}
		}
		return builder.toString();
	}

	// Reads back what writeMap wrote: an int count, then that many key/value object pairs. They go
	// into a LinkedHashMap so the written order is kept. A count of zero or less gives an empty
	// map, and each key must deserialize as a String.
	public static final Map readMap(ObjectInputStream in) throws IOException,
		ClassNotFoundException
	{
		Map map = new LinkedHashMap();
		int size = in.readInt();
		if (size > 0)
			for (int i = 0; i < size; ++i)
				map.put((String)in.readObject(), in.readObject());
		return map;
	}

	// Null input gives an empty map, and so does any exception during parsing, after it is
	// printed. When the text does not start with an array, parseTypedMap's null is returned as it
	// is.
	public static Map parseTypedJsonMap(String mapAsJsonArray)
	{
		Map map = new LinkedHashMap();
		if (null == mapAsJsonArray)
			return map;

		try
		{
			return parseTypedMap(createParserFromString(mapAsJsonArray));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return map;
	}

	// Rebuilds the array written by mapToTypedJsonArray, using each element's type code to choose
	// the Java type its value text is parsed into. On any exception it prints the error and
	// returns the entries read so far.
	public static Map parseTypedMap(JsonParser jp)
	{
		Map map = new LinkedHashMap();

		try
		{
			// With no current token the parser steps once and must land on START_ARRAY; otherwise
			// the current token must already be START_ARRAY. Any other start returns null rather
			// than an empty map.
			if (jp.getCurrentToken() == null ? jp.nextToken() != JsonToken.START_ARRAY : jp
				.getCurrentToken() != JsonToken.START_ARRAY)
			{
				return null;
			}

			while (jp.nextToken() != JsonToken.END_ARRAY)
			{
				// These are reset for every element, so one element's members never carry into the
				// next.
				String fieldName = null;
				String fieldValue = null;
				int fieldValueTypeInt = -1;
				JsonToken jsonToken = null;

				while (jp.nextToken() != JsonToken.END_OBJECT)
				{
					// entry fields: n (name), v (value), t (type)
					String currentName = jp.getCurrentName();

					// value
					jsonToken = jp.nextToken();

					// Each member's value token was read just above, so getText and getIntValue
					// here see the value and not the name.
					if ("n".equals(currentName))
					{
						fieldName = jp.getText();
					}
					else if ("v".equals(currentName))
					{
						fieldValue = jsonToken == JsonToken.VALUE_NULL ? null : jp.getText();
					}
					else if ("t".equals(currentName))
					{
						fieldValueTypeInt = jp.getIntValue();
					}
					else
					{
						// Unknown members are skipped whole, including any nested object or array.
						jp.skipChildren();
					}

					// The entry is stored once both name and type are known, and again after each
					// later member, so the last store wins. In the n, v, t order that
					// mapToTypedJsonArray writes, it is stored exactly once.
					if (fieldName != null && fieldValueTypeInt != -1)
					{
						Object extractedValue;
						// A null value is stored as null whatever the type code, which is how
						// nullType entries come back.
						if (null == fieldValue)
						{
							map.put(fieldName, null);
							continue;
						}

						switch (fieldValueTypeInt)
						{
						case longType:
							extractedValue = new Long(Long.parseLong(fieldValue));
							break;
						case intType:
							extractedValue = new Integer(Integer.parseInt(fieldValue));
							break;
						case shortType:
							extractedValue = new Short(Short.parseShort(fieldValue));
							break;
						case doubleType:
							extractedValue = new Double(Double.parseDouble(fieldValue));
							break;
						case floatType:
							extractedValue = new Float(Float.parseFloat(fieldValue));
							break;
						case booleanType:
							// new Boolean(String) is true only for "true", ignoring case; any
							// other text gives false.
							extractedValue = new Boolean(fieldValue);
							break;
						case stringType:
							extractedValue = fieldValue;
							break;
						// Dates and calendars travel as epoch milliseconds. A calendar is rebuilt
						// in the default time zone and locale.
						case dateType:
							extractedValue = new Date(Long.parseLong(fieldValue));
							break;
						case calendarType:
							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(Long.parseLong(fieldValue));
							extractedValue = c;
							break;
						// Unrecognised codes keep the raw text.
						default:
							map.put(fieldName, fieldValue);
							continue;
						}
						map.put(fieldName, extractedValue);
					}
				}
			}

		} catch (JsonParseException e)
		{
			e.printStackTrace();
		} catch (JsonProcessingException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return map;
	}

	// Writes each entry as {"n":key,"v":text,"t":code} and always puts the value as a JSON string,
	// so parseTypedMap can rebuild the type from the code. For example, Integer 7 under key "k"
	// becomes {"n":"k","v":"7","t":1}. Null or empty maps give null, and a generation failure is
	// printed and also gives null. Keys must be Strings.
	public static String mapToTypedJsonArray(Map originalValues)
	{
		String result = null;
		if (null != originalValues && !originalValues.isEmpty())
		{
			StringWriter writer = new StringWriter();
			JsonGenerator jg = null;
			try
			{
				jg = createGenerator(writer);
				jg.writeStartArray();
				Iterator keyIterator = originalValues.keySet().iterator();
				while (keyIterator.hasNext())
				{
					jg.writeStartObject();
					int fieldTypeInt = -1;
					String key = (String)keyIterator.next();
					Object fValue = originalValues.get(key);

					jg.writeFieldName("n");
					jg.writeString(key);

					jg.writeFieldName("v");

					// Classes are tested in this order. A value of any other class is stored
					// through String.valueOf with the string code, so it comes back as a String.
					if (null != fValue)
					{
						if (fValue instanceof Double)
						{
							fieldTypeInt = doubleType;
							jg.writeString(((Double)fValue).toString());
						}
						else if (fValue instanceof Short)
						{
							fieldTypeInt = shortType;
							jg.writeString(((Short)fValue).toString());
						}
						else if (fValue instanceof Float)
						{
							fieldTypeInt = floatType;
							jg.writeString(((Float)fValue).toString());
						}
						else if (fValue instanceof Integer)
						{
							fieldTypeInt = intType;
							jg.writeString(((Integer)fValue).toString());
						}
						else if (fValue instanceof Long)
						{
							fieldTypeInt = longType;
							jg.writeString(((Long)fValue).toString());
						}
						else if (fValue instanceof Boolean)
						{
							fieldTypeInt = booleanType;
							jg.writeString(fValue.equals(true) ? "true" : "false");
						}
						else if (fValue instanceof String)
						{
							fieldTypeInt = stringType;
							jg.writeString(String.valueOf(fValue));
						}
						else if (fValue instanceof Date)
						{
							// Date and Calendar values are stored as their epoch milliseconds in
							// text form.
							fieldTypeInt = dateType;
							jg.writeString(String.valueOf(((Date)fValue).getTime()));
						}
						else if (fValue instanceof Calendar)
						{
							fieldTypeInt = calendarType;
							jg.writeString(String.valueOf(((Calendar)fValue).getTimeInMillis()));
						}
						else
						{
							fieldTypeInt = stringType;
							jg.writeString(String.valueOf(fValue));
						}
					}
					else
					{
						// A null value is written as JSON null and carries nullType.
						fieldTypeInt = nullType;
						jg.writeString((String)null);
					}

					jg.writeFieldName("t");
					jg.writeObject(fieldTypeInt);
					jg.writeEndObject();
				}
				jg.writeEndArray();
			} catch (JsonGenerationException e)
			{
				e.printStackTrace();
				// Clearing the writer makes the method return null instead of partial JSON.
				writer = null;
			} catch (JsonProcessingException e)
			{
				e.printStackTrace();
				writer = null;
			} catch (IOException e)
			{
				e.printStackTrace();
				writer = null;
			} finally
			{
				// The generator is closed even after a failure. Closing flushes it, which is why
				// the buffer is read only after this block.
				if (null != jg)
				{
					try
					{
						jg.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			if (null != writer)
			{
				result = writer.getBuffer().toString();
			}
		}
		return result;
	}

	// Writes an int count, then each key and value with writeObject, in the map's iteration order.
	// A null map is written as count 0, which readMap reads back as an empty map. Keys and values
	// must be serializable.
	public static final void writeMap(ObjectOutputStream out, Map map) throws IOException
	{
		if (map == null)
			out.writeInt(0);
		else
		{
			out.writeInt(map.size());

			for (Map.Entry<String, Object> entry : ((Map<String, Object>)map).entrySet()) {
				out.writeObject(entry.getKey());
				out.writeObject(entry.getValue());
			}
		}
	}

	// Generators from the shared plain factory have no object mapper attached, unlike the
	// MappingJsonFactory ones used for attribute maps.
	@SneakyThrows
	public static final JsonGenerator createGenerator(StringWriter stringWriter)
	{
		return jsonFactory.createJsonGenerator(stringWriter);
	}

	// Parsers built here accept a backslash before any character, raw control characters inside
	// strings, and NaN or Infinity number tokens, all of which strict JSON rejects.
	public static final JsonParser createParser(InputStream in) throws IOException
	{
		JsonParser parser = jsonFactory.createJsonParser(in);
		parser.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
		parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		parser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
		return parser;
	}

	// Null bytes give a null parser instead of an exception.
	public static final JsonParser createParserFromBytes(byte[] bytes) throws IOException
	{
		if (bytes != null)
		{
			JsonParser parser = jsonFactory.createJsonParser(bytes);
			parser.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
			parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
			parser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
			return parser;
		}
		else
		{
			return null;
		}
	}

	public static final ObjectMapper getMapper()
	{
		return mapper;
	}

	@SneakyThrows
	public static final void writeDoubleField(JsonGenerator jg, String name, double value)
	{
		jg.writeNumberField(name, value);
	}

	// Formats with US symbols so the decimal separator is a dot whatever the default locale.
	// Grouping is off, there are at most maximumFractionDigits decimals, and trailing zeros are
	// dropped. The text is written raw so it stays an unquoted number: 1234.56789 with 2 digits
	// gives 1234.57, and 3.0 gives 3.
	@SneakyThrows
	public static final void writeFormattedDoubleField(JsonGenerator jg, String name, double value,
		int maximumFractionDigits)
	{
		NumberFormat nf = new DecimalFormat("#,##0.###", new DecimalFormatSymbols(Locale.US));
		nf.setMaximumFractionDigits(maximumFractionDigits);
		nf.setGroupingUsed(false);
		jg.writeFieldName(name);
		jg.writeRawValue(nf.format(value));
	}

	@SneakyThrows
	public static final void writeFloatField(JsonGenerator jg, String name, float value)
	{
		jg.writeNumberField(name, value);
	}

	@SneakyThrows
	public static final void writeIntField(JsonGenerator jg, String name, int value)
	{
		jg.writeNumberField(name, value);
	}

	@SneakyThrows
	public static final void writeLongField(JsonGenerator jg, String name, long value)
	{
		jg.writeNumberField(name, value);
	}

	// Null or empty values leave the field out entirely rather than writing null or an empty
	// string.
	@SneakyThrows
	public static final void writeNonEmptyStringField(JsonGenerator jg, String name, String value)
	{
		if (value == null || value.length() <= 0)
			return;

		jg.writeStringField(name, value);
	}

	@SneakyThrows
	public static final void writeBooleanField(JsonGenerator jg, String name, boolean value)
	{
		jg.writeBooleanField(name, value);
	}

	// Null data leaves the field out; otherwise Jackson writes the bytes as a base64 string.
	@SneakyThrows
	public static final void writeBinaryField(JsonGenerator jg, String name, byte[] data)
	{
		if (data != null)
		{
			jg.writeBinaryField(name, data);
		}
	}

	// A null array leaves the field out, while an empty one writes []. The int and string array
	// writers below behave the same way.
	@SneakyThrows
	public static final void writeDoubleArrayField(JsonGenerator jg, String name, double[] value)
	{
		if (value == null)
		{
			return;
		}

		jg.writeArrayFieldStart(name);
		for (int i = 0; i < value.length; ++i)
		{
			jg.writeNumber(value[i]);
		}
		jg.writeEndArray();
	}

	@SneakyThrows
	public static final void writeIntArrayField(JsonGenerator jg, String name, int[] value)
	{
		if (value == null)
		{
			return;
		}
		jg.writeArrayFieldStart(name);
		for (int i = 0; i < value.length; ++i)
		{
			jg.writeNumber(value[i]);
		}
		jg.writeEndArray();
	}

	// Null elements inside the array are written as JSON null.
	@SneakyThrows
	public static final void writeStringArrayField(JsonGenerator jg, String name, String[] value)
	{
		if (value == null)
		{
			return;
		}
		jg.writeArrayFieldStart(name);
		for (int i = 0; i < value.length; ++i)
		{
			jg.writeString(value[i]);
		}
		jg.writeEndArray();
	}

	// Needs the parser on the object's START_OBJECT and otherwise reads nothing. It adds one entry
	// per member and leaves the parser on the matching END_OBJECT. Integers become Integer,
	// fractions Double and booleans Boolean; null stays null, and anything else is stored as its
	// text.
	@SneakyThrows
	public static final void readAttributes(JsonParser jp, Map attributes) throws JsonParseException
	{
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
		{
			return;
		}

		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			String currentName = jp.getCurrentName();
			// Moves from the member name to its value.
			jp.nextToken();

			try
			{
				Object value;

				if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
				{
					value = jp.getIntValue();
				}
				else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT)
				{
					value = jp.getDoubleValue();
				}
				else if (jp.getCurrentToken() == JsonToken.VALUE_FALSE
					|| jp.getCurrentToken() == JsonToken.VALUE_TRUE)
				{
					value = jp.getBooleanValue();
				}
				else if (jp.getCurrentToken() == JsonToken.VALUE_NULL)
				{
					value = null;
				}
				else
				{
					value = jp.getText();
				}
				attributes.put(currentName, value);
			}
			catch (JsonParseException jpex)
			{
				// integers too large for an int are read as long
				Object value = (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT ? jp
					.getLongValue() : jp.getText());
				attributes.put(currentName, value);
			}
		}
	}

	// True for the four IDs this class treats as the same Web Mercator system.
	private static final boolean isWebMercatorWkid(int wkid)
	{
		return (wkid == 102113 || wkid == 3785 || wkid == 102100 || wkid == 3857);
	}

	// The same instance is equal, and exactly one null is not. Two positive IDs match when they
	// are equal or when both are in the Web Mercator set, so 102100 and 3857 compare equal.
	// Failing that, both texts must be non-null and equal, and IDs of 0 or below go straight to
	// this text check.
	public static final boolean areSpatialReferencesEqual(SpatialReference lhs, SpatialReference rhs)
	{
		if (lhs == rhs)
			return true;

		if (lhs == null || rhs == null)
			return false;

		if (lhs.getID() > 0 && rhs.getID() > 0)
		{
			if (lhs.getID() == rhs.getID())
				return true;
			else
			{
				if (isWebMercatorWkid(lhs.getID()) && isWebMercatorWkid(rhs.getID()))
					return true;
			}
		}

		if (lhs.getText() != null && rhs.getText() != null && lhs.getText().equals(rhs.getText()))
			return true;

		return false;
	}

	// Reads the "size" member of the named child object. For example, name "outline" with
	// {"outline":{"size":1.5}} gives 1.5. A missing child or size gives defaultValue.
	public static final float getSymbolSize(JsonNode node, String name, float defaultValue)
	{
		double value = defaultValue;

		JsonNode symbolNode = node.get(name);

		if (symbolNode != null)
		{
			JsonNode sizeNode = symbolNode.get("size");
			if (sizeNode != null)
			{
				value = sizeNode.getDoubleValue();
			}
		}
		return (float)value;
	}

	// Reads a JSON array in [r, g, b, a] order and packs it as ARGB, so [255, 0, 0, 128] gives
	// 0x80FF0000. The array needs at least four elements; a missing or non-array member gives
	// defaultValue.
	public static final int getColor(JsonNode node, String name, int defaultValue)
	{
		int value = defaultValue;

		JsonNode colorNode = node.get(name);
		if (colorNode != null && colorNode instanceof ArrayNode)
		{
			ArrayNode array = (ArrayNode)colorNode;
			int r = array.get(0).getIntValue();
			int g = array.get(1).getIntValue();
			int b = array.get(2).getIntValue();
			int a = array.get(3).getIntValue();

			value = packArgb(a, r, g, b);
		}
		return value;
	}

	// Inverse of geometryTypeToString; null or an unrecognised name gives null.
	public static final Geometry.Type parseGeometryType(String name)
	{
		if (pointType.equals(name))
			return Geometry.Type.POINT;
		else if (multipointType.equals(name))
			return Geometry.Type.MULTIPOINT;
		else if (polylineType.equals(name))
			return Geometry.Type.POLYLINE;
		else if (polygonType.equals(name))
			return Geometry.Type.POLYGON;
		else if (envelopeType.equals(name))
			return Geometry.Type.ENVELOPE;

		return null;
	}

	// The indices in fields of the named out fields, in the order named; names match ignoring case
	// and unknown names are left out. No out fields, or "*" among them, gives every index.
	public static final int[] filterFieldsArrayToIds(String[] outFields, Field[] fields)
	{
		if (fields == null)
			return new int[0];

		List<Integer> ids = new ArrayList<Integer>();
		boolean all = outFields == null || outFields.length == 0;
		for (int i = 0; !all && i < outFields.length; i++)
			all = "*".equals(outFields[i]);

		if (all)
		{
			for (int i = 0; i < fields.length; i++)
				ids.add(i);
		}
		else
		{
			// A name listed twice yields its index twice, and only the first field matching a name
			// is used.
			for (String name : outFields)
			{
				for (int i = 0; i < fields.length; i++)
				{
					if (fields[i].getName() != null && fields[i].getName().equalsIgnoreCase(name))
					{
						ids.add(i);
						break;
					}
				}
			}
		}
		return ArrayUtils.toIntArray(ids);
	}

	// Null, and any type not listed below, maps to NONE.
	public static final FeatureTemplate.DRAWING_TOOL toDrawingTool(Geometry.Type geometryType)
	{
		FeatureTemplate.DRAWING_TOOL drawingTool = FeatureTemplate.DRAWING_TOOL.NONE;
		if (null != geometryType)
		{
			switch (geometryType)
			{
			case POINT:
			case MULTIPOINT:
				drawingTool = FeatureTemplate.DRAWING_TOOL.POINT;
				break;
			case LINE:
			case POLYLINE:
				drawingTool = FeatureTemplate.DRAWING_TOOL.LINE;
				break;
			case POLYGON:
			case ENVELOPE:
				drawingTool = FeatureTemplate.DRAWING_TOOL.POLYGON;
				break;
			default:
				drawingTool = FeatureTemplate.DRAWING_TOOL.NONE;
			}
		}
		return drawingTool;
	}

	// Uses a new ObjectMapper on each call rather than the shared one, writing through a mapping
	// generator.
	@SneakyThrows
	public static final String toJsonWithMapper(Object value)
	{
		StringWriter stringWriter = new StringWriter();

		ObjectMapper mapper = new ObjectMapper();
		JsonFactory jf = new MappingJsonFactory();
		JsonGenerator jg = jf.createJsonGenerator(stringWriter);
		mapper.writeValue(jg, value);

		jg.close();
		stringWriter.close();
		return stringWriter.getBuffer().toString();
	}

	// Null or empty maps give null, and entries with null keys are skipped. Integer, Float, Double
	// and Boolean values keep their JSON type. Everything else, Long included, is written as its
	// toString text, so 5L becomes "5".
	@SneakyThrows
	public static final String mapToJsonObject(Map map)
	{
		if (map == null || map.isEmpty())
		{
			return null;
		}

		StringWriter writer = new StringWriter();
		JsonGenerator jg = createGenerator(writer);

		jg.writeStartObject();

		for (Object object : map.entrySet())
		{
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>)object;

			if (entry.getKey() == null)
			{
				continue;
			}

			if (entry.getValue() == null)
			{
				jg.writeNullField(entry.getKey());
			}
			else if (entry.getValue() instanceof Integer)
			{
				jg.writeNumberField(entry.getKey(), (Integer)entry.getValue());
			}
			else if (entry.getValue() instanceof Float)
			{
				jg.writeNumberField(entry.getKey(), (Float)entry.getValue());
			}
			else if (entry.getValue() instanceof Double)
			{
				jg.writeNumberField(entry.getKey(), (Double)entry.getValue());
			}
			else if (entry.getValue() instanceof Boolean)
			{
				jg.writeBooleanField(entry.getKey(), (Boolean)entry.getValue());
			}
			else
			{
				jg.writeStringField(entry.getKey(), entry.getValue().toString());
			}
		}

		jg.writeEndObject();

		jg.close();

		return writer.toString();
	}

	// A null parser gives null; otherwise the shared mapper reads the next value into a tree.
	public static final JsonNode readTree(JsonParser jp) throws IOException
	{
		if (jp == null)
			return null;

		return mapper.readTree(jp);
	}

	// Writes {"size":n} under fieldName with the size cut to an int, so 2.9 becomes 2. A size of
	// zero or below leaves the field out.
	@SneakyThrows
	public static final void writeSymbolSize(JsonGenerator jg, String fieldName, float pointsSize)
	{
		if (pointsSize > 0)
		{
			jg.writeObjectFieldStart(fieldName);
			jg.writeNumberField("size", (int)pointsSize);
			jg.writeEndObject();
		}
	}

	// Writes the ARGB int as [r, g, b, a], the order getColor reads, so 0x80FF0000 gives [255, 0,
	// 0, 128].
	@SneakyThrows
	public static final void writeColor(JsonGenerator jg, String name, int colorARGB)
	{
		jg.writeArrayFieldStart(name);
		jg.writeNumber((colorARGB >> 16) & 0xFF);
		jg.writeNumber((colorARGB >> 8) & 0xFF);
		jg.writeNumber(colorARGB & 0xFF);
		jg.writeNumber((colorARGB >> 24) & 0xFF);
		jg.writeEndArray();
	}

	// Turns the member's text into bytes with the platform default charset. A missing or non-text
	// member gives null.
	public static final byte[] getBytes(JsonNode node, String name)
	{
		byte[] result = null;

		JsonNode bytesNode = node.get(name);
		if (bytesNode != null)
		{
			String value = bytesNode.getTextValue();
			if (value != null)
				result = value.getBytes();
		}
		return result;
	}

	@SneakyThrows
	public static final JsonParser createParserFromString(String string)
	{
		JsonParser parser = jsonFactory.createJsonParser(string);

		parser.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
		parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		parser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
		return parser;
	}

	// Advances the parser one token when it has not started yet, so on a fresh parser this leaves
	// it on the first token.
	@SneakyThrows
	public static final boolean isStartObject(JsonParser jp)
	{
		if (jp.getCurrentToken() == null)
		{
			return jp.nextToken() == JsonToken.START_OBJECT;
		}

		return jp.getCurrentToken() == JsonToken.START_OBJECT;
	}

	// Discards the spatial reference that jsonToGeometry returns alongside the geometry;
	// readMapGeometry keeps it.
	public static final Geometry readGeometry(JsonParser jp)
	{
		MapGeometry result = GeometryEngine.jsonToGeometry(jp);
		if (result == null)
			return null;

		return result.getGeometry();
	}

	public static final MapGeometry readMapGeometry(JsonParser jp)
	{
		return GeometryEngine.jsonToGeometry(jp);
	}

	// Both renderer readers build the renderer from the parser's next value through parseRenderer.
	public static final Renderer readGraphicRenderer(JsonParser jp) throws IOException,
		ClassNotFoundException, IllegalAccessException, InstantiationException,
		NoSuchMethodException, InvocationTargetException
	{
		return parseRenderer(jp, Graphic.class);
	}

	public static final Renderer readFeatureRenderer(JsonParser jp) throws IOException,
		ClassNotFoundException, IllegalAccessException, InstantiationException,
		NoSuchMethodException, InvocationTargetException
	{
		return parseRenderer(jp, Feature.class);
	}

	public static final Symbol readSymbol(JsonParser jp)
	{
		return SymbolFactoryHolder.parseSymbol(jp);
	}

	// Like readSymbol, but any exception is printed and null is returned, so the parser may be
	// left part way through the symbol.
	public static Symbol readSymbolSafely(JsonParser jp)
	{
		Symbol symbol = null;
		try
		{
			symbol = SymbolFactoryHolder.parseSymbol(jp);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return symbol;
	}

	// Needs START_OBJECT and reads to the matching END_OBJECT. Only "geometry" and "attributes"
	// are read, and other members are skipped whole. The graphic is built with no symbol, and
	// geometry or attributes stay null when absent.
	@SneakyThrows
	public static Graphic readGraphic(JsonParser jp) throws JsonParseException
	{
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
		{
			return null;
		}

		Geometry geometry = null;
		Map<String, Object> attributes = null;

		while (jp.nextToken() != JsonToken.END_OBJECT)
		{
			String name = jp.getCurrentName();
			jp.nextToken();

			if ("geometry".equals(name))
			{
				geometry = readGeometry(jp);
			}
			else if ("attributes".equals(name))
			{
				attributes = new LinkedHashMap<String, Object>();
				readAttributes(jp, attributes);
			}
			else
			{
				jp.skipChildren();
			}
		}
		return new Graphic(geometry, null, attributes);
	}

	// Needs START_ARRAY and reads each element as a double up to END_ARRAY. An empty array gives
	// null rather than an empty array, as does any other starting token.
	@SneakyThrows
	public static final double[] readDoubleArray(JsonParser jp) throws JsonParseException
	{
		if (jp.getCurrentToken() == JsonToken.START_ARRAY)
		{
			List<Double> list = new ArrayList<Double>();
			while (jp.nextToken() != JsonToken.END_ARRAY)
			{
				Double d = jp.getDoubleValue();
				list.add(d);
			}
			if (!list.isEmpty())
			{
				double array[] = new double[list.size()];
				int i = 0;
				for (Double d : list)
				{
					array[i++] = d;
				}
				return array;
			}
		}
		return null;
	}

	// Reads the "timeZone" member of the current object. TimeZone.getTimeZone yields GMT for an ID
	// it does not know, and a missing member gives null.
	@SneakyThrows
	public static TimeZone readTimeZone(JsonParser jp)
	{
		TimeZone timeZone = null;

		if (jp.getCurrentToken() == JsonToken.START_OBJECT)
		{
			while (jp.nextToken() != JsonToken.END_OBJECT)
			{
				String name = jp.getCurrentName();
				jp.nextToken();

				if ("timeZone".equals(name))
				{
					String nameOfTimeZone = jp.getText();
					timeZone = TimeZone.getTimeZone(nameOfTimeZone);
				}
				else
				{
					jp.skipChildren();
				}
			}
		}
		return timeZone;
	}

	// Works like readDoubleArray for longs; an empty array also gives null.
	@SneakyThrows
	public static long[] readLongArray(JsonParser jp) throws JsonParseException
	{
		if (jp.getCurrentToken() == JsonToken.START_ARRAY)
		{
			List<Long> list = new ArrayList<Long>();
			while (jp.nextToken() != JsonToken.END_ARRAY)
			{
				Long l = jp.getLongValue();
				list.add(l);
			}
			if (!list.isEmpty())
			{
				long array[] = new long[list.size()];
				int i = 0;
				for (Long l : list)
				{
					array[i++] = l;
				}
				return array;
			}
		}
		return null;
	}
}
