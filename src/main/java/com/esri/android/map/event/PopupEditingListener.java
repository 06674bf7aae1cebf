package com.esri.android.map.event;

import com.esri.core.geometry.Geometry;

import java.util.Map;

/** 
 * User actions raised when editing a graphic.
 * 
 * The listener contains a list of callback methods when a user action occurs
 * e.g. start editing, add an attachment, update an attribute, and 
 * cancel editing. 
 */
public interface PopupEditingListener{
	
	/**
	 * Handle a request of the user to add an attachment to a feature
	 */
	public void onAddAttachment();
	
	
	/**
	 * Handle a request of the user to modify the geometry of the 
	 * feature associated to the graphic being edited. 
	 * 
	 * @param geometry - the current geometry 
	 */
	public void onGeometryEditing(Geometry geometry);
	
	
	/**
	 * Handle a request to delete the currently selected feature
	 * 
	 * @return - <code>true</code> if the feature was deleted
	 * 			<code>false</code> otherwise
	 */
	public boolean onDelete();
	
	/** 
	 * Handle a request of the user to start editing the graphic.
	 */
	public void onStartEditing();
	
	/**
	 * Handle a request to apply edits to the feature
	 * 
	 * @param map - a map of the fields for the feature
	 */
	public void onSave(Map map);
	
	
	/**
	 *  Handle a request to cancel editing of the feature. 
	 */
	public void onCancel();

}
