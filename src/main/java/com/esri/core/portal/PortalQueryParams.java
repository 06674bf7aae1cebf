package com.esri.core.portal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes query parameters for a portal query.
 */
public class PortalQueryParams {

	/**
	 * Only query, sortField, sortOrder, startIndex and limit take part in equals and hashCode.
	 * canSearchPublic is left out, but withNextStart copies it.
	 */
	String query;	
	String sortField;
	boolean canSearchPublic = true;
	
	/** A PortalQuerySortOrder indicating the order of sorting for search results. */
	public static enum PortalQuerySortOrder
	{	
		/** ascending order */
		ASCENDING {
			@Override
			public final String toString() {
				return "asc";
			}
		},
		
		/** descending order */
		DESCENDING {
			@Override
			public final String toString() {
				return "desc";
			}
		}
	};
	
	PortalQuerySortOrder sortOrder;
	int startIndex;
	int limit;
	
	/**
	 * Defaults are start index 1, ten items per page, and ascending order. Every other constructor
	 * chains here first.
	 */
	public PortalQueryParams() 
	{		
		this.startIndex = 1;
		this.limit = 10;
		this.sortOrder = PortalQuerySortOrder.ASCENDING;
	}
	
	/** 
	 * Creates a query parameter object with the specified query.
	 * @param query A query to search for in the Portal 
	 */
	public PortalQueryParams(String query)
	{
		this();
		this.setQuery(query);		
	}
	
	/**
	 * Creates a query parameter object with the specified query and the maximum number of items to return.
	 * @param query A query to search for in the Portal 
	 * @param numItem The maximum number of items to return
	 */
	public PortalQueryParams(String query, int numItem)
	{
		// this(query) runs first, so numItem replaces the default limit of 10 that it set.
		this(query);
		this.limit = numItem;
	}

	/**
	 * Indicates if an object is equal to this PortalQueryParams object.
	 * @param obj An object to compare to this PortalQueryParams object.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PortalQueryParams))
			return false;
		PortalQueryParams other = (PortalQueryParams) obj;
		if (limit != other.limit)
			return false;
		if (query == null) {
			if (other.query != null)
				return false;
		} else if (!query.equals(other.query))
			return false;
		if (sortField == null) {
			if (other.sortField != null)
				return false;
		} else if (!sortField.equals(other.sortField))
			return false;
		if (sortOrder != other.sortOrder)
			return false;
		if (startIndex != other.startIndex)
			return false;
		return true;
	}
	
	public Map generateRequestParams() {
		return generateRequestParams(null, false);
	}
	
	/**
	 * The map keeps insertion order: q, sortOrder, num, start, then sortField. "q" is left out
	 * when the query is null or empty. With query "roads", portalId "abc" and isEnterpriseAccount
	 * false, q is "roads AND orgid:abc". sortOrder must not be null here.
	 */
	public Map generateRequestParams(String portalId, boolean isEnterpriseAccount) {
		Map params = new LinkedHashMap();
		if (query != null && !"".equals(query)) {
			// A portalId that is null or only whitespace adds no organization clause.
			if (portalId != null && portalId.trim().length() > 0) {
				StringBuilder sb = new StringBuilder()
				.append(this.query)
				.append(isEnterpriseAccount ? " AND accountid:" : " AND orgid:")
				.append(portalId);
				params.put("q", sb.toString());
			} else {
				params.put("q", this.query);
			}
		}
		
		params.put("sortOrder", sortOrder.toString());
		params.put("num", String.valueOf(limit));
		params.put("start", String.valueOf(startIndex));
	
		if(sortField != null)
			params.put("sortField", sortField);
	
		return params;
	}
	
	/** 
	 * Gets the maximum number of items to be returned by the query. 
	 * Note: May return a smaller number of items than specified, if the number of results for a given query is smaller.
	 * @return The maximum number of item to be returned by the query.
	 */ 
	public int getLimit() {
		return limit;
	}

	/** 
	 * Gets the query to search for.
	 * @return the query to search for.
	 */
	public String getQuery()
	{
		return query;
	}
	
	/** 
	 * Gets the name of the field to sort the search result by. 
	 * @return the name of the field to sort the search result by.
	 */ 
	public String getSortField() {
		return sortField;
	}
	
	/** 
	 * Gets the sort order of the result. 
	 * @return A PortalQuerySortOrder indicating the order in which to sort the search result.
	 */ 
	public PortalQuerySortOrder getSortOrder() {
		return sortOrder;
	}
	
	/** 
	 * Gets the starting index from which to retrieve items. 
	 * @return The start index from which to retrieve items.
	 */ 
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Generates a hash code for this query parameter object.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + limit;
		result = prime * result + ((query == null) ? 0 : query.hashCode());
		result = prime * result
				+ ((sortField == null) ? 0 : sortField.hashCode());
		result = prime * result
				+ ((sortOrder == null) ? 0 : sortOrder.hashCode());
		result = prime * result + startIndex;
		return result;
	}
	
	public boolean isCanSearchPublic() {
		return canSearchPublic;
	}

	public void setCanSearchPublic(boolean canSearchPublic) {
		this.canSearchPublic = canSearchPublic;
	}

	/** 
	 * Limits the query to restrict the number of items returned.
	 * @param limit The maximum number of items that should be returned. Note: May return less items than specified.
	 */ 
	public PortalQueryParams setLimit(int limit) {
		this.limit = limit;
		return this;
	}
	
	/** 
	 * Limits the query to a specific item type.
	 * @param itemType A PortalItemType indicating the type of items to search for.
	 */ 
	public PortalQueryParams setQuery(PortalItemType itemType, String groupId, String query) 
	{
		StringBuilder queryBuilder = new StringBuilder();
		if (itemType != null) {
			// Web maps and feature collections are required with + and exclude a related type with
			// -. This keeps items whose type name contains theirs out of the result.
			if (itemType.equals(PortalItemType.WEBMAP)) {
				queryBuilder.append("+type:\"").append(itemType.toString()).append("\"")
				.append(" -type:\"").append(PortalItemType.WEB_MAPPING_APPLICATION).append("\"");
			} else if (itemType.equals(PortalItemType.FEATURE_COLLECTION)) {
				queryBuilder.append("+type:\"").append(itemType.toString()).append("\"")
				.append(" -type:\"").append(PortalItemType.FEATURE_COLLECTION_TEMPLATE).append("\"");
			} else {
				queryBuilder.append("type:\"").append(itemType.toString()).append("\"");
			}
		}
		
		// if it's an item search within a group
		if (groupId != null && !"".equals(groupId)) {
			if (queryBuilder.length() > 0) {
				queryBuilder.append(" AND ");			
			}			
			queryBuilder.append("group:").append(groupId);
		}
		
		// if the query is a user entered text.
		if (query != null && !"".equals(query)) {
			boolean withinParentheses = false;
			if (queryBuilder.length() > 0) {
				queryBuilder.append(" AND (");
				withinParentheses = true;
			}
			
			queryBuilder.append(query);
			
			if (withinParentheses) {
				queryBuilder.append(')');
			}
		}

		// The upper bound comes from the current time, so items uploaded up to now match.
		String uploadedFilter = "uploaded: [0000000000000000000 TO 000000" + System.currentTimeMillis() + "000]";
		String otherFilters = " -type:\"Code Attachment\" -type:\"Service Definition\" -type:\"Featured Items\"" +
				" -type:\"Symbol Set\" -type:\"Color Set\" -type:\"Feature Collection\"";
		
		// fetch search for all items if there is no user entered query and no item type.
		if (queryBuilder.length() <= 0) {
			queryBuilder.append(uploadedFilter + otherFilters);
		}
		
		if (queryBuilder.length() > 0) {
			this.query = queryBuilder.toString();
		}
		
		// replace escaped quote characters with actual quote characters.
		if (this.query != null) {
			// Turns an escaped quote back into a plain quote, so a\"b becomes a"b.
			this.query = this.query.replace("\\\"", "\"");
		}
		
		return this;
	}
	
	/** 
	 * Limits the query to search for a given query term.
	 * @param query The query to search for in items.
	 */
	public PortalQueryParams setQuery(String query) 
	{
		return this.setQuery(null, null, query);
	}
	
	/** 
	 * Limits the query to search/filter for groups.
	 * @param ownerUsername The username of an item(group) owner.
	 * @param groupTitle The title of a group.
	 */
	public PortalQueryParams setQueryForGroups(String ownerUsername, String groupTitle) {
		StringBuilder queryBuilder = new StringBuilder();
		
		// If there is an owner specified.
		if (ownerUsername != null && !"".equals(ownerUsername)) {
			queryBuilder.append("owner:\"").append(ownerUsername).append("\"");
		}
		
		// If there is a title search parameter specified.
		if (groupTitle != null && !"".equals(groupTitle)) {
			if (queryBuilder.length() > 0) {
				queryBuilder.append(" AND ");			
			}
			queryBuilder.append("title:\"").append(groupTitle).append("\"");
		}		
		
		if (queryBuilder.length() > 0) {
			this.query = queryBuilder.toString();
		}
		
		return this;
	}
	
	/**
	 * Limits the query to search for a specific item with the given item id.
	 * @param itemId The ID of an item.
	 */
	public PortalQueryParams setQueryForItemWithId(String itemId) {
		StringBuilder queryBuilder = new StringBuilder();

		// If there is an id specified.
		if (itemId != null && !"".equals(itemId)) {
			queryBuilder.append("id:").append(itemId);
		}

		if (queryBuilder.length() > 0) {
			this.query = queryBuilder.toString();
		}
		return this;
	}

	/** 
	 * Limits the query to search/filter for items within a group
	 * @param groupId The ID of Group
	 */
	public PortalQueryParams setQueryForItemsInGroup(String groupId) {
		// Same as setQuery with no item type and no text. The result is group:<groupId>, or the
		// catch-all filter when groupId is empty.
		return setQuery(null, groupId, null);		
	}	
	
	/** 
	 * Sets the field to sort the search results by. 
	 * @param sortField The name of the field to sort by.
	 */ 
	public PortalQueryParams setSortField(String sortField) {
		this.sortField = sortField; 
		return this;
	}
	
	/**
	 * Sets the sort order of the result.
	 * @param sortOrder A PortalQuerySortOrder indicating the sort order.
	 */
	public PortalQueryParams setSortOrder(
			PortalQuerySortOrder sortOrder) {
		this.sortOrder = sortOrder;
		return this;
	}
	
	/** 
	 * Sets the start index for retrieving items.
	 * @param startIndex The start index for retrieving items.
	 */ 
	public PortalQueryParams setStartIndex(int startIndex) {
		this.startIndex = startIndex;
		return this;
	}
	
	/**
	 * Returns a string representation of this object.
	 */
	@Override
	public String toString() {
		return "PortalQueryParams [query=" + query + ", sortField="
				+ sortField + ", sortOrder=" + sortOrder + ", startIndex="
				+ startIndex + ", limit=" + limit + "]";
	}

	/**
	 * Creates a new PortalQueryParams object starting at a new start index.
	 * @param nextStart the starting index.
	 * @return a new PortalQueryParams object starting at the given index.
	 */
	public PortalQueryParams withNextStart(int nextStart) {
		if (nextStart < 0)
			return null;

		PortalQueryParams newParams = new PortalQueryParams();
		newParams.query = this.query;
		newParams.limit = this.limit;
		newParams.sortField = this.sortField;
		newParams.sortOrder = this.sortOrder;
		newParams.startIndex = nextStart;
		newParams.canSearchPublic = this.canSearchPublic;
		return newParams;
	}
}
