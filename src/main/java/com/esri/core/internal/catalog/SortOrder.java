/*
 * Sort directions whose toString() gives the query value, asc or desc.
 */
package com.esri.core.internal.catalog;

public enum SortOrder {
	ASCENDING {
		@Override
		public final String toString() {
			return "asc";

		}
	},
	DESCENDING {
		@Override
		public final String toString() {
			return "desc";

		}
	};
}
