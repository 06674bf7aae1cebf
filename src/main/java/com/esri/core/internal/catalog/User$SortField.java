package com.esri.core.internal.catalog;

/**
 * Each constant's toString gives the JSON field name it sorts on. These match keys that
 * User.fromJson reads.
 */
public enum User$SortField {
	USER_NAME {
		@Override
		public final String toString() {
			return "username";
		}
	}, CREATED {
		@Override
		public final String toString() {
			return "created";
		}
	}
}
