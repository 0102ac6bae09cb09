/*
 * Binds one GATT characteristic to a list row. The row shows the characteristic's property flags
 * as icons and text, its name and UUID, its last value, and a nested list of its descriptors.
 * onCreate subscribes this controller to the characteristic's read, written, notify and indicate
 * events, and to the read and written events of its CCCD when one exists; onDestroy removes those
 * subscriptions and disposes the descriptor adapter. onAttach fills a possibly recycled holder
 * from state cached by onCreate and onEvent. onClick turns taps into read, write, notify and
 * indicate tasks shown through a shared busy dialog. Incoming bytes pass through updateValue,
 * which picks a display format and redraws the row if a holder is attached.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.ctrl;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.gr.toolbox.main.device.v2.RequestAlerts;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuidDatabase;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattDescriptor;
import com.ralmetro.ble.libble.v2.impl.BleCharacteristicX;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.util.CallUtil;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.dialog.EasySelectDialog;
import com.ralmetro.ble.libuihelper.dialog.TaskBusyDialog;
import com.ralmetro.ble.libuihelper.sublayout.list.LinearLayoutHelper;
import com.ralmetro.ble.libuihelper.sublayout.list.MvcAdapter;
import com.ralmetro.ble.libuihelper.sublayout.list.MvcController;
import com.ralmetro.ble.libuihelper.sublayout.list.MvcViewHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class CharacteristicCtrl extends MvcController<GBGattCharacteristic, CharacteristicCtrl.VH> implements View.OnClickListener, IEventListener {
    /**
     * Looks up the row's views once per inflated layout. listLayout wraps the descriptor container
     * so descriptorsAdapter can fill it in onAttach.
     */
    static class VH extends MvcViewHolder {

        View divider;
        TextView nameTv;
        ImageView readIv;
        ImageView writeIv;
        ImageView notifyIv;
        ImageView indicateIv;
        TextView uuidTv;
        TextView propertyTv;
        LinearLayout valueLL;
        TextView valueTv;
        LinearLayout descriptorLL;
        LinearLayoutHelper listLayout;

        VH(View itemView) {
            super(itemView);

            divider = itemView.findViewById(R.id.toolbox_item_gatt_divider);
            nameTv = itemView.findViewById(R.id.toolbox_item_gatt_name_tv);

            readIv = itemView.findViewById(R.id.toolbox_item_gatt_read_iv);
            writeIv = itemView.findViewById(R.id.toolbox_item_gatt_write_iv);
            notifyIv = itemView.findViewById(R.id.toolbox_item_gatt_notify_iv);
            indicateIv = itemView.findViewById(R.id.toolbox_item_gatt_indicate_iv);

            uuidTv = itemView.findViewById(R.id.toolbox_item_gatt_uuid_tv);
            propertyTv = itemView.findViewById(R.id.toolbox_item_gatt_property_tv);
            valueLL = itemView.findViewById(R.id.toolbox_item_gatt_value_ll);
            valueTv = itemView.findViewById(R.id.toolbox_item_gatt_value_tv);

            descriptorLL = itemView.findViewById(R.id.toolbox_item_gatt_descriptor_ll);
            listLayout = new LinearLayoutHelper(itemView.findViewById(R.id.toolbox_item_gatt_descriptor_list));
        }
    }

    /**
     * FORMAT_HEX through FORMAT_TRANSLATED equal the indices of the entries in the format picker
     * built in onClick, because the picked position is stored straight into valueShowFormat.
     * FORMAT_AUTO is resolved to ASCII or HEX when the first non-empty value arrives.
     */
    private final static int FORMAT_AUTO = -1;
    private final static int FORMAT_HEX = 0;
    private final static int FORMAT_ASCII = 1;
    private final static int FORMAT_UTF8 = 2;
    private final static int FORMAT_UNICODE = 3;
    private final static int FORMAT_GB2312 = 4;
    private final static int FORMAT_TRANSLATED = 5;

    private final TaskBusyDialog taskBusyDialog;
    private String propertyText;
    /**
     * Holds the rendered text of lastValue. It is cleared and refilled on each update rather than
     * reallocated.
     */
    private final HexStringBuilder valueText = new HexStringBuilder(128);
    /**
     * Stays null until the first value event, and onAttach hides the value area while it is null.
     */
    private byte[] lastValue;
    private DefinedUuid definedUuid = null;
    private List<GBGattDescriptor> descriptors;
    /**
     * Holds the first descriptor with the CCCD UUID, or null. Events from it only refresh the
     * notify and indicate icons.
     */
    private GBGattDescriptor cccd;
    private MvcAdapter descriptorsAdapter;

    /**
     * Keeps its value across updates. Once AUTO resolves, later values use the same format until
     * the user picks another or onAttach forces TRANSLATED.
     */
    private int valueShowFormat = FORMAT_AUTO;

    /**
     * Pulse played on the value text for each new value: it shrinks from 110% to full size,
     * pivoting at the left edge and vertical centre. Its duration is set in onCreate.
     */
    private final ScaleAnimation scaleAnim = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5F);

    public CharacteristicCtrl(TaskBusyDialog taskBusyDialog) {
        this.taskBusyDialog = taskBusyDialog;
    }

    @Override
    public MvcController<GBGattCharacteristic, VH> onClone() {
        return new CharacteristicCtrl(taskBusyDialog);
    }

    @Override
    protected void onCreate(int position, @NonNull GBGattCharacteristic item) {
        scaleAnim.setDuration(400);
        lastValue = null;
        valueText.clear();
        // Cached so each rebind in onAttach can set the text without rebuilding it.
        propertyText = convertPropertyToString(this.item.getProperty());

        // Add value event listener
        UiExecutor uiExecutor = UiExecutor.getDefault();
        // Each subscription is tagged with this controller so that clearEventListener(this) in
        // onDestroy removes it. Delivery goes through the default UiExecutor because onEvent
        // changes views.
        this.item.evtRead().subEvent(this)
                .setExecutor(uiExecutor).register(this);
        this.item.evtWritten().subEvent(this)
                .setExecutor(uiExecutor).register(this);
        this.item.evtNotify().subEvent(this)
                .setExecutor(uiExecutor).register(this);
        this.item.evtIndicate().subEvent(this)
                .setExecutor(uiExecutor).register(this);

        // Prepare nested descriptors
        descriptors = this.item.getDescriptors();
        // A DescriptorCtrl is handed to the adapter as the controller for the descriptor rows, and
        // it shares the same busy dialog.
        descriptorsAdapter = new MvcAdapter(descriptors, new DescriptorCtrl(taskBusyDialog));
        if (!descriptors.isEmpty()) {
            // Try find CCCD
            List<GBGattDescriptor> cccds = this.item.getDescriptor(BleUuid.CCCD);
            // If several descriptors carry the CCCD UUID, only the first is tracked.
            if (!cccds.isEmpty()) {
                this.cccd = cccds.get(0);
            }
        }
        // Listening to the CCCD keeps the notify and indicate icons in step with its state,
        // including when it is read or written from its own descriptor row.
        if (this.cccd != null) {
            cccd.evtRead().subEvent(this)
                    .setExecutor(uiExecutor).register(this);
            cccd.evtWritten().subEvent(this)
                    .setExecutor(uiExecutor).register(this);
        }
    }

    @NonNull
    @Override
    public MvcViewHolder onCreateView(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new VH(inflater.inflate(R.layout.toolbox_item_gatt_characteristic, parent, false));
    }


    @Override
    protected void onAttach(int position, @NonNull GBGattCharacteristic item, @NonNull VH holder) {
        // Only the first row hides its divider.
        holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        holder.propertyTv.setText(propertyText);

        showProperty(holder.readIv, BluetoothGattCharacteristic.PROPERTY_READ);
        // The write icon appears when any of the three write bits is set. For example, a
        // characteristic with only WRITE_NO_RESPONSE still gets the icon.
        showProperty(holder.writeIv, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE);
        showProperty(holder.notifyIv, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        showProperty(holder.indicateIv, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        updateNotificationState(holder);

        // The holder may have been bound to another item before, so the value area is always set
        // from this controller's cache.
        if (lastValue != null) {
            holder.valueLL.setVisibility(View.VISIBLE);
            holder.valueTv.setText(valueText);
        } else {
            holder.valueLL.setVisibility(View.GONE);
        }

        // Attach descriptors
        holder.descriptorLL.setVisibility((descriptors.isEmpty()) ? View.GONE : View.VISIBLE);
        if (!descriptors.isEmpty()) {
            holder.listLayout.setReuseView(true);
            holder.listLayout.setAdapter(descriptorsAdapter);
        }

        // These listeners are cleared in onDetach so a recycled holder stops routing clicks to
        // this controller.
        holder.readIv.setOnClickListener(this);
        holder.writeIv.setOnClickListener(this);
        holder.notifyIv.setOnClickListener(this);
        holder.indicateIv.setOnClickListener(this);
        holder.valueLL.setOnClickListener(this);

        // Look up the known definition of the UUID
        UUID uuid = item.getUuid();
        // The lookup runs on every attach. A translatable definition resets valueShowFormat to
        // TRANSLATED each time, replacing a format picked in the dialog when the row is rebound.
        definedUuid = DefinedUuidDatabase.get(uuid);

        // Update the name of characteristic
        if (definedUuid != null) {
            if (definedUuid.translatable) {
                valueShowFormat = FORMAT_TRANSLATED;
            }
            holder.nameTv.setText(definedUuid.name);
        } else {
            holder.nameTv.setText(R.string.toolbox_unknown_characteristic);
        }

        // Update the UUID for 16bit or 32bit short UUID
        if (BleUuid.is16bit32bitUuid(uuid)) {
            // For a 16- or 32-bit base UUID, the short number sits in the top 32 bits of the most
            // significant half. For example, 00002a37-0000-1000-… yields 0x2A37. The width
            // argument is 4 when any bit above the low 16 is set, and 2 otherwise.
            long shortUuid = uuid.getMostSignificantBits();
            shortUuid = (shortUuid >> 32);
            holder.uuidTv.setText(new HexStringBuilder(10).Ox().put((int) shortUuid, (shortUuid >>> 16) != 0 ? 4 : 2));
        } else {
            holder.uuidTv.setText(uuid.toString());
        }
    }

    @Override
    protected void onDetach(int position, @NonNull GBGattCharacteristic item, @NonNull VH holder) {
        holder.readIv.setOnClickListener(null);
        holder.writeIv.setOnClickListener(null);
        holder.notifyIv.setOnClickListener(null);
        holder.indicateIv.setOnClickListener(null);
        holder.valueLL.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        // Undoes both groups of subscriptions made in onCreate. The null check on the adapter
        // covers a controller that never ran onCreate.
        item.clearEventListener(this);
        if (cccd != null) {
            cccd.clearEventListener(this);
        }
        if (descriptorsAdapter != null) {
            descriptorsAdapter.dispose();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.toolbox_item_gatt_read_iv) {
            // The busy dialog follows the read task. The bytes that are read come back as EVT_READ
            // in onEvent.
            bindBusyDialog(taskBusyDialog, item.read()).startTask();
        } else if (id == R.id.toolbox_item_gatt_write_iv) {
            RequestAlerts alerts = new RequestAlerts(v.getContext(), taskBusyDialog);
            alerts.showWriteCharacterAlert(item);
        } else if (id == R.id.toolbox_item_gatt_notify_iv) {
            // Toggles against the current state: when notify is enabled, this starts a task to
            // disable it. The icon changes later, when the CCCD events reach onEvent.
            bindBusyDialog(taskBusyDialog, item.setEnableNotify(!item.isNotifyEnabled())).startTask();
        } else if (id == R.id.toolbox_item_gatt_indicate_iv) {
            bindBusyDialog(taskBusyDialog, item.setEnableIndicate(!item.isIndicateEnabled())).startTask();
        } else if (id == R.id.toolbox_item_gatt_value_ll) {
            String[] formats;
            // "Translated" is offered only when the definition can parse values. Its index 5
            // equals FORMAT_TRANSLATED.
            if (definedUuid != null && definedUuid.translatable) {
                formats = new String[]{"HEX", "ASCII", "UTF-8", "UNICODE", "GB2312", "Translated"};
            } else {
                formats = new String[]{"HEX", "ASCII", "UTF-8", "UNICODE", "GB2312"};
            }
            new EasySelectDialog<String>(v.getContext())
                    .setItemList(formats)
                    .setTitle(R.string.device_format_select)
                    .setListener((position, data) -> {
                        valueShowFormat = position;
                        // Re-renders the cached bytes in the newly chosen format.
                        updateValue(lastValue);
                    }).show();
        }
    }

    @Override
    public void onEvent(Object src, int evtCode, Object data) {
        // Events from the CCCD only refresh the icons. Any other event with one of the four value
        // codes carries the byte array to render. The holder may be null here, which
        // updateNotificationState tolerates.
        if (src == cccd) {
            updateNotificationState(holder);
        } else if (evtCode == GBGattCharacteristic.EVT_READ
                || evtCode == GBGattCharacteristic.EVT_WRITTEN
                || evtCode == GBGattCharacteristic.EVT_NOTIFY
                || evtCode == GBGattCharacteristic.EVT_INDICATE
        ) {
            // Read, written, notified or indicated value
            updateValue((byte[]) data);
        }
    }

    /**
     * Binds the task to the dialog, with auto-dismiss and errors shown. If bind throws
     * IllegalStateException, a new one-shot dialog built with copy(dlg) and the same settings is
     * bound instead. A null dlg is returned unchanged.
     */
    static TaskBusyDialog bindBusyDialog(TaskBusyDialog dlg, ITask task) {
        if (dlg != null) {
            try {
                dlg.bind(task);
                dlg.setAutoDismiss(true)
                        .setIgnoreError(false);
            } catch (IllegalStateException e) {
                dlg = new TaskBusyDialog().copy(dlg)
                        .setAutoDismiss(true)
                        .setIgnoreError(false)
                        .setOneshot()
                        .bind(task);
            }
        }
        return dlg;
    }

    private void showProperty(View view, int bitMask) {
        // A view is shown when any bit of the mask is in the item's properties. For example, the
        // properties READ|NOTIFY with mask READ show the view.
        boolean show = (bitMask & item.getProperty()) != 0;
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private String convertPropertyToString(int property) {
        StringBuilder text = new StringBuilder(64);
        if ((property & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            text.append("READ, ");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            text.append("WRITE, ");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            text.append("WRITE NO RESPONSE, ");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
            text.append("SIGNED WRITE, ");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            text.append("NOTIFY, ");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            text.append("INDICATE, ");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
            text.append("BROADCAST, ");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
            text.append("EXTENDED PROPERTIES, ");
        }
        // Drops the trailing ", " left by the last appended flag. For example, READ|NOTIFY gives
        // "READ, NOTIFY". With no known bits the string stays empty.
        if (text.length() > 0) {
            text.deleteCharAt(text.length() - 1);
            text.deleteCharAt(text.length() - 1);
        }
        return text.toString();
    }

    private void updateValue(byte[] value) {
        // Each value is logged as a length, hex and ASCII dump before it is rendered. value.length
        // is read here, so value must be non-null.
        HexStringBuilder hexAscii = new HexStringBuilder(64)
                .append("Parse [").put(value.length).append("] ").put(value).append(" (").dumpAsAscii(value).append(")")
                .append("  >>>  ");
        CallUtil.trace(Log.WARN, null, hexAscii);
        Log.e("++++", hexAscii.toString());

        lastValue = value;
        valueText.clear();
        if (value != null && value.length > 0) {
            // Counts bytes below 32 as non-printable. Because Java bytes are signed, bytes of 0x80
            // and above also count. For 10 bytes with 4 such bytes, printable is 6, which is more
            // than 5, so ASCII is chosen; with 5 such bytes, 5 is not more than 5, so HEX is
            // chosen. The choice is stored and reused for later values.
            if (valueShowFormat == FORMAT_AUTO) {
                // If the value looks like ascii, use the ascii, otherwise we use the hex
                int printable = value.length;
                for (byte b : value) {
                    if (b < 32) {
                        printable--;
                    }
                }
                valueShowFormat = printable > value.length / 2 ? FORMAT_ASCII : FORMAT_HEX;
            }

            switch (valueShowFormat) {
                case FORMAT_HEX:
                    valueText.Ox().put(value);
                    break;

                case FORMAT_ASCII:
                    valueText.dumpAsAscii(value);
                    break;

                case FORMAT_UTF8:
                    valueText.put(new String(value, StandardCharsets.UTF_8));
                    break;

                case FORMAT_UNICODE:
                    // Charset.forName throws if the named charset is not supported by the runtime;
                    // the same holds for GB2312 below.
                    valueText.put(new String(value, Charset.forName("UNICODE")));
                    break;

                case FORMAT_GB2312:
                    valueText.put(new String(value, Charset.forName("GB2312")));
                    break;

                case FORMAT_TRANSLATED:
                    // Translation runs only for a BleCharacteristicX backed by a platform
                    // characteristic. Otherwise valueText stays empty for this format.
                    if (definedUuid != null && item instanceof BleCharacteristicX && ((BleCharacteristicX) this.item).getGattCharacteristic() != null) {
                        valueText.put(definedUuid.parse(item.getUuid(), value));
                    }
                    break;
            }
        }
        // With no attached holder, the value is only cached, and onAttach shows it later.
        if (holder != null) {
            holder.valueTv.setText(valueText);
            if (lastValue != null) {
                holder.valueLL.setVisibility(View.VISIBLE);
                holder.valueTv.setText(valueText);
                holder.valueTv.startAnimation(scaleAnim);
            } else {
                holder.valueLL.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each icon shows the stop image while its mode is enabled and the start image while it is
     * disabled. A null holder means the row is not attached, so nothing is drawn.
     */
    private void updateNotificationState(VH holder) {
        if (holder == null) {
            return;
        }
        if (item.isNotifyEnabled()) {
            holder.notifyIv.setImageResource(R.mipmap.ic_operation_stop_notifications_pressed);
        } else {
            holder.notifyIv.setImageResource(R.mipmap.ic_operation_start_notifications_pressed);
        }
        if (item.isIndicateEnabled()) {
            holder.indicateIv.setImageResource(R.mipmap.ic_operation_stop_indications_pressed);
        } else {
            holder.indicateIv.setImageResource(R.mipmap.ic_operation_start_indications_pressed);
        }
    }
}
