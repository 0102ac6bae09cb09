/*
 * Runs a BLE UART terminal screen that shows bytes notified by the device's UART profile and sends
 * typed text, hex or whole files back. Incoming chunks are collected in mRcvStr and flushed as one
 * line by a main-thread Handler once no new chunk arrives for 100 ms. Each line goes to the
 * on-screen log, or is appended to a file when saving is on. Sending happens once per tap, from a
 * Timer in loop mode, or as a file through UartDataSend2, which flow-control events pause and
 * resume. Settings live in UartSetData and are edited through two dialogs. The save directory is
 * either a plain file path or a Storage Access Framework tree.
 */
package com.ralmetro.ble.gr.toolbox.app.uart;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.gr.toolbox.common.util.HexUtil;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives its own view clicks through onClick and device events through onEvent. onEvent is
 * registered with the UI executor, so all fields are touched only on the main thread.
 */
public class UartFragment extends AbstractBleFragment implements View.OnClickListener, IEventListener {

    private final String TAG = "UartActivity";

    private Context mCtx;

    /**
     * Set in onBindTo. It stays null until a device with the UART service is bound, and onEvent
     * checks for null before using it.
     */
    private UartProfile uartProfile;
    private UartSetData uartSetData;
    /**
     * Created in onCreateContentView and given its output in onBindTo. onBindTo therefore relies
     * on the content view having been built first.
     */
    private UartDataSend2 uartDataSend;

    /**
     * Quiet gap, in milliseconds, that ends one received line. getCurrentTime also subtracts it to
     * date the line back to its last chunk.
     */
    private static final int RECEIVE_TIME_OUT = 100;
    private static final int RECEIVE_TIME_OUT_MSG = 1;
    private static final int RECEIVE_SAVE_FILE_MSG = 2;
    /**
     * Main-looper Handler that runs the receive flush and save-file switch messages. It is also
     * used to post scroll requests.
     */
    private Handler mHandler;

    private ScrollView rxScrollView;
    private TextView rxCountTv, rxDataTv;
    private TextView rxPauseTv;
    private ImageView rxCfgIv, rxPauseIv;
    private TextView txSendTv, txCountTv;
    private EditText txDataEd, txHexDataEd;
    private ImageView txCfgIv;
    private View rxClearLL, rxPauseLL, rxSaveLL;
    private View txClearLL, txFileLL, txSendLL;

    /**
     * Running byte totals shown beside the log. The receive total keeps growing while reception is
     * paused, and only the clear button resets it.
     */
    private int mRcvTotalLen = 0;
    private int mSendTotalLen = 0;
    /**
     * Received text, as raw characters or as spaced hex pairs, gathered since the last flush. The
     * flush message empties it.
     */
    private String mRcvStr = "";

    /**
     * False while reception is paused. Paused data still counts toward the total but is dropped at
     * flush time.
     */
    private boolean rcvStartFlag = true;
    /**
     * True between startLoopSend and stopLoopSend. It blocks clearing the send area and opening
     * the send settings while the timer runs.
     */
    private boolean startSendLoopFlag = false;
    private Timer loopTimer;

    /**
     * Save Path
     */
    private EditText mSavePathEditText = null;
    /**
     * The dialog's save-path widgets exist only while the receive settings dialog is open.
     * onActivityResult updates the path text only when mSavePathEditText is non-null.
     */
    private Button mSavePathButton = null;
    /**
     * Request codes passed to startActivityForResult and checked in onActivityResult.
     */
    private final int REQUEST_CODE_SELECT_SEND_FILE = 1;
    private final int REQUEST_CODE_SELECT_SAVE_PATH = 2;
    private final int REQUEST_CODE_ACCESS_PERMISSION = 3;
    /**
     * Committed save directory, taken from settings or defaulting to the app's external files
     * directory as a file URI. mTempSelectSavePathUri holds a pick made inside the open dialog
     * until OK is pressed.
     */
    private Uri mSelectSavePathUri = null;
    private Uri mTempSelectSavePathUri = null;
    private String mSavePathName = null;
    /**
     * Which storage path is active. It is true for a content-scheme tree, which writes through
     * mSafFileUri, and false for a plain directory, which writes through mSaveFile.
     */
    private boolean mIsSAFFile = false;
    private Uri mSafFileUri = null;
    private DocumentFile mSafUartPathFile = null;
    private File mSaveFile = null;
    private File mSaveUartDir = null;

    /**
     * Limits the device scan or bind to devices that offer the UART service UUID.
     */
    public UartFragment() {
        super();
        fragmentConfig.filterUUID = UartProfile.UART_SERVICE_UUID;
        fragmentConfig.toolBarTitle = R.string.uart_feature_title;
        fragmentConfig.aboutInfo = R.string.about_uart;
    }

    /**
     * Stops loop sending so the Timer does not keep firing against a link that is gone.
     */
    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        stopLoopSend();
    }

    /**
     * Queues an MTU exchange of 247 in the setup steps. It then subscribes to input notifications
     * and flow-control events, delivered on the UI executor and dropped through deviceDisposer
     * when the device is released. If the device lacks the profile, it returns before subscribing
     * and before uartDataSend gets an output.
     */
    @Override
    protected void onBindTo(BleItem targetDevice, TaskQueue setupSteps, EventDisposer deviceDisposer) {
        /* Android default MTU is 23 bytes, we can request MTU to speed up transmission */
        setupSteps.addTask(new TaskQueue()
            .addTask(targetDevice.getGatt().setMtu(247))
            .setName("TryExchangeMtu")
        );
        uartProfile = targetDevice.requireProfile(UartProfile.class);
        if (uartProfile == null) return;
        uartProfile.getDatInput().evtNotify().subEvent(this)
            .setDisposer(deviceDisposer)
            .setExecutor(UiExecutor.getDefault())
            .register(this);
        uartProfile.evtFlowCtrl().subEvent(this)
            .setDisposer(deviceDisposer)
            .setExecutor(UiExecutor.getDefault())
            .register(this);
        // Gives the sender the profile's output characteristic, which is needed before a file can
        // be sent.
        uartDataSend.setOutput(uartProfile.getDatOutput());
    }

    /**
     * Builds the settings store before initView, because initView reads the hex flag to choose
     * which edit box to show. It then creates the sender and the Handler and resolves the save
     * directory.
     */
    @Override
    protected void onCreateContentView(LayoutInflater inflater, View contentView, FrameLayout container, Bundle savedInstanceState) {
        mCtx = requireContext();
        setContentViewInScroll(R.layout.uart_fragment_main);
        uartSetData = new UartSetData(mCtx);
        initView();
        uartDataSend = new UartDataSend2(mCtx);
        // The callback returns false, so messages are still passed on to the Handler's own
        // handleMessage.
        mHandler = new Handler(Looper.getMainLooper(), msg -> {
            switch (msg.what) {
                // Fires 100 ms after the last received chunk. It turns everything gathered in
                // mRcvStr into one line with an optional timestamp.
                case RECEIVE_TIME_OUT_MSG: {
                    String strTime = "";
                    if (uartSetData.isShowReceiveTimeFlag()) {
                        strTime = strTime + getCurrentTime();
                    }
                    rxCountTv.setText("  " + mRcvTotalLen + "bytes");
                    if (rcvStartFlag) {
                        if (uartSetData.isReceiveSaveFileFlag()) {
                            // In save mode the line goes only to the file, and the on-screen log
                            // keeps the save notice instead.
                            saveDataToUartSavingFile(strTime + mRcvStr + "\n");
                        } else {
                            rxDataTv.append(strTime + mRcvStr + "\n");
                            scrollToBottom(rxScrollView, rxDataTv);
                        }
                    }
                    // Cleared even when paused, so data that arrives during a pause is discarded
                    // and not shown later.
                    mRcvStr = "";
                }
                break;
                // Sent only when the save-to-file checkbox changes state. Turning it on opens a
                // fresh file named by epoch seconds plus "_rcv.txt", and turning it off blanks the
                // log.
                case RECEIVE_SAVE_FILE_MSG: {
                    // Save file
                    if (uartSetData.isReceiveSaveFileFlag()) {
                        String saveName = (System.currentTimeMillis() / 1000) + "_rcv.txt";
                        createUartSavingFile(saveName);
                        if (mSavePathName != null) {
                            rxDataTv.setText(getString(R.string.uart_receive_save_file) + ":\n" + mSavePathName);
                        }
                    } else {
                        rxDataTv.setText("");
                    }
                }
                break;
            }
            return false;
        });
        // An empty or missing stored path falls back to the app-specific external directory. That
        // gives a file-scheme URI, which setUartSavingPath handles as a plain directory.
        String savePath = uartSetData.getSavePath();
        if (savePath == null || savePath.isEmpty()) {
            mSelectSavePathUri = Uri.fromFile(mCtx.getExternalFilesDir(null));
        } else {
            mSelectSavePathUri = Uri.parse(savePath);
        }
        // The content sits inside an outer scroll container, so this stops the parent from taking
        // over drags on the log. Returning false lets the log's ScrollView still scroll itself.
        rxScrollView.setOnTouchListener((v, event) -> {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });
    }

    /**
     * Handles the two pickers. A chosen file is read whole and handed to UartDataSend2, and a
     * chosen directory is kept as a pending save path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_CODE_SELECT_SEND_FILE)) {
            final Uri uri = data.getData();
            if (uri != null) {
                final ContentResolver resolver = mCtx.getContentResolver();
                // The stream is closed whether the read succeeds or fails.
                try (InputStream inputStream = resolver.openInputStream(uri)) {
                    // Stays null only when the resolver returns no stream. That case ends in the
                    // empty-content toast.
                    byte[] tmpData = null;
                    if (inputStream != null) {
                        // Reads to the end of the stream, since available() may count fewer bytes
                        // than the content holds. An empty stream gives an empty tmpData, which
                        // shows the empty-content toast.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int actualNumBytes;
                        while ((actualNumBytes = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, actualNumBytes);
                        }
                        tmpData = out.toByteArray();
                    }
                    if ((tmpData == null) || (tmpData.length <= 0)) {
                        ToastUtil.error(mCtx, getString(R.string.uart_empty_content)).show();
                    } else {
                        // The configured rate is divided with integer division before it reaches
                        // the sender. For example, 9600 gives 960, and the MAX setting stored as
                        // -1 gives 0.
                        uartDataSend.sendData(tmpData, uartSetData.getUartBand() / 10);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.error(mCtx, getString(R.string.uart_err_read_file, e.getMessage())).show();
                }
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_CODE_SELECT_SAVE_PATH)) {
            // Ignores picks that return after the settings dialog has closed.
            if ((data != null) && (mSavePathEditText != null)) {
                mTempSelectSavePathUri = data.getData();
                requireActivity().grantUriPermission(requireActivity().getPackageName(), mTempSelectSavePathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Takes a persistable grant so the tree URI stored by the dialog can still be
                // written later. It is recorded only in mTempSelectSavePathUri until the dialog's
                // OK commits it.
                requireActivity().getContentResolver().takePersistableUriPermission(mTempSelectSavePathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                mSavePathEditText.setText(mTempSelectSavePathUri.getPath());
            }
        }
    }

    /**
     * Most controls are matched by view identity against the fields set in initView. The two edit
     * boxes are matched by resource id instead.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (v == rxClearLL) {
            // 1. clear
            if (!uartSetData.isReceiveSaveFileFlag()) {
                mRcvTotalLen = 0;
                rxCountTv.setText("");
                rxDataTv.setText("");
            } else {
                ToastUtil.warning(mCtx, R.string.uart_forward_in_service).show();
            }
        } else if (v == txClearLL) {
            // 2. send clear
            if (startSendLoopFlag) {
                ToastUtil.warning(mCtx, R.string.dfu_please_stop_loop_sending).show();
            } else {
                mSendTotalLen = 0;
                txCountTv.setText("");
                txDataEd.setText("");
                txDataEd.setCursorVisible(false);
                txHexDataEd.setText("");
                txHexDataEd.setCursorVisible(false);
            }
        } else if (v == rxPauseLL) {
            // 3. receive pause
            if (rcvStartFlag) {
                rcvStartFlag = false;
                rxPauseTv.setText(getString(R.string.uart_start_rcv));
                rxPauseIv.setImageResource(R.mipmap.ic_small_pause);
                rxScrollView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.textColorDark));
            } else {
                rcvStartFlag = true;
                rxPauseTv.setText(getString(R.string.uart_pause));
                rxPauseIv.setImageResource(R.mipmap.ic_small_play);
                rxScrollView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorWindowBack));
            }
        } else if (v == txSendLL) {
            // Send data
            if (isConnected()) {
                // Checks only the box currently shown. Hex mode checks the hex box, and text mode
                // checks the text box.
                if (uartSetData.isShowSendHexFlag()) {
                    if (TextUtils.isEmpty(txHexDataEd.getText())) {
                        ToastUtil.error(mCtx, getString(R.string.uart_empty_content)).show();
                        return;
                    }
                } else {
                    if (TextUtils.isEmpty(txDataEd.getText())) {
                        ToastUtil.error(mCtx, getString(R.string.uart_empty_content)).show();
                        return;
                    }
                }
                // In loop mode the same button starts or stops the timer. Otherwise it sends once
                // and, if the setting is on, clears the text box.
                if (uartSetData.isLoopSendFlag()) {
                    if (!startSendLoopFlag) {
                        startLoopSend();
                    } else {
                        stopLoopSend();
                    }
                } else {
                    sendEditDataToDevice();
                    if (uartSetData.isSendClearFlag()) {
                        txDataEd.setText("");
                    }
                }
            } else {
                ToastUtil.warning(mCtx, R.string.uart_please_connect_device).show();
            }
        } else if (v == rxCfgIv) {
            showRcvSetAlert();
        } else if (v == txCfgIv) {
            showSendSetAlert();
        } else if (id == R.id.uart_tx_data_ed) {
            txDataEd.setCursorVisible(true);
        } else if (id == R.id.uart_tx_hex_data_ed) {
            txHexDataEd.setCursorVisible(true);
        } else if (v == rxSaveLL) {
            // Writes the current log to a new "<seconds>_save.txt" file in the uart subdirectory.
            // It then reports the path and appends that report to the log.
            if (!uartSetData.isReceiveSaveFileFlag()) {
                if (rxDataTv.getText().length() > 0) {
                    String saveName = (System.currentTimeMillis() / 1000) + "_save.txt";
                    createUartSavingFile(saveName);
                    saveDataToUartSavingFile(rxDataTv.getText().toString());
                    // Shows the directory URI's path by default and switches to the created file's
                    // path when createUartSavingFile succeeded.
                    String showMsg = getString(R.string.uart_save_file_to, mSelectSavePathUri.getPath());
                    if (mSavePathName != null) {
                        showMsg = getString(R.string.uart_save_file_to, mSavePathName);
                    }
                    ToastUtil.success(mCtx, showMsg).show();
                    rxDataTv.append(showMsg);
                    rxDataTv.append("\n");
                    scrollToBottom(rxScrollView, rxDataTv);
                } else {
                    ToastUtil.error(mCtx, getString(R.string.uart_empty_content)).show();
                }
            } else {
                ToastUtil.warning(mCtx, R.string.uart_forward_in_service).show();
            }
        } else if (v == txFileLL) {
            if (isConnected()) {
                selectSendFile();
            } else {
                ToastUtil.warning(mCtx, R.string.uart_please_connect_device).show();
            }
        }
    }

    /**
     * The guard on startSendLoopFlag makes repeated calls harmless, and a Timer is created only
     * when none exists. Only the plain-text box is disabled while the loop runs.
     */
    private void startLoopSend() {
        if (!startSendLoopFlag) {
            startSendLoopFlag = true;
            txDataEd.setEnabled(false);
            txSendTv.setText(R.string.uart_stop_send);
            if (loopTimer == null) {
                loopTimer = new Timer();
                // First send after 10 ms, then every getLooTime() ms. Timer.schedule throws
                // IllegalArgumentException for a period of zero or less, so a loop time of 0
                // runs every 1 ms.
                loopTimer.schedule(new sendDataTimerTask(), 10, Math.max(1, uartSetData.getLooTime()));
            }
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so it is dropped. The next startLoopSend then
     * builds a new one.
     */
    private void stopLoopSend() {
        if (startSendLoopFlag) {
            startSendLoopFlag = false;
            txDataEd.setEnabled(true);
            txSendTv.setText(R.string.uart_send);
            if (loopTimer != null) {
                loopTimer.cancel();
                loopTimer = null;
            }
        }
    }

    /**
     * Looks up the views and wires every clickable control to onClick. The hex and text edit boxes
     * share one spot, and only one of them is visible at a time.
     */
    private void initView() {
        // tx edit data
        txDataEd = findViewById(R.id.uart_tx_data_ed);
        txHexDataEd = findViewById(R.id.uart_tx_hex_data_ed);
        if (uartSetData.isShowSendHexFlag()) {
            txHexDataEd.setVisibility(View.VISIBLE);
            txDataEd.setVisibility(View.INVISIBLE);
        } else {
            txHexDataEd.setVisibility(View.INVISIBLE);
            txDataEd.setVisibility(View.VISIBLE);
        }
        txDataEd.setOnClickListener(this);
        txHexDataEd.setOnClickListener(this);
        // receive data
        rxCountTv = findViewById(R.id.uart_rx_count_tv);
        rxCfgIv = findViewById(R.id.uart_rx_cfg_iv);
        rxScrollView = findViewById(R.id.uart_rx_scroll_view);
        rxDataTv = findViewById(R.id.uart_rx_data_tv);
        rxClearLL = findViewById(R.id.uart_rx_clear_ll);
        rxPauseLL = findViewById(R.id.uart_rx_pause_ll);
        rxPauseIv = findViewById(R.id.uart_rx_pause_iv);
        rxPauseTv = findViewById(R.id.uart_rx_pause_tv);
        rxSaveLL = findViewById(R.id.uart_rx_save_ll);
        rxCfgIv.setOnClickListener(this);
        rxClearLL.setOnClickListener(this);
        rxSaveLL.setOnClickListener(this);
        rxPauseLL.setOnClickListener(this);
        // send data
        txCountTv = findViewById(R.id.uart_tx_count_tv);
        txCfgIv = findViewById(R.id.uart_tx_cfg_ll);
        txClearLL = findViewById(R.id.uart_tx_clear_ll);
        txFileLL = findViewById(R.id.uart_tx_file_ll);
        txSendLL = findViewById(R.id.uart_tx_send_ll);
        txSendTv = findViewById(R.id.uart_tx_send_tv);
        txCfgIv.setOnClickListener(this);
        txClearLL.setOnClickListener(this);
        txFileLL.setOnClickListener(this);
        txSendLL.setOnClickListener(this);
    }

    /**
     * Posted to the Handler so it runs after the current append has been handled. The offset is
     * the content height minus the viewport height, floored at zero. For example, 1200 minus 400
     * scrolls to 800, and 300 minus 400 stays at 0.
     */
    private void scrollToBottom(final ScrollView scrollView, final View inner) {
        mHandler.post(() -> {
            if (scrollView == null || inner == null) return;
            int offset = inner.getMeasuredHeight() - scrollView.getMeasuredHeight();
            if (offset < 0) offset = 0;
            scrollView.scrollTo(0, offset);
        });
    }

    /**
     * Called when a flush fires, 100 ms after the last chunk, so it subtracts that delay to stamp
     * the line with the time of the last chunk.
     */
    private String getCurrentTime() {
        Date date = new Date(System.currentTimeMillis() - RECEIVE_TIME_OUT);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        return "【" + formatter.format(date) + "】";
    }

    // receive setting alert
    private void showRcvSetAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("ConstantConditions") LinearLayout layout = (LinearLayout)
            inflater.inflate(R.layout.item_alert_uart_rcv_set, null);
        CheckBox checkBoxTime = layout.findViewById(R.id.check_box_rec_time);
        CheckBox checkBoxHex = layout.findViewById(R.id.check_box_rec_hex);
        CheckBox checkBoxRcvSave = layout.findViewById(R.id.check_box_rec_file);
        mSavePathEditText = layout.findViewById(R.id.save_path_editText);
        mSavePathButton = layout.findViewById(R.id.save_path_button);
        mSavePathButton.setOnClickListener(v -> selectSaveDirectory());
        checkBoxHex.setChecked(uartSetData.isShowReceiveHexFlag());
        checkBoxTime.setChecked(uartSetData.isShowReceiveTimeFlag());
        checkBoxRcvSave.setChecked(uartSetData.isReceiveSaveFileFlag());
        if (mSelectSavePathUri != null) {
            mSavePathEditText.setText(mSelectSavePathUri.getPath());
        }
        // Captured before the dialog opens so OK can tell whether the save checkbox changed, and
        // send the save-file message only then.
        final boolean isSaveFlag = uartSetData.isReceiveSaveFileFlag();
        // Reset so that a pick from an earlier dialog is not committed by this one.
        mTempSelectSavePathUri = null;
        builder.setPositiveButton(getString(R.string.common_sure), (dialog, which) -> {
            dialog.dismiss();
            uartSetData.setShowReceiveTimeFlag(checkBoxTime.isChecked());
            uartSetData.setShowReceiveHexFlag(checkBoxHex.isChecked());
            uartSetData.setReceiveSaveFileFlag(checkBoxRcvSave.isChecked());
            if (mTempSelectSavePathUri != null) {
                uartSetData.setSavePath(mTempSelectSavePathUri.toString());
                mSelectSavePathUri = mTempSelectSavePathUri;
            }
            if (isSaveFlag != checkBoxRcvSave.isChecked()) {
                mHandler.sendEmptyMessage(RECEIVE_SAVE_FILE_MSG);
            }
            // Dropping the widget references makes onActivityResult ignore later directory picks.
            mSavePathButton = null;
            mSavePathEditText = null;
        });
        builder.setNegativeButton(getString(R.string.common_cancel), (dialog, which) -> {
            dialog.dismiss();
            mSavePathButton = null;
            mSavePathEditText = null;
        });
        builder.setView(layout);
        builder.show();
    }

    // send setting alert
    private void showSendSetAlert() {
        if (startSendLoopFlag) {
            ToastUtil.info(mCtx, R.string.uart_stop_sending_to_continue).show();
            return;
        }
        final boolean isShowSendHexFlag = uartSetData.isShowSendHexFlag();
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("ConstantConditions") LinearLayout layout = (LinearLayout)
            inflater.inflate(R.layout.item_alert_uart_send_set, null);
        EditText editTime = layout.findViewById(R.id.edit_loop_time);
        EditText editData = layout.findViewById(R.id.edit_data);
        CheckBox checkBoxSendClear = layout.findViewById(R.id.check_box_send_clear);
        CheckBox checkBoxSendEmpty = layout.findViewById(R.id.check_box_send_empty);
        CheckBox checkBoxSendHex = layout.findViewById(R.id.check_box_send_hex);
        CheckBox checkBoxSendLoop = layout.findViewById(R.id.check_box_send_loop);
        // Loop send and clear-after-send exclude each other. Checking loop disables and unticks
        // the clear option and enables the loop-time box.
        checkBoxSendLoop.setOnCheckedChangeListener((buttonView, isChecked) -> {
            editTime.setEnabled(isChecked);
            checkBoxSendClear.setEnabled(!isChecked);
            if (isChecked)
                checkBoxSendClear.setChecked(false);
        });
        checkBoxSendClear.setChecked(uartSetData.isSendClearFlag());
        checkBoxSendEmpty.setChecked(uartSetData.isEmptySendFlag());
        checkBoxSendHex.setChecked(uartSetData.isShowSendHexFlag());
        checkBoxSendLoop.setChecked(uartSetData.isLoopSendFlag());
        editTime.setText(uartSetData.getLooTime() + "");
        editTime.setEnabled(uartSetData.isLoopSendFlag());
        // A stored rate of -1 is shown as "MAX". OK maps that text back to -1.
        if (uartSetData.getUartBand() == -1) {
            editData.setText("MAX");
        } else {
            editData.setText(uartSetData.getUartBand() + "");
        }
        editData.setSelection(editData.getText().length());
        // Original rate, kept so OK writes the rate only when it really changed.
        int uartBand = uartSetData.getUartBand();
        ImageView selectBandIv = layout.findViewById(R.id.band_select_img);
        selectBandIv.setOnClickListener(v -> {
            selectBandIv.animate().setDuration(200).rotation(-180f).start();
            showListPopupWindow(editData, selectBandIv);
        });
        builder.setPositiveButton(getString(R.string.common_sure), (dialog, which) -> {
            dialog.dismiss();
            // A disabled checkbox, as in loop mode, always saves as false.
            uartSetData.setSendClearFlag(checkBoxSendClear.isEnabled() && checkBoxSendClear.isChecked());
            uartSetData.setEmptySendFlag(checkBoxSendEmpty.isChecked());
            uartSetData.setShowSendHexFlag(checkBoxSendHex.isChecked());
            uartSetData.setLoopSendFlag(checkBoxSendLoop.isChecked());
            if (uartSetData.isShowSendHexFlag()) {
                txHexDataEd.setVisibility(View.VISIBLE);
                txDataEd.setVisibility(View.INVISIBLE);
                // On switching from text to hex, the typed text is rewritten as spaced byte pairs.
                // For example, "AB" becomes the bytes 0x41 and 0x42, shown as "41 42". The given
                // three-byte sequence is then removed from the result.
                if (isShowSendHexFlag != uartSetData.isShowSendHexFlag() && (!TextUtils.isEmpty(txDataEd.getText()))) {
                    char[] hexStr = HexUtil.encodeHex(txDataEd.getText().toString().getBytes());
                    String tmpStr = "";
                    int hexLen = hexStr.length / 2;
                    for (int i = 0; i < hexLen; i++) {
                        tmpStr = tmpStr + hexStr[i * 2] + hexStr[i * 2 + 1];
                        if (i < (hexLen - 1)) {
                            tmpStr = tmpStr + " ";
                        }
                    }
                    tmpStr = tmpStr.trim().replaceAll("ef bf bd", "");
                    txHexDataEd.setText(tmpStr);
                    txDataEd.setText("");
                }
            } else {
                txHexDataEd.setVisibility(View.INVISIBLE);
                txDataEd.setVisibility(View.VISIBLE);
                // On switching back to text, spaces are removed from the hex text, and it is
                // decoded with HexUtil.decodeHexStr and turned into a string.
                if (isShowSendHexFlag != uartSetData.isShowSendHexFlag() && (!TextUtils.isEmpty(txHexDataEd.getText()))) {
                    String str = txHexDataEd.getText().toString().replaceAll(" ", "");
                    Log.i("str", str.length() + "");
                    byte[] textBytes = HexUtil.decodeHexStr(str);
                    txDataEd.setText(new String(textBytes));
                    txHexDataEd.setText("");
                }
            }
            // The loop time is read only when loop mode is on. An empty box means 1000 ms.
            if (uartSetData.isLoopSendFlag()) {
                if (TextUtils.isEmpty(editTime.getText())) {
                    uartSetData.setLooTime(1000);
                } else {
                    String timeStr = editTime.getText().toString();
                    try {
                        uartSetData.setLooTime(Integer.parseInt(timeStr));
                    } catch (NumberFormatException e) {
                        // A number too long for an int keeps the loop time as it was.
                    }
                }
            }
            // An empty rate box leaves the stored rate unchanged.
            if (!TextUtils.isEmpty(editData.getText())) {
                int band;
                if (editData.getText().toString().equals("MAX")) {
                    band = -1;
                } else {
                    try {
                        band = Integer.parseInt(editData.getText().toString());
                    } catch (NumberFormatException e) {
                        // Text that is no number keeps the rate as it was.
                        band = uartBand;
                    }
                }
                if (band != uartBand) {
                    uartSetData.setUartBand(band);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());
        builder.setView(layout);
        builder.show();
    }

    /**
     * A content-scheme URI is treated as a document tree, and anything else as a filesystem path.
     * Either way a "uart" subdirectory is found or created. The result goes to mSafUartPathFile or
     * to mSaveUartDir, and the other is cleared.
     */
    private void setUartSavingPath(Uri fileUri) {
        mIsSAFFile = fileUri.getScheme().equals(ContentResolver.SCHEME_CONTENT);
        if (mIsSAFFile) {
            mSaveUartDir = null;
            DocumentFile tempPathFile = DocumentFile.fromTreeUri(getContext(), fileUri);
            // If the tree cannot be opened or written, mSafUartPathFile is not reassigned here.
            // createUartSavingFile then decides from whatever it holds.
            if (tempPathFile != null && tempPathFile.canWrite()) {
                DocumentFile uartPathFile = tempPathFile.findFile("uart");
                if (uartPathFile == null) {
                    uartPathFile = tempPathFile.createDirectory("uart");
                    if (uartPathFile == null) {
                        String msg = getString(R.string.libuihelper_error) + " : "
                            + getString(R.string.libuihelper_open) + " directory uart";
                        ToastUtil.error(mCtx, msg).show();
                    }
                }
                mSafUartPathFile = uartPathFile;
            }
        } else {
            mSafUartPathFile = null;
            // Uses the URI's path as a directory. For the default app directory this gives
            // <external files dir>/uart.
            File uartPathFile = new File(fileUri.getPath(), "uart");
            if (!uartPathFile.exists()) {   // Create it
                if (!uartPathFile.mkdirs()) {
                    String msg = getString(R.string.libuihelper_error) + " : "
                        + getString(R.string.libuihelper_open) + " directory uart";
                    ToastUtil.error(mCtx, msg).show();
                    return;
                }
            }
            mSaveUartDir = uartPathFile;
        }
    }

    /**
     * Returns true when a target file is set. mSavePathName holds its path for display; it and
     * mSafFileUri stay null on any failure.
     */
    private boolean createUartSavingFile(String name) {
        // Both outputs are cleared first, so callers can test mSavePathName for success.
        mSavePathName = null;
        mSafFileUri = null;
        if (mSelectSavePathUri != null) {
            // Resolves the directory again on every call, so a newly committed save path is picked
            // up for the next file.
            setUartSavingPath(mSelectSavePathUri);
            if (mIsSAFFile || (mSaveUartDir == null)) {
                if (mIsSAFFile) {
                    if (mSafUartPathFile != null) {
                        // An existing document of the same name is reused, and
                        // saveDataToUartSavingFile appends to it.
                        DocumentFile actFile = mSafUartPathFile.findFile(name);
                        if (actFile == null) {
                            actFile = mSafUartPathFile.createFile("text/plain", name);
                            if (actFile == null) {
                                String msg = getString(R.string.libuihelper_error) + " : "
                                    + getString(R.string.libuihelper_open) + " " + name;
                                ToastUtil.error(mCtx, msg).show();
                            }
                        }
                        if (actFile != null) {
                            mSafFileUri = actFile.getUri();
                            mSavePathName = mSafFileUri.getPath();
                        }
                        mSaveFile = null;
                        return mSafFileUri != null;
                    } else {
                        ToastUtil.error(mCtx, getString(R.string.libuihelper_err_can_not_read_file)).show();
                    }
                } else {
                    ToastUtil.error(mCtx, getString(R.string.libuihelper_err_can_not_read_file)).show();
                }
            } else {
                // Only builds the File object. The file itself is created by the first append in
                // saveDataToUartSavingFile.
                mSaveFile = new File(mSaveUartDir, name);
                if (mSaveFile != null) {
                    mSavePathName = mSaveFile.getPath();
                } else {
                    ToastUtil.error(mCtx, getString(R.string.libuihelper_err_can_not_read_file)).show();
                }
                mSafFileUri = null;
                return mSaveFile != null;
            }
        } else {
            ToastUtil.error(mCtx, getString(R.string.libuihelper_no_selected_file)).show();
        }
        return false;
    }

    /**
     * Appends one chunk of text to whichever target createUartSavingFile set. Each call opens and
     * closes its own stream, and it does nothing when no target is set. Errors are reported by
     * toast and leave the target in place for the next line.
     */
    private void saveDataToUartSavingFile(String data) {
        if (!mIsSAFFile && (mSaveFile != null)) {
            FileOutputStream fos = null;
            try {
                // The true argument opens in append mode, so each flushed line adds to the file.
                fos = new FileOutputStream(mSaveFile, true);
            } catch (FileNotFoundException ex) {
                String msg = getString(R.string.libuihelper_error) + " : "
                    + getString(R.string.libuihelper_action) + " " + mSaveFile.getName();
                ToastUtil.error(mCtx, msg).show();
                ex.printStackTrace();
                return;
            }
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                bos.write(data.getBytes());
                // Closing the buffered stream flushes the bytes and closes the file stream beneath
                // it.
                bos.close();
            } catch (IOException ex) {
                String msg = getString(R.string.libuihelper_error) + " : "
                    + getString(R.string.libuihelper_action) + " " + mSaveFile.getName();
                ToastUtil.error(mCtx, msg).show();
                ex.printStackTrace();
            }
        } else if (mIsSAFFile && (mSafFileUri != null)) {
            // append, like the plain file branch
            try(OutputStream os = getContext().getContentResolver().openOutputStream(mSafFileUri, "wa")) {
                // openOutputStream may return null for a URI, in which case nothing is written.
                if (os != null) {
                    os.write(data.getBytes());
                    os.flush();
                    os.close();
                }
            } catch (Exception ex) {
                String msg = getString(R.string.libuihelper_error) + " : "
                    + getString(R.string.libuihelper_action) + " " + mSafFileUri.getLastPathSegment();
                ToastUtil.error(mCtx, msg).show();
                ex.printStackTrace();
            }
        }
    }

    /**
     * Flow-control events from the profile resume or pause the file sender. Notifications from the
     * input characteristic are added to the pending line, and other events are ignored.
     */
    @Override
    public void onEvent(Object sender, int event, Object args) {
        if (sender == uartProfile) {
            if (event == UartProfile.EVT_FLOW_CTRL) {
                // The event's argument is unboxed as a Boolean, where true means the peer can
                // accept data.
                boolean flowEnabled = (Boolean) args;
                Log.e("UartActivity", "onEvent: FlowCtrl = " + flowEnabled);
                if (flowEnabled) {
                    uartDataSend.resumeSendFile();
                } else {
                    uartDataSend.pauseSendFile();
                }
                return;
            }
        }
        if (event == GBGattCharacteristic.EVT_NOTIFY) {
            if (uartProfile != null && sender == uartProfile.getDatInput()) {
                byte[] buf = (byte[]) args;
                // Removing the pending flush and posting it again makes chunks that arrive less
                // than 100 ms apart join into one line. The line is flushed 100 ms after the last
                // chunk.
                mHandler.removeMessages(RECEIVE_TIME_OUT_MSG);
                mRcvTotalLen += buf.length;
                if (uartSetData.isShowReceiveHexFlag()) {
                    char[] hexStr = HexUtil.encodeHex(buf, false);
                    // Adds two characters per byte, each pair followed by a space. For example,
                    // two bytes give a five-character group plus a trailing space.
                    for (int i = 0; i < (hexStr.length / 2); i++) {
                        mRcvStr += hexStr[i * 2];
                        mRcvStr += hexStr[i * 2 + 1];
                        mRcvStr += " ";
                    }
                } else {
                    // Bytes are decoded with the platform default charset. A multi-byte character
                    // split across two chunks is decoded in two parts.
                    mRcvStr = mRcvStr + (new String(buf));
                }
                mHandler.sendEmptyMessageDelayed(RECEIVE_TIME_OUT_MSG, RECEIVE_TIME_OUT);
            }
        }
    }

    /**
     * Builds the payload from whichever edit box is active and sends it through the profile. The
     * sent-bytes counter changes only when something was sent.
     */
    private void sendEditDataToDevice() {
        byte[] valBytes = null;
        if (uartSetData.isShowSendHexFlag()) {
            String val = txHexDataEd.getText().toString();
            // Spaces are removed before the even-length check. For example, "01 0a" becomes
            // "010a", which has length 4 and decodes to two bytes.
            val = val.replaceAll(" ", "");
            if ((val.length() % 2) == 0) {
                byte[] byteHex = HexUtil.decodeHexStr(val);
                // With the CR LF option, the two line-ending bytes go after the decoded data. For
                // example, two bytes become four.
                if (uartSetData.isEmptySendFlag()) {
                    String empty = "\r\n";
                    byte[] byteEmpty = empty.getBytes();
                    valBytes = new byte[byteHex.length + byteEmpty.length];
                    System.arraycopy(byteHex, 0, valBytes, 0, byteHex.length);
                    valBytes[valBytes.length - 2] = byteEmpty[0];
                    valBytes[valBytes.length - 1] = byteEmpty[1];
                } else {
                    valBytes = new byte[byteHex.length];
                    System.arraycopy(byteHex, 0, valBytes, 0, byteHex.length);
                }
            } else {
                // An odd number of hex digits sends nothing and leaves valBytes null.
                ToastUtil.error(mCtx, R.string.uart_input_hex_err_info).show();
            }
        } else {
            String val = txDataEd.getText().toString();
            if (uartSetData.isEmptySendFlag()) {
                val += "\r\n";
            }
            valBytes = val.getBytes();
        }
        if (valBytes != null) {
            mSendTotalLen += valBytes.length;
            uartProfile.sendDataToDevice(valBytes);
            txCountTv.setText("  " + mSendTotalLen + "bytes");
        }
    }

    /**
     * Opens the system content picker for any openable file. The result is handled by
     * onActivityResult under REQUEST_CODE_SELECT_SEND_FILE.
     */
    private void selectSendFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_SELECT_SEND_FILE);
    }

    /**
     * Asks for storage permissions when either is missing, then opens the tree picker straight
     * away. The picker starts at the current tree URI, or at the primary Documents folder when the
     * current path is a plain directory.
     */
    private void selectSaveDirectory() {
        boolean readDenied = ContextCompat.checkSelfPermission(mCtx,
            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        boolean writeDenied = ContextCompat.checkSelfPermission(mCtx,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (readDenied || writeDenied) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ACCESS_PERMISSION);
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (mSelectSavePathUri != null) {
            if (mSelectSavePathUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, mSelectSavePathUri);
            } else {
                Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Documents");
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            }
        }
        startActivityForResult(intent, REQUEST_CODE_SELECT_SAVE_PATH);
    }

    /**
     * Offers the rates from the uart_band string array under the rate box. Choosing one fills the
     * box, and closing the list turns the arrow icon back to 0 degrees.
     */
    private void showListPopupWindow(EditText editText, ImageView imageView) {
        String[] list = getResources().getStringArray(R.array.uart_band);
        ListPopupWindow listPopupWindow = new ListPopupWindow(mCtx);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, android.R.layout.simple_list_item_1, list);
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setAnchorView(editText);
        listPopupWindow.setModal(true);
        listPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            editText.setText(list[position]);
            editText.setSelection(editText.getText().length());
            listPopupWindow.dismiss();
        });
        listPopupWindow.setOnDismissListener(() -> imageView.animate().setDuration(200).rotation(0f).start());
        listPopupWindow.show();
    }

    /**
     * Runs on the Timer's own thread, so each tick hands the send to the UI executor. The executor
     * code checks the connection each time, and a tick while disconnected sends nothing.
     */
    private class sendDataTimerTask extends TimerTask {
        @Override
        public void run() {
            UiExecutor.getDefault().execute(() -> {
                if (isConnected()) {
                    sendEditDataToDevice();
                }
            });
        }
    }

}
