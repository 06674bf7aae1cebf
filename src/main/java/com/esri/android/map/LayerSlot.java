/*
 * Holds a layer together with an integer index and has no logic of its own.
 */
package com.esri.android.map;

final class LayerSlot {
		Layer layer;
		int index = 0;

		public LayerSlot(final Layer layer, final int index) {
			super();
			this.layer = layer;
			this.index = index;
		}

	}
