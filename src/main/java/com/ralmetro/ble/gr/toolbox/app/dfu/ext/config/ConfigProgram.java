/*
 * Programs a firmware file into the device's inner or extended flash through a chain of commands
 * driven by device replies. Picking a file loads it into dfuFile, shows its comment and load and
 * run addresses, and warns when systemConfig reports a collision. Pressing Program sends
 * ProgramStart. Each successful reply to ProgramStart, ProgramFlash or ProgramEnd triggers the
 * next send: data blocks of up to 1024 bytes, then ProgramEnd with the file checksum.
 * byteCountSent records which step comes next, and programStartTime gives the elapsed time shown
 * after each reply.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramEnd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramStart;
import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.sublayout.FileSelectorHolder;
import com.ralmetro.ble.libuihelper.sublayout.ValueRadioHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.io.InputStream;
import java.util.Locale;

public class ConfigProgram extends AbsDfuConfigItem implements View.OnClickListener {

    private FileSelectorHolder fileHolder;
    private ValueRadioHolder flashTypeHolder;

    /**
     * Holds the image last loaded through the selector. onClick and onRcvCmd read its bytes, image
     * info and checksum, so loading another file mid-transfer changes what later blocks send.
     */
    private final DfuFile dfuFile = new DfuFile();
    /**
     * Used here only for the collision warning when a file loads.
     */
    private final ConfigSystemConfig systemConfig;
    /**
     * Encodes the phase of a transfer. Values below the firmware length are the offset of the next
     * block. A value equal to the length means ProgramEnd is due. The length plus one means the
     * end command was sent. For a 2500-byte file it steps 0, 1024, 2048, 2500, 2501.
     */
    private int byteCountSent;
    private TextView resultTv;

    public ConfigProgram(ConfigSystemConfig systemConfig) {
        this.systemConfig = systemConfig;
    }

    @Override
    public String getName() {
        return "Firmware Program";
    }

    @Override
    protected void onCreate(ViewGroup parent) {
        setContentView(R.layout.dfu_cfg_program);

        ClickDebounceHelper debounceHelper = new ClickDebounceHelper(this);
        resultTv = findViewById(R.id.dfu_cfg_program_result_tv);

        // Find views
        View firmwareFile = findViewById(R.id.dfu_cfg_program_file);
        fileHolder = new FileSelectorHolder().attachView(firmwareFile).setCaption("Firmware File");
        // Programming is started from the flash type row's button, so the file row's own button is
        // hidden.
        if (fileHolder.actionBtn != null) fileHolder.actionBtn.setVisibility(View.GONE);
        // The selector is bound to the hosting FragmentActivity when there is one, otherwise to
        // the host fragment.
        if (getHostActivity() instanceof FragmentActivity) {
            fileHolder.setHost((FragmentActivity) getHostActivity());
        } else {
            fileHolder.setHost(getHostFragment());
        }
        // Runs on the UI executor because it writes to text views. A deselect event is ignored and
        // leaves the previous dfuFile loaded.
        fileHolder.evtSelected().setExecutor(UiExecutor.getDefault()).register2((sender, position, selected) -> {
            if (!selected) return;
            InputStream is = fileHolder.openInputStream();
            if (dfuFile.load(is)) {
                ImgInfo imgInfo = dfuFile.getImgInfo();
                if (fileHolder.fileInfoTv != null) {
                    String comment = imgInfo.getComment() + String.format(Locale.US, "\nLoad: 0x%08X    Run: 0x%08X", imgInfo.getBootInfo().getLoadAddr(), imgInfo.getBootInfo().getRunAddr());
                    fileHolder.fileInfoTv.setText(comment);
                }
                // Only a warning: the file stays loaded and can still be programmed.
                if (systemConfig.isCollision(imgInfo))
                    ToastUtil.warning(getContext(), "This firmware will override the one already existing in flash.").show();
            } else {
                if (fileHolder.fileInfoTv != null)
                    fileHolder.fileInfoTv.setText(dfuFile.getLastError());
            }
            // Closed on both the success and the failure branch of load.
            fileHolder.closeStream(is);
        });
        View flashType = findViewById(R.id.dfu_cfg_program_type);
        // Position 0 is inner flash and 1 is extended flash. onClick and onRcvCmd test the
        // position against 0 to choose the start command and the block addresses.
        flashTypeHolder = new ValueRadioHolder().attachView(flashType)
                .setCaption("Flash Type")
                .addOption("Inner Flash", 0).addOption("Extend Flash", 1)
                .setSelection(0)
                .setOnClickListener(debounceHelper);
        flashTypeHolder.actionBtn.setText("Program");
    }

    @Override
    public void onClick(View v) {
        if (isUnready()) return;
        resultTv.setText(R.string.common_not_available);
        // Checked before the button test, so any click without loaded firmware only shows "No
        // data."
        if (dfuFile.getFirmware() == null) {
            resultTv.setText("No data.");
            return;
        }
        if (v == flashTypeHolder.actionBtn) {// Send Command.
            XProgramStart sdu = Cmd.ProgramStart.getTxSdu();
            // Inner flash is programmed from the image's own info. Extended flash gets the whole
            // file length starting at offset 0.
            if (flashTypeHolder.getSelectedPosition() == 0)
                sdu.programFirmwareFlash(dfuFile.getImgInfo(), false, false);
            else
                sdu.programResourceToFlash(true, 0, dfuFile.getFirmware().length, false);
            // Reset before sending so the first successful reply starts the data blocks at offset
            // 0.
            byteCountSent = 0;
            transceiver.send(Cmd.ProgramStart.CODE, sdu);
            // Taken after the send, so the elapsed times shown are measured from the Program
            // press.
            programStartTime = System.currentTimeMillis();
        }
    }

    private long programStartTime;

    @Override
    protected void onRcvCmd(int cmdId, IFrameSdu4Rx sdu) {
        if (Cmd.ProgramStart.CODE == cmdId || Cmd.ProgramFlash.CODE == cmdId || Cmd.ProgramEnd.CODE == cmdId) {
            // This cast relies on the device answering all three program commands with an
            // XEmptyResponse. Any other SDU type for these codes would throw here.
            XEmptyResponse response = (XEmptyResponse) sdu;
            HexStringBuilder stringBuilder = new HexStringBuilder(128);
            stringBuilder.format("Response: 0x%02X", response.response);
            long costTimeMs = System.currentTimeMillis() - programStartTime;

            // A value of 1 counts as success, shown in blue. Any other value ends the chain, shown
            // in red.
            if (response.response == 1) {
                // If bytesSended not reach the end, send next block
                if (byteCountSent < dfuFile.getFirmware().length) {
                    XProgramFlash flashSdu = Cmd.ProgramFlash.getTxSdu();
                    flashSdu.setType(flashTypeHolder.getSelectedPosition() != 0, 1);
                    // The target address advances with the offset. For example, after two blocks
                    // the next block lands at the load address plus 0x800. Extended flash starts
                    // at offset 0, as ProgramStart set it.
                    flashSdu.address = (flashTypeHolder.getSelectedPosition() != 0 ? 0 : dfuFile.getImgInfo().getBootInfo().getLoadAddr()) + byteCountSent;
                    int pkgLen = dfuFile.getFirmware().length - byteCountSent;
                    // Blocks are capped at 1024 bytes. For a 2500-byte file the sizes are 1024,
                    // 1024 and 452.
                    if (pkgLen > 1024)
                        pkgLen = 1024;
                    flashSdu.setData(dfuFile.getFirmware(), byteCountSent, pkgLen);
                    // The offset advances only when the send is accepted. A refused send leaves
                    // byteCountSent unchanged and shows the same progress.
                    if (transceiver.send(Cmd.ProgramFlash.CODE, flashSdu)) {
                        byteCountSent += pkgLen;
                    }
                    // show sending progress
                    stringBuilder.newLine().put("Send Flash: 0x").put(byteCountSent);
                    stringBuilder.newLine().put("Total: 0x").put(dfuFile.getFirmware().length);
                    // Integer percentage. After the first block of a 2500-byte file it is 1024 *
                    // 100 / 2500 = 40%.
                    stringBuilder.newLine().put("Progress: ").getStringBuilder().append(byteCountSent * 100 / dfuFile.getFirmware().length).append("%");
                    stringBuilder.newLine().put("Time: ").getStringBuilder().append(costTimeMs).append("ms");
                }
                // or send end command with the file checksum
                else if (byteCountSent == dfuFile.getFirmware().length) {
                    XProgramEnd endSdu = Cmd.ProgramEnd.getTxSdu();
                    endSdu.checksum = dfuFile.getFileChecksum();
                    endSdu.resetFlag = 0;
                    if (transceiver.send(Cmd.ProgramEnd.CODE, endSdu)) {
                        // Pushes the counter past the length, so the reply to ProgramEnd falls
                        // through to the completion branch below rather than sending ProgramEnd
                        // again.
                        byteCountSent += 1;
                    }
                    stringBuilder.newLine().put("Send End: 0x").put(byteCountSent);
                } else {
                    stringBuilder.newLine().put("Send Complete.");
                    stringBuilder.newLine().put("Time: ").getStringBuilder().append(costTimeMs).append("ms");
                }
                resultTv.setTextColor(Color.BLUE);
            } else {
                // A non-success response stops the chain, because nothing more is sent. The
                // address shown is the start address (load address, or 0 in extended flash) plus
                // the bytes counted so far, which is the end of the last accepted block.
                if (Cmd.ProgramFlash.CODE == cmdId) {
                    stringBuilder.newLine().put("Address: 0x").put((flashTypeHolder.getSelectedPosition() != 0 ? 0 : dfuFile.getImgInfo().getBootInfo().getLoadAddr()) + byteCountSent);
                    stringBuilder.newLine().put("Time: ").getStringBuilder().append(costTimeMs).append("ms");
                }
                if (Cmd.ProgramEnd.CODE == cmdId) {
                    stringBuilder.newLine().put("Send Complete.");
                    stringBuilder.newLine().put("Time: ").getStringBuilder().append(costTimeMs).append("ms");
                }
                resultTv.setTextColor(Color.RED);
            }
            resultTv.setText(stringBuilder);
        }
    }
}
