/*
 * Hosts the settings screen. setContentView is overridden to inflate a layout with a toolbar,
 * place the requested layout inside its fragment container and install the result as the window
 * content. It also puts a SettingsFragment into that same container. onCreate sets the toolbar
 * title, which needs setContentView to have run during super.onCreate, or the toolbar field is
 * still null. refresh does nothing.
 */
package com.pellelio.britainroadatlas;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pellelio.britainroadatlas.fragments.Refreshable;
import com.pellelio.britainroadatlas.fragments.SettingsFragment;

public class Settings_Activity extends PreferenceActivity implements Refreshable {

	private Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toolbar.setTitle(R.string.settings_option);
	}

	@Override
	public final void refresh() {
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflating against a throwaway LinearLayout with attachToRoot false gives the root view
		// layout params without attaching it to any parent.
		ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_smallscreen,
				new LinearLayout(this), false);
		this.toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new FinishClickListener(this));

		ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.fragmentContainer);
		LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);

		getWindow().setContentView(contentView);
		getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new SettingsFragment()).commit();
	}
}
