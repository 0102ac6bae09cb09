/*
 * Shows dialogs that let the user write a value to a GATT characteristic or descriptor, request an
 * MTU, or choose a connection priority on a remote BLE device. Each confirmed action becomes an
 * ITask, which is bound to the optional busy dialog and then started. Every dialog first
 * subscribes to the device's state-changed event so the open dialog closes on disconnect, and
 * onDismiss removes that subscription. The two write dialogs can save typed values to lists
 * persisted with Hawk, capped at MAX_SAVE_COUNT; a popup list lets the user pick a saved value or
 * delete one. The dialog, device, count and popup fields hold state for the most recently shown
 * dialog.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralmetro.ble.gr.toolbox.common.ui.ClearEditText;
import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;
import com.ralmetro.ble.gr.toolbox.common.util.HexUtil;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattDescriptor;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libuihelper.dialog.TaskBusyDialog;
import com.ralmetro.ble.libuihelper.input.filter.HexInputFilter;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;

/**
 * The instance serves as the dismiss listener for every dialog it shows and as the subscriber
 * passed to the device event bus, so one instance tracks one open dialog at a time.
 */
public class RequestAlerts implements DialogInterface.OnDismissListener {

    /**
     * The most recently shown dialog; button handlers and the disconnect listener dismiss it.
     */
    private Dialog dialog;
    private TaskBusyDialog taskBusyDialog;
    /**
     * Holds HEX_TYPE or STRING_TYPE and doubles as a spinner position, since a saved type is
     * passed straight to setSelection.
     */
    private int dataType = HEX_TYPE;
    /**
     * Holds one of the BluetoothGattCharacteristic WRITE_TYPE_* constants, chosen from the
     * characteristic's properties or from the write-type spinner.
     */
    private int writeType = 0;
    private ArrayList<String> saveWriteDescriptorList;
    private ArrayList<String> saveWriteCharacteristicList;
    /**
     * Parallel to saveWriteCharacteristicList: index i holds the dataType of saved entry i, so
     * both lists must be added to and removed from together.
     */
    private ArrayList<Integer> saveWriteCharacteristicTypeList;
    private ListPopupWindow listPopupWindow;
    private MyAdapter savedValueAdapter;
    /**
     * Size of whichever saved list the current write dialog loaded; compared with MAX_SAVE_COUNT
     * and decremented on delete so the popup closes when it reaches zero.
     */
    private int saveCount = 0;
    /**
     * Set just before a saved value changes the spinner, so the selection listener keeps the field
     * text instead of clearing it; cleared after each selection.
     */
    private boolean selectSaveFlag = false;

    private static final String SAVE_DES_KEY = "SAVE_DES_KEY";
    private static final String SAVE_CHAR_KEY = "SAVE_CHAR_KEY";
    private static final String SAVE_CHAR_TYPE_KEY = "SAVE_CHAR_TYPE_KEY";
    private static final int MAX_SAVE_COUNT = 10;

    /**
     * These values equal spinner positions 0 and 1; any position other than 0 is treated as string
     * input.
     */
    private static final int HEX_TYPE = 0x00;
    private static final int STRING_TYPE = 0x01;

    private Context mContext;
    /**
     * Device whose state event is currently subscribed; set by observeDisconnection and cleared in
     * onDismiss.
     */
    GBRemoteDevice remoteDevice;

    public RequestAlerts(Context context, TaskBusyDialog dialog) {
        mContext = context;
        taskBusyDialog = dialog;
    }

    public void showWriteCharacterAlert(final GBGattCharacteristic characteristic) {
        observeDisconnection(characteristic.getService().getRemoteDevice());
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.item_alter_write_char, null);
        final TextView text = dialogLayout.findViewById(R.id.hex_text);
        text.setText(mContext.getString(R.string.connect_write_data_0x));
        final ClearEditText data = dialogLayout.findViewById(R.id.edit_data);
        // Reset on every open so a string choice from an earlier dialog does not carry over.
        dataType = HEX_TYPE;

        final Spinner dataTypeSpinner = dialogLayout.findViewById(R.id.write_spinner);
        dataTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Hex mode installs HexInputFilter and the visible-password input type, which
                // keeps keyboard suggestions from inserting text into the hex field.
                if (position == HEX_TYPE) {
                    dataType = HEX_TYPE;
                    text.setText(R.string.connect_write_data_0x);
                    InputFilter[] mFilter = new InputFilter[1];
                    mFilter[0] = new HexInputFilter();
                    data.setFilters(mFilter);
                    data.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // The text is wiped only for a manual change of type, so a saved value placed
                    // in the field by the popup survives the switch.
                    if (!selectSaveFlag) {
                        data.setText("");
                    }
                } else {
                    dataType = STRING_TYPE;
                    if (!selectSaveFlag) {
                        data.setText("");
                    }
                    text.setText(R.string.connect_write_data);
                    // An empty filter array removes the hex filter so any text can be typed.
                    InputFilter[] mFilter = new InputFilter[0];
                    data.setFilters(mFilter);
                    data.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // The flag protects only one selection event.
                selectSaveFlag=false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Counts the supported write kinds. If both bits are set, writeType ends as
        // WRITE_TYPE_NO_RESPONSE because that check runs last. If neither bit is set, writeType
        // keeps the value left from an earlier dialog, or 0 on first use.
        int property = characteristic.getProperty();
        int writeTypeCount = 0;
        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            writeTypeCount++;
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            writeTypeCount++;
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }

        // the write type can only be chosen when both kinds of write are supported
        if (writeTypeCount != 2) {
            dialogLayout.findViewById(R.id.line_write_type).setVisibility(View.GONE);
        }else {
            final Spinner writeTypeSpinner = dialogLayout.findViewById(R.id.write_type_spinner);
            writeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 picks a write with response; any other position picks a write
                    // without response.
                    if (position == 0) {
                        writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                    } else {
                        writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Null listeners here, with handlers attached after show through getButton, keep
        // AlertDialog from auto-dismissing when input is rejected.
        builder.setPositiveButton(R.string.connect_send, null);
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setNeutralButton(R.string.connect_save, null);
        builder.setView(dialogLayout);
        // Not cancelable, so only the buttons or a disconnect close it.
        builder.setCancelable(false);
        builder.setOnDismissListener(this);
        dialog = builder.show();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Empty input is rejected with a toast and the dialog stays open.
            if (TextUtils.isEmpty(data.getText())) {
                ToastUtil.error(v.getContext(), R.string.device_input_null).show();
                return;
            }
            byte[] command;
            String str = data.getText().toString();
            if (dataType == HEX_TYPE) {
                // Spaces are stripped first, so "01 0A" becomes "010A", four digits, and is
                // decoded.
                command = getEditTextHex(str);
                if (command == null) {
                    ToastUtil.error(v.getContext(), R.string.connect_input_hex_err_info).show();
                    return;
                }
            } else {
                // String mode sends the text's bytes in the platform default charset.
                command = str.getBytes();
            }

            // Dismissing first triggers onDismiss, which drops the disconnect subscription before
            // the write task starts.
            dialog.dismiss();
            ITask task;
            // No-response writes go through writeByCommand with false; every other write type uses
            // writeByRequest.
            if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                task = characteristic.writeByCommand(command, false);
            } else {
                task = characteristic.writeByRequest(command);
            }
            if (taskBusyDialog != null) {
                taskBusyDialog.bind(task);
            }
            task.start(null, null);
        });

        ImageView saveImg = dialogLayout.findViewById(R.id.img_save);
        AppUtils.setImageViewColor(saveImg);
        // The list is read when the icon is clicked, so the popup sees the values loaded below.
        saveImg.setOnClickListener(v -> showListPopupWindow(data, saveImg, saveWriteCharacteristicList, new popupListSelectCallback() {
            @Override
            public void onSelectClick(int position) {
                // The saved type sits at the same index as the saved text.
                int type=saveWriteCharacteristicTypeList.get(position);
                if( type!= dataType) {
                    selectSaveFlag=true;
                    // Passing false to setSelection changes the type without animation; the flag
                    // set just before it stops the listener from clearing the chosen value.
                    dataTypeSpinner.setSelection(type, false);
                }
            }

            @Override
            public void onDeleteClick ( int position){
                // Removes the entry from both parallel lists and persists both, keeping texts and
                // types aligned.
                saveCount--;
                saveWriteCharacteristicList.remove(position);
                saveWriteCharacteristicTypeList.remove(position);
                Hawk.put(SAVE_CHAR_KEY, saveWriteCharacteristicList);
                Hawk.put(SAVE_CHAR_TYPE_KEY, saveWriteCharacteristicTypeList);

                // Closes the popup once nothing is left; otherwise the adapter, which wraps this
                // same list, redraws.
                if (saveCount == 0)
                    listPopupWindow.dismiss();
                else savedValueAdapter.notifyDataSetChanged();
            }
        }));

        // Hawk returns null when nothing was stored under a key, and each null is replaced by an
        // empty list.
        saveWriteCharacteristicList = Hawk.get(SAVE_CHAR_KEY, null);
        saveWriteCharacteristicTypeList = Hawk.get(SAVE_CHAR_TYPE_KEY, null);
        if (saveWriteCharacteristicList == null) {
            saveCount = 0;
            saveWriteCharacteristicList = new ArrayList<>();
        } else {
            // The count comes from the text list alone.
            saveCount = saveWriteCharacteristicList.size();
        }
        if (saveWriteCharacteristicTypeList == null) {
            saveWriteCharacteristicTypeList = new ArrayList<>();
        }

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            // Save validates like Send but stores the raw text, spaces included.
            if (TextUtils.isEmpty(data.getText())) {
                ToastUtil.error(v.getContext(), R.string.device_input_null).show();
                return;
            }
            String dataStr = data.getText().toString();
            if (dataType == HEX_TYPE) {
                if (getEditTextHex(dataStr) == null) {
                    ToastUtil.error(v.getContext(), R.string.connect_input_hex_err_info).show();
                } else {
                    saveWriteCharacteristicValue(dataStr);
                }
            } else if (dataType == STRING_TYPE) {
                saveWriteCharacteristicValue(dataStr);
            }
        });

    }

    /**
     * Rejects a save when the cap is reached or when the same text with the same type already
     * exists. The same text under another type is allowed, so "1234" saved as hex and as string
     * gives two entries. Otherwise it appends to both lists, persists them and bumps saveCount.
     */
    private void saveWriteCharacteristicValue(String data) {
        if (saveCount >= MAX_SAVE_COUNT) {
            ToastUtil.warning(mContext, R.string.connect_save_out_max).show();
            return;
        }else{
            for(int i=0;i<saveWriteCharacteristicList.size();i++){
                // The Integer from the list is unboxed for the comparison with dataType.
                if(saveWriteCharacteristicList.get(i).equals(data) && saveWriteCharacteristicTypeList.get(i)==dataType) {
                    ToastUtil.info(mContext, R.string.connect_save_same).show();
                    return;
                }
            }
        }
        saveWriteCharacteristicList.add(data);
        saveWriteCharacteristicTypeList.add(dataType);
        Hawk.put(SAVE_CHAR_KEY, saveWriteCharacteristicList);
        Hawk.put(SAVE_CHAR_TYPE_KEY, saveWriteCharacteristicTypeList);
        ToastUtil.success(mContext, R.string.connect_save_success).show();
        saveCount++;
    }

    /**
     * Descriptor variant: input is always hex, with no data-type or write-type spinner, and saved
     * values are plain strings under SAVE_DES_KEY.
     */
    public void showWriteDescriptorAlert(final GBGattDescriptor descriptor) {
        observeDisconnection(descriptor.getCharacteristic().getService().getRemoteDevice());
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.item_alter_write_des, null);
        final TextView text = dialogLayout.findViewById(R.id.hex_text);
        text.setText(R.string.connect_write_data_0x);
        final ClearEditText data = dialogLayout.findViewById(R.id.edit_data);
        InputFilter[] mFilter = new InputFilter[1];
        mFilter[0] = new HexInputFilter();
        data.setFilters(mFilter);
        data.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);


        ImageView imgSave = dialogLayout.findViewById(R.id.img_save);
        AppUtils.setImageViewColor(imgSave, mContext);
        imgSave.setOnClickListener(v -> {
            // Nothing to do on select, because descriptor values have a single type.
            showListPopupWindow(data, imgSave, saveWriteDescriptorList, new popupListSelectCallback() {
                @Override
                public void onSelectClick(int position) {

                }

                @Override
                public void onDeleteClick(int position) {
                    saveCount--;
                    saveWriteDescriptorList.remove(position);
                    Hawk.put(SAVE_DES_KEY, saveWriteDescriptorList);
                    if (saveCount == 0)
                        listPopupWindow.dismiss();
                    else savedValueAdapter.notifyDataSetChanged();
                }
            });
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setPositiveButton(R.string.connect_send, null);
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setNeutralButton(R.string.connect_save, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setOnDismissListener(this);
        dialog = builder.show();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (TextUtils.isEmpty(data.getText())) {
                ToastUtil.error(mContext, R.string.device_input_null).show();
                return;
            }
            // Odd digit counts yield null and keep the dialog open with an error toast.
            byte[] command = getEditTextHex(data.getText().toString());
            if (command == null) {
                ToastUtil.error(mContext, R.string.device_input_hex_err_info).show();
            } else {
                dialog.dismiss();
                ITask task = descriptor.write(command);
                if (taskBusyDialog != null) {
                    taskBusyDialog.bind(task);
                }
                task.start(null, null);
            }
        });

        // Replaces saveCount with the descriptor list size, overwriting any count left by a
        // characteristic dialog.
        saveWriteDescriptorList = Hawk.get(SAVE_DES_KEY, null);
        if (saveWriteDescriptorList == null) {
            saveCount = 0;
            saveWriteDescriptorList = new ArrayList<>();
        } else {
            saveCount = saveWriteDescriptorList.size();
        }
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            if (TextUtils.isEmpty(data.getText())) {
                ToastUtil.error(mContext, R.string.device_input_null).show();
                return;
            }
            String dataStr = data.getText().toString();
            // Checks run in order: invalid hex, then the cap, then duplicates. contains compares
            // exact strings, so "01 02" and "0102" are stored as separate entries.
            if (getEditTextHex(dataStr) == null) {
                ToastUtil.error(mContext, R.string.connect_input_hex_err_info).show();
            } else if (saveCount >= MAX_SAVE_COUNT) {
                ToastUtil.warning(mContext, R.string.connect_save_out_max).show();
            } else if (saveWriteDescriptorList.contains(dataStr)) {
                ToastUtil.info(mContext, R.string.connect_save_same).show();
            } else {
                saveWriteDescriptorList.add(dataStr);
                Hawk.put(SAVE_DES_KEY, saveWriteDescriptorList);
                ToastUtil.success(mContext, R.string.connect_save_success).show();
                saveCount++;
            }
        });
    }

    /**
     * MTU dialog: validates the number and starts a setMtu task.
     */
    public void showRequestMtuAlert(GBRemoteDevice device) {
        observeDisconnection(device);
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.item_alter_set_mtu, null);
        final ClearEditText input = dialogLayout.findViewById(R.id.edit_data);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setPositiveButton(R.string.common_sure, null);
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setOnDismissListener(this);
        dialog = builder.show();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            Editable mtuText = input.getText();
            if (mtuText == null || TextUtils.isEmpty(mtuText)) {
                ToastUtil.error(mContext, R.string.device_input_null).show();
                return;
            }

            // The parsed value is range-checked before any request is sent.
            int mtu = Integer.parseInt(mtuText.toString());
            // Accepts GBRemoteDevice.DEFAULT_MTU through 512 inclusive; 600, for example, shows an
            // error and leaves the dialog open.
            if (mtu < GBRemoteDevice.DEFAULT_MTU || mtu > 512) {
                ToastUtil.error(mContext, R.string.connect_mtu_format_error).show();
            } else {
                dialog.dismiss();
                ITask task = device.setMtu(mtu);
                if (taskBusyDialog != null) {
                    taskBusyDialog.bind(task);
                }
                task.start(null, null);
            }
        });
    }

    public void showRequestConnectInterval(GBRemoteDevice device) {
        // BluetoothGatt connection priorities exist only from API level 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ToastUtil.error(mContext, "Requires API Level 21").show();
            return;
        }
        observeDisconnection(device);
        String items[] = new String[]{"HIGH(11.25-15ms)", "BALANCED(30-50ms)", "LOW POWER(100-125ms)"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.connect_set_connect_interval);
        // Index i of items labels priorityList[i], so the two arrays must stay in the same order.
        int[] priorityList = new int[]{BluetoothGatt.CONNECTION_PRIORITY_HIGH, BluetoothGatt.CONNECTION_PRIORITY_BALANCED, BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER};
        // Picking an item closes the list dialog through standard AlertDialog behaviour, then
        // starts the priority task and shows an informational toast.
        builder.setItems(items, (dialog, i) -> {
            ITask task = device.setConnectionPriority(priorityList[i]);
            if (taskBusyDialog != null) {
                taskBusyDialog.bind(task);
            }
            task.start(null, null);
            ToastUtil.info(mContext, R.string.connect_request_update_interval).show();
        });
        builder.setOnDismissListener(this);
        dialog = builder.show();
    }

    private void observeDisconnection(GBRemoteDevice device) {
        this.remoteDevice = device;
        // Subscribes with this as the subscriber, the same object onDismiss passes to
        // clearEventListener. The event parameter is cast to int as the new state.
        device.evtStateChanged().subEvent(this).register((src, type, param) -> {
            int state = (int) param;
            // state 0: the device has been disconnected
            if (state == GBRemoteDevice.STATE_DISCONNECTED && dialog != null) {
                dialog.dismiss();
            }
        });
    }

    private void showListPopupWindow(final EditText data, ImageView saveImg, final ArrayList<String> list, popupListSelectCallback callback) {
        // A null or empty list shows a warning and no popup.
        if (list == null || list.size() == 0) {
            ToastUtil.warning(mContext, R.string.connect_save_no_data).show();
            return;
        }
        // The save icon turns to -180 degrees while the popup is open and back to 0 when it
        // closes.
        saveImg.animate().setDuration(200).rotation(-180).start();
        listPopupWindow = new ListPopupWindow(mContext);
        // The adapter keeps this list object, so deletions made through the callback show after
        // notifyDataSetChanged.
        savedValueAdapter = new MyAdapter(list, callback);
        listPopupWindow.setAdapter(savedValueAdapter);
        listPopupWindow.setAnchorView(data);
        listPopupWindow.setModal(true);
        // onSelectClick runs before setText, so the spinner flag is already set when the saved
        // value lands in the field.
        listPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            callback.onSelectClick(position);
            data.setText(list.get(position));
            // Puts the cursor after the inserted value.
            data.setSelection(data.getText().length());
            listPopupWindow.dismiss();
        });
        listPopupWindow.setOnDismissListener(() -> {
            saveImg.animate().setDuration(200).rotation(0).start();
        });
        listPopupWindow.show();
        // ListPopupWindow creates its ListView only on show, so the divider is styled afterwards.
        ListView listView = listPopupWindow.getListView();
        if (listView != null) {
            listView.setDivider(new ColorDrawable(ContextCompat.getColor(mContext, R.color.colorWindowBack)));
            listView.setDividerHeight(1);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.remoteDevice != null) {
            this.remoteDevice.clearEventListener(this);
            this.remoteDevice = null;
        }
    }

    /**
     * Lists saved strings; each row's delete icon reports its position to the callback.
     */
    private class MyAdapter extends BaseAdapter {
        private ArrayList<String> arrayList;
        private popupListSelectCallback deleteClickCallback;

        MyAdapter(ArrayList<String> arrayList, popupListSelectCallback deleteClickCallback) {
            this.arrayList = arrayList;
            this.deleteClickCallback = deleteClickCallback;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return arrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflates a row only when no recycled view is offered, and caches its views in the
            // tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_connect_write_save, parent, false);
                mViewHolder = new ViewHolder(convertView);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            mViewHolder.textValue.setText(arrayList.get(position));
            // The listener is replaced on every bind so a recycled row deletes its current
            // position.
            mViewHolder.imgDelete.setOnClickListener(v -> {
                deleteClickCallback.onDeleteClick(position);
            });
            return convertView;
        }

        private class ViewHolder {
            private TextView textValue;
            private ImageView imgDelete;

            ViewHolder(View convertView) {
                textValue = convertView.findViewById(R.id.text_save);
                imgDelete = convertView.findViewById(R.id.img_delete);
            }
        }
    }

    /**
     * Both hooks default to doing nothing, so callers override only what they need.
     */
    private abstract class popupListSelectCallback {
        void onSelectClick(int position) {

        }

        void onDeleteClick(int position) {

        }
    }

    // converts a hex string to bytes, or returns null if the digit count is odd
    private byte[] getEditTextHex(String editText) {
        //delete blank space
        String editString = editText.replaceAll(" ", "");
        // Only spaces are removed, so "A B C" becomes "ABC", an odd count, and returns null.
        if (editString.length() % 2 == 0) {
            return HexUtil.decodeHexStr(editString);
        }
        return null;
    }
}
