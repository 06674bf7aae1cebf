package com.esri.core.portal;

import java.util.List;

/**
 * 
 * represents a user content stored in the portal.
 */
public class PortalUserContent {

	List items;
	List folders;

	public PortalUserContent(List items, List folders) {
		super();
		this.items = items;
		this.folders = folders;
	}

	/**
	 * compares this object with the specified object for equality.
	 * 
	 * @param obj
	 *            the object to be compared with this object.
	 * @return true if the objects are the same; false otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Equal when both lists are equal element by element, in order, with null equal only to
		// null.
		if (!(obj instanceof PortalUserContent))
			return false;
		PortalUserContent other = (PortalUserContent) obj;
		if (folders == null) {
			if (other.folders != null)
				return false;
		} else if (!folders.equals(other.folders))
			return false;
		if (items == null) {
			if (other.items != null)
				return false;
		} else if (!items.equals(other.items))
			return false;
		return true;
	}

	/**
	 * gets folder list from the user content.
	 * 
	 * @return a list of folders in the user content.
	 */
	public List getFolders() {
		return folders;
	}

	/**
	 * gets items list from the user content.
	 * 
	 * @return a list of items in the user content.
	 */
	public List getItems() {
		return items;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((folders == null) ? 0 : folders.hashCode());
		result = prime * result + ((items == null) ? 0 : items.hashCode());
		return result;
	}

	/**
	 * gets a string representation of the content
	 * 
	 * @return a string representation of the user content.
	 */
	@Override
	public String toString() {
		return "PortalUserContent [items=" + items + ", folders=" + folders
				+ "]";
	}
}
