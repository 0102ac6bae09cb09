/*
 * Turns a received frame's type and SDU bytes into a response object: the constructor maps each
 * command code to the class its getRxSdu() returns, and parseSdu creates a fresh instance of the
 * mapped class and lets it deserialize from the reader.
 */
package com.ralmetro.ble.gr.libdfu.dfu;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.libcomx.transceiver.IFrameParser;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;

import java.util.HashMap;

/**
 * Parser to parse DFU command from device.
 */
public class DfuCmdParser implements IFrameParser {
    /**
     * A repeated code would replace the earlier class, so each code must be distinct for its
     * response type to be reachable.
     */
    HashMap<Integer, Class<? extends IFrameSdu4Rx>> cmdList = new HashMap<>();

    /**
     * Each getRxSdu() result is used only for its runtime class; the instance itself is dropped.
     */
    public DfuCmdParser() {
        cmdList.put(Cmd.GetInfo.CODE, Cmd.GetInfo.getRxSdu().getClass());
        cmdList.put(Cmd.Reset.CODE, Cmd.Reset.getRxSdu().getClass());
        cmdList.put(Cmd.WriteRam.CODE, Cmd.WriteRam.getRxSdu().getClass());
        cmdList.put(Cmd.ReadRam.CODE, Cmd.ReadRam.getRxSdu().getClass());
        cmdList.put(Cmd.DumpFlash.CODE, Cmd.DumpFlash.getRxSdu().getClass());
        cmdList.put(Cmd.EraseFlash.CODE, Cmd.EraseFlash.getRxSdu().getClass());
        cmdList.put(Cmd.UpdateFlash.CODE, Cmd.UpdateFlash.getRxSdu().getClass());
        cmdList.put(Cmd.ProgramStart.CODE, Cmd.ProgramStart.getRxSdu().getClass());
        cmdList.put(Cmd.ProgramFlash.CODE, Cmd.ProgramFlash.getRxSdu().getClass());
        cmdList.put(Cmd.ProgramEnd.CODE, Cmd.ProgramEnd.getRxSdu().getClass());
        cmdList.put(Cmd.SystemConfig.CODE, Cmd.SystemConfig.getRxSdu().getClass());
        cmdList.put(Cmd.SetNvds.CODE, Cmd.SetNvds.getRxSdu().getClass());
        cmdList.put(Cmd.SetEfuse.CODE, Cmd.SetEfuse.getRxSdu().getClass());
        cmdList.put(Cmd.ConfigExtFlash.CODE, Cmd.ConfigExtFlash.getRxSdu().getClass());
        cmdList.put(Cmd.GetExtFlashId.CODE, Cmd.GetExtFlashId.getRxSdu().getClass());
        cmdList.put(Cmd.RwReg.CODE, Cmd.RwReg.getRxSdu().getClass());
        cmdList.put(Cmd.GetFwInfo.CODE, Cmd.GetFwInfo.getRxSdu().getClass());
        cmdList.put(Cmd.ProgramFlashFast.CODE, Cmd.ProgramFlashFast.getRxSdu().getClass());
    }

    @Override
    @SuppressWarnings("rawtypes")
    public IFrameSdu4Rx parseSdu(int type, HexReader sdu) {
        // Create the object based on code
        IFrameSdu4Rx command = null;
        // An unregistered type gives a null class, so parseSdu returns null without reading the
        // SDU.
        Class c = cmdList.get(type);
        if (c != null) try {
            // newInstance needs an accessible no-argument constructor; if construction throws, the
            // trace is printed and null is returned.
            command = (IFrameSdu4Rx) c.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions from deserialize are not caught here and reach the caller.
        if (command != null) command.deserialize(sdu);
        return command;
    }
}
