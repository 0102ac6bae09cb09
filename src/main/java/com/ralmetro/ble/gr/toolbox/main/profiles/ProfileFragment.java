/*
 * Shows the supported BLE profile tools as a grid sorted by their localized names, and opens a
 * tool's activity when its cell is tapped. onCreateView rebuilds and sorts the tool list, then
 * hands that same list to the grid adapter and the click handler. It also adds an About item to
 * the options menu and sets the toolbar's overflow icon.
 */
package com.ralmetro.ble.gr.toolbox.main.profiles;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ralmetro.ble.gr.toolbox.common.AboutAlert;
import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.gr.toolbox.main.ToolGridAdapter;
import com.ralmetro.ble.gr.toolbox.profile.bps.BpsToolRegister;
import com.ralmetro.ble.gr.toolbox.profile.csc.CscToolRegister;
import com.ralmetro.ble.gr.toolbox.profile.hrs.HrsToolRegister;
import com.ralmetro.ble.gr.toolbox.profile.hts.HtsToolRegister;
import com.ralmetro.ble.gr.toolbox.profile.rsc.RscToolRegister;
import com.ralmetro.ble.gr.toolbox.toolinterface.IProfileTool;
import com.ralmetro.ble.gr.toolbox.toolinterface.ITool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class ProfileFragment extends Fragment {

	/**
	 * Intent key for the tapped tool's display name, passed to the activity that opens.
	 */
	public static final String EXTRA = "extra";

	/**
	 * Rebuilt on every onCreateView call; 12 is only the list's starting capacity.
	 */
	private ArrayList<ITool> mTools = new ArrayList<>(12);


	private void initToolList() {
		// Clearing first stops repeated onCreateView calls from adding the five tools again.
		mTools.clear();
		addTool(new BpsToolRegister());
		addTool(new HrsToolRegister());
		addTool(new HtsToolRegister());
		addTool(new CscToolRegister());
		addTool(new RscToolRegister());
	}

	private void addTool(IProfileTool tool) {
		mTools.add(tool);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		GridView gridView = view.findViewById(R.id.profile_grid);
		initToolList();
		// Sorting compares the strings from getString, so the order follows the current language;
		// String.compareTo is case-sensitive and orders by character code. The sort must finish
		// before the adapter receives the list.
		Collections.sort(mTools, new Comparator<ITool>() {
			@Override
			public int compare(ITool t1, ITool t2) {
				return getString(t1.getNameResId()).compareTo(getString(t2.getNameResId()));
			}
		});
		gridView.setAdapter(new ToolGridAdapter(this.getContext(), mTools));

		// Without this call the fragment's onCreateOptionsMenu is never invoked.
		setHasOptionsMenu(true);

		// Here position indexes the sorted mTools, which is the same list the adapter shows, so grid
		// positions and tools match.
		gridView.setOnItemClickListener((parent, itemView, position, id) -> {
			Intent intent = new Intent();
			// requireNonNull throws if the fragment is no longer attached to an activity when the
			// tap arrives.
			intent.setClass(Objects.requireNonNull(getActivity()), mTools.get(position).getActivityClass());
			intent.putExtra(EXTRA, getString(mTools.get(position).getNameResId()));
			startActivity(intent);
		});
		return view;
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		// Inflates the About menu with the activity's menu inflater instead of the inflater passed
		// in.
		Objects.requireNonNull(getActivity()).getMenuInflater().inflate(R.menu.about, menu);
		super.onCreateOptionsMenu(menu, inflater);

		Toolbar topNavigationBar = getActivity().findViewById(R.id.toolbar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			topNavigationBar.setOverflowIcon(ContextCompat.getDrawable(requireContext(), R.mipmap.three_point));
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// The About alert opens for the about_dj item, but super's result is returned in every
		// case, including this one.
		if (item.getItemId() == R.id.about_dj)
			AboutAlert.showAboutAlert(getContext(), R.string.about_profile);
		return super.onOptionsItemSelected(item);
	}

}
