package com.ralmetro.ble.gr.toolbox.main.apps;

import android.content.Intent;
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

import com.ralmetro.ble.gr.toolbox.app.dfu.DfuToolRegister;
import com.ralmetro.ble.gr.toolbox.app.fastdfu.FastDfuToolRegister;
import com.ralmetro.ble.gr.toolbox.app.pcs.PcsToolRegister;
import com.ralmetro.ble.gr.toolbox.app.ppk.PpkToolRegister;
import com.ralmetro.ble.gr.toolbox.app.relay.RelayToolRegister;
import com.ralmetro.ble.gr.toolbox.app.ths.ThsToolRegister;
import com.ralmetro.ble.gr.toolbox.app.uart.UartToolRegister;
import com.ralmetro.ble.gr.toolbox.common.AboutAlert;
import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.gr.toolbox.main.ToolGridAdapter;
import com.ralmetro.ble.gr.toolbox.main.profiles.ProfileFragment;
import com.ralmetro.ble.gr.toolbox.toolinterface.IAppTool;

import java.util.ArrayList;

/**
 * The grid of the chip's own tools, sorted by their displayed names.
 */
public class AppToolFragment extends Fragment {
    private final ArrayList<IAppTool> mTools = new ArrayList<>(8);

    private void initToolList() {
        mTools.clear();
        mTools.add(new DfuToolRegister());
        mTools.add(new FastDfuToolRegister());
        mTools.add(new UartToolRegister());
        mTools.add(new ThsToolRegister());
        mTools.add(new PpkToolRegister());
        mTools.add(new PcsToolRegister());
        mTools.add(new RelayToolRegister());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        GridView gridView = view.findViewById(R.id.profile_grid);
        initToolList();
        mTools.sort((t1, t2) -> getString(t1.getNameResId()).compareTo(getString(t2.getNameResId())));
        gridView.setAdapter(new ToolGridAdapter(getContext(), mTools));
        setHasOptionsMenu(true);
        gridView.setOnItemClickListener((parent, itemView, position, id) -> {
            Intent intent = new Intent(requireActivity(), mTools.get(position).getActivityClass());
            intent.putExtra(ProfileFragment.EXTRA, getString(mTools.get(position).getNameResId()));
            startActivity(intent);
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        requireActivity().getMenuInflater().inflate(R.menu.about, menu);
        super.onCreateOptionsMenu(menu, inflater);
        Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(requireContext(), R.mipmap.three_point));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.about_dj) {
            AboutAlert.showAboutAlert(getContext(), R.string.about_application);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
