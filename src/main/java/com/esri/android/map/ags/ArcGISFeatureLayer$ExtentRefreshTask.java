package com.esri.android.map.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.ags.query.Query;

/**
 * Refresh strategy that queries only a buffered map extent and reuses it while the map stays
 * within it.
 */
class ArcGISFeatureLayer$ExtentRefreshTask extends ArcGISFeatureLayer$FeatureRefreshTask {
	private static final long serialVersionUID = 1L;
	final ArcGISFeatureLayer featureLayer;
	private Envelope lastExtent = null;

	ArcGISFeatureLayer$ExtentRefreshTask(ArcGISFeatureLayer layer) {
		super(layer);
		this.featureLayer = layer;
	}

	/**
	 * Grows the extent about its centre by bufferFactor. For example, 100 x 50 with factor 1.5
	 * becomes 150 x 75. Factors at or below 1 leave it unchanged.
	 */
	private Envelope expandExtent(Envelope ext) {
		if ((ext != null) && (!ext.isEmpty())
				&& (this.featureLayer.bufferFactor > 1.0D)) {
			Point center = ext.getCenter();
			double w = ext.getWidth() * this.featureLayer.bufferFactor;
			double h = ext.getHeight() * this.featureLayer.bufferFactor;
			Envelope env = new Envelope(center, w, h);
			env.normalize();
			ext = env;
		}
		return ext;
	}

	private void queryExtent(Envelope ext,
			SpatialReference spatialReference) {
		// Null or empty extents send no query.
		if ((ext != null) && (!ext.isEmpty())) {
			Query query = new Query();
			query.setGeometry(ext);
			query.setInSpatialReference(spatialReference);
			this.featureLayer.queryFeaturesRemote(this.featureLayer
					.applyDefaultQuery(query), new ArcGISFeatureLayer$FeatureSetCallback(
					this.featureLayer, null, ext, false, this.completed, false,
					false), true);
		}
	}

	/**
	 * A true result means the last queried extent still serves the map, so poll skips refreshing.
	 * False makes poll refresh.
	 */
	private boolean shouldRequery(Envelope lastEnv, Envelope mapEnv) {
		Envelope projectedExtent = this.featureLayer.getProjectedExtent();
		// Missing or empty extents return false, which forces a refresh.
		if ((lastEnv == null) || (lastEnv.isEmpty()) || (mapEnv == null)
				|| (mapEnv.isEmpty()))
			return false;
		// True when the last extent fully covers the map extent.
		boolean containsExisting = (lastEnv.getXMin() <= mapEnv.getXMin())
				&& (lastEnv.getXMax() >= mapEnv.getXMax())
				&& (lastEnv.getYMin() <= mapEnv.getYMin())
				&& (lastEnv.getYMax() >= mapEnv.getYMax());
		if (!containsExisting) {
			// A last extent that contains the layer's projected extent is kept even when it does
			// not cover the map.
			if ((projectedExtent != null)
					&& (!projectedExtent.isEmpty()
							&& lastEnv.contains(projectedExtent))) {
				return true;
			}
			// When the previous query was truncated, an extent that does not cover the map is
			// never reused.
			if (this.featureLayer.lastQueryExceededTransferLimit) {
				return containsExisting;
			}
			// Only the first side on which the last extent reaches past the projected extent is
			// tested. The map must stay inside the last extent apart from that side.
			if (lastEnv.getXMin() < projectedExtent.getXMin()) {
				if ((mapEnv.getXMax() > lastEnv.getXMin())
						&& (mapEnv.getXMax() < lastEnv.getXMax())
						&& (mapEnv.getYMin() > lastEnv.getYMin())
						&& (mapEnv.getYMax() < lastEnv.getYMax())) {
					return true;
				}
			} else if (lastEnv.getXMax() > projectedExtent.getXMax()) {
				if ((mapEnv.getXMin() < lastEnv.getXMax())
						&& (mapEnv.getXMin() > lastEnv.getXMin())
						&& (mapEnv.getYMin() > lastEnv.getYMin())
						&& (mapEnv.getYMax() < lastEnv.getYMax())) {
					return true;
				}
			} else if (lastEnv.getYMin() < projectedExtent.getYMin()) {
				if ((mapEnv.getYMax() > lastEnv.getYMin())
						&& (mapEnv.getYMax() < lastEnv.getYMax())
						&& (mapEnv.getXMin() > lastEnv.getXMin())
						&& (mapEnv.getXMax() < lastEnv.getXMax())) {
					return true;
				}
			} else if (lastEnv.getYMax() > projectedExtent.getYMax()) {
				if ((mapEnv.getYMin() < lastEnv.getYMax())
						&& (mapEnv.getYMin() > lastEnv.getYMin())
						&& (mapEnv.getXMin() > lastEnv.getXMin())
						&& (mapEnv.getXMax() < lastEnv.getXMax())) {
					return true;
				}
			}
			return false;
		}
		// A covering extent is reused unless requeryIfExceededTransferLimit is set and the
		// previous query was truncated.
		if (!(this.featureLayer.requeryIfExceededTransferLimit)
				|| !(this.featureLayer.lastQueryExceededTransferLimit))
			return containsExisting;

		return false;
	}

	/**
	 * True when the map is narrower or shorter than constraintFactor times the cached extent. For
	 * example, factor 0.5 with a 200-wide cache triggers below 100.
	 */
	private boolean isScaleChanged(Envelope mapEnv) {
		if ((this.featureLayer.envelopeCache == null)
				|| (this.featureLayer.envelopeCache.isEmpty())
				|| (mapEnv == null) || (mapEnv.isEmpty())) {
			return false;
		}
		if ((mapEnv.getWidth() < this.featureLayer.envelopeCache.getWidth()
				* this.featureLayer.constraintFactor)
				|| (mapEnv.getHeight() < this.featureLayer.envelopeCache
						.getHeight() * this.featureLayer.constraintFactor)) {
			return true;
		}
		return false;
	}

	@Override
	public void refresh(boolean isByPassCache) {
		if (this.featureLayer.featureCollection)
			return;
		Envelope ext = this.featureLayer.getExtentEnvelope();
		Envelope cachedExtent;
		// The flag is cleared and pending queries are cancelled even when the checks below stop a
		// new query.
		this.completed.getAndSet(false);
		this.featureLayer.cancelPendingTasks();
		if (!this.featureLayer.isReady() || ext == null || ext.isEmpty()) {
			return;
		}
		
		// The buffered extent serves both as the reuse test in poll and as the cache for scale
		// checks.
		cachedExtent = this.lastExtent = expandExtent(ext);
		this.needsRefresh = false;
		this.featureLayer.envelopeCache = cachedExtent;
		queryExtent(cachedExtent, this.featureLayer.getSpatialReference());
	}

	@Override
	public boolean poll() {
		Envelope mapExtent = this.featureLayer.getExtentEnvelope();
		// Returns false only when this call started a refresh.
		boolean result = true;
		if (this.featureLayer.featureCollection) {
			this.needsRefresh = false;
		} else if (this.needsRefresh
				|| (this.lastExtent == null)
				|| (!shouldRequery(this.lastExtent, mapExtent))
				|| (isScaleChanged(mapExtent))) {
			refresh(true);
			result = false;
		}

		return result;
	}
}
