// Stand-in: the fast DFU service of the stand-in development board (test scope); it writes to the
// flash of the DfuService's chip.
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralmetro.ble.gr.libdfu.dfu.DfuCmdBuilder;
import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.FastDfuProfile;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

import java.util.Arrays;

/**
 * Commands on the cmd characteristic ("DOOG" | cmd | payload), answered by notification: ERASE
 * (sector by sector with progress; refused over the boot area, the running image or outside the
 * flash), END (the byte sum of the raw data since the erase), FLASH_TYPE (unanswered when the
 * external flash is missing), BOOT (list and boot an image) and COPY (copy, list and boot). Raw
 * bytes on the data characteristic go straight to flash after the erased start.
 */
public class FastDfuService extends BoardService {
    private static final int CMD_BOOT = 4;
    private static final int CMD_FLASH_TYPE = 5;
    private static final int CMD_COPY = 8;
    private static final int SCA_AREA = 0x4000;

    /** Setting: the next raw packet is stored with its first byte inverted (a transfer error). */
    public boolean corruptNext;
    private final BluetoothGattCharacteristic mCmd;
    private boolean mExt;
    private byte[] mMem;
    private int mPos;
    private int mEnd;
    private int mSum;

    public FastDfuService() {
        super(FastDfuProfile.FAST_DFU_SERVICE_UUID);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        mCmd = addCharacteristic(FastDfuProfile.FDS_CMD_UUID, write | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        addCharacteristic(FastDfuProfile.FDS_DATA_UUID, write, null);
    }

    public void setCorruptNext(boolean corrupt) {
        corruptNext = corrupt;
    }

    private DfuChip chip() {
        return getBoard().getService(DfuService.class).getChip();
    }

    @Override
    protected boolean isAdvertised() {
        return true;
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (FastDfuProfile.FDS_DATA_UUID.equals(c.getUuid())) {
            int n = Math.min(value.length, mEnd - mPos);
            if (mMem == null || n <= 0) return;
            if (corruptNext) {
                value[0] ^= 0xFF;
                corruptNext = false;
            }
            System.arraycopy(value, 0, mMem, mPos, n);
            mPos += n;
            mSum += DfuCmdBuilder.calcChecksum(value, 0, n);
            return;
        }
        HexReader in = new HexReader(value);
        if (value.length < 5 || in.get(4) != FastDfuProfile.CMD_MAGIC) return;
        int cmd = in.get(1);
        DfuChip chip = chip();
        if (cmd == FastDfuProfile.CMD_ERASE) {
            erase(chip, in.get(4), in.get(4));
        } else if (cmd == FastDfuProfile.CMD_END) {
            notify(mCmd, new HexBuilder(6).put(cmd, 1).put(1, 1).put(mSum, 4).getBuffer());
            mMem = null;
        } else if (cmd == CMD_FLASH_TYPE) {
            mExt = in.get(1) != 0;
            if (!mExt || chip.extFlash != null) notify(mCmd, new byte[] {CMD_FLASH_TYPE, 1});
        } else if (cmd == CMD_BOOT || cmd == CMD_COPY) {
            ImgInfo info = new ImgInfo();
            byte[] raw = new byte[ImgInfo.SIZE];
            in.get(raw);
            info.deserialize(new HexReader(raw));
            if (cmd == CMD_COPY) {
                int src = in.get(4) - DfuChip.FLASH_BASE;
                int size = in.get(4);
                System.arraycopy(chip.flash, src, chip.flash, info.getBootInfo().getLoadAddr() - DfuChip.FLASH_BASE, size);
            }
            chip.recordImage(info, true);
        }
    }

    private void erase(DfuChip chip, int start, int length) {
        byte[] mem = mExt ? chip.extFlash : chip.flash;
        int off = start - (mExt ? 0 : DfuChip.FLASH_BASE);
        ImgInfo running = chip.bootImage();
        boolean ok = mem != null && off >= 0 && length > 0 && off + length <= mem.length
                && (mExt || (off >= SCA_AREA && (running == null
                || !overlaps(start, length, running.getBootInfo().getLoadAddr(), running.getBootInfo().getAppSize() + DfuFile.TAIL_SIZE))));
        if (!ok) {
            mMem = null;
            notify(mCmd, new byte[] {FastDfuProfile.CMD_ERASE, 0, 0, 0, 0, 0});
            return;
        }
        int first = off / DfuChip.SECTOR;
        int total = (off + length - 1) / DfuChip.SECTOR - first + 1;
        for (int i = 1; i <= total; i++) {
            Arrays.fill(mem, (first + i - 1) * DfuChip.SECTOR, (first + i) * DfuChip.SECTOR, (byte) 0xFF);
            notify(mCmd, new HexBuilder(6).put(FastDfuProfile.CMD_ERASE, 1).put(1, 1).put(i, 2).put(total, 2).getBuffer());
        }
        mMem = mem;
        mPos = off;
        mEnd = off + length;
        mSum = 0;
    }

    private static boolean overlaps(int b1, int s1, int b2, int s2) {
        return (long) b1 < (long) b2 + s2 && (long) b2 < (long) b1 + s1;
    }

    @Override
    protected void onDisconnected() {
        mMem = null;
        mExt = false;
    }
}
