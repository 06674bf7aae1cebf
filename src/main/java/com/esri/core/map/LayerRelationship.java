package com.esri.core.map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Layer relationship object for table or feature layer. Class defines the
 * related table, key field, cardinality, etc of its parent source.
 */
public class LayerRelationship {
	private int relationshipId;
	private String relationshipName;
	private int relatedTableId;
	private String keyField;
	private Cardinality cardinality;
	private Role role;

	private boolean composite;

	/**
	 * Cardinality of the relationship defines the direction of the relationship
	 * between the source layer and related layer.
	 * <p/>
	 * For example, if cardinality is ONE_TO_MANY then in this case the source
	 * layer has the one side and related layer has the many side. That is,
	 * 1:M(source:related).
	 */
	public enum Cardinality {
		/**
		 * Source: 1:1 Related
		 */
		ONE_TO_ONE("esriRelCardinalityOneToOne"),
		/**
		 * Source: 1:M Related
		 */
		ONE_TO_MANY("esriRelCardinalityOneToMany"),
		/**
		 * Source: M:M Related
		 */
		MANY_TO_MANY("esriRelCardinalityManyToMany");

		String value;

		Cardinality(String value) {
			this.value = value;
		}

		/**
		 * Looks up the constant by its service string, not by its enum name. An unknown string or
		 * null returns null, so callers must allow a null cardinality.
		 */
		public static Cardinality get(String value) {
			Cardinality[] cards = Cardinality.values();
			for (Cardinality card : cards) {
				if (card.value.equals(value))
					return card;
			}

			return null;
		}

		public final String getValue() {
			return value;
		}

		@Override
		public final String toString() {
			// Shows both names, for example "ONE_TO_MANY(esriRelCardinalityOneToMany)".
			return super.toString() + "(" + value + ")";
		}
	}

	/**
	 * Role of the layer in the relationship can be either origin or
	 * destination. Role is independent of the relationship cardinality and does
	 * not determine cardinality.
	 */
	public enum Role {
		ORIGIN("esriRelRoleOrigin"), DESTINATION("esriRelRoleDestination");

		String value;

		Role(String value) {
			this.value = value;
		}

		/**
		 * Same lookup rule as Cardinality.get: matches the service string only, and returns null
		 * for null or unknown input.
		 */
		public static Role get(String value) {
			Role[] roles = Role.values();
			for (Role role : roles) {
				if (role.value.equals(value))
					return role;
			}

			return null;
		}

		public final String getValue() {
			return value;
		}

		@Override
		public final String toString() {
			return super.toString() + "(" + value + ")";
		}
	}

	/**
	 * The parser must be on START_OBJECT; otherwise null is returned and nothing is consumed. On
	 * return the parser sits on the matching END_OBJECT. Keys that are absent keep their defaults:
	 * ids 0, composite false, and null strings and enums.
	 */
	@SneakyThrows
	public static LayerRelationship fromJson(JsonParser parser)
			throws JsonParseException {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		LayerRelationship lr = new LayerRelationship();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String attributeName = parser.getCurrentName();
			// Moves from the field name to its value before the value is read.
			parser.nextToken();
			if ("id".equals(attributeName)) {
				lr.relationshipId = parser.getIntValue();
			} else if ("name".equals(attributeName)) {
				lr.relationshipName = parser.getText();
			} else if ("relatedTableId".equals(attributeName)) {
				lr.relatedTableId = parser.getIntValue();
			} else if ("cardinality".equals(attributeName)) {
				lr.cardinality = Cardinality.get(parser.getText());
			} else if ("role".equals(attributeName)) {
				lr.role = Role.get(parser.getText());
			} else if ("keyField".equals(attributeName)) {
				lr.keyField = parser.getText();
			} else if ("composite".equals(attributeName)) {
				lr.composite = parser.getBooleanValue();
			} else {
				// Consumes a whole nested object or array under an unknown key, so its inner
				// END_OBJECT cannot end this loop early. On a scalar value this does nothing.
				parser.skipChildren();
			}
		}

		return lr;
	}

	/**
	 * The cardinality of the relationship between this layer and the related
	 * layer. For example: 1:1 or 1:M or M:M.
	 * 
	 * @return the cardinality
	 */
	public Cardinality getCardinality() {
		return cardinality;
	}

	/**
	 * Gets the ID of this relationship.
	 * 
	 * @return the id
	 */
	public int getId() {
		return relationshipId;
	}

	/**
	 * Gets the name of this field which is used in the relationship with
	 * another table/layer.
	 * 
	 * @return the keyField
	 */
	public String getKeyField() {
		return keyField;
	}

	/**
	 * Gets this relationship's name.
	 * 
	 * @return the relationship name
	 */
	public String getName() {
		return relationshipName;
	}

	/**
	 * Gets this related table's ID in the relationship.
	 * 
	 * @return the relatedTableId
	 */
	public int getRelatedTableId() {
		return relatedTableId;
	}

	/**
	 * The role of the layer in the relationship can be either origin or
	 * destination. The role is independent of the relationship cardinality and
	 * does not determine the cardinality.
	 * 
	 * @return the role
	 */
	public Role getRole() {
		return role;
	}

	/**
	 * A boolean value indicating whether the relationship is a composite or
	 * not.
	 * 
	 * @return the composite
	 */
	public boolean isComposite() {
		return composite;
	}

	@Override
	public String toString() {
		return "[Id: " + relationshipId + ", Name: " + relationshipName
				+ ", RelatedTableId: " + relatedTableId + ", Cardinality: "
				+ cardinality + ", Role: " + role + ", composite: " + composite
				+ "]";
	}

}
