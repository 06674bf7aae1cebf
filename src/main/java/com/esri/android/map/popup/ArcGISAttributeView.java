package com.esri.android.map.popup;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.LinearLayout;

import com.esri.core.map.popup.PopupInfo;

import java.util.Map;

/**
 * Implements an attribute view. By default, it is a
 * {@link com.esri.android.map.popup.PopupEditable} and a
 * {@link com.esri.android.map.popup.PopupRefreshable}.
 */
public class ArcGISAttributeView extends LinearLayout implements AttributeView,
		PopupEditable, PopupRefreshable, PopupValid {
	private ArcGISAttributesAdapter readOnlyAdapter, editAdapter;
	/**
	 * This is initialised before the constructor body runs, so the set*Adapter calls there can
	 * register it.
	 */
	private DataSetObserver dataSetObserver = new RefreshObserver(this);
	private boolean editMode = false;

	Popup popup;

	public ArcGISAttributeView(Context context, Popup popup) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lp = generateDefaultLayoutParams();
		lp.setMargins(0, 10, 0, 10);
		setLayoutParams(lp);
		this.popup = popup;

		PopupInfo popupInfo = this.popup.popupInfo;
		// A description, other than the literal text "null", selects the description adapter. If
		// building it throws, the read-only attributes adapter is used instead.
		if (popupInfo!=null && popupInfo.getDescription() != null && !popupInfo.getDescription().equalsIgnoreCase("null")) {
			try {
				setReadOnlyAdapter(new ArcGISDescriptionAdapter(context, popup));
			} catch (Exception e) {
				e.printStackTrace();
				setReadOnlyAdapter(new ArcGISReadOnlyAttributesAdapter(context,
						popup));
			}
		} else {
			setReadOnlyAdapter(new ArcGISReadOnlyAttributesAdapter(context,
					popup));
		}

		setEditAdapter(new ArcGISEditAttributesAdapter(context, popup));
	}

	/**
	 * Gets the edit adapter.
	 * 
	 * @return an edit attribute adapter that is used in edit mode to handle
	 *         user interaction.
	 */
	public ArcGISAttributesAdapter getEditAdapter() {
		return editAdapter;
	}

	/**
	 * Gets the read-only adapter.
	 * 
	 * @return the attribute adapter that is used in view mode to handle
	 *         attribute data.
	 */
	public ArcGISAttributesAdapter getReadOnlyAdapter() {
		return readOnlyAdapter;
	}

	@Override
	public Map getUpdatedAttributes() {
		if (editAdapter != null) {
			return editAdapter.getChangedAttributes();
		}
		return null;
	}

	@Override
	public boolean isAttributesUpdated() {
		if (editAdapter != null) {
			return editAdapter.hasChangedAttributes();
		}
		return false;
	}

	@Override
	public boolean isValid() {
		// Validation applies only in edit mode. Read-only mode always counts as valid.
		if (editMode && editAdapter != null)
			return ((PopupValid) editAdapter).isValid();
		return true;
	}

	@Override
	public void refresh() {
		// Rebuilds every row from the active adapter. getView receives no view to reuse, and null
		// rows are skipped.
		this.removeAllViews();

		ArcGISAttributesAdapter adapter = editMode ? editAdapter
				: readOnlyAdapter;
		adapter.refresh();

		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, this);
			if (view != null) {
				addView(view);
			}
		}
	}

	/**
	 * Sets the edit adapter.
	 * 
	 * @param editAdapter
	 *            an edit attribute adapter that is used in edit mode to handle
	 *            user interaction.
	 */
	public void setEditAdapter(ArcGISAttributesAdapter editAdapter) {
		// The old adapter is unregistered so that its changes stop triggering refreshes of this
		// view.
		if (this.editAdapter != null) {
			this.editAdapter.unregisterDataSetObserver(dataSetObserver);
		}

		this.editAdapter = editAdapter;
		this.editAdapter.registerDataSetObserver(dataSetObserver);

		// Refreshes only if the replaced adapter is the one currently displayed. The same rule
		// applies in setReadOnlyAdapter.
		if (editMode) {
			refresh();
		}
	}

	@Override
	public void setEditMode(boolean editMode) {
		// Switching mode swaps the active adapter, and an unchanged mode skips the rebuild.
		if (this.editMode != editMode) {
			this.editMode = editMode;
			refresh();
		}
	}

	/**
	 * Sets the read-only adapter.
	 * 
	 * @param readOnlyAdapter
	 *            the attribute adapter that is used in view mode to handle
	 *            attribute data.
	 */
	public void setReadOnlyAdapter(ArcGISAttributesAdapter readOnlyAdapter) {
		if (this.readOnlyAdapter != null) {
			this.readOnlyAdapter.unregisterDataSetObserver(dataSetObserver);
		}

		this.readOnlyAdapter = readOnlyAdapter;
		this.readOnlyAdapter.registerDataSetObserver(dataSetObserver);

		if (!editMode) {
			refresh();
		}
	}

	/**
	 * Rebuilds the attribute view whenever a registered adapter reports changed data.
	 */
	static class RefreshObserver extends DataSetObserver
	{

	    final ArcGISAttributeView view;

	    @Override
	    public void onChanged()
	    {
	        view.refresh();
	    }

	    RefreshObserver(ArcGISAttributeView arcgisattributeview)
	    {
	        super();
	        view = arcgisattributeview;
	    }
	}
}
