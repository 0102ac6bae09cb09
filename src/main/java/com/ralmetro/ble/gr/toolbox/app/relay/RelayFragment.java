/*
 * Shows the control screen of a relay device, where the relay is asked to link to a heart rate
 * (HRS) sensor and a running speed and cadence (RSC) sensor. onBindTo gets the relay, HRS and RSC
 * profiles from the bound device and subscribes this fragment to their events through the default
 * UiExecutor and the device disposer, and onEvent then updates the views. Taps and switch changes
 * go the other way, through RelayProfile request methods that write one-byte commands.
 * SensorStatusHelper keeps each sensor link's icon, label, switch and connected flag.
 * RscDistanceCounter estimates distance by adding one stride length per step on a main-thread
 * timer.
 */
package com.ralmetro.ble.gr.toolbox.app.relay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.profile.hrs.HrsProfile;
import com.ralmetro.ble.gr.toolbox.profile.rsc.RscProfile;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.util.Locale;
import java.util.Objects;

/**
 * Acts as the click listener for the connect labels and the location button, and as the single
 * event listener for all three profiles, so onEvent tells the sources apart by reference.
 */
public class RelayFragment extends AbstractBleFragment implements View.OnClickListener, IEventListener {

    private static final String TAG = "RelayFragment";

    /**
     * Any of the three profiles may be null after binding, so the calls made into them below are
     * guarded by null checks.
     */
    private RelayProfile relayProfile;
    private HrsProfile hrsProfile;
    private RscProfile rscProfile;

    private SensorStatusHelper hrsSensor;
    private SensorStatusHelper rscSensor;

    private TextView hrsBpmTv;
    private TextView hrsLocationTv;

    private TextView rscSpeedTv;
    private TextView rscTotalDistanceTv;
    private RscDistanceCounter rscDistanceCounter;

    public RelayFragment() {
        // Ties the screen to the relay's control-point service UUID, and also sets the title, the
        // about text, a menu value of 0 and no battery service for the base fragment.
        fragmentConfig.filterUUID = RelayProfile.CONTROL_POINT_SERVICE;
        fragmentConfig.toolBarTitle = R.string.relay_feature_title;
        fragmentConfig.aboutInfo = R.string.relay_about;
        fragmentConfig.menu = 0;
        fragmentConfig.supportBatteryService = false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onBindTo(BleItem targetDevice, TaskQueue setupSteps, EventDisposer deviceDisposer) {
        // Each profile is subscribed only if the device supplied it, and every subscription is
        // handed to deviceDisposer and delivered through the default UiExecutor.
        relayProfile = targetDevice.requireProfile(RelayProfile.class);
        hrsProfile = targetDevice.requireProfile(HrsProfile.class);
        rscProfile = targetDevice.requireProfile(RscProfile.class);

        if (relayProfile != null) {
            // The relay's own events report the link state of each sensor and when the HRS
            // location can be read; RSC location readiness is not subscribed here.
            relayProfile.evtHrsConnected().subEvent(this).setDisposer(deviceDisposer).setExecutor(UiExecutor.getDefault()).register(this);
            relayProfile.evtRscConnected().subEvent(this).setDisposer(deviceDisposer).setExecutor(UiExecutor.getDefault()).register(this);
            relayProfile.evtHrsLocationReady().subEvent(this).setDisposer(deviceDisposer).setExecutor(UiExecutor.getDefault()).register(this);
        }
        if (hrsProfile != null) {
            hrsProfile.evtReport().subEvent(this).setDisposer(deviceDisposer).setExecutor(UiExecutor.getDefault()).register(this);
            // The sensor location value arrives through this characteristic's read event, which is
            // handled in the EVT_READ branch of onEvent.
            hrsProfile.getSensorLocation().evtRead().subEvent(this).setDisposer(deviceDisposer).setExecutor(UiExecutor.getDefault()).register(this);
        }
        if (rscProfile != null) {
            rscProfile.evtReport().subEvent(this).setDisposer(deviceDisposer).setExecutor(UiExecutor.getDefault()).register(this);
        }
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, View view, FrameLayout container, Bundle savedInstanceState) {
        setContentViewInScroll(R.layout.relay_fragment_main);

        Context context = requireContext();
        Drawable linkIconOn = ContextCompat.getDrawable(context, R.drawable.ic_relay_connect);
        // setCompoundDrawables draws with each Drawable's existing bounds, so the bounds are set
        // once here to the minimum size; both helpers share these two instances.
        linkIconOn.setBounds(0, 0, linkIconOn.getMinimumWidth(), linkIconOn.getMinimumHeight());
        Drawable linkIconOff = ContextCompat.getDrawable(context, R.drawable.ic_relay_disconnect);
        linkIconOff.setBounds(0, 0, linkIconOff.getMinimumWidth(), linkIconOff.getMinimumHeight());

        //init hrs sensor
        hrsSensor = new SensorStatusHelper(
                findViewById(R.id.relay_connect_hrs_status_iv),
                findViewById(R.id.relay_connect_hrs_tv),
                findViewById(R.id.relay_notify_hrs_switch),
                linkIconOn, linkIconOff,
                R.string.relay_connect_hrs,
                R.string.relay_disconnect_hrs);
        //init rsc sensor
        rscSensor = new SensorStatusHelper(
                findViewById(R.id.relay_connect_rsc_status_iv),
                findViewById(R.id.relay_connect_rsc_tv),
                findViewById(R.id.relay_notify_rsc_switch),
                linkIconOn, linkIconOff,
                R.string.relay_connect_rsc,
                R.string.relay_disconnect_rsc);

        //connect button click listener
        hrsSensor.connectTV.setOnClickListener(new ClickDebounceHelper(this, 2000)
                .enableAntiBruteClick().enableUseDisableState());
        // Like the HRS label above, this label sends its clicks through a ClickDebounceHelper
        // wrapper to onClick, which tells the two labels apart by view id.
        rscSensor.connectTV.setOnClickListener(new ClickDebounceHelper(this, 2000)
                .enableAntiBruteClick().enableUseDisableState());
        //notify switch listener
        hrsSensor.notifySwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // The isEnabled guard lets only user toggles send commands: onDisconnect disables the
            // switch before unchecking it, so that change arrives here with the switch disabled
            // and sends nothing.
            if (compoundButton.isEnabled()) {
                if (relayProfile != null) {
                    relayProfile.requestEnableNotifyHRS(isChecked);
                }
            }
        });
        rscSensor.notifySwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (compoundButton.isEnabled()) {
                if (relayProfile != null) {
                    relayProfile.requestEnableNotifyRSC(isChecked);
                    // The distance counter follows this switch, so turning RSC notifications off
                    // makes updateData ignore reports and makes a pending run() stop without
                    // reposting.
                    rscDistanceCounter.enabled = isChecked;
                }
            }
        });
        //disable ui controls
        hrsSensor.resetUI().enableUI(false);
        // Both sensors start in the disconnected state with their connect labels disabled;
        // onDeviceConnected enables the labels once the relay itself is connected.
        rscSensor.resetUI().enableUI(false);

        //init hrs monitor
        hrsBpmTv = findViewById(R.id.relay_hrs_bpm_tv);
        hrsLocationTv = findViewById(R.id.relay_hrs_sensor_location_tv);
        //click button
        View getLocationBtn = findViewById(R.id.relay_hrs_sensor_location_btn);
        // A click only sends the location request; the location text is filled in later by the
        // EVT_READ branch of onEvent.
        getLocationBtn.setOnClickListener(new ClickDebounceHelper(this));

        //init rsc monitor
        rscSpeedTv = findViewById(R.id.relay_speed_tv);
        TextView rscDistanceTv = findViewById(R.id.relay_distance_tv);
        TextView rscDistanceUnitTv = findViewById(R.id.relay_distance_unit_tv);
        rscTotalDistanceTv = findViewById(R.id.relay_total_distance_tv);
        // The Handler is bound to the main Looper, so the counter's run() and its TextView updates
        // happen on the main thread.
        rscDistanceCounter = new RscDistanceCounter(rscDistanceTv, rscDistanceUnitTv, new Handler(Looper.getMainLooper()));
    }

    /**
     * Left empty, because the initial state is applied in onCreateContentView and restored in
     * onDeviceDisconnected.
     */
    @Override
    protected void setDefaultUI() {
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Only the connect labels become clickable; each notify switch stays disabled until the
        // relay reports that sensor's link as connected.
        hrsSensor.enableUI(true);
        rscSensor.enableUI(true);
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        // Losing the relay clears both connected flags and unchecks the switches, and stops the
        // distance timer from reposting; the distance already counted stays until the next RSC
        // connect.
        hrsSensor.resetUI().enableUI(false);
        rscSensor.resetUI().enableUI(false);
        rscDistanceCounter.onDisconnect();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (relayProfile == null) return;
        if (id == R.id.relay_connect_hrs_tv) {
            // connectFlag picks the direction: while the HRS link shows as disconnected (false)
            // this sends a connect request, and otherwise a disconnect request. The label only
            // changes when the relay's reply comes back as EVT_HRS_CONNECTED.
            relayProfile.requestConnectHRS(!hrsSensor.connectFlag);
        } else if (id == R.id.relay_connect_rsc_tv) {
            relayProfile.requestConnectRSC(!rscSensor.connectFlag);
        } else if (id == R.id.relay_hrs_sensor_location_btn) {
            relayProfile.requestLocationOfHRS();
        }
    }

    @Override
    public void onEvent(Object eventSrc, int event, Object data) {
        // The relay events carry a Boolean link state, the profile reports carry Report objects,
        // and the location read carries the raw characteristic bytes.
        if (eventSrc == relayProfile) {
            if (event == RelayProfile.EVT_HRS_CONNECTED) {
                Boolean isConnected = (Boolean) data;
                if (isConnected) {
                    hrsSensor.onConnect();
                } else {
                    hrsSensor.onDisconnect();
                }
            } else if (event == RelayProfile.EVT_RSC_CONNECTED) {
                Boolean isConnected = (Boolean) data;
                if (isConnected) {
                    rscSensor.onConnect();
                    // A new RSC link restarts the distance at zero, while losing the link only
                    // stops the timer.
                    rscDistanceCounter.onConnect();
                } else {
                    rscSensor.onDisconnect();
                    rscDistanceCounter.onDisconnect();
                }
            } else if (event == RelayProfile.EVT_HRS_LOCATION_READY) {
                if (hrsProfile != null) {
                    // The relay only reports that the location can be read. The value comes from
                    // reading the HRS characteristic, and it arrives below as EVT_READ.
                    hrsProfile.getSensorLocation().read().setName("GetSensorLocation").start(null, null);
                }
            }
        } else if (eventSrc == hrsProfile) {
            // heart rate report
            if (event == HrsProfile.EVT_REPORT) {
                HrsProfile.Report report = (HrsProfile.Report) data;
                hrsBpmTv.setText(String.valueOf(report.heartRate));
            }
        } else if (eventSrc == rscProfile) {
            // running speed and cadence report
            if (event == RscProfile.EVT_REPORT) {
                RscProfile.Report report = (RscProfile.Report) data;
                // Speed is multiplied by 3.6 and shown with two decimals in the US locale, so 2.5
                // becomes "9.00".
                rscSpeedTv.setText(String.format(Locale.US, "%.2f", report.instantaneousSpeed * 3.6f));
                // A negative total distance is shown as "--"; any other value is divided by 1000,
                // so 1500 shows as "1.50".
                if (report.totalDistance < 0) {
                    rscTotalDistanceTv.setText("--");
                } else {
                    rscTotalDistanceTv.setText(String.format(Locale.US, "%.2f", report.totalDistance / 1000f));
                }
                //deal with distance calculate
                rscDistanceCounter.updateData(report.instantaneousCadence, report.instantaneousStrideLength);
            }
        } else if (event == GBGattCharacteristic.EVT_READ &&
                hrsProfile != null &&
                eventSrc == hrsProfile.getSensorLocation()) {
            // sensor location has been read
            int location = ((byte[]) data)[0] & 0xff;
            // The first byte, read unsigned (0 to 255), indexes the hrs_locations array, and any
            // value past the array's end shows the reserved text instead; if the array had 7
            // entries, the values 7 to 255 would show hrs_location_reserved.
            String[] locations = getResources().getStringArray(R.array.hrs_locations);
            if (location >= locations.length) {
                hrsLocationTv.setText(R.string.hrs_location_reserved);
            } else {
                hrsLocationTv.setText(locations[location]);
            }
        }
    }

    /**
     * Holds one sensor link's views and connectFlag, which is the link state last reported by the
     * relay. onConnect and onDisconnect return early when the flag already matches, so repeated
     * indications do not redo the UI.
     */
    private static class SensorStatusHelper {
        private ImageView connectStatusIV;
        private TextView connectTV;
        private SwitchCompat notifySwitch;
        private Drawable linkIconOn;
        private Drawable linkIconOff;
        private int connectTxtResId;
        private int disconnectTxtResId;
        private boolean connectFlag = false;

        public SensorStatusHelper(ImageView connectStatusIV, TextView connectTV, SwitchCompat notifySwitch, Drawable linkIconOn, Drawable linkIconOff, int connectTxtResId, int disconnectTxtResId) {
            this.connectStatusIV = connectStatusIV;
            this.connectTV = connectTV;
            this.notifySwitch = notifySwitch;
            this.linkIconOn = linkIconOn;
            this.linkIconOff = linkIconOff;
            this.connectTxtResId = connectTxtResId;
            this.disconnectTxtResId = disconnectTxtResId;
        }

        /**
         * Forces the disconnected look whatever connectFlag holds, unlike onDisconnect, and
         * returns this so that enableUI can be chained.
         */
        public SensorStatusHelper resetUI() {
            connectStatusIV.setImageResource(R.drawable.relay_dash_line);
            connectTV.setText(connectTxtResId);
            // The link icon is set only on API 21 (LOLLIPOP) and above; older versions show the
            // label text alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectTV.setCompoundDrawables(linkIconOn, null, null, null);
            }
            notifySwitch.setChecked(false);
            notifySwitch.setEnabled(false);
            connectFlag = false;
            return this;
        }

        /**
         * Only the connect label is toggled; the switch's enabled state is set by onConnect,
         * onDisconnect and resetUI.
         */
        public SensorStatusHelper enableUI(boolean enabled) {
            connectTV.setEnabled(enabled);
            return this;
        }

        public void onConnect() {
            if (connectFlag) return;
            connectFlag = true;
            // While the link is connected, the label shows the disconnect text with linkIconOff,
            // and the notify switch becomes usable.
            connectStatusIV.setImageResource(R.drawable.relay_solid_line);
            connectTV.setText(disconnectTxtResId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectTV.setCompoundDrawables(linkIconOff, null, null, null);
            }
            notifySwitch.setEnabled(true);
        }

        public void onDisconnect() {
            if (!connectFlag) return;
            connectFlag = false;
            connectStatusIV.setImageResource(R.drawable.relay_dash_line);
            connectTV.setText(connectTxtResId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectTV.setCompoundDrawables(linkIconOn, null, null, null);
            }
            // Disabling the switch before unchecking it keeps the switch listener from sending a
            // disable-notify command for this change.
            notifySwitch.setEnabled(false);
            notifySwitch.setChecked(false);
        }
    }

    /**
     * After updateData starts it, run() adds one stride length per tick and reposts itself every
     * 60000 / cadence ms, which gives one tick per step at cadence steps per minute.
     * taskInProgress marks a running loop so that updateData does not start another while it is
     * set, and enabled gates both run() and updateData.
     */
    private static class RscDistanceCounter implements Runnable {

        private TextView rscDistanceTv;
        private TextView rscDistanceUnitTv;
        private boolean taskInProgress;
        private Handler handlerForTimer;

        /**
         * Hold the latest cadence and stride length from updateData; run() reads them on every
         * tick, so new reports change the pace and step size of the loop already running.
         */
        private float cadence;
        private float strideLength;
        // total distance
        private float distance;
        /**
         * Follows the RSC notify switch and starts as false, so nothing is counted until the user
         * turns the switch on.
         */
        private boolean enabled = false;

        public RscDistanceCounter(TextView rscDistanceTv, TextView rscDistanceUnitTv, Handler handlerForTimer) {
            this.rscDistanceTv = rscDistanceTv;
            this.rscDistanceUnitTv = rscDistanceUnitTv;
            this.handlerForTimer = handlerForTimer;
            // The null checks come after the assignments, but they still make the constructor fail
            // before the counter can be used.
            Objects.requireNonNull(rscDistanceTv, "rscDistanceTv = null");
            Objects.requireNonNull(rscDistanceUnitTv, "rscDistanceUnitTv = null");
            Objects.requireNonNull(handlerForTimer, "handlerForTimer = null");
        }

        @Override
        public void run() {
            // Clearing the flag here lets a later updateData, after the counter is enabled again,
            // start a new loop.
            if (!enabled) {
                taskInProgress = false;
                return;
            }
            Log.e(TAG, "run: taskInProgress:" + taskInProgress + "  distance:" + distance);
            //should continue
            if (!taskInProgress) return;
            //(1) update the distance
            distance += strideLength;
            if (distance < 0) {
                rscDistanceTv.setText("--");
            } else if (distance < 100000) {
                rscDistanceTv.setText(String.format(Locale.US, "%.0f", distance / 100f));
                rscDistanceUnitTv.setText(R.string.rsc_distance_unit_m);
            } else {
                rscDistanceTv.setText(String.format(Locale.US, "%.2f", distance / 100000));
                rscDistanceUnitTv.setText(R.string.rsc_distance_unit_km);
            }
            //(2) if in locomotion, repost the task
            if (cadence > 0) {
                // A cadence of 120 gives a 500 ms delay. Zero cadence is handled in the else
                // branch, so there is no division by zero.
                long mills = (long) (60000 / cadence);
                handlerForTimer.postDelayed(this, mills);
                Log.e(TAG, "run: 2   " + mills);
            } else {
                // At zero cadence the loop ends and clears taskInProgress, so the next report with
                // a positive cadence starts it again.
                taskInProgress = false;
                Log.e(TAG, "run: 2-2");
            }

        }

        /**
         * when RSC connect, we clear the distance to zero.
         */
        private void onConnect() {
            distance = 0f;
        }

        private void onDisconnect() {
            // With the flag cleared, the next run() returns before reposting, which ends the loop.
            taskInProgress = false;
        }

        /**
         * The int cadence is stored in the float field, and reports that arrive while the counter
         * is disabled are dropped entirely.
         */
        private void updateData(int cadence, float strideLength) {
            if (!enabled) return;
            Log.e(TAG, "updateData: 1");
            this.cadence = cadence;
            this.strideLength = strideLength;
            //get in locomotion, start the task
            if (!taskInProgress && cadence > 0) {
                taskInProgress = true;
                // Uses the float field, so 130 gives 461 ms.
                long mills = (long) (60000 / this.cadence);
                handlerForTimer.postDelayed(this, mills);
                Log.e(TAG, "updateData: 2  " + mills);
            }
        }
    }

}
