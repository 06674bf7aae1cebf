package com.esri.core.map.popup;

/**
 * For the properties of Graphic image
 *
 */
public class PopupImageMediaValue extends PopupMediaValue {

	String sourceURL;
	String linkURL;
	/**
	 * Images are scaled unless scaleImage is turned off.
	 */
	boolean scaleImage = true;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The getClass check means an instance of a subclass is never equal to this class. All
		// three properties take part in equality.
		if (getClass() != obj.getClass())
			return false;
		PopupImageMediaValue other = (PopupImageMediaValue) obj;
		if (linkURL == null) {
			if (other.linkURL != null)
				return false;
		} else if (!linkURL.equals(other.linkURL))
			return false;
		if (scaleImage != other.scaleImage)
			return false;
		if (sourceURL == null) {
			if (other.sourceURL != null)
				return false;
		} else if (!sourceURL.equals(other.sourceURL))
			return false;
		return true;
	}

	/**
	 * Gets the link URL for the Graphic image
	 * @return link URL for the Graphic image
	 */
	public String getLinkURL() {
		return linkURL;
	}
	/**
	 * Gets the source URL for the Graphic image
	 * @return source URL for the Graphic image
	 */

	public String getSourceURL() {
		return sourceURL;
	}

	@Override
	public VALUE_TYPE getType() {
		return VALUE_TYPE.IMAGE;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((linkURL == null) ? 0 : linkURL.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (scaleImage ? 1231 : 1237);
		result = prime * result
				+ ((sourceURL == null) ? 0 : sourceURL.hashCode());
		return result;
	}

	/**
	 *  Specifies whether image Graphic to be scaled
	 */

	public boolean isScaleImage() {
		return scaleImage;
	}

	/**
	 * Specifies link URL for a image graphic
	 * @param linkURL link URL for a image graphic
	 */

	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	/**
	 * Specifies whether Image Graphic needs to be scaled
	 * @param scaleImage specifies whether image Graphic needs to be scaled
	 */

	public void setScaleImage(boolean scaleImage) {
		this.scaleImage = scaleImage;
	}

	/**
	 * Specifies source URL for a Graphic image
	 *
	 */

	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}

	@Override
	public String toString() {
		return "PopupImageMediaValue [Source URL=" + sourceURL + ", Link URL=" + linkURL + "]";
	}

}
