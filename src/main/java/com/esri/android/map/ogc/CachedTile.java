/*
 * Holds one cached map tile: a key, extent and spatial reference fixed at construction, plus a
 * bitmap, grid position and display state (opacity, visibility) that code in the same package sets
 * directly. Equality and hashing use only the key, spatial reference, opacity, index and level, so
 * two entries with the same key but different opacity are distinct.
 */
package com.esri.android.map.ogc;

import android.graphics.Bitmap;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

class CachedTile {
    /**
     * @param key
     *            tile key
     * @param envelope
     *            tile extent
     * @param spatialReference
     *            tile's spatial reference
     */
    public CachedTile(String key, Envelope envelope,
            SpatialReference spatialReference) {
        this.key = key;
        extent = envelope;
        this.spatialReference = spatialReference;
    }

    /**
     * Column, row, bitmap and bounds are assigned directly by package code and take no part in
     * equals or hashCode.
     */
    int column;
    Bitmap bitmap;
    Envelope bounds;

    private Envelope extent;
    private String key;

    int index;
    int level;
    /**
     * Starts at 0, so a new tile is fully transparent until setOpacity raises it.
     */
    float opacity = 0;

    int row;
    private SpatialReference spatialReference;
    boolean visible;

    public String getKey() {
        return key;
    }

    public void setOpacity(float alpha) {
        opacity = alpha;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public Envelope getExtent() {
        return extent;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Ignores column, row, bitmap, bounds, visibility and extent, so two tiles with the same key,
     * spatial reference, opacity, index and level compare equal wherever they sit.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CachedTile other = (CachedTile) obj;
        if (spatialReference == null) {
            if (other.spatialReference != null)
                return false;
        } else if (!spatialReference.equals(other.spatialReference))
            return false;
        // Comparing bit patterns makes NaN equal NaN and 0.0f differ from -0.0f, unlike ==.
        if (Float.floatToIntBits(opacity) != Float
                .floatToIntBits(other.opacity))
            return false;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        if (index != other.index)
            return false;
        if (level != other.level)
            return false;
        return true;
    }

    /**
     * Changing opacity, index or level while a tile is stored in a hash-based set or map leaves it
     * under a stale hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // A null key, like a null spatial reference below, contributes 1.
        int result = prime + ((key == null) ? 1 : key.hashCode());
        int opacityBits = Float.floatToIntBits(opacity);
        result = prime * result + (opacityBits ^ opacityBits >> 32);
        result = prime
                * result
                + (spatialReference == null ? 1 : spatialReference.hashCode());
        result = prime * result + index;
        result = prime * result + level;
        return result;
    }

	public int getLevel() {
		return level;
	}

	public float getOpacity() {
		return opacity;
	}

}
