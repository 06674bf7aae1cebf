/*
 * Carries one refused edit, of a feature or an attachment, and converts it to and from a flat JSON
 * object. The public constructors fill it from Java values, toJson writes it, and fromJson
 * rebuilds it through the private no-argument constructor. fromJson reads fields in any order, so
 * ids left out keep -1 and strings stay null. toJson writes the field names fromJson reads, with
 * the error reduced to its code and message.
 */
package com.esri.core.geodatabase;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.ServerError;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An edit the server refused: which feature (or which attachment of which feature), in which
 * layer, by which operation, and the server's error.
 */
public class GeodatabaseEditError {

	/**
	 * -1 marks an id not given; toJson still writes objectId and layerId with that value, while
	 * attachmentId is written only for attachment errors.
	 */
	private long objectId = -1;
	private String globalId;
	private long attachmentId = -1;
	private String attachmentGlobalId;
	/**
	 * Decides whether toJson emits the attachment fields; it is set by the attachment constructor
	 * or, when reading, by attachmentId or isAttachment, whichever comes last.
	 */
	private boolean attachment;
	private EditOperation editOperation;
	private ServerError error;
	private int layerId = -1;
	private String tableName;

	/**
	 * A refused feature edit.
	 */
	public GeodatabaseEditError(long objectId, String globalId, EditOperation editOperation, ServerError error,
			int layerId, String tableName) {
		this.objectId = objectId;
		this.globalId = globalId;
		this.editOperation = editOperation;
		this.error = error;
		this.layerId = layerId;
		this.tableName = tableName;
	}

	/**
	 * A refused attachment edit: the feature the attachment belongs to, then the attachment.
	 */
	public GeodatabaseEditError(long objectId, String globalId, long attachmentId, String attachmentGlobalId,
			EditOperation editOperation, ServerError error, int layerId, String tableName) {
		// Delegating first fills the feature fields, then the attachment fields and flag are added
		// on top.
		this(objectId, globalId, editOperation, error, layerId, tableName);
		this.attachmentId = attachmentId;
		this.attachmentGlobalId = attachmentGlobalId;
		this.attachment = true;
	}

	private GeodatabaseEditError() {
	}

	/**
	 * Reads one error as toJson writes it; the parser sits on its START_OBJECT. Null when the
	 * parser is on no object.
	 */
	public static GeodatabaseEditError fromJson(JsonParser parser) throws JsonParseException, IOException {
		if (!JsonUtils.isStartObject(parser))
			return null;
		GeodatabaseEditError result = new GeodatabaseEditError();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			// Checked before reading so the string fields and the error become null on a JSON null
			// instead of reading its text.
			boolean isNull = parser.getCurrentToken() == JsonToken.VALUE_NULL;
			if ("layerId".equals(name)) {
				result.layerId = parser.getIntValue();
			} else if ("tableName".equals(name)) {
				result.tableName = isNull ? null : parser.getText();
			} else if ("objectId".equals(name)) {
				result.objectId = parser.getLongValue();
			} else if ("globalId".equals(name)) {
				result.globalId = isNull ? null : parser.getText();
			} else if ("attachmentId".equals(name)) {
				// An attachmentId alone marks the error as an attachment one; a later isAttachment
				// field can still override it.
				result.attachmentId = parser.getLongValue();
				result.attachment = true;
			} else if ("attachmentGlobalId".equals(name)) {
				result.attachmentGlobalId = isNull ? null : parser.getText();
			} else if ("isAttachment".equals(name)) {
				result.attachment = parser.getBooleanValue();
			} else if ("editOperation".equals(name)) {
				// An unrecognised operation string leaves editOperation null.
				result.editOperation = EditOperation.fromString(parser.getText());
			} else if ("error".equals(name)) {
				result.error = isNull ? null : ServerError.fromJson(parser);
			} else {
				parser.skipChildren();
			}
		}
		return result;
	}

	/**
	 * Writes the error in the form fromJson reads.
	 */
	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtils.createGenerator(writer);
		jg.writeStartObject();
		jg.writeNumberField("layerId", layerId);
		if (tableName != null) {
			jg.writeStringField("tableName", tableName);
		}
		jg.writeNumberField("objectId", objectId);
		if (globalId != null) {
			jg.writeStringField("globalId", globalId);
		}
		// Written before attachmentId, so reading this output back sets the flag from isAttachment
		// and then again from attachmentId, ending true for attachment errors.
		jg.writeBooleanField("isAttachment", attachment);
		if (attachment) {
			jg.writeNumberField("attachmentId", attachmentId);
			if (attachmentGlobalId != null) {
				jg.writeStringField("attachmentGlobalId", attachmentGlobalId);
			}
		}
		if (editOperation != null) {
			jg.writeStringField("editOperation", editOperation.getValue());
		}
		if (error != null) {
			jg.writeFieldName("error");
			jg.writeStartObject();
			jg.writeNumberField("code", error.getCode());
			if (error.getMessage() != null) {
				jg.writeStringField("message", error.getMessage());
			}
			jg.writeEndObject();
		}
		jg.writeEndObject();
		// Closing the generator flushes its buffered output into the writer before the string is
		// taken.
		jg.close();
		return writer.toString();
	}

	public boolean isAttachment() {
		return attachment;
	}

	public int getLayerId() {
		return layerId;
	}

	@Override
	public String toString() {
		return "GeodatabaseEditError [layerId=" + layerId + ", objectId=" + objectId
				+ (attachment ? ", attachmentId=" + attachmentId : "") + ", editOperation=" + editOperation
				+ ", error=" + error + "]";
	}

	/**
	 * The kind of edit refused.
	 */
	public static enum EditOperation {
		ADD("add"), UPDATE("update"), DELETE("delete");

		private final String value;

		private EditOperation(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Compared ignoring case; an unknown value gives null.
		 */
		public static EditOperation fromString(String value) {
			// Matching ignores case, so "Update" and "UPDATE" both give UPDATE.
			for (EditOperation operation : values()) {
				if (operation.value.equalsIgnoreCase(value))
					return operation;
			}
			return null;
		}
	}
}
