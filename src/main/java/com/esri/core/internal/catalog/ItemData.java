package com.esri.core.internal.catalog;

/**
 * This interface represents an item's data while the item metadata is
 * represented by the item object {@link Item}.
 */
public interface ItemData {
    /**
     * Returns the item metadata that describes this data.
     */
    public Item getInfo();
}
