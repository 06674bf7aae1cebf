/*
 * Collects the settings for an image service exportImage request and turns them into a flat
 * parameter map. The map holds the extent, the output size and the spatial references, each sent
 * as JSON or as a numeric id depending on the inherited ExportInput flags. It also holds the
 * rendering options taken from ImageServiceParameters. A where clause is merged into a mosaic
 * rule, which is either based on the rule in the service parameters or built from the service
 * defaults in mosaicRuleInfo. Every rendering, mosaic and time entry is written only when
 * serviceParameters is set.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.TextUtil;
import com.esri.core.internal.value.ImageServiceInfo;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.TimeExtent;

import java.util.HashMap;
import java.util.Map;

public class ExportImageInput extends ExportInput {

	private static final long serialVersionUID = 1L;
	/**
	 * The same key is written as a literal in the branch that has no where clause.
	 */
	private static final String MOSAIC_RULE = "mosaicRule";

	/**
	 * -1 marks the size as unset, and size is sent only when both width and height are positive.
	 */
	int width = -1;
	int height = -1;

	Envelope bbox;
	ImageServiceParameters serviceParameters;
	SpatialReference imageSpatialReference;
	SpatialReference bboxSpatialReference;

	private TimeExtent timeExtent;
	private String whereClause;
	/**
	 * Supplies the service's default mosaic method, sort and operation when a where clause is
	 * given but the service parameters hold no mosaic rule.
	 */
	private ImageServiceInfo mosaicRuleInfo;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setBbox(Envelope bbox) {
		this.bbox = bbox;
	}

	public void setImageSpatialReference(SpatialReference imageSpatialReference) {
		this.imageSpatialReference = imageSpatialReference;
	}

	public void setMosaicRuleInfo(ImageServiceInfo mosaicRuleInfo) {
		this.mosaicRuleInfo = mosaicRuleInfo;
	}

	public void setServiceParameters(ImageServiceParameters serviceParameters) {
		this.serviceParameters = serviceParameters;
	}

	public void setTimeExtent(TimeExtent timeExtent) {
		this.timeExtent = timeExtent;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setBboxSpatialReference(SpatialReference bboxSpatialReference) {
		this.bboxSpatialReference = bboxSpatialReference;
	}

	public SpatialReference getImageSpatialReference() {
		return imageSpatialReference;
	}

	public Envelope getBbox() {
		return bbox;
	}

	public SpatialReference getBboxSpatialReference() {
		return bboxSpatialReference;
	}

	public ImageServiceParameters getServiceParameters() {
		return serviceParameters;
	}

	public HashMap buildRequestMap() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("f", "image");
		// The extent is written as xmin,ymin,xmax,ymax, the order in which the getters are joined.
		if (this.bbox != null) {
			params.put(
					"bbox",
					this.bbox.getXMin() + "," + this.bbox.getYMin() + ","
							+ this.bbox.getXMax() + "," + this.bbox.getYMax());
			// bboxSR is sent only along with a bbox. It is written in JSON form when the inherited
			// methods report JSON as both supported and preferred, and as the numeric id
			// otherwise.
			if (this.bboxSpatialReference != null) {
				if (this.isSpatialReferenceJsonSupported() && this.isSpatialReferenceJsonPreferred()) {
					params.put("bboxSR",
							spatialReferenceToJson(this.bboxSpatialReference));
				} else if (this.bboxSpatialReference != null) {
					params.put("bboxSR",
							Integer.toString(this.bboxSpatialReference.getID()));
				}
			}
		}
		// For example, 800 by 600 gives "800,600". If either value is zero or negative, size is
		// omitted.
		if (width > 0 && height > 0) {
			params.put("size", width + "," + height);
		}

		if (this.imageSpatialReference != null) {
			params.put(
					"imageSR",
					(this.isSpatialReferenceJsonSupported() && this.isSpatialReferenceJsonPreferred()) ? spatialReferenceToJson(this.imageSpatialReference)
							: Integer.toString(this.imageSpatialReference.getID()));
		}

		if (this.serviceParameters != null) {
			if (this.serviceParameters.getFormat() != null) {
				params.put("format", this.serviceParameters.getFormat()
						.toString());
			}
			if (this.serviceParameters.getPixelType() != null) {
				params.put("pixelType", this.serviceParameters.getPixelType()
						.toString());
			}
			String noDataValue = null;
			// noData is sent only when the string is non-empty, so both null and "" leave it out.
			if (TextUtil.isNotEmpty(noDataValue = this.serviceParameters.getNoData())) {
				params.put("noData", noDataValue);
			}
			if (this.serviceParameters.getNoDataInterpretation() != null) {
				params.put("noDataInterpretation", this.serviceParameters
						.getNoDataInterpretation().toString());
			}
			if (this.serviceParameters.getInterpolation() != null) {
				params.put("interpolation", this.serviceParameters
						.getInterpolation().toString());
			}
			// A quality of zero or less is treated as unset.
			if (this.serviceParameters.getCompressionQuality() > 0) {
				params.put("compressionQuality",
						Integer.toString(this.serviceParameters
								.getCompressionQuality()));
			}
			// The band ids are joined with commas, so {0, 2, 1} gives "0,2,1". An empty array
			// still writes bandIds with the value "".
			if (this.serviceParameters.getBandIds() != null) {
				boolean bFirst = true;
				StringBuilder builder = new StringBuilder();
				for (int bandId : this.serviceParameters.getBandIds()) {
					if (bFirst) {
						bFirst = false;
					} else {
						builder.append(',');
					}
					builder.append(bandId);
				}
				params.put("bandIds", builder.toString());
			}
			if (this.serviceParameters.getRenderingRule() != null) {
				params.put("renderingRule", this.serviceParameters
						.getRenderingRule().toJson());
			}
			
			// When there is a where clause, it must travel inside the mosaic rule, because no
			// separate where parameter is written.
			if(TextUtil.isNotEmpty(whereClause)){				
				String mosaicRuleStr = null;
				MosaicRule mosaicRule = this.serviceParameters.getMosaicRule();
				// Without a given rule, one is built only if mosaicRuleInfo is present and its
				// method is not -1. Otherwise no mosaicRule is sent and the where clause is
				// dropped.
				if(mosaicRule == null){
					// build a mosaic rule from the service's default mosaic settings
					if(mosaicRuleInfo != null){
						int method = mosaicRuleInfo.getMosaicMethod();
						String sortField = mosaicRuleInfo.getSortField();
						String sortValue = mosaicRuleInfo.getSortValue();
						int operation = mosaicRuleInfo.getMosaicOperation();
					
						if(method != -1){
							mosaicRule = new MosaicRule();
							mosaicRule.setMethod(method);
							if(TextUtil.isNotEmpty(sortField)){
								mosaicRule.setSortField(sortField);
							}
							if(TextUtil.isNotEmpty(sortValue)){
								mosaicRule.setSortValue(sortValue);
							}
							// An operation of -1 leaves the operation unset on the new rule.
							if(operation != -1 ){
								mosaicRule.setOperation(operation);
							}
							mosaicRule.setWhere(whereClause);
							mosaicRuleStr = mosaicRule.toJson();
							params.put(MOSAIC_RULE, mosaicRuleStr);			
						}
					}
				}
				else{
					// The where clause is set on a new MosaicRule built from the given one, not on
					// the rule held by serviceParameters.
					mosaicRule = new MosaicRule(mosaicRule);
					mosaicRule.setWhere(whereClause);
					mosaicRuleStr = mosaicRule.toJson();
					params.put(MOSAIC_RULE, mosaicRuleStr);			
				}

			}
			else if (this.serviceParameters.getMosaicRule() != null) {

				// With no where clause, the given rule is sent as it stands.
				MosaicRule mosaicRule = this.serviceParameters.getMosaicRule();

				String mosaicRuleStr = mosaicRule.toJson();
				params.put("mosaicRule", mosaicRuleStr);			
			}

			// time sits inside the serviceParameters block, so a time extent is not sent when
			// serviceParameters is null.
			if (this.timeExtent != null) {
				params.put("time", this.timeExtent.toString());
			}
		}

		return params;

	}

	@Override
	public Map generateRequestParams() {
		return buildRequestMap();
	}

	public TimeExtent getTimeExtent() {
		return timeExtent;
	}

	@Override
	public boolean validate() {
		return true;
	}
}
