/*
 * Holds one page of a portal query: the parameters that produced it, the parameters for fetching
 * the following page, the total number of matches, and the items of this page. The constructor
 * sets all four values, and package-private setters let code in the same package replace them
 * later, while the public getters only read them. Equality and hashing cover all four fields, so
 * they rely on PortalQueryParams equality, which leaves out canSearchPublic, and on List equality.
 */
package com.esri.core.portal;

import java.util.List;

public class PortalQueryResultSet {

	PortalQueryParams queryParams;
	/**
	 * The constructor accepts null here and in the other reference fields, and equals and hashCode
	 * are written to handle those nulls.
	 */
	PortalQueryParams nextQueryParams;
	int totalResults;
	List results;
	
	public PortalQueryResultSet(PortalQueryParams queryParams,
			PortalQueryParams nextQueryParams,
			int totalResults, List results) {
		super();
		this.queryParams = queryParams;
		this.nextQueryParams = nextQueryParams;
		this.totalResults = totalResults;
		this.results = results;
	}

	void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	void setQueryParams(PortalQueryParams queryParams) {
		this.queryParams = queryParams;
	}

	void setResults(List results) {
		this.results = results;
	}

	void setNextQueryParams(PortalQueryParams nextQueryParams) {
		this.nextQueryParams = nextQueryParams;
	}	
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PortalQueryResultSet))
			return false;
		PortalQueryResultSet other = (PortalQueryResultSet) obj;
		// Two null values count as equal, and a null on only one side makes the sets unequal; the
		// same pattern follows for queryParams and results.
		if (nextQueryParams == null) {
			if (other.nextQueryParams != null)
				return false;
		} else if (!nextQueryParams.equals(other.nextQueryParams))
			return false;
		if (queryParams == null) {
			if (other.queryParams != null)
				return false;
		} else if (!queryParams.equals(other.queryParams))
			return false;
		// List.equals compares element by element in order, so the same items in a different order
		// make the sets unequal.
		if (results == null) {
			if (other.results != null)
				return false;
		} else if (!results.equals(other.results))
			return false;
		if (totalResults != other.totalResults)
			return false;
		return true;
	}

	public PortalQueryParams getNextQueryParams() {
		return nextQueryParams;
	}

	public PortalQueryParams getQueryParams() {
		return queryParams;
	}

	public List getResults() {
		return results;
	}

	public int getTotalResults() {
		return totalResults;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0. Because each step multiplies by 31, swapping nextQueryParams and
		// queryParams usually changes the hash.
		result = prime * result
				+ ((nextQueryParams == null) ? 0 : nextQueryParams.hashCode());
		result = prime * result
				+ ((queryParams == null) ? 0 : queryParams.hashCode());
		result = prime * result
				+ ((results == null) ? 0 : results.hashCode());
		result = prime * result + totalResults;
		return result;
	}

	@Override
	public String toString() {
		return "PortalQueryResultSet [queryParams=" + queryParams
				+ ", nextQueryParams=" + nextQueryParams + ", totalResults="
				+ totalResults + ", results=" + results + "]";
	}	
}
