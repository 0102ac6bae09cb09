/*
 * Describes the UART tool by returning a fixed icon resource, a fixed name resource and the
 * activity class to open, and holds no state.
 */
package com.ralmetro.ble.gr.toolbox.app.uart;

import com.ralmetro.ble.gr.toolbox.toolinterface.IAppTool;

public class UartToolRegister implements IAppTool {

    @Override
    public int getIconResId() {
        return R.mipmap.ic_uart;
    }

    @Override
    public int getNameResId() {
        return R.string.profile_uart_name;
    }

    @Override
    public Class getActivityClass() {
        return UartActivity.class;
    }
}
