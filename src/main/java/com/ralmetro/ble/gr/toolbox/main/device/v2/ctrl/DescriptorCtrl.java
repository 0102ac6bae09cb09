/*
 * Binds one GATT descriptor to a row nested under its characteristic. The row shows the
 * descriptor's name, its short or full UUID, read and write buttons, and its last value. onCreate
 * classifies the descriptor by its standard 16-bit number through checkProperty and subscribes to
 * read and written events. onEvent caches each value and renders it through updateValue, and
 * onDestroy removes the subscriptions. Rendering follows the classification: a CCCD value is
 * decoded as notification and indication flags, or shown as hex after a tap on the value; a user
 * description is shown as hex plus ASCII; any other value is translated when its definition
 * allows, and shown as hex otherwise.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.ctrl;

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
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattDescriptor;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.dialog.TaskBusyDialog;
import com.ralmetro.ble.libuihelper.sublayout.list.MvcController;
import com.ralmetro.ble.libuihelper.sublayout.list.MvcViewHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.util.UUID;

public class DescriptorCtrl extends MvcController<GBGattDescriptor, DescriptorCtrl.VH> implements View.OnClickListener, IEventListener {
    /**
     * Looks up the row's views once per inflated descriptor layout. The layout reuses the view ids
     * of the characteristic row.
     */
    static class VH extends MvcViewHolder {

        View divider;
        TextView nameTv;
        ImageView readIv;
        ImageView writeIv;
        TextView uuidTv;
        LinearLayout valueLL;
        TextView valueTv;

        VH(View itemView) {
            super(itemView);

            divider = itemView.findViewById(R.id.toolbox_item_gatt_divider);
            nameTv = itemView.findViewById(R.id.toolbox_item_gatt_name_tv);
            readIv = itemView.findViewById(R.id.toolbox_item_gatt_read_iv);
            writeIv = itemView.findViewById(R.id.toolbox_item_gatt_write_iv);
            uuidTv = itemView.findViewById(R.id.toolbox_item_gatt_uuid_tv);
            valueLL = itemView.findViewById(R.id.toolbox_item_gatt_value_ll);
            valueTv = itemView.findViewById(R.id.toolbox_item_gatt_value_tv);
        }
    }

    private final TaskBusyDialog taskBusyDialog;
    /**
     * These flags and definedUuid are set only by checkProperty, which runs in onCreate.
     */
    private boolean canRead;
    private boolean canWrite;
    private boolean isCCCD;
    private boolean isUserDescription;
    private final HexStringBuilder valueText = new HexStringBuilder(128);
    private byte[] lastValue;
    /**
     * Flipped by taps on the value area, and only for CCCD rows.
     */
    private boolean cccdShowAsHex = false;
    private final ScaleAnimation scaleAnim = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5F);
    private DefinedUuid definedUuid = null;

    public DescriptorCtrl(TaskBusyDialog taskBusyDialog) {
        this.taskBusyDialog = taskBusyDialog;
    }

    @Override
    public MvcController<GBGattDescriptor, VH> onClone() {
        return new DescriptorCtrl(taskBusyDialog);
    }

    @Override
    protected void onCreate(int position, @NonNull GBGattDescriptor item) {
        scaleAnim.setDuration(400);
        // Must run before the row is attached, because onAttach and updateValue read the flags and
        // definedUuid that it sets.
        checkProperty();

        // Add value event listener
        UiExecutor uiExecutor = UiExecutor.getDefault();
        // Tagged with this controller so that clearEventListener(this) in onDestroy removes both
        // subscriptions. Delivery goes through the default UiExecutor because onEvent changes
        // views.
        this.item.evtRead().subEvent(this).setExecutor(uiExecutor).register(this);
        this.item.evtWritten().subEvent(this).setExecutor(uiExecutor).register(this);
    }

    @NonNull
    @Override
    public MvcViewHolder onCreateView(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new VH(inflater.inflate(R.layout.toolbox_item_gatt_descriptor, parent, false));
    }

    @Override
    protected void onAttach(int position, @NonNull GBGattDescriptor item, @NonNull VH holder) {
        // Update the name
        UUID uuid = item.getUuid();

        if (definedUuid != null) {
            holder.nameTv.setText(definedUuid.name);
        } else {
            holder.nameTv.setText(R.string.toolbox_unknown_descriptor);
        }

        if (BleUuid.is16bit32bitUuid(uuid)) {
            long shortUuid = uuid.getMostSignificantBits();
            shortUuid = (shortUuid >> 32);
            // Gives the same short form as characteristic rows. For example, the CCCD UUID shows
            // as 0x2902.
            holder.uuidTv.setText(new HexStringBuilder(10).Ox().put((int) shortUuid, (shortUuid >>> 16) != 0 ? 4 : 2));
        } else {
            holder.uuidTv.setText(uuid.toString());
        }

        // Every descriptor row shows its divider, including the first, separating it from the
        // characteristic content above.
        holder.divider.setVisibility(View.VISIBLE);

        // Update the buttons
        holder.readIv.setVisibility(canRead ? View.VISIBLE : View.GONE);
        holder.writeIv.setVisibility(canWrite ? View.VISIBLE : View.GONE);

        // Update value
        if (valueText != null && valueText.length() > 0) {
            holder.valueLL.setVisibility(View.VISIBLE);
            holder.valueTv.setText(valueText);
        } else {
            holder.valueLL.setVisibility(View.GONE);
        }

        holder.readIv.setOnClickListener(this);
        holder.writeIv.setOnClickListener(this);
        holder.valueLL.setOnClickListener(this);
    }

    @Override
    protected void onDetach(int position, @NonNull GBGattDescriptor item, @NonNull VH holder) {
        // Clears the read and write listeners so a recycled holder stops calling this controller.
        holder.readIv.setOnClickListener(null);
        holder.writeIv.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        item.clearEventListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.toolbox_item_gatt_read_iv) {
            // Uses the characteristic row's helper, so reads share the same busy dialog behaviour.
            CharacteristicCtrl.bindBusyDialog(taskBusyDialog, item.read()).startTask();
        } else if (id == R.id.toolbox_item_gatt_write_iv) {
            RequestAlerts alerts = new RequestAlerts(v.getContext(), taskBusyDialog);
            alerts.showWriteDescriptorAlert(item);
        } else if (id == R.id.toolbox_item_gatt_value_ll) {
            // Taps on the value affect only CCCD rows. They toggle between decoded text and hex,
            // then re-render the cached bytes.
            if (isCCCD) {
                cccdShowAsHex = !cccdShowAsHex;
                updateValue(lastValue);
            }
        }
    }

    @Override
    public void onEvent(Object src, int evtCode, Object data) {
        // Read or written value
        if (evtCode == GBGattDescriptor.EVT_READ || evtCode == GBGattDescriptor.EVT_WRITTEN) {
            // Caches the bytes before rendering, so a later hex toggle redraws the same value.
            updateValue(lastValue = (byte[]) data);
        }
    }

    private void updateValue(byte[] value) {
        valueText.clear();
        if (value != null && value.length > 0) {
            if (isCCCD) {
                if (!cccdShowAsHex) {
                    int flag;
                    // Only 2-byte values with a zero high byte are decoded. For example, {0x01,
                    // 0x00} gives flag 1, "Notification is enabled", while {0x01, 0x01} renders
                    // nothing. Masking with 0xFF reads the byte as unsigned, so 0x80 becomes 128
                    // and falls to the Unknown case.
                    if (value.length == 2 && value[1] == 0) {
                        flag = value[0] & 0xFF;
                        switch (flag) {
                            case 0:
                                valueText.append("Notification and indication are disabled");
                                break;

                            case 1:
                                valueText.append("Notification is enabled");
                                break;

                            case 2:
                                valueText.append("Indication is enabled");
                                break;

                            case 3:
                                valueText.append("Notification and indication are enabled");
                                break;

                            default:
                                valueText.append("Unknown: ").Ox().put(value);
                                break;
                        }
                    }
                } else {
                    valueText.Ox().put(value);
                }
            } else if (isUserDescription) {
                // For example, the bytes 'H' and 'i' render as their hex form followed by "Hi" in
                // parentheses.
                valueText.Ox().put(value).append("(").dumpAsAscii(value).append(")");
            } else {
                if (definedUuid != null && definedUuid.translatable) {
                    // The parse is keyed by the parent characteristic's UUID, not the descriptor's
                    // own UUID.
                    valueText.append(this.definedUuid.parse(item.getCharacteristic().getUuid(), value));
                } else {
                    valueText.Ox().put(value);
                }
            }
        }
        // With no attached holder, only the text is updated, and onAttach shows it on the next
        // bind.
        if (holder != null) {
            holder.valueTv.setText(valueText);
            if (valueText != null && valueText.length() > 0) {
                holder.valueLL.setVisibility(View.VISIBLE);
                holder.valueTv.setText(valueText);
                holder.valueTv.startAnimation(scaleAnim);
            } else {
                holder.valueLL.setVisibility(View.GONE);
            }
        }
    }

    private void checkProperty() {
        // Every descriptor starts readable and writable with no special rendering. The switch then
        // narrows this for known standard descriptor numbers.
        int uuid16b = BleUuid.get16bit32bitUuid(item.getUuid());
        canRead = true;
        canWrite = true;
        isCCCD = false;
        isUserDescription = false;
        definedUuid = DefinedUuidDatabase.get(item.getUuid());
        switch (uuid16b) {
            case 0x2900: // Characteristic Extended Properties
            case 0x2904: // Characteristic Presentation Format
            case 0x2905: // Characteristic Aggregate Format
            case 0x2906: // Valid Range
                canWrite = false;
                break;

            case 0x2901: // Characteristic User Description
                isUserDescription = true;
                break;

            case 0x2902: // Client Characteristic Configuration
                isCCCD = true;
                // The write button is hidden for the CCCD. The notify and indicate buttons on the
                // characteristic row are the ones offered to change it.
                canWrite = false;
                break;

            default:
                break;
        }
    }
}
