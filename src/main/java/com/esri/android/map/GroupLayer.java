/*
 * Keeps an ordered collection of child layers in step with a native group layer: each add, insert
 * or remove calls the native side and then updates the Java list `childLayers`, so positions in
 * the list match native indices. Adding a child also attaches it to this group's status handler
 * and map surface, recursing into nested groups, and sets its render pixels per inch. Lookups by
 * name, ID or nativeHandle walk nested groups depth-first. The constructor can schedule
 * `initLayer` on the service executor to create a native callback handle lazily.
 */
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * This class represents a collection of Layers in the map.
 */
public class GroupLayer extends Layer {

	/**
	 * Synchronized list in the same order as the native children; multi-step operations lock on
	 * the list itself, so that native calls and list updates happen together.
	 */
	final List childLayers;

	/**
	 * -1 marks that the native callback has not been created yet.
	 */
	private long addGraphicsLayerCallbackHandle;

	public GroupLayer() {
		this(true);
	}

	public GroupLayer(boolean initializeLayer) {

		childLayers = Collections.synchronizedList(new ArrayList());
		addGraphicsLayerCallbackHandle = -1L;
		// If the executor rejects the task, the trace is printed and the handle stays -1 until
		// `getAddGraphicsLayerRequestCallbackHandle` creates it.
		if (initializeLayer)      
		try {
			getServiceExecutor().submit(new Runnable() {
				public void run() {
					initLayer();
				}
			});
		} catch (RejectedExecutionException e) {
			e.printStackTrace();			
		}
	}

	private void scaleOpacity(GroupLayer groupLayer, float alpha) {
		for (int i = 0; i < groupLayer.count(); i++) {
			Layer layer = groupLayer.getLayer(i);
			float new_alpha = layer.getOpacity() * alpha;
			layer.setOpacity(new_alpha);
			if (layer instanceof GroupLayer)
				scaleOpacity((GroupLayer) layer, alpha);
		}

	}

	private void removeLayersByName(GroupLayer groupLayer, String layerName) {
		Iterator layerIterator = groupLayer.childLayers.iterator();
		do {
			if (!layerIterator.hasNext())
				break;
			Layer layer = (Layer) layerIterator.next();
			if (layer.getName() != null
					&& layer.getName().equalsIgnoreCase(layerName)) {
				// The index is read before `iterator.remove`, so the native removal uses the same
				// position the layer held in the list; the removed layer is then detached from the
				// handler, surface and parent.
				int index = groupLayer.childLayers.indexOf(layer);
				if (index >= 0) {
					nativeRemoveLayer(groupLayer.nativeHandle, index);
					layerIterator.remove();
					layer.statusHandler = null;
					layer.mapSurface = null;
					layer.parent = null;
				}
			}
			if (layer instanceof GroupLayer)
				removeLayersByName((GroupLayer) layer, layerName);
		} while (true);
	}

	/**
	 * Attaches the layer only when this group is attached and the layer is not, copying handler
	 * and surface down through nested groups; the parent link is set in every case.
	 */
	private void isRootVisible(Layer aLayer) {
		if (this.statusHandler != null && this.mapSurface != null
				&& aLayer.statusHandler == null && aLayer.mapSurface == null) {
			aLayer.statusHandler = this.statusHandler;
			aLayer.mapSurface = this.mapSurface;
			if (aLayer instanceof GroupLayer)
				if (((GroupLayer) aLayer).getLayers() != null
						&& ((GroupLayer) aLayer).getLayers().length > 0)
					for (Layer layer : ((GroupLayer) aLayer).getLayers()) {
						isRootVisible(layer);
					}

			if (aLayer instanceof TiledLayer) {
				float MaxPpi = TiledLayer.MaxRenderDpi;
				applyRenderPixelsPerInch(aLayer, MaxPpi);
			} else if (aLayer instanceof DynamicLayer) {
				float MaxPpi = DynamicLayer.MAX_PIXELS_PER_INCH;
				applyRenderPixelsPerInch(aLayer, MaxPpi);
			}
		}
		aLayer.parent = this;
	}

	private void applyRenderPixelsPerInch(Layer aLayer, float MaxPpi) {
		float mapPpi = mapSurface.getDpi();
		// The map's own DPI is used when the layer asks for native resolution or is already below
		// the cap; for example a 480 DPI map with a cap of 240 renders at 240, unless native
		// resolution is requested.
		if (aLayer.isRenderNativeResolution() || mapPpi < MaxPpi)
			aLayer.setRenderPixelsPerInch(mapPpi);
		else
			aLayer.setRenderPixelsPerInch(MaxPpi);

	}

	/**
	 * Depth-first, case-sensitive match, so a matching group comes before its own matching
	 * children.
	 */
	private void collectLayersByName(List list, String layerName) {
		Iterator layerIterator = childLayers.iterator();
		do {
			if (!layerIterator.hasNext())
				break;
			Layer layer = (Layer) layerIterator.next();
			if (layer.getName() != null && layer.getName().equals(layerName))
				list.add(layer);
			if (layer instanceof GroupLayer)
				((GroupLayer) layer).collectLayersByName(list, layerName);
		} while (true);
	}

	/**
	 * Identity is by nativeHandle, and the search goes through nested groups, so adding a layer
	 * that sits in any subgroup is also refused.
	 */
	private boolean containsLayer(GroupLayer groupLayer, Layer layer) {
		for (int k = 0; k < groupLayer.count(); k++) {
			Layer l = groupLayer.getLayer(k);
			if (l.nativeHandle == layer.nativeHandle) {
				return true;
			}
			if (l instanceof GroupLayer && containsLayer((GroupLayer) l, layer)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The list lock is held while each child is recycled; `clear` runs in finally, so the list is
	 * emptied even if a child's recycle throws.
	 */
	private void createHandler() {
		try {
			synchronized (childLayers) {
				for (Layer nextLayer : (List<Layer>) childLayers) {
					nextLayer.recycle();
				}
			}
		} finally {
			childLayers.clear();
		}// end outer finally
	}

	/**
	 * Adds input layer to the end of this layer's collection of layers.
	 * 
	 * @param layer
	 *            the layer to add
	 * @return the result of the native add, or -1 if nothing was added
	 */
	public int addLayer(Layer layer) {
		int flag = -1;
		if (nativeHandle != 0L && layer != null) {
			synchronized (childLayers) {

				if (containsLayer(this, layer)) {
					throw new IllegalArgumentException(
							"The layer oject is null, or index is out of range, or the layer has been existed.");
				}

				// The native add runs first and the list add follows, which keeps both sides in
				// the same order.
				flag = nativeAddLayer(nativeHandle, layer.getID());
				childLayers.add(layer);
				isRootVisible(layer);
			}
		}
		return flag;
	}

	/**
	 * Inserts the input layer into this layer collection as specified by the
	 * index.
	 * 
	 * @param index
	 *            Index at which the specified element is to be inserted.
	 * @return True if the layer was added. False otherwise.
	 */
	public boolean addLayer(Layer layer, int index) {
		boolean flag = false;
		if (nativeHandle != 0L && layer != null) {
			synchronized (childLayers) {
				if (containsLayer(this, layer)) {
					throw new IllegalArgumentException(
							"The layer oject is null,"
									+ "or index is out of range, or the layer has been existed.");
				}
				// The list is changed only if the native insert reports success.
				flag = nativeInsertLayer(nativeHandle, layer.nativeHandle, index);
				if (flag == true) {
					// An index past the end appends instead; with 3 children and index 5, the
					// layer lands at position 3.
					if (index <= childLayers.size())
						childLayers.add(index, layer);
					else
						childLayers.add(layer);
					isRootVisible(layer);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds a list of layers into this layer collection.
	 * 
	 * @param layers
	 *            the array of layers to add
	 */
	public void addLayers(Layer[] layers) {
		if (nativeHandle != 0L && layers != null && layers.length > 0) {
			synchronized (childLayers) {
				for (Layer layer : layers) {
					// A bad entry throws partway through; layers earlier in the array remain
					// added.
					if (layer == null || nativeHandle == 0
							|| containsLayer(this, layer)) {
						throw new IllegalArgumentException(
								"The layer oject is null,"
										+ "or index is out of range, or the layer has been existed.");
					}
					nativeAddLayer(nativeHandle, layer.getID());
					childLayers.add(layer);
					isRootVisible(layer);
				}
			}
		}
	}

	native int nativeAddLayer(final long peer, final long layerHandle);

	public int count() {
		if (nativeHandle != 0L) {
			// The count comes from the native group, not from `childLayers`; it is 0 when there is
			// no native handle.
			return nativeLayerCount(nativeHandle);
		}
		return 0;
	}

	native int nativeLayerCount(long peer);

	@Override
	protected long create() {
		return nativeCreateLayer();
	}

	native long nativeCreateLayer();

	@Override
	protected void finalize() {
		createHandler();
		super.finalize();
	}

	/**
	 * Shares the instance lock with `initLayer`, so the native callback is created at most once.
	 */
	public synchronized long getAddGraphicsLayerRequestCallbackHandle() {
		if (addGraphicsLayerCallbackHandle == -1L) {
			addGraphicsLayerCallbackHandle = nativeCreateAddGraphicLayerRequestCallback();
		}
		return addGraphicsLayerCallbackHandle;
	}

	native long nativeCreateAddGraphicLayerRequestCallback();

	native void nativeClear(long peer);

	native boolean nativeCheckSpatialReference(long peer, int wkID, String wkText);

	@Override
	public SpatialReference getDefaultSpatialReference() {
		SpatialReference sr = super.getDefaultSpatialReference();
		if (sr != null) {
			return sr;
		} else {
			// With no own reference, this falls back to the first child's, but only once that
			// child is initialized.
			if (childLayers.size() > 0
					&& ((Layer) childLayers.get(0)).isInitialized()) {
				sr = ((Layer) childLayers.get(0)).getDefaultSpatialReference();
				return sr;
			}
		}
		return null;
	}

	native void nativeRemoveLayer(final long peer, final int index);

	native boolean nativeQueryLayerByIndex(long peer, long layerPeer, int index);

	native boolean nativeQueryLayerByName(long peer, long layerPeer, String name);

	native long nativeGetLayerByIndex(long peer, int index);

	native long nativeGetLayerByName(long peer, String name);

	native double[] nativeGetGroupLayerFullExtent(long peer);

	native boolean nativeInsertLayer(long peer, long layerPeer, int index);

	@Override
	public Envelope getFullExtent() {
		if (nativeHandle != 0) {
			double extent[] = nativeGetGroupLayerFullExtent(nativeHandle);
			// Any result other than exactly four values gives null.
			if (extent != null && extent.length == 4)
				return new Envelope(extent[0], extent[1], extent[2], extent[3]);
			else
				return null;
		}
		return null;
	}

	public Layer getLayer(int index) {
		synchronized (childLayers) {
			// An index at or past the list size returns null instead of throwing.
			if (index < childLayers.size()) {
				return (Layer) childLayers.get(index);
			}
		}
		return null;
	}

	public Layer getLayerByID(long layerID) {
		// Depth-first: a direct child with a matching ID wins before any nested match.
		for (Layer layer : (List<Layer>) childLayers) {
			if (layer.getID() == layerID)
				return layer;
			if ((layer instanceof GroupLayer)) {
				Layer subLayer = ((GroupLayer) layer).getLayerByID(layerID);
				if (subLayer != null) {
					return subLayer;
				}
			}
		}
		return null;
	}

	public Layer[] getLayers() {
		synchronized (childLayers) {
			return (Layer[]) childLayers.toArray(new Layer[0]);
		}
	}

	public Layer[] getLayers(String layerName) {
		// A null or empty name, or a missing native handle, gives an empty array, never null.
		if (nativeHandle != 0L && layerName != null && layerName.length() > 0) {
			ArrayList layers = new ArrayList();
			collectLayersByName(layers, layerName);
			return (Layer[]) layers.toArray(new Layer[0]);
		} else {
			return new Layer[0];
		}
	}

	protected void graphicsLayerAddRequest(String name, int index) {
		GraphicsLayer glayer = new GraphicsLayer();
		glayer.setName(name);
		// Indices at or past the end append; smaller ones insert at that position.
		if (index >= childLayers.size())
			addLayer(glayer);
		else
			addLayer(glayer, index);
	}

	public boolean hasLayer(int index) {
		if (nativeHandle != 0 && childLayers.size() > 0) {
			if (index < childLayers.size()) {
				synchronized (childLayers) {
					Layer layer = (Layer) childLayers.get(index);
					if (layer != null) {
						// The Java list picks the layer, and the native side confirms that the
						// same handle sits at that index.
						return nativeQueryLayerByIndex(nativeHandle,
								layer.nativeHandle, index);
					}
				}
			}
		}
		return false;
	}

	public boolean hasLayer(String layerName) {
		if (nativeHandle != 0L && layerName != null) {
			synchronized (childLayers) {
				Iterator layerIterator = childLayers.iterator();
				do {
					if (!layerIterator.hasNext())
						break;
					Layer layer = (Layer) layerIterator.next();
					// The first case-insensitive match decides the result; later layers with the
					// same name are not checked.
					if (layer.getName() != null
							&& layer.getName().equalsIgnoreCase(layerName))
						return nativeQueryLayerByName(nativeHandle,
								layer.nativeHandle, layerName);
				} while (true);
			}
		}
		return false;
	}

	@Override
	protected synchronized void initLayer() {
		if (addGraphicsLayerCallbackHandle == -1L)
			addGraphicsLayerCallbackHandle = nativeCreateAddGraphicLayerRequestCallback();
	}

	@Override
	public boolean isInitialized() {
		// Reflects only the first child, and an empty group reports false.
		if (childLayers.size() > 0) {
			return getLayer(0).isInitialized();
		}
		return false;
	}

	@Override
	public void recycle() {
		// Children are recycled and cleared before the base class recycles this layer.
		createHandler();
		super.recycle();
	}

	public void removeAll() {
		if (nativeHandle != 0L)
			synchronized (childLayers) {
				// The native group is cleared before the children are detached, so both sides are
				// empty when the lock is released.
				nativeClear(nativeHandle);
				for (Layer layer : (List<Layer>) childLayers) {
					layer.statusHandler = null;
					layer.mapSurface = null;
					layer.parent = null;
				}
				childLayers.clear();
			}
	}

	/**
	 * Removes the layer from this layer collection by index.
	 * 
	 * @param index
	 *            Index of the layer to remove.
	 */
	public void removeLayer(int index) {
		if (nativeHandle != 0 && childLayers.size() > 0)
			if (index < childLayers.size()) {
				synchronized (childLayers) {
					Layer layer = (Layer) childLayers.get(index);
					if (layer != null) {
						// Native removal uses the same index before the list entry goes, keeping
						// the two orders aligned.
						nativeRemoveLayer(nativeHandle, index);
						childLayers.remove(index);
						layer.statusHandler = null;
						layer.mapSurface = null;
						layer.parent = null;
					}
				}
			}
	}

	public void removeLayers(String layerName) {
		// The whole recursive removal runs under this group's list lock.
		if (nativeHandle != 0L && childLayers.size() > 0 && layerName != null
				&& layerName.length() > 0) {
			synchronized (childLayers) {
				removeLayersByName(this, layerName);
			}
		}
	}

	@Override
	protected void setDefaultSpatialReference(SpatialReference sr) {
		super.setDefaultSpatialReference(sr);
	}

	/**
	 * Sets the opacity of this layer.
	 * 
	 * @param opacity
	 *            A value between 0 and 1. &nbsp;0 = fully transparent. 1 = no
	 *            transparency.
	 */
	@Override
	public void setOpacity(float opacity) {
		// The opacity is set only on this group's native layer and stored field; child opacities
		// are not touched.
		if (nativeHandle != 0L) {
			nativeSetOpacity(nativeHandle, opacity);
			this.opacity = opacity;
		}
	}

}
