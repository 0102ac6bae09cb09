/*
 * Exercises the UI helper classes in an AppCompatActivity that Robolectric builds fresh before
 * each test: a hex value editor, a document picker holder, a busy dialog tied to a Task, a tab
 * container, a BLE scanner list fed by the test Board, and ScaleLayout's pinch limits. Work that
 * the helpers post to the main looper runs only when a test calls idle() or idleFor, so every
 * check of a posted step comes after one of these calls.
 */
package com.ralmetro.ble.libuihelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libuihelper.ble.scanner.EasyLeScannerAdapter;
import com.ralmetro.ble.libuihelper.ble.scanner.ScannedDeviceItem;
import com.ralmetro.ble.libuihelper.dialog.TaskBusyDialog;
import com.ralmetro.ble.libuihelper.fragment.ClosableTabFragment;
import com.ralmetro.ble.libuihelper.fragment.TabContainer;
import com.ralmetro.ble.libuihelper.sublayout.FileSelectorHolder;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.view.ScaleLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.board.Board;

@RunWith(RobolectricTestRunner.class)
public class UiHelperTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void valueEditorReadsTypedHexAndRefusesOtherChars() {
        ValueEditorHolder holder = new ValueEditorHolder()
                .attachView(LayoutInflater.from(activity).inflate(R.layout.libuihelper_sublayout_value_editor, null))
                .enableHexInput(4, false);
        // Appended text passes through the editor's hex filter: z and g are dropped, leaving 01F3.
        holder.valueEd.getText().append("01zF3g");
        assertEquals("01F3", holder.valueEd.getText().toString());
        assertEquals(0x01F3, holder.getValue());
        // Digits pair into bytes in the order typed, so 01F3 gives 01 and then F3, and the value
        // reads them big-endian.
        assertArrayEquals(new byte[]{0x01, (byte) 0xF3}, holder.getByteValue());
        // More than 4 bytes are cut; a non-hex entry leaves nothing
        holder.valueEd.setText("123456789A");
        // Ten digits make five bytes; only the first four, 12 34 56 78, make up the value.
        assertEquals(0x12345678, holder.getValue());
        holder.valueEd.setText("xyz");
        assertEquals(0, holder.getValue());
        assertEquals(0, holder.getByteValue().length);
    }

    @Test
    public void fileSelectorReturnsPickedFile() throws Exception {
        // A real file gives openInputStream something to read through the file Uri that is handed
        // back as the pick.
        File file = new File(activity.getFilesDir(), "picked.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("firmware".getBytes(StandardCharsets.UTF_8));
        }
        FileSelectorHolder holder = new FileSelectorHolder().setHost(activity);
        List<Boolean> selected = new ArrayList<>();
        // The third argument is true after a RESULT_OK pick.
        holder.evtSelected().register2((sender, evtType, ok) -> selected.add(ok));
        holder.show();

        ShadowActivity shadow = shadowOf(activity);
        // show() only starts the picker for a result; the shadow hands back the Intent that it
        // started.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Delivering RESULT_OK with the file's Uri is what completes the selection and fires
        // evtSelected.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertEquals(List.of(true), selected);
        assertEquals("picked.bin", holder.getSelectedFileName());
        try (InputStream in = holder.openInputStream()) {
            assertEquals("firmware", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs until done() ends it or its 60000 ms limit passes, and reports progress only when the
     * test tells it to.
     */
    static class SlowTask extends Task {
        @Override
        protected int doWork() {
            return 60000;
        }

        void progress(int percent) {
            publishProgress(percent);
        }

        void done() {
            finishedWithDone();
        }
    }

    @Test
    public void taskBusyDialogFollowsTask() {
        SlowTask task = new SlowTask();
        // With delay 0 the dialog is already showing after one idle.
        TaskBusyDialog dialog = new TaskBusyDialog().setHost(activity).setShowProgress(true).setDelay(0).bind(task);
        dialog.startTask();
        idle();
        assertTrue(dialog.getDialog().isShowing());
        try {
            // Binding while the task runs is refused with IllegalStateException.
            dialog.bind(new SlowTask());
            fail("bound while busy");
        } catch (IllegalStateException expected) {
            // the running task keeps the dialog
        }

        // Published progress reaches the dialog's bar only once the looper runs.
        task.progress(40);
        idle();
        assertEquals(40, dialog.getDialog().<android.widget.ProgressBar>findViewById(R.id.libuihelper_progress_bar).getProgress());

        // Ending the task removes the dialog fragment from its host.
        task.done();
        idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void tabContainerAddsAndClosesTabs() {
        LinearLayout page = new LinearLayout(activity);
        RecyclerView tabsRv = new RecyclerView(activity);
        FrameLayout content = new FrameLayout(activity);
        page.addView(tabsRv);
        page.addView(content);
        activity.setContentView(page);
        TabContainer container = new TabContainer(activity, activity.getSupportFragmentManager());
        // The first view lists the tabs and the second holds the open fragment's view.
        container.setContainerView(tabsRv, content);

        ClosableTabFragment first = new ClosableTabFragment();
        ClosableTabFragment second = new ClosableTabFragment();
        container.openFragment(first);
        // Opening a second tab hides the first fragment instead of removing it.
        container.openFragment(second);
        idle();
        assertEquals(2, tabsRv.getAdapter().getItemCount());
        assertTrue(first.isHidden());
        assertTrue(second.isAdded());
        // An open fragment is linked to its container, and closing the fragment clears the link.
        assertEquals(container, second.getTabContainer());

        // finish() closes the fragment's own tab: one tab is left, the closed fragment is removed
        // and unlinked, and the remaining fragment is shown again.
        second.finish();
        idle();
        assertEquals(1, tabsRv.getAdapter().getItemCount());
        assertFalse(second.isAdded());
        assertNull(second.getTabContainer());
        assertFalse(first.isHidden());
    }

    @Test
    public void scannerListsAdvertisingBoard() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Board board = Board.get();
        // The board is powered on before the scan, and it is listed the moment startScan returns,
        // with no idle in between.
        board.setAddress("C4:7F:51:00:AB:01").setName("ScanMe").powerOn();
        EasyLeScannerAdapter adapter = new EasyLeScannerAdapter(0) {
            @Override
            protected VH onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            protected void onBindViewHolder(VH holder, ScannedDeviceItem item, int position) {
            }
        };
        // Scans for 30000 ms; the 31 s idle below runs past that, and the scan stops by itself.
        adapter.startScan(30000);
        assertTrue(adapter.isScanning());
        assertEquals(1, adapter.getItemCount());
        ScannedDeviceItem item = adapter.getItem(0);
        assertEquals("ScanMe", item.name);
        assertEquals("C4:7F:51:00:AB:01", item.report.address);
        assertEquals(0, item.report.pduType);
        assertArrayEquals(board.getAdvertisingData(), item.report.getPayload());
        // An index past the end gives null instead of throwing.
        assertNull(adapter.getItem(1));

        // Each report refreshes the same row; the scan ends by itself
        board.powerOn();
        assertEquals(1, adapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertFalse(adapter.isScanning());
    }

    /**
     * Builds one touch event with a pointer for each x value, ids 0, 1, … in order and every y at
     * 500, so index 1 is the second finger.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 500;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void scaleLayoutPinchAtMinimumScaleKeepsContentInPlace() {
        ScaleLayout layout = new ScaleLayout(activity);
        View content = new View(activity);
        float[] down = new float[2];
        // Records where a down lands in the content's own coordinates; returning true makes the
        // content the target of the gesture.
        content.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                down[0] = e.getX();
                down[1] = e.getY();
            }
            return true;
        });
        layout.addView(content);
        layout.layout(0, 0, 1000, 1000);
        content.layout(0, 0, 100000, 100000);
        // Scale 0.1 with no offset, so layout point p maps to content point p / 0.1.
        layout.setScreenTransform(0.1f, 0, 0);
        // Pinching in at the minimum scale: fingers 800 px apart close to 600 px
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // The pointer index 1 packed into the action marks the second finger, at x 900, as the one
        // going down.
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 900));
        // The fingers close about a fixed midpoint of 500, so there is no pan; a scale that
        // followed the finger distance would drop to 0.1 × 600 / 800 = 0.075.
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 850));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 800));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 800));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200));
        // A tap at (50, 500) still lands on content point (500, 5000)
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50));
        // 50 / 0.1 = 500 and 500 / 0.1 = 5000, so the transform is exactly as set before the
        // pinch.
        assertArrayEquals(new float[]{500, 5000}, down, 0.01f);
    }
}
