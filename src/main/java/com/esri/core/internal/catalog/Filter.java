package com.esri.core.internal.catalog;

/**
 * Keeps, of the items a search returns, those of one type (a null type keeps the items whose
 * type is not recognised).
 */
public class Filter {
	final Item.ItemType itemType;

	public Filter(Item.ItemType itemType) {
		this.itemType = itemType;
	}
}
