/*
 * Binds one GATT service to a list row, showing its name from DefinedUuidDatabase, its UUID and
 * whether it is primary, and holding a nested list of characteristics drawn by CharacteristicCtrl.
 * onCreate builds the characteristic adapter, onAttach binds it and the text fields into a VH,
 * onDetach drops the click listener and onDestroy disposes the adapter. The expanded flag lives on
 * the controller, not on the holder, so each attach and each click apply it again to whichever
 * view is bound.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.ctrl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuidDatabase;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.dialog.TaskBusyDialog;
import com.ralmetro.ble.libuihelper.sublayout.list.LinearLayoutHelper;
import com.ralmetro.ble.libuihelper.sublayout.list.MvcAdapter;
import com.ralmetro.ble.libuihelper.sublayout.list.MvcController;
import com.ralmetro.ble.libuihelper.sublayout.list.MvcViewHolder;

import java.util.UUID;

public class ServiceCtrl extends MvcController<GBGattService, ServiceCtrl.VH> implements View.OnClickListener {
    private final TaskBusyDialog taskBusyDialog;
    /**
     * Expansion state of this service's row; it starts collapsed and flips on each click of the
     * expand area.
     */
    private boolean isExpand;

    private MvcAdapter characteristicsAdapter;

    public ServiceCtrl(TaskBusyDialog taskBusyDialog) {
        this.taskBusyDialog = taskBusyDialog;
    }

    @Override
    public MvcController<GBGattService, VH> onClone() {
        return new ServiceCtrl(taskBusyDialog);
    }

    @Override
    protected void onCreate(int position, GBGattService item) {
        characteristicsAdapter = new MvcAdapter(this.item.getCharacteristics(), new CharacteristicCtrl(taskBusyDialog));
    }

    @Override
    public MvcViewHolder onCreateView(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.toolbox_item_gatt_service, parent, false));
    }

    @Override
    protected void onAttach(int position, GBGattService item, VH holder) {
        UUID uuid = item.getUuid();

        // A UUID missing from the database falls back to the generic unknown-service string.
        DefinedUuid definedUuid = DefinedUuidDatabase.get(uuid);
        if (definedUuid != null) {
            holder.nameTv.setText(definedUuid.name);
        } else {
            holder.nameTv.setText(R.string.toolbox_unknown_service);
        }
        if (BleUuid.is16bit32bitUuid(uuid)) {
            // For a short UUID the value sits in the upper 32 bits of the most significant half,
            // and the shift moves it to the low bits of a long. E.g. most significant bits
            // 0x0000180F00001000 give 0x180F, whose bits 16 to 31 are zero, so width 2 is passed;
            // any of those bits set gives width 4.
            long shortUuid = uuid.getMostSignificantBits() >> 32;
            holder.uuidTv.setText(new HexStringBuilder(10).Ox().put((int) shortUuid, (shortUuid >>> 16) != 0 ? 4 : 2));
        } else {
            holder.uuidTv.setText(uuid.toString());
        }

        holder.serviceTypeTv.setText(item.isPrimaryService() ? "PRIMARY SERVICE" : "SECONDARY SERVICE");
        holder.listLayout.setReuseView(true);
        holder.listLayout.setAdapter(characteristicsAdapter);

        holder.expandLL.setOnClickListener(this);
        // Restores the stored state, since the holder may have shown another service before:
        // rotated -180 degrees with the list visible when expanded, unrotated with the list gone
        // when collapsed.
        holder.expandIv.setRotation(isExpand ? -180 : 0);
        holder.listLayout.getLayout().setVisibility(isExpand ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDetach(int position, GBGattService item, VH holder) {
        // Unhooks this controller so clicks on a holder later bound to another service no longer
        // toggle this one.
        holder.expandLL.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        // Null if onCreate never ran for this controller.
        if (characteristicsAdapter != null) {
            characteristicsAdapter.dispose();
        }
    }

    @Override
    public void onClick(View v) {
        isExpand = !isExpand;

        // holder is null while no view is attached; the flag still flips and is applied on the
        // next onAttach.
        if (holder != null) {
            holder.expandIv.setRotation(isExpand ? -180 : 0);
            holder.listLayout.getLayout().setVisibility(isExpand ? View.VISIBLE : View.GONE);
        }
    }

    static class VH extends MvcViewHolder {
        // name text view
        TextView nameTv;
        // uuid text view
        TextView uuidTv;
        // expand image view
        ImageView expandIv;
        // expand layout
        LinearLayout expandLL;
        // service type: primary or secondary text view
        TextView serviceTypeTv;
        // characteristic layouts
        LinearLayoutHelper listLayout;

        /**
         * Child views are looked up once per inflated row, and the characteristic container is
         * wrapped in a LinearLayoutHelper so an adapter can fill it.
         */
        VH(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.toolbox_item_gatt_name_tv);
            uuidTv = itemView.findViewById(R.id.toolbox_item_gatt_uuid_tv);
            expandIv = itemView.findViewById(R.id.toolbox_item_gatt_expand_iv);
            expandLL = itemView.findViewById(R.id.toolbox_item_gatt_expand_ll);

            serviceTypeTv = itemView.findViewById(R.id.toolbox_item_gatt_service_type_tv);
            listLayout = new LinearLayoutHelper(itemView.findViewById(R.id.toolbox_item_gatt_characteristic_ll));
        }
    }
}
