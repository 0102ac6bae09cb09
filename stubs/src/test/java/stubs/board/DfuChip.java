/*
 * Stand-in: the DFU firmware of the simulated development board (a GR5515-type chip). Plain chip
 * logic behind the DFU service: internal flash, RAM, registers, eFuse, NVDS, boot info and image
 * list, an external flash once configured, and the DFU-mode identity. Programmed bytes are really
 * stored; checksums are computed from them; reads return them. Frame and field layouts are the
 * ones the app's gr.libdfu classes write.
 */
package stubs.board;

import com.ralmetro.ble.gr.libdfu.define.ChipType;
import com.ralmetro.ble.gr.libdfu.define.MemoryLayout;
import com.ralmetro.ble.gr.libdfu.dfu.DfuCmdBuilder;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEfuse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEraseFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XNvds;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramStart;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XRwReg;
import com.ralmetro.ble.gr.libdfu.dfu.entity.BootInfo;
import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DfuChip {
    /** What the chip sends or does towards the radio. */
    public interface Output {
        /** A whole reply frame, to be notified on the receive characteristic. */
        void reply(byte[] frame);

        /** The chip reboots: the link drops; dfuMode: it comes back at the second address. */
        void reboot(boolean dfuMode);
    }

    public static final int FLASH_BASE = MemoryLayout.GR551x.BOOT_INFO.address;
    public static final int FLASH_SIZE = 0x100000;
    public static final int RAM_BASE = 0x30000000;
    public static final int RAM_SIZE = 0x40000;
    public static final int EXT_FLASH_SIZE = 0x100000;
    public static final int SECTOR = XEraseFlash.PAGE_SIZE;
    private static final int SCA_AREA = 0x4000;

    // Settings
    public int stackSvn = ChipType.GR5515_C1.SvnNumber;
    public int dfuVersion = 2;
    public int internalFlashId = 0x1440C8;
    public int extFlashId = 0x1560EF;
    public boolean encrypted;
    /** GetFwInfo: 1 when an APP_FW slot exists beside the running image. */
    public int position;
    public int saveAddress = FLASH_BASE + 0x80000;

    public final byte[] flash = new byte[FLASH_SIZE];
    public final byte[] ram = new byte[RAM_SIZE];
    public final byte[] efuse = new byte[512];
    public final Map<Integer, Integer> registers = new HashMap<>();
    public final TreeMap<Integer, byte[]> nvds = new TreeMap<>();
    public byte[] extFlash;
    public byte[] extFlashPins;
    public boolean dfuMode;

    private final Output out;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    // Programming session
    private boolean programming;
    private boolean progExt;
    private boolean progFirmware;
    private int progStart;
    private int progLength;
    private int progWritten;
    private int progSum;
    private ImgInfo progInfo;
    private int rawLeft;

    public DfuChip(Output out) {
        this.out = out;
        Arrays.fill(flash, (byte) 0xFF);
        for (int i = 0; i < RAM_SIZE; i++) ram[i] = (byte) i;
        registers.put(0xA000C508, 0x00000001);
        installImage(makeFirmware(FLASH_BASE + 0x4000, 0x2000, 1, "app"));
    }

    /** An unsigned firmware file as the README describes: code, then the 48-byte image info tail. */
    public static byte[] makeFirmware(int loadAddr, int codeSize, int version, String comment) {
        byte[] file = new byte[codeSize + DfuFile.TAIL_SIZE];
        for (int i = 0; i < codeSize; i++) file[i] = (byte) (i * 7 + version);
        HexBuilder tail = new HexBuilder(DfuFile.TAIL_SIZE);
        tail.put(ImgInfo.PATTERN, 2).put(version, 2).put(codeSize, 4).put(DfuCmdBuilder.calcChecksum(file, 0, codeSize), 4)
                .put(loadAddr, 4).put(loadAddr, 4).put(0x0B, 4).put(0x10, 4).put(comment.getBytes());
        System.arraycopy(tail.getBuffer(), 0, file, codeSize, DfuFile.TAIL_SIZE);
        return file;
    }

    /** Puts an image (as a firmware file holds it) at its load address, lists it and boots it. */
    public void installImage(byte[] file) {
        DfuFile f = new DfuFile();
        f.load(new java.io.ByteArrayInputStream(file));
        ImgInfo info = f.getImgInfo();
        System.arraycopy(file, 0, flash, info.getBootInfo().getLoadAddr() - FLASH_BASE, file.length);
        recordImage(info, true);
    }

    // ---- input from the radio

    /** Bytes written to the write characteristic. */
    public synchronized void onWrite(byte[] data) {
        if (rawLeft > 0) {
            int n = Math.min(rawLeft, data.length);
            program(progStart + progWritten, data, 0, n);
            rawLeft -= n;
            if (rawLeft == 0) send(Cmd.ProgramFlashFast.CODE, new byte[]{1});
            return;
        }
        rx.write(data, 0, data.length);
        byte[] buf = rx.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 8) {
            if (buf[pos] != 'D' || buf[pos + 1] != 'G') {
                pos++;
                continue;
            }
            int len = u16(buf, pos + 4);
            if (buf.length - pos < len + 8) break;
            int type = u16(buf, pos + 2);
            if (DfuCmdBuilder.calcChecksum(buf, pos + 2, len + 4) % 0x10000 == u16(buf, pos + 6 + len)) {
                handle(type, ByteBuffer.wrap(buf, pos + 6, len).slice().order(ByteOrder.LITTLE_ENDIAN));
            }
            pos += len + 8;
        }
        rx.reset();
        rx.write(buf, pos, buf.length - pos);
    }

    private static int u16(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
    }

    // ---- commands

    private void handle(int type, ByteBuffer in) {
        if (type == Cmd.GetInfo.CODE) {
            send(type, le(1, 1, 1, 1, 0, 1, 24, 2, stackSvn, 4, 1, 1, 6, 1, 100, 2, stackSvn, 4, dfuVersion, 1));
        } else if (type == Cmd.Reset.CODE) {
            if (in.remaining() >= BootInfo.SIZE) {
                byte[] boot = new byte[BootInfo.SIZE];
                in.get(boot);
                System.arraycopy(boot, 0, flash, 0, boot.length);
            }
            send(type, new byte[]{1});
            reboot(false);
        } else if (type == Cmd.WriteRam.CODE) {
            int addr = in.getInt() - RAM_BASE;
            int len = u16(in);
            boolean ok = addr >= 0 && addr + len <= RAM_SIZE;
            if (ok) in.get(ram, addr, len);
            send(type, new byte[]{status(ok)});
        } else if (type == Cmd.ReadRam.CODE || type == Cmd.DumpFlash.CODE) {
            byte[] mem = ram;
            int base = RAM_BASE;
            if (type == Cmd.DumpFlash.CODE) {
                boolean ext = in.get() != 0;
                mem = ext ? extFlash : flash;
                base = ext ? 0 : FLASH_BASE;
            }
            int addr = in.getInt();
            int len = u16(in);
            boolean ok = mem != null && addr - base >= 0 && addr - base + len <= mem.length;
            ByteBuffer r = reply(7 + (ok ? len : 0)).put(status(ok)).putInt(addr).putShort((short) (ok ? len : 0));
            if (ok) r.put(mem, addr - base, len);
            send(type, r.array());
        } else if (type == Cmd.EraseFlash.CODE) {
            byte[] mem = in.get() != 0 ? extFlash : flash;
            int off = u16(in) * SECTOR;
            boolean ok = mem != null && off + SECTOR <= mem.length;
            if (ok) Arrays.fill(mem, off, off + SECTOR, (byte) 0xFF);
            send(type, new byte[]{status(ok)});
        } else if (type == Cmd.ProgramStart.CODE) {
            programStart(in);
        } else if (type == Cmd.ProgramFlash.CODE) {
            boolean ext = (in.get() & XProgramStart.TYPE_EXT_FLASH) != 0;
            int addr = in.getInt();
            int len = u16(in);
            byte[] data = new byte[len];
            in.get(data);
            boolean ok = programming && ext == progExt && addr >= progStart && addr + len <= progStart + progLength;
            if (ok) program(addr, data, 0, len);
            send(type, new byte[]{status(ok)});
        } else if (type == Cmd.ProgramEnd.CODE) {
            programEnd(in.get() & 0xFF, in.getInt());
        } else if (type == Cmd.UpdateFlash.CODE) {
            byte[] mem = in.get() != 0 ? extFlash : flash;
            int off = in.getInt() - (mem == flash ? FLASH_BASE : 0);
            int len = u16(in);
            boolean ok = mem != null && off >= 0 && off + len <= mem.length;
            if (ok) in.get(mem, off, len);
            send(type, new byte[]{status(ok)});
        } else if (type == Cmd.SystemConfig.CODE) {
            boolean update = (in.get() & 1) != 0;
            int addr = in.getInt();
            int len = u16(in);
            int off = addr - FLASH_BASE;
            boolean ok = off >= 0 && off + len <= SCA_AREA;
            if (ok && update) in.get(flash, off, len);
            int dataLen = ok && !update ? len : 0;
            ByteBuffer r = reply(8 + dataLen).put(status(ok)).put((byte) ((update ? 1 : 0) | (encrypted ? 2 : 0)))
                    .putInt(addr).putShort((short) dataLen);
            if (dataLen > 0) r.put(flash, off, len);
            send(type, r.array());
        } else if (type == Cmd.SetNvds.CODE) {
            nvds(in);
        } else if (type == Cmd.SetEfuse.CODE) {
            int op = in.get();
            int off = u16(in);
            int len = u16(in);
            boolean ok = off % 4 == 0 && len % 4 == 0 && off + len <= efuse.length;
            if (ok && op == XEfuse.OP_WRITE) in.get(efuse, off, len);
            int dataLen = ok && op == XEfuse.OP_READ ? len : 0;
            ByteBuffer r = reply(6 + dataLen).put(status(ok)).put((byte) op).putShort((short) off).putShort((short) dataLen);
            if (dataLen > 0) r.put(efuse, off, len);
            send(type, r.array());
        } else if (type == Cmd.ConfigExtFlash.CODE) {
            extFlashPins = new byte[in.remaining()];
            in.get(extFlashPins);
            if (extFlash == null) {
                extFlash = new byte[EXT_FLASH_SIZE];
                Arrays.fill(extFlash, (byte) 0xFF);
            }
            send(type, new byte[]{1});
        } else if (type == Cmd.GetExtFlashId.CODE) {
            boolean ext = in.get() != 0;
            boolean ok = !ext || extFlash != null;
            send(type, le(status(ok), 1, ext ? extFlashId : internalFlashId, 4, ext ? EXT_FLASH_SIZE : FLASH_SIZE, 4));
        } else if (type == Cmd.RwReg.CODE) {
            int op = in.get();
            int addr = in.getInt();
            if (op == XRwReg.OP_WRITE) registers.put(addr, in.getInt());
            send(type, le(1, 1, registers.getOrDefault(addr, 0), 4));
        } else if (type == Cmd.SetDfuMode.CODE) {
            // 1: stay connected (copy mode); 2: reboot into DFU mode at the second address.
            if (in.get() == 2) reboot(true);
        } else if (type == Cmd.GetFwInfo.CODE) {
            ImgInfo running = bootImage();
            HexBuilder info = new HexBuilder(DfuFile.TAIL_SIZE);
            if (running != null) running.serialize(info);
            send(type, reply(54).put((byte) 1).putInt(saveAddress).put((byte) position).put(info.getBuffer()).array());
        }
    }

    private void programStart(ByteBuffer in) {
        int type = in.get();
        int es = in.get();
        progExt = (type & XProgramStart.TYPE_EXT_FLASH) != 0;
        progFirmware = (type & 0x0F) == XProgramStart.TYPE_FIRMWARE;
        if (progFirmware) {
            byte[] raw = new byte[ImgInfo.SIZE];
            in.get(raw);
            progInfo = new ImgInfo();
            progInfo.deserialize(new HexReader(raw));
            progStart = progInfo.getBootInfo().getLoadAddr();
            progLength = progInfo.getBootInfo().getAppSize() + DfuFile.TAIL_SIZE + (es != 0 ? DfuFile.SIGN_SIZE : 0);
        } else {
            progStart = in.getInt();
            progLength = in.getInt();
        }
        byte[] mem = progExt ? extFlash : flash;
        int base = progExt ? 0 : FLASH_BASE;
        ImgInfo running = bootImage();
        boolean ok = mem != null && progStart - base >= 0 && progStart - base + progLength <= mem.length
                && (progExt || (!overlaps(progStart, progLength, FLASH_BASE, SCA_AREA)
                && (dfuMode || running == null || !overlaps(progStart, progLength, running.getBootInfo().getLoadAddr(),
                running.getBootInfo().getAppSize() + DfuFile.TAIL_SIZE))));
        programming = ok;
        progWritten = 0;
        progSum = 0;
        if (!ok) {
            send(Cmd.ProgramStart.CODE, new byte[]{0});
            return;
        }
        int first = (progStart - base) / SECTOR;
        int last = (progStart - base + progLength - 1) / SECTOR;
        Arrays.fill(mem, first * SECTOR, (last + 1) * SECTOR, (byte) 0xFF);
        if ((type & XProgramStart.TYPE_FAST) == 0) {
            send(Cmd.ProgramStart.CODE, new byte[]{1});
        } else {
            int pages = last - first + 1;
            send(Cmd.ProgramStart.CODE, le(1, 1, 1, 1, pages, 2));
            send(Cmd.ProgramStart.CODE, le(1, 1, 2, 1, pages, 2));
            send(Cmd.ProgramStart.CODE, le(1, 1, 3, 1));
            rawLeft = progLength;
        }
    }

    private void program(int addr, byte[] data, int offset, int len) {
        byte[] mem = progExt ? extFlash : flash;
        System.arraycopy(data, offset, mem, addr - (progExt ? 0 : FLASH_BASE), len);
        progWritten += len;
        progSum += DfuCmdBuilder.calcChecksum(data, offset, len);
    }

    private void programEnd(int flag, int checksum) {
        boolean ok = programming && checksum == progSum;
        programming = false;
        send(Cmd.ProgramEnd.CODE, le(status(ok), 1, progSum, 4));
        if (!ok || !progFirmware) return;
        // The image info tail follows the code; in copy mode it names the final load address.
        ImgInfo info = new ImgInfo();
        info.deserialize(new HexReader(Arrays.copyOfRange(flash, progStart - FLASH_BASE + progInfo.getBootInfo().getAppSize(),
                progStart - FLASH_BASE + progInfo.getBootInfo().getAppSize() + ImgInfo.SIZE)));
        if (info.getPatern() != ImgInfo.PATTERN) info = progInfo;
        int dest = info.getBootInfo().getLoadAddr();
        if (dest != progStart) {
            System.arraycopy(flash, progStart - FLASH_BASE, flash, dest - FLASH_BASE, progLength);
        }
        recordImage(info, flag == 0x01);
        if (flag == 0x01) reboot(false);
    }

    private void recordImage(ImgInfo info, boolean boot) {
        MemoryLayout layout = MemoryLayout.GR551x;
        int slot = -1;
        for (int i = 0; i < layout.IMG_LIST.size / ImgInfo.SIZE; i++) {
            ImgInfo e = entry(layout.IMG_LIST.address - FLASH_BASE + i * ImgInfo.SIZE);
            if (e.getPatern() == ImgInfo.PATTERN && e.getBootInfo().getLoadAddr() == info.getBootInfo().getLoadAddr()) {
                slot = i;
                break;
            }
            if (slot < 0 && e.getPatern() != ImgInfo.PATTERN) slot = i;
        }
        HexBuilder b = new HexBuilder(ImgInfo.SIZE);
        info.serialize(b);
        if (slot >= 0) System.arraycopy(b.getBuffer(), 0, flash, layout.IMG_LIST.address - FLASH_BASE + slot * ImgInfo.SIZE, ImgInfo.SIZE);
        if (boot) System.arraycopy(b.getBuffer(), 4, flash, 0, BootInfo.SIZE);
    }

    private ImgInfo entry(int off) {
        ImgInfo e = new ImgInfo();
        e.deserialize(new HexReader(Arrays.copyOfRange(flash, off, off + ImgInfo.SIZE)));
        return e;
    }

    /** The listed image the boot info points at, or null. */
    public ImgInfo bootImage() {
        ImgInfo boot = new ImgInfo();
        boot.getBootInfo().deserialize(new HexReader(Arrays.copyOf(flash, BootInfo.SIZE)));
        MemoryLayout layout = MemoryLayout.GR551x;
        for (int i = 0; i < layout.IMG_LIST.size / ImgInfo.SIZE; i++) {
            ImgInfo e = entry(layout.IMG_LIST.address - FLASH_BASE + i * ImgInfo.SIZE);
            if (e.getPatern() == ImgInfo.PATTERN && e.getBootInfo().getLoadAddr() == boot.getBootInfo().getLoadAddr()) {
                return e;
            }
        }
        return null;
    }

    private void nvds(ByteBuffer in) {
        int op = in.get();
        if (op == XNvds.OP_CONFIG) {
            send(Cmd.SetNvds.CODE, new byte[]{1, (byte) op});
            return;
        }
        int tag = u16(in);
        int len = u16(in);
        byte[] data = new byte[0];
        boolean ok = true;
        if (op == XNvds.OP_WRITE) {
            data = new byte[len];
            in.get(data);
            nvds.put(tag, data);
        } else if (op == XNvds.OP_READ) {
            ok = nvds.containsKey(tag);
            if (ok) data = nvds.get(tag);
        } else {
            ok = nvds.remove(tag) != null;
        }
        if (op != XNvds.OP_READ) data = new byte[0];
        send(Cmd.SetNvds.CODE, reply(6 + data.length).put(status(ok)).put((byte) op).putShort((short) tag)
                .putShort((short) data.length).put(data).array());
    }

    private void reboot(boolean toDfuMode) {
        programming = false;
        rawLeft = 0;
        rx.reset();
        dfuMode = toDfuMode;
        out.reboot(toDfuMode);
    }

    // ---- helpers

    private static boolean overlaps(int b1, int s1, int b2, int s2) {
        return (long) b1 < (long) b2 + s2 && (long) b2 < (long) b1 + s1;
    }

    private static int u16(ByteBuffer in) {
        return in.getShort() & 0xFFFF;
    }

    private static byte status(boolean ok) {
        return (byte) (ok ? 1 : 0);
    }

    private static ByteBuffer reply(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Little-endian fields given as value, size pairs. */
    private static byte[] le(int... valueSize) {
        int size = 0;
        for (int i = 1; i < valueSize.length; i += 2) size += valueSize[i];
        HexBuilder b = new HexBuilder(size);
        for (int i = 0; i < valueSize.length; i += 2) b.put(valueSize[i], valueSize[i + 1]);
        return b.getBuffer();
    }

    private void send(int type, byte[] sdu) {
        byte[] frame = new byte[sdu.length + 8];
        frame[0] = 'D';
        frame[1] = 'G';
        frame[2] = (byte) type;
        frame[3] = (byte) (type >> 8);
        frame[4] = (byte) sdu.length;
        frame[5] = (byte) (sdu.length >> 8);
        System.arraycopy(sdu, 0, frame, 6, sdu.length);
        int cs = DfuCmdBuilder.calcChecksum(frame, 2, sdu.length + 4);
        frame[sdu.length + 6] = (byte) cs;
        frame[sdu.length + 7] = (byte) (cs >> 8);
        out.reply(frame);
    }
}
