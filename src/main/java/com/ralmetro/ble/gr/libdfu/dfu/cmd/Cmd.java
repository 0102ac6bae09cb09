/*
 * Groups the firmware update commands, pairing each command's numeric CODE with factory methods
 * for the SDU it sends (getTxSdu) and the SDU it parses from the reply (getRxSdu). Callers pick a
 * nested class, read CODE, and call the factories they need. Each call builds a new instance, so
 * no SDU state carries over from one exchange to the next. Not every command has both factories,
 * and several commands share one reply type.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XConfigExtFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XDumpFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEfuse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmpty;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEraseFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XGetFlashInfo;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XGetFlashInfoResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XGetFwInfoResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XGetInfoResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XNvds;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramEnd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramEndResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramStart;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramStartResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRam;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRamResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReset;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XRwReg;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XRwRegResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSetDfuMode;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfig;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfigResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XUpdateFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XWriteRam;

/**
 * Cmd has no fields or methods of its own; only the nested classes and their static members are
 * used.
 */
public class Cmd {
    public static class GetInfo {
        public static int CODE = 0x01;

        /**
         * XEmpty writes nothing and reports a size of 0, so the GetInfo request SDU is zero bytes
         * long.
         */
        public static XEmpty getTxSdu() {
            return new XEmpty();
        }

        /**
         * A fresh response object starts with Java default field values, so a reply whose status
         * is not 0x01 leaves the version fields at 0.
         */
        public static XGetInfoResponse getRxSdu() {
            return new XGetInfoResponse();
        }
    }

    public static class GetFwInfo {
        /**
         * Like GetInfo, GetFwInfo sends an empty SDU; its reply adds a save address, a position
         * and a 48-byte image block, but only when the status is 0x01.
         */
        public static int CODE = 0x42;

        public static XEmpty getTxSdu() {
            return new XEmpty();
        }

        public static XGetFwInfoResponse getRxSdu() {
            return new XGetFwInfoResponse();
        }
    }

    public static class SetDfuMode {
        /**
         * SetDfuMode defines no getRxSdu, so no reply SDU type is paired with it here.
         */
        public static int CODE = 0x41;

        public static XSetDfuMode getTxSdu() {
            return new XSetDfuMode();
        }
    }

    public static class Reset {
        public static int CODE = 0x02;

        public static XReset getTxSdu() {
            return new XReset();
        }

        /**
         * Reset shares XEmptyResponse with WriteRam, EraseFlash, ProgramFlash, ProgramFlashFast,
         * UpdateFlash and ConfigExtFlash, so each of these replies is reduced to its single status
         * byte.
         */
        public static XEmptyResponse getRxSdu() {
            return new XEmptyResponse();
        }
    }

    public static class WriteRam {
        public static int CODE = 0x11;

        public static XWriteRam getTxSdu() {
            return new XWriteRam();
        }

        public static XEmptyResponse getRxSdu() {
            return new XEmptyResponse();
        }
    }

    public static class ReadRam {
        public static int CODE = 0x12;

        public static XReadRam getTxSdu() {
            return new XReadRam();
        }

        public static XReadRamResponse getRxSdu() {
            return new XReadRamResponse();
        }
    }

    public static class DumpFlash {
        public static int CODE = 0x21;

        public static XDumpFlash getTxSdu() {
            return new XDumpFlash();
        }

        /**
         * 此命令为特殊命令，与 Read RAM 命令共用一个回复 SDU 结构
         */
        public static XReadRamResponse getRxSdu() {
            return new XReadRamResponse();
        }
    }

    public static class EraseFlash {
        public static int CODE = 0x22;

        public static XEraseFlash getTxSdu() {
            return new XEraseFlash();
        }

        public static XEmptyResponse getRxSdu() {
            return new XEmptyResponse();
        }
    }

    public static class ProgramStart {
        public static int CODE = 0x23;

        public static XProgramStart getTxSdu() {
            return new XProgramStart();
        }

        public static XProgramStartResponse getRxSdu() {
            return new XProgramStartResponse();
        }
    }

    public static class ProgramFlash {
        public static int CODE = 0x24;

        public static XProgramFlash getTxSdu() {
            return new XProgramFlash();
        }

        public static XEmptyResponse getRxSdu() {
            return new XEmptyResponse();
        }
    }

    public static class ProgramFlashFast {
        /**
         * 0xFF lies outside the 0x01 to 0x42 range of the other codes, and this class defines only
         * getRxSdu, with no getTxSdu.
         */
        public static int CODE = 0xFF;

        public static XEmptyResponse getRxSdu() {
            return new XEmptyResponse();
        }
    }

    public static class ProgramEnd {
        public static int CODE = 0x25;

        public static XProgramEnd getTxSdu() {
            return new XProgramEnd();
        }

        public static XProgramEndResponse getRxSdu() {
            return new XProgramEndResponse();
        }
    }

    public static class UpdateFlash {
        public static int CODE = 0x26;

        public static XUpdateFlash getTxSdu() {
            return new XUpdateFlash();
        }

        public static XEmptyResponse getRxSdu() {
            return new XEmptyResponse();
        }
    }

    public static class SystemConfig {
        public static int CODE = 0x27;

        public static XSystemConfig getTxSdu() {
            return new XSystemConfig();
        }

        public static XSystemConfigResponse getRxSdu() {
            return new XSystemConfigResponse();
        }
    }

    public static class ConfigExtFlash {
        public static int CODE = 0x2A;

        public static XConfigExtFlash getTxSdu() {
            return new XConfigExtFlash();
        }

        public static XEmptyResponse getRxSdu() {
            return new XEmptyResponse();
        }
    }

    public static class GetExtFlashId {
        public static int CODE = 0x2B;

        /**
         * The returned XGetFlashInfo serializes its flag as one byte, 0 until setFlashType(true)
         * is called, so by default the request asks about internal flash.
         */
        public static XGetFlashInfo getTxSdu() {
            return new XGetFlashInfo();
        }

        /**
         * This reply always reads a status byte, a 4-byte id and a 4-byte size, whatever the
         * status value.
         */
        public static XGetFlashInfoResponse getRxSdu() {
            return new XGetFlashInfoResponse();
        }
    }

    public static class SetNvds {
        public static int CODE = 0x28;

        /**
         * The same XNvds type is returned for both directions, so a single class describes both
         * the request and the reply SDU.
         */
        public static XNvds getTxSdu() {
            return new XNvds();
        }

        public static XNvds getRxSdu() {
            return new XNvds();
        }
    }

    public static class SetEfuse {
        public static int CODE = 0x29;

        public static XEfuse getTxSdu() {
            // As with SetNvds, XEfuse serves as both the request and the reply SDU type.
            return new XEfuse();
        }

        public static XEfuse getRxSdu() {
            return new XEfuse();
        }
    }

    public static class RwReg {
        public static int CODE = 0x2C;

        public static XRwReg getTxSdu() {
            return new XRwReg();
        }

        public static XRwRegResponse getRxSdu() {
            return new XRwRegResponse();
        }
    }
}
