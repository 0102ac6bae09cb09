/*
 * Drives the UART screen against the board stub, which echoes back what it receives and records
 * every byte in getReceived. setUp connects the screen to the board. The helpers fill the send
 * fields, tick boxes in the send and receive settings dialogs, and hand a picked file back through
 * the activity result. Most timing runs on the Robolectric main-looper clock through idle, but
 * loop sending uses a java.util.Timer, so it is waited for in real time with waitReal. File
 * sending is paced either by the rate in the send settings or, with "MAX", only by the board's
 * flow control.
 */
package com.ralmetro.ble.gr.toolbox.app.uart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmetro.ble.libble.center.BleCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import stubs.board.Board;
import stubs.board.UartService;

/**
 * The UART tool against the stand-in board, which echoes what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UartTest {
    private UartActivity mActivity;
    /**
     * The board's UART stub; getReceived holds every byte the board got, so the tests use it as
     * the record of what was actually sent.
     */
    private UartService mUart;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Board board = Board.get();
        board.powerOn();
        mUart = board.getService(UartService.class);
        mActivity = Robolectric.buildActivity(UartActivity.class).setup().get();
        UartFragment fragment = (UartFragment) mActivity.getSupportFragmentManager().getFragments().get(0);
        fragment.setTargetDevice(BleCenter.get().addDevice(board.getAddress()));
        fragment.connectDevice();
        idle(0);
        // Every test sends straight away, so the link must be up once the looper has run.
        assertTrue(fragment.isConnected());
    }

    /**
     * Advances the simulated main-looper clock; timers posted on that looper fire only inside this
     * call.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitReal(long ms) throws InterruptedException {
        // Sleeps in 20 ms steps and drains the looper after each step, so work posted to the main
        // thread from the Timer thread runs while real time passes.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle(0);
        }
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Only fills the field and presses send, with no idle, so each caller chooses how long the
     * echo gets to arrive.
     */
    private void send(int editId, String value) {
        ((EditText) mActivity.findViewById(editId)).setText(value);
        mActivity.findViewById(R.id.uart_tx_send_ll).performClick();
    }

    /**
     * Ticks the given boxes of a settings dialog opened by the view, then presses OK.
     */
    private void settings(int openId, int... boxes) {
        // Opens the dialog, ticks only the listed boxes and confirms; boxes not listed keep their
        // state.
        mActivity.findViewById(openId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int box : boxes) ((CheckBox) dialog.findViewById(box)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void sendsTextAndHexAndShowsTheEchoGroupedByArrival() {
        // Text without newline; two sends 50 ms apart come back as one line, a later one as the next.
        send(R.id.uart_tx_data_ed, "ab");
        // With only 50 ms between them, the second echo joins the first line; the 300 ms gap
        // before "ef" starts a new line.
        idle(50);
        send(R.id.uart_tx_data_ed, "cd");
        idle(300);
        send(R.id.uart_tx_data_ed, "ef");
        idle(300);
        assertEquals("abcd\nef\n", text(R.id.uart_rx_data_tv));
        // 6 bytes each way: ab, cd and ef.
        assertEquals("  6bytes", text(R.id.uart_tx_count_tv));
        assertEquals("  6bytes", text(R.id.uart_rx_count_tv));

        // Clear empties the received view and its counter.
        mActivity.findViewById(R.id.uart_rx_clear_ll).performClick();
        assertEquals("", text(R.id.uart_rx_data_tv));
        assertEquals("", text(R.id.uart_rx_count_tv));

        // Hex with newline, shown as hex with a time stamp.
        settings(R.id.uart_tx_cfg_ll, R.id.check_box_send_hex, R.id.check_box_send_empty);
        // Together with the send boxes above, this makes the send append CR LF and shows each
        // received line in hex with a bracketed time stamp.
        settings(R.id.uart_rx_cfg_iv, R.id.check_box_rec_hex, R.id.check_box_rec_time);
        send(R.id.uart_tx_hex_data_ed, "0a 1B");
        idle(300);
        // Received bytes show as upper-case hex, each followed by a space: 0A 1B plus the CR LF,
        // 0D 0A.
        assertTrue(text(R.id.uart_rx_data_tv).matches("【\\d\\d:\\d\\d:\\d\\d\\.\\d{3}】0A 1B 0D 0A \n"));
        // the board got the text, then 0A 1B and the newline
        assertArrayEquals("abcdef\n\u001B\r\n".getBytes(StandardCharsets.US_ASCII), mUart.getReceived());
        // 10 bytes sent in all: 6 of text plus 0A, 1B, CR and LF.
        assertEquals("  10bytes", text(R.id.uart_tx_count_tv));
    }

    @Test
    public void refusesEmptyTextAndOddHexDigits() {
        send(R.id.uart_tx_data_ed, "");
        // Empty text is refused with a toast.
        assertEquals(mActivity.getString(R.string.uart_empty_content), ShadowToast.getTextOfLatestToast());
        settings(R.id.uart_tx_cfg_ll, R.id.check_box_send_hex);
        // An odd number of hex digits is refused the same way; the checks below show that neither
        // refused send reached the board or the counter.
        send(R.id.uart_tx_hex_data_ed, "0A 1");
        assertEquals(mActivity.getString(R.string.uart_input_hex_err_info), ShadowToast.getTextOfLatestToast());
        idle(300);
        assertEquals(0, mUart.getReceived().length);
        assertEquals("", text(R.id.uart_tx_count_tv));
    }

    @Test
    public void loopSendingRepeatsUntilStopped() throws Exception {
        settings(R.id.uart_tx_cfg_ll, R.id.check_box_send_loop);
        send(R.id.uart_tx_data_ed, "x");
        // While the loop runs, the send button becomes a stop button.
        assertEquals(mActivity.getString(R.string.uart_stop_send), text(R.id.uart_tx_send_tv));
        // the loop runs on a java.util.Timer, in real time
        waitReal(1000);
        mActivity.findViewById(R.id.uart_tx_send_ll).performClick();
        // a tick that fired just before the stop still sends
        waitReal(150);
        int sent = mUart.getReceived().length;
        // About one second of looping gives at least three sends of "x".
        assertTrue(sent >= 3);
        waitReal(300);
        // 300 ms later the count has not moved, so the loop has really stopped.
        assertEquals(sent, mUart.getReceived().length);
        assertEquals(mActivity.getString(R.string.uart_send), text(R.id.uart_tx_send_tv));

        // A loop time of 0 loops as fast as the timer allows; a rate that is no number is kept.
        mActivity.findViewById(R.id.uart_tx_cfg_ll).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_loop_time)).setText("0");
        ((EditText) dialog.findViewById(R.id.edit_data)).setText("fast");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // "fast" is not a number, so the stored rate stays at 57600.
        assertEquals(57600, new UartSetData(mActivity).getUartBand());
        mActivity.findViewById(R.id.uart_tx_send_ll).performClick();
        waitReal(100);
        mActivity.findViewById(R.id.uart_tx_send_ll).performClick();
        // Even 100 ms with a loop time of 0 sends more bytes.
        assertTrue(mUart.getReceived().length > sent);
    }

    /**
     * Sets the send rate in the send settings, then picks a file of data to send.
     */
    private void sendFile(String band, byte[] data) throws Exception {
        // The data is written to a file in the cache directory and handed over as a file Uri.
        File file = new File(mActivity.getCacheDir(), "send.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        sendFile(band, Uri.fromFile(file));
    }

    /**
     * The rate goes into the edit_data field of the send settings; the file is then chosen through
     * the ACTION_GET_CONTENT picker, whose result starts the send.
     */
    private void sendFile(String band, Uri uri) {
        mActivity.findViewById(R.id.uart_tx_cfg_ll).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_data)).setText(band);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        mActivity.findViewById(R.id.uart_tx_file_ll).performClick();
        Intent pick = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle(0);
    }

    @Test
    public void fileSendKeepsToTheRateSetting() throws Exception {
        // 19200 allows 1920 bytes a second: 192 bytes each 100 ms
        sendFile("19200", new byte[1000]);
        // The first chunk of 192 bytes leaves as soon as the file is picked, before any idle.
        assertEquals(192, mUart.getReceived().length);
        idle(250);
        int sent = mUart.getReceived().length;
        // After 250 ms two or three chunks are out, depending on where the 100 ms ticks fall.
        assertTrue(sent == 2 * 192 || sent == 3 * 192);
        idle(1000);
        // 1000 bytes take six chunks (5 × 192 = 960, plus 40), all out well within the further
        // second.
        assertEquals(1000, mUart.getReceived().length);

        // A provider's stream counts fewer bytes available than it holds; without a limit, writes
        // that are still on the link at a 100 ms tick go on by themselves.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Uri uri = Uri.parse("content://files/send.bin");
        // available() on a SequenceInputStream reports only its current stream, 1000 bytes here,
        // while the whole stream holds 10000.
        shadowOf(mActivity.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
                new ByteArrayInputStream(data, 0, 1000), new ByteArrayInputStream(data, 1000, 9000)));
        mUart.setAirTime(5);
        mUart.setBaud(1000000);
        // MAX sets no rate limit.
        sendFile("MAX", uri);
        idle(1000);
        // The first 1000 received bytes are the earlier file; everything after them must be the
        // 10000 bytes in order, with none lost or repeated.
        assertArrayEquals(data, Arrays.copyOfRange(mUart.getReceived(), 1000, mUart.getReceived().length));
    }

    @Test
    public void sendsAFilePausedAndResumedByFlowControl() throws Exception {
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // No rate limit: the board's buffer fills and its flow control paces the sending.
        mUart.setBaud(96000);
        sendFile("MAX", data);
        // paused with the buffer full: far from done
        int paused = mUart.getReceived().length;
        // The send stops between 2048 and 3000 bytes, while the board's buffer is full.
        assertTrue(paused >= 2048 && paused < 3000);
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        idle(300);
        // Once time moves on, the send resumes and the count grows.
        assertTrue(mUart.getReceived().length > paused);
        // The progress dialog shows a non-zero rate in KB/s.
        assertTrue(((TextView) progress.findViewById(R.id.txt_uart_anv)).getText().toString().matches(".*[1-9].*KB/s"));
        idle(1500);
        // All 10000 bytes arrived, in order.
        assertArrayEquals(data, mUart.getReceived());
        // When the send is done, the dialog shows the total size and its button reads common_sure.
        assertEquals(mActivity.getString(R.string.uart_sent_size, data.length),
                ((TextView) progress.findViewById(R.id.txt_uart_ins)).getText().toString());
        assertEquals(mActivity.getString(R.string.common_sure), ((TextView) progress.findViewById(R.id.but_set_sure)).getText().toString());
    }
}
