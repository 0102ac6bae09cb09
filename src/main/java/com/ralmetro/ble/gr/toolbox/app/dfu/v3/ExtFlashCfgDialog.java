/*
 * Builds and shows a modal dialog where the user picks an SPI or QSPI interface for an external
 * flash, then picks a pad type, a pin and a mux value for each of its signal lines, and writes the
 * result into an XConfigExtFlash object. Each chip family has its own option tree, built by a
 * createOptions method; setChipType replaces the tree and swaps the spinner adapter. Choosing an
 * interface in the spinner binds up to six PinCfgHolder rows to that interface's pins and hides
 * the remaining rows. Pressing OK turns each bound row's selection into a pin index plus type,
 * gpio and mux numbers and stores them in the config, which callers read through
 * getExtFlashConfig.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.define.ChipType;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XConfigExtFlash;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.libuihelper.dialog.EasySelectDialog;

import java.util.ArrayList;

/**
 * Until setChipType accepts a chip, the dialog offers the constructor's default tree, the same one
 * used for GR5515_C1 and GR5515_C4. During that time chipType stays UNKNOWN_CHIP, so the OK
 * handler uses the non-GR5515 pin encoding for it.
 */
public class ExtFlashCfgDialog {
    /**
     * Lists the names in spiTypes. Its adapter is replaced, never edited, when the tree changes,
     * because EnumAdapter ignores data-set observers.
     */
    private final Spinner spiTypeSpinner;
    private final AlertDialog dialog;
    /**
     * Holds the current option tree: one SpiType per interface, each with its pins, their pad
     * types, gpios and muxes. Each createOptions method assigns a fresh list instead of clearing
     * this one. The spinner listener reads this field on every selection, so it always sees the
     * latest tree.
     */
    private ArrayList<SpiType> spiTypes = new ArrayList<>();
    /**
     * Holds six rows in fixed order: CS, CLK, IO0/MOSI, IO1/MISO, IO2, IO3. The selection listener
     * binds pins to rows by position, so every SpiType's pins list must follow this same order.
     */
    private ArrayList<PinCfgHolder> pinCfgHolders = new ArrayList<>(6);
    /**
     * This one config object lasts as long as the dialog. Each OK press writes into it again, and
     * getExtFlashConfig returns this same instance. Entries that a press does not write are not
     * reset here.
     */
    private XConfigExtFlash extFlashConfig = new XConfigExtFlash();
    /**
     * Stays null until the spinner reports a selection. While it is null, the OK handler leaves
     * the config untouched.
     */
    private SpiType selectedSpiType;
    /**
     * Holds the chip last accepted by setChipType. It decides which pin encoding the OK handler
     * uses, and lets setChipType skip all work when the same chip is set again.
     */
    private ChipType chipType = ChipType.UNKNOWN_CHIP;


    /**
     * Inflates the layout and wires the spinner, the six pin rows and both buttons. It then
     * creates a non-cancelable AlertDialog that stays hidden until show is called.
     */
    public ExtFlashCfgDialog(Context ctx) {
        // This call must come before the adapter is created below, because the adapter copies
        // spiTypes once, when it is built.
        createOptions_Balboa(); // default options until a chip type is set
        final View view = LayoutInflater.from(ctx).inflate(R.layout.dfu_dlg_cfg_ext_flash, null);

        spiTypeSpinner = view.findViewById(R.id.dfu_dlg_cfg_ext_flash_spi_type_spinner);
        spiTypeSpinner.setAdapter(new EnumAdapter(spiTypes));
        // The position comes from the adapter. It matches the index in spiTypes only while that
        // adapter was built from the current list.
        spiTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a position from an adapter that no longer matches spiTypes. In
                // that case the existing row bindings are kept and the mismatch is only logged.
                if (position >= spiTypes.size()) {
                    Log.e("---", "onItemSelected: index:" + position + " size:" + spiTypes.size());
                    return;
                }
                SpiType spiType = spiTypes.get(position);
                selectedSpiType = spiType;
                int i = 0;
                // Binds pins, in order, to the first rows. SPI has four pins and fills rows 0 to
                // 3, with MOSI in the IO0 row and MISO in the IO1 row; QSPI has six pins and fills
                // every row. Binding resets each row to its first type, gpio and mux.
                for (; i < spiType.pins.size() && i < pinCfgHolders.size(); i++) {
                    SpiPin pin = spiType.pins.get(i);
                    PinCfgHolder holder = pinCfgHolders.get(i);
                    holder.bindSpiPin(pin);
                    holder.setVisible(true);
                }
                // Rows beyond the interface's pin count are unbound and hidden. The null pin is
                // what makes the OK handler skip them, so under SPI rows 4 and 5 contribute
                // nothing.
                for (; i < pinCfgHolders.size(); i++) {
                    PinCfgHolder holder = pinCfgHolders.get(i);
                    holder.bindSpiPin(null);
                    holder.setVisible(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        {
            // The string passed here labels the row only until a pin is bound. After that,
            // updateView shows the bound pin's own name, so under SPI the IO0 row reads MOSI.
            PinCfgHolder holder = new PinCfgHolder().attach(R.string.dfu_spi_cs, view.findViewById(R.id.dfu_dlg_cfg_ext_flash_cs_row));
            pinCfgHolders.add(holder);
            holder = new PinCfgHolder().attach(R.string.dfu_spi_clk, view.findViewById(R.id.dfu_dlg_cfg_ext_flash_clk_row));
            pinCfgHolders.add(holder);
            holder = new PinCfgHolder().attach(R.string.dfu_spi_io0, view.findViewById(R.id.dfu_dlg_cfg_ext_flash_io0_mosi_row));
            pinCfgHolders.add(holder);
            holder = new PinCfgHolder().attach(R.string.dfu_spi_io1, view.findViewById(R.id.dfu_dlg_cfg_ext_flash_io1_miso_row));
            pinCfgHolders.add(holder);
            holder = new PinCfgHolder().attach(R.string.dfu_spi_io2, view.findViewById(R.id.dfu_dlg_cfg_ext_flash_io2_row));
            pinCfgHolders.add(holder);
            holder = new PinCfgHolder().attach(R.string.dfu_spi_io3, view.findViewById(R.id.dfu_dlg_cfg_ext_flash_io3_row));
            pinCfgHolders.add(holder);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setView(view);
        // Back presses and taps outside do not close the dialog; only the OK and Cancel buttons
        // dismiss it.
        builder.setCancelable(false);
        dialog = builder.create();

        Button btn = view.findViewById(R.id.dfu_dlg_cfg_ext_flash_ok_btn);
        // Cancel closes the dialog without touching extFlashConfig, so whatever the previous OK
        // press wrote stays in place.
        view.findViewById(R.id.dfu_dlg_cfg_ext_flash_cancel_btn).setOnClickListener((v) -> dialog.dismiss());
        btn.setOnClickListener((v) -> {
            // The dialog is dismissed before any check, so it closes even when the early return
            // below is taken.
            dialog.dismiss();
            if (selectedSpiType == null) {
                return;
            }

            // A SpiType value of 1 means plain SPI. Any other value is a QSPI module whose index
            // is the value minus 2: QSPI0 (2) gives 0, QSPI1 (3) gives 1 and QSPI2 (4) gives 2.
            if (selectedSpiType.getValue() != 1) {
                extFlashConfig.setSpiType(true);
                extFlashConfig.setQspiModule(selectedSpiType.getValue() - 2);
            } else {
                extFlashConfig.setSpiType(false);
            }

            // Walks all six rows in order. Only bound rows, which are exactly those shown for the
            // current interface, get written.
            for (PinCfgHolder pinCfgHolder : pinCfgHolders) {
                if (pinCfgHolder.pin == null) {
                    continue;
                }
                // Recomputes selectedType, selectedGpio and selectedMux from the stored positions,
                // clamping out-of-range positions to 0. This keeps the values read below equal to
                // what the row displays.
                pinCfgHolder.updateView();
                // Maps the pin to its slot in the config: CS is 0, CLK is 1, MOSI or IO0 is 2,
                // MISO or IO1 is 3, IO2 is 4 and IO3 is 5. The comparisons work because
                // SpiPin(int) stores its name resource id as its value. A pin with any other value
                // keeps -1 and is skipped.
                int pinIndex = -1;
                if (pinCfgHolder.pin.getValue() == R.string.dfu_spi_cs) {
                    pinIndex = 0;
                } else if (pinCfgHolder.pin.getValue() == R.string.dfu_spi_clk) {
                    pinIndex = 1;
                } else if (pinCfgHolder.pin.getValue() == R.string.dfu_spi_mosi) {
                    pinIndex = 2;
                } else if (pinCfgHolder.pin.getValue() == R.string.dfu_spi_miso) {
                    pinIndex = 3;
                } else if (pinCfgHolder.pin.getValue() == R.string.dfu_spi_io0) {
                    pinIndex = 2;
                } else if (pinCfgHolder.pin.getValue() == R.string.dfu_spi_io1) {
                    pinIndex = 3;
                } else if (pinCfgHolder.pin.getValue() == R.string.dfu_spi_io2) {
                    pinIndex = 4;
                } else if (pinCfgHolder.pin.getValue() == R.string.dfu_spi_io3) {
                    pinIndex = 5;
                }
                if (pinIndex != -1) {
                    Context context = v.getContext();
                    // Logs the chosen name and value at each level. It dereferences all three
                    // selections, which updateView fills whenever the type, gpio and mux lists are
                    // non-empty, as they are in each tree built by the createOptions methods.
                    Log.e("---", "ExtFlashCfgDialog: " + pinCfgHolder.pin.getName(context) + " " + pinCfgHolder.selectedType.getName(context) + ":" + pinCfgHolder.selectedType.getValue() + " " + pinCfgHolder.selectedGpio.getName(context) + ":" + pinCfgHolder.selectedGpio.getValue() + " " + pinCfgHolder.selectedMux.getName(context) + ":" + pinCfgHolder.selectedMux.getValue());
                    // For GR5515_C1 and GR5515_C4, the pad type value (NORMAL 0, AON 1, MSIO 2)
                    // and the raw pin number pass through unchanged. For example, NORMAL PIN 24 is
                    // sent as type 0, gpio 24.
                    if (chipType == ChipType.GR5515_C1 || chipType == ChipType.GR5515_C4) {
                        extFlashConfig.setPin(pinIndex, pinCfgHolder.getSelectedTypeValue(), pinCfgHolder.getSelectedGpioValue(), pinCfgHolder.getSelectedMuxValue());
                    } else {
                        // NORMAL pins are split into port (gpio / 16) and index; AON maps to 3, MSIO to 4
                        int type = 4;
                        int gpio = pinCfgHolder.getSelectedGpioValue();
                        int padType = pinCfgHolder.getSelectedTypeValue();
                        if (padType == 0) {
                            // Worked examples: NORMAL PIN 22 becomes type 22 / 16 = 1 and gpio 22
                            // % 16 = 6. PIN 33 becomes type 2, gpio 1, and PIN 9 becomes type 0,
                            // gpio 9.
                            type = gpio / 16;
                            gpio %= 16;
                        } else if (padType == 1) {
                            // AON and MSIO pins keep their pin number as the gpio and only the
                            // type changes, so AON 5 is sent as type 3, gpio 5.
                            type = 3;
                        } else if (padType == 2) {
                            type = 4;
                        } else {
                            // Any other pad type value is passed through as the type, unchanged.
                            type = padType;
                        }
                        // Type and gpio here are the converted values, while the mux value is
                        // passed exactly as in the GR5515 branch.
                        extFlashConfig.setPin(pinIndex, type, gpio, pinCfgHolder.getSelectedMuxValue());
                    }
                }
            }
        });
    }

    /**
     * Switches the option tree for a known chip family. GR5515_C1/C4, GR5525_A0, GR5526_B0/B1_B2
     * and GR5332_A0/B0/B0_1 each map to one createOptions method. An unlisted type leaves both
     * chipType and spiTypes as they were.
     */
    public void setChipType(ChipType type) {
        // Setting the chip already in effect does nothing, so the spinner keeps its adapter and
        // its selection.
        if (chipType != type) {
            if (type == ChipType.GR5515_C1 || type == ChipType.GR5515_C4) {
                chipType = type;
                createOptions_Balboa();
            } else if (type == ChipType.GR5525_A0) {
                chipType = type;
                createOptions_Balboa2();
            } else if (type == ChipType.GR5526_B0 || type == ChipType.GR5526_B1_B2) {
                chipType = type;
                createOptions_Bali();
            } else if (type == ChipType.GR5332_A0 || type == ChipType.GR5332_B0 || type == ChipType.GR5332_B0_1) {
                chipType = type;
                createOptions_Cairo();
            }
            // This line runs for every change of type, including an unlisted one, so the spinner
            // is rebuilt from whatever spiTypes now holds. It must follow the createOptions call,
            // because the adapter copies the list when it is constructed. The rows stay bound to
            // the old pins until the spinner reports a selection.
            spiTypeSpinner.setAdapter(new EnumAdapter(spiTypes));
        }
    }

    /**
     * Builds the default tree, also used for GR5515_C1/C4: SPI with four pins, and QSPI0 and QSPI1
     * with six pins each. SPI CS may use any listed pad, while the other lines offer only fixed
     * pin and mux pairs.
     */
    private void createOptions_Balboa() {
        SpiType spiXip = new SpiType("SPI", 1);
        {
            // SPI CS
            SpiPin pin = new SpiPin(R.string.dfu_spi_cs);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            GpioType aon = GpioType.AON();
            GpioType msio = GpioType.MSIO();
            pin.types.add(normal);
            // CS offers NORMAL pins 0 to 31, AON 0 to 7 and MSIO 0 to 4, each with muxes 0 to 8.
            // GpioMux.getAll returns one shared list, so adding to the muxs of any of these Gpio
            // objects would change all of them.
            for (int i = 0; i < 32; i++) {
                Gpio gpio = Gpio.PIN(i);
                gpio.muxs = GpioMux.getAll();
                normal.gpios.add(gpio);
            }
            pin.types.add(aon);
            for (int i = 0; i < 8; i++) {
                Gpio gpio = Gpio.AON(i);
                gpio.muxs = GpioMux.getAll();
                aon.gpios.add(gpio);
            }
            pin.types.add(msio);
            for (int i = 0; i < 5; i++) {
                Gpio gpio = new Gpio("MSIO " + i, i);
                gpio.muxs = GpioMux.getAll();
                msio.gpios.add(gpio);
            }
        }
        {
            // SPI CLK
            SpiPin pin = new SpiPin(R.string.dfu_spi_clk);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            // Each entry is a pin with exactly one allowed mux, for example PIN 3 only with MUX 2,
            // so the mux selector shows a single item.
            normal.gpios.add(Gpio.PIN(3, 2));
            normal.gpios.add(Gpio.PIN(7, 4));
            normal.gpios.add(Gpio.PIN(12, 1));
            normal.gpios.add(Gpio.PIN(24, 0));
        }
        {
            // SPI MOSI
            SpiPin pin = new SpiPin(R.string.dfu_spi_mosi);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            normal.gpios.add(Gpio.PIN(4, 2));
            normal.gpios.add(Gpio.PIN(6, 4));
            normal.gpios.add(Gpio.PIN(13, 1));
            normal.gpios.add(Gpio.PIN(25, 0));
        }
        {
            // SPI MISO
            SpiPin pin = new SpiPin(R.string.dfu_spi_miso);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            // PIN 5 is given two allowed muxes, 2 and 4, so the user chooses between them. with()
            // runs the lambda at once on the new Gpio and returns that Gpio.
            normal.gpios.add(Gpio.PIN(5).with(gpio -> {
                gpio.muxs.add(GpioMux.MUX(2));
                gpio.muxs.add(GpioMux.MUX(4));
            }));
            normal.gpios.add(Gpio.PIN(14, 1));
            normal.gpios.add(Gpio.PIN(16, 0));
        }

        SpiType qspi0 = new SpiType("QSPI0", 2);
        {
            // QSPI0 CS
            qspi0.pins.add(new SpiPin(R.string.dfu_spi_cs).with(pin -> {
                // Nested with() calls build the whole pin in one expression. Here the CS pin gets
                // a single AON type that holds only AON 1 with MUX 5.
                pin.types.add(GpioType.AON().with(type -> type.gpios.add(Gpio.AON(1, 5))));
            }));
        }
        {
            // QSPI0 CLK
            qspi0.pins.add(new SpiPin(R.string.dfu_spi_clk).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(24, 5))));
            }));
        }
        {
            // QSPI0 IO0
            qspi0.pins.add(new SpiPin(R.string.dfu_spi_io0).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(25, 5))));
            }));
        }
        {
            // QSPI0 IO1
            qspi0.pins.add(new SpiPin(R.string.dfu_spi_io1).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(16, 5))));
            }));
        }
        {
            // QSPI0 IO2
            qspi0.pins.add(new SpiPin(R.string.dfu_spi_io2).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(17, 5))));
            }));
        }
        {
            // QSPI0 IO3
            qspi0.pins.add(new SpiPin(R.string.dfu_spi_io3).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(31, 5))));
            }));
        }

        // Each QSPI1 line offers a NORMAL pin, and CS through IO1 also offer an AON pin, each with
        // one mux. Switching the type selector moves between the two.
        SpiType qspi1 = new SpiType("QSPI1", 3);
        {
            // QSPI1 CS
            qspi1.pins.add(new SpiPin(R.string.dfu_spi_cs).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(15, 2))));
                pin.types.add(GpioType.AON().with(type -> type.gpios.add(Gpio.AON(2, 1))));
            }));
        }
        {
            // QSPI1 CLK
            qspi1.pins.add(new SpiPin(R.string.dfu_spi_clk).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(9, 2))));
                pin.types.add(GpioType.AON().with(type -> type.gpios.add(Gpio.AON(5, 1))));
            }));
        }
        {
            // QSPI1 IO0
            qspi1.pins.add(new SpiPin(R.string.dfu_spi_io0).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(8, 2))));
                pin.types.add(GpioType.AON().with(type -> type.gpios.add(Gpio.AON(3, 1))));
            }));
        }
        {
            // QSPI1 IO1
            qspi1.pins.add(new SpiPin(R.string.dfu_spi_io1).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(14, 2))));
                pin.types.add(GpioType.AON().with(type -> type.gpios.add(Gpio.AON(4, 1))));
            }));
        }
        {
            // QSPI1 IO2
            qspi1.pins.add(new SpiPin(R.string.dfu_spi_io2).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(13, 2))));
            }));
        }
        {
            // QSPI1 IO3
            qspi1.pins.add(new SpiPin(R.string.dfu_spi_io3).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(12, 2))));
            }));
        }

        // A new list is assigned so that an adapter built earlier from the old list is unaffected.
        // The order here sets spinner positions 0 to 2.
        spiTypes = new ArrayList<>();
        spiTypes.add(spiXip);
        spiTypes.add(qspi0);
        spiTypes.add(qspi1);
    }

    /**
     * Builds the tree for GR5526_B0 and GR5526_B1_B2: SPI with four pins, and QSPI0 to QSPI2 with
     * six pins each. Every QSPI line has a single NORMAL pin at MUX 0.
     */
    private void createOptions_Bali() {
        SpiType spiXip = new SpiType("SPI", 1);
        {
            // SPI CS
            SpiPin pin = new SpiPin(R.string.dfu_spi_cs);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            GpioType aon = GpioType.AON();
            GpioType msio = GpioType.MSIO();
            pin.types.add(normal);
            // CS offers NORMAL 0 to 33, AON 0 to 7 and MSIO 0 to 7, all sharing the full mux list
            // 0 to 8.
            for (int i = 0; i < 34; i++) {
                Gpio gpio = Gpio.PIN(i);
                gpio.muxs = GpioMux.getAll();
                normal.gpios.add(gpio);
            }
            pin.types.add(aon);
            for (int i = 0; i < 8; i++) {
                Gpio gpio = Gpio.AON(i);
                gpio.muxs = GpioMux.getAll();
                aon.gpios.add(gpio);
            }
            pin.types.add(msio);
            for (int i = 0; i < 8; i++) {
                Gpio gpio = new Gpio("MSIO " + i, i);
                gpio.muxs = GpioMux.getAll();
                msio.gpios.add(gpio);
            }
        }
        {
            // SPI CLK
            SpiPin pin = new SpiPin(R.string.dfu_spi_clk);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            // CLK, MOSI and MISO each list six pin and mux pairs. One pin can appear under two
            // lines: PIN 28 is a CLK choice with MUX 6 and a MISO choice with MUX 3.
            normal.gpios.add(Gpio.PIN(4, 1));
            normal.gpios.add(Gpio.PIN(15, 2));
            normal.gpios.add(Gpio.PIN(16, 3));
            normal.gpios.add(Gpio.PIN(21, 1));
            normal.gpios.add(Gpio.PIN(26, 3));
            normal.gpios.add(Gpio.PIN(28, 6));
        }
        {
            // SPI MOSI
            SpiPin pin = new SpiPin(R.string.dfu_spi_mosi);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            normal.gpios.add(Gpio.PIN(5, 1));
            normal.gpios.add(Gpio.PIN(14, 2));
            normal.gpios.add(Gpio.PIN(17, 3));
            normal.gpios.add(Gpio.PIN(22, 1));
            normal.gpios.add(Gpio.PIN(27, 3));
            normal.gpios.add(Gpio.PIN(29, 6));
        }
        {
            // SPI MISO
            SpiPin pin = new SpiPin(R.string.dfu_spi_miso);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            normal.gpios.add(Gpio.PIN(6, 1));
            normal.gpios.add(Gpio.PIN(13, 2));
            normal.gpios.add(Gpio.PIN(18, 3));
            normal.gpios.add(Gpio.PIN(23, 1));
            normal.gpios.add(Gpio.PIN(28, 3));
            normal.gpios.add(Gpio.PIN(30, 6));
        }


        // The QSPI modules get values 2, 3 and 4, which the OK handler turns into module indexes
        // 0, 1 and 2.
        SpiType qspi0 = new SpiType("QSPI0", 2);
        {
            // QSPI0 CS
            qspi0.pins.add(new SpiPin(R.string.dfu_spi_cs).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(26, 0))));
            }));
        }
        {
            // QSPI0 CLK
            qspi0.pins.add(new SpiPin(R.string.dfu_spi_clk).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(21, 0))));
            }));
        }
        {
            // QSPI0 IO0
            qspi0.pins.add(new SpiPin(R.string.dfu_spi_io0).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(22, 0))));
            }));
        }
        {
            // QSPI0 IO1
            qspi0.pins.add(new SpiPin(R.string.dfu_spi_io1).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(23, 0))));
            }));
        }
        {
            // QSPI0 IO2
            qspi0.pins.add(new SpiPin(R.string.dfu_spi_io2).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(24, 0))));
            }));
        }
        {
            // QSPI0 IO3
            qspi0.pins.add(new SpiPin(R.string.dfu_spi_io3).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(25, 0))));
            }));
        }

        SpiType qspi1 = new SpiType("QSPI1", 3);
        {
            // QSPI1 CS
            qspi1.pins.add(new SpiPin(R.string.dfu_spi_cs).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(10, 0))));
            }));
        }
        {
            // QSPI1 CLK
            qspi1.pins.add(new SpiPin(R.string.dfu_spi_clk).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(15, 0))));
            }));
        }
        {
            // QSPI1 IO0
            qspi1.pins.add(new SpiPin(R.string.dfu_spi_io0).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(14, 0))));
            }));
        }
        {
            // QSPI1 IO1
            qspi1.pins.add(new SpiPin(R.string.dfu_spi_io1).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(13, 0))));
            }));
        }
        {
            // QSPI1 IO2
            qspi1.pins.add(new SpiPin(R.string.dfu_spi_io2).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(12, 0))));
            }));
        }
        {
            // QSPI1 IO3
            qspi1.pins.add(new SpiPin(R.string.dfu_spi_io3).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(11, 0))));
            }));
        }

        SpiType qspi2 = new SpiType("QSPI2", 4);
        {
            // QSPI2 CS
            qspi2.pins.add(new SpiPin(R.string.dfu_spi_cs).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(27, 0))));
            }));
        }
        {
            // QSPI2 CLK
            qspi2.pins.add(new SpiPin(R.string.dfu_spi_clk).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(16, 0))));
            }));
        }
        {
            // QSPI2 IO0
            qspi2.pins.add(new SpiPin(R.string.dfu_spi_io0).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(17, 0))));
            }));
        }
        {
            // QSPI2 IO1
            qspi2.pins.add(new SpiPin(R.string.dfu_spi_io1).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(18, 0))));
            }));
        }
        {
            // QSPI2 IO2
            qspi2.pins.add(new SpiPin(R.string.dfu_spi_io2).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(19, 0))));
            }));
        }
        {
            // QSPI2 IO3
            qspi2.pins.add(new SpiPin(R.string.dfu_spi_io3).with(pin -> {
                pin.types.add(GpioType.NORMAL().with(type -> type.gpios.add(Gpio.PIN(20, 0))));
            }));
        }

        // Four entries here, so spinner positions 0 to 3.
        spiTypes = new ArrayList<>();
        spiTypes.add(spiXip);
        spiTypes.add(qspi0);
        spiTypes.add(qspi1);
        spiTypes.add(qspi2);
    }

    /**
     * Builds the tree for GR5525_A0. SPI CS can use NORMAL 0 to 33, AON 0 to 7 and MSIO 0 to 7,
     * and the other SPI lines have five fixed pairs each. QSPI0 to QSPI2 offer several pins per
     * line, and each Gpio is created separately with its own single mux.
     */
    private void createOptions_Balboa2() {
        SpiType spiXip = new SpiType("SPI", 1);
        {
            // SPI CS
            SpiPin pin = new SpiPin(R.string.dfu_spi_cs);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            GpioType aon = GpioType.AON();
            GpioType msio = GpioType.MSIO();
            pin.types.add(normal);
            for (int i = 0; i < 34; i++) {
                Gpio gpio = Gpio.PIN(i);
                gpio.muxs = GpioMux.getAll();
                normal.gpios.add(gpio);
            }
            pin.types.add(aon);
            for (int i = 0; i < 8; i++) {
                Gpio gpio = Gpio.AON(i);
                gpio.muxs = GpioMux.getAll();
                aon.gpios.add(gpio);
            }
            pin.types.add(msio);
            for (int i = 0; i < 8; i++) {
                Gpio gpio = new Gpio("MSIO " + i, i);
                gpio.muxs = GpioMux.getAll();
                msio.gpios.add(gpio);
            }
        }
        {
            // SPI CLK
            SpiPin pin = new SpiPin(R.string.dfu_spi_clk);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            normal.gpios.add(Gpio.PIN(3, 2));
            normal.gpios.add(Gpio.PIN(7, 4));
            normal.gpios.add(Gpio.PIN(12, 1));
            normal.gpios.add(Gpio.PIN(22, 5));
            normal.gpios.add(Gpio.PIN(24, 0));
        }
        {
            // SPI MOSI
            SpiPin pin = new SpiPin(R.string.dfu_spi_mosi);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            normal.gpios.add(Gpio.PIN(4, 2));
            normal.gpios.add(Gpio.PIN(6, 4));
            normal.gpios.add(Gpio.PIN(13, 1));
            normal.gpios.add(Gpio.PIN(23, 5));
            normal.gpios.add(Gpio.PIN(25, 0));
        }
        {
            // SPI MISO
            SpiPin pin = new SpiPin(R.string.dfu_spi_miso);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            // PIN 5 appears as two separate entries, one with MUX 2 and one with MUX 4, so each
            // shows as its own item in the gpio selector.
            normal.gpios.add(Gpio.PIN(5, 2));
            normal.gpios.add(Gpio.PIN(5, 4));
            normal.gpios.add(Gpio.PIN(14, 1));
            normal.gpios.add(Gpio.PIN(32, 5));
            normal.gpios.add(Gpio.PIN(16, 0));
        }

        SpiType qspi0 = new SpiType("QSPI0", 2);
        {
            // QSPI0 CS
            SpiPin pin = new SpiPin(R.string.dfu_spi_cs);
            qspi0.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            GpioType aon = GpioType.AON();
            pin.types.add(normal);
            // Gpio.PIN without a mux starts with an empty, unshared mux list, so the add on the
            // next line gives this entry exactly one mux.
            Gpio gpio = Gpio.PIN(15);
            gpio.muxs.add(GpioMux.MUX(0));
            normal.gpios.add(gpio);
            pin.types.add(aon);
            gpio = Gpio.AON(2);
            gpio.muxs.add(GpioMux.MUX(1));
            aon.gpios.add(gpio);
        }
        {
            // QSPI0 CLK
            SpiPin pin = new SpiPin(R.string.dfu_spi_clk);
            qspi0.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            GpioType aon = GpioType.AON();
            pin.types.add(normal);
            // List order within a type sets the order in the gpio selector. Index 0 is what a
            // freshly bound row shows, which here is PIN 18.
            Gpio gpio = Gpio.PIN(18);
            gpio.muxs.add(GpioMux.MUX(0));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(9);
            gpio.muxs.add(GpioMux.MUX(0));
            normal.gpios.add(gpio);

            pin.types.add(aon);
            gpio = Gpio.AON(5);
            gpio.muxs.add(GpioMux.MUX(1));
            aon.gpios.add(gpio);
        }
        {
            // QSPI0 IO0
            SpiPin pin = new SpiPin(R.string.dfu_spi_io0);
            qspi0.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            GpioType aon = GpioType.AON();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(8);
            gpio.muxs.add(GpioMux.MUX(0));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(19);
            gpio.muxs.add(GpioMux.MUX(0));
            normal.gpios.add(gpio);

            pin.types.add(aon);
            gpio = Gpio.AON(3);
            gpio.muxs.add(GpioMux.MUX(1));
            aon.gpios.add(gpio);
        }
        {
            // QSPI0 IO1
            SpiPin pin = new SpiPin(R.string.dfu_spi_io1);
            qspi0.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            GpioType aon = GpioType.AON();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(14);
            gpio.muxs.add(GpioMux.MUX(0));
            normal.gpios.add(gpio);

            pin.types.add(aon);
            gpio = Gpio.AON(4);
            gpio.muxs.add(GpioMux.MUX(1));
            aon.gpios.add(gpio);
        }
        {
            // QSPI0 IO2
            SpiPin pin = new SpiPin(R.string.dfu_spi_io2);
            qspi0.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            GpioType aon = GpioType.AON();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(13);
            gpio.muxs.add(GpioMux.MUX(0));
            normal.gpios.add(gpio);

            pin.types.add(aon);
            gpio = Gpio.AON(0);
            gpio.muxs.add(GpioMux.MUX(1));
            aon.gpios.add(gpio);
        }
        {
            // QSPI0 IO3
            SpiPin pin = new SpiPin(R.string.dfu_spi_io3);
            qspi0.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            GpioType aon = GpioType.AON();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(12);
            gpio.muxs.add(GpioMux.MUX(0));
            normal.gpios.add(gpio);

            pin.types.add(aon);
            gpio = Gpio.AON(1);
            gpio.muxs.add(GpioMux.MUX(1));
            aon.gpios.add(gpio);
        }

        // QSPI1 CS offers two NORMAL pins and one AON pin. The other QSPI1 lines are NORMAL only,
        // so their type selector has a single entry.
        SpiType qspi1 = new SpiType("QSPI1", 3);
        {
            // QSPI1 CS
            SpiPin pin = new SpiPin(R.string.dfu_spi_cs);
            qspi1.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            GpioType aon = GpioType.AON();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(15);
            gpio.muxs.add(GpioMux.MUX(2));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(21);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);

            pin.types.add(aon);
            gpio = Gpio.AON(1);
            gpio.muxs.add(GpioMux.MUX(5));
            aon.gpios.add(gpio);
        }
        {
            // QSPI1 CLK
            SpiPin pin = new SpiPin(R.string.dfu_spi_clk);
            qspi1.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(18);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(22);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(24);
            gpio.muxs.add(GpioMux.MUX(5));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(9);
            gpio.muxs.add(GpioMux.MUX(2));
            normal.gpios.add(gpio);
        }
        {
            // QSPI1 IO0
            SpiPin pin = new SpiPin(R.string.dfu_spi_io0);
            qspi1.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(20);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(25);
            gpio.muxs.add(GpioMux.MUX(5));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(8);
            gpio.muxs.add(GpioMux.MUX(2));
            normal.gpios.add(gpio);
        }
        {
            // QSPI1 IO1
            SpiPin pin = new SpiPin(R.string.dfu_spi_io1);
            qspi1.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(19);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(23);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(16);
            gpio.muxs.add(GpioMux.MUX(5));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(14);
            gpio.muxs.add(GpioMux.MUX(2));
            normal.gpios.add(gpio);
        }
        {
            // QSPI1 IO2
            SpiPin pin = new SpiPin(R.string.dfu_spi_io2);
            qspi1.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(32);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(10);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(17);
            gpio.muxs.add(GpioMux.MUX(5));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(13);
            gpio.muxs.add(GpioMux.MUX(2));
            normal.gpios.add(gpio);
        }
        {
            // QSPI1 IO3
            SpiPin pin = new SpiPin(R.string.dfu_spi_io3);
            qspi1.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(33);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(11);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(31);
            gpio.muxs.add(GpioMux.MUX(5));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(12);
            gpio.muxs.add(GpioMux.MUX(2));
            normal.gpios.add(gpio);
        }

        // QSPI2 follows the same pattern; only its CS line has an AON option.
        SpiType qspi2 = new SpiType("QSPI2", 4);
        {
            // QSPI2 CS
            SpiPin pin = new SpiPin(R.string.dfu_spi_cs);
            qspi2.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            GpioType aon = GpioType.AON();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(6);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(21);
            gpio.muxs.add(GpioMux.MUX(3));
            normal.gpios.add(gpio);

            pin.types.add(aon);
            gpio = Gpio.AON(7);
            gpio.muxs.add(GpioMux.MUX(7));
            aon.gpios.add(gpio);
        }
        {
            // QSPI2 CLK
            SpiPin pin = new SpiPin(R.string.dfu_spi_clk);
            qspi2.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(30);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(22);
            gpio.muxs.add(GpioMux.MUX(3));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(3);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
        }
        {
            // QSPI2 IO0
            SpiPin pin = new SpiPin(R.string.dfu_spi_io0);
            qspi2.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(4);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(20);
            gpio.muxs.add(GpioMux.MUX(3));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(26);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
        }
        {
            // QSPI2 IO1
            SpiPin pin = new SpiPin(R.string.dfu_spi_io1);
            qspi2.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(27);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(23);
            gpio.muxs.add(GpioMux.MUX(3));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(5);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
        }
        {
            // QSPI2 IO2
            SpiPin pin = new SpiPin(R.string.dfu_spi_io2);
            qspi2.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(2);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(32);
            gpio.muxs.add(GpioMux.MUX(3));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(28);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
        }
        {
            // QSPI2 IO3
            SpiPin pin = new SpiPin(R.string.dfu_spi_io3);
            qspi2.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            pin.types.add(normal);
            Gpio gpio = Gpio.PIN(29);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(33);
            gpio.muxs.add(GpioMux.MUX(3));
            normal.gpios.add(gpio);
            gpio = Gpio.PIN(7);
            gpio.muxs.add(GpioMux.MUX(7));
            normal.gpios.add(gpio);
        }

        // SPI plus three QSPI modules, at spinner positions 0 to 3.
        spiTypes = new ArrayList<>();
        spiTypes.add(spiXip);
        spiTypes.add(qspi0);
        spiTypes.add(qspi1);
        spiTypes.add(qspi2);
    }

    /**
     * Builds the tree for GR5332_A0, GR5332_B0 and GR5332_B0_1, which has only SPI. Each of the
     * four lines may use any NORMAL 0 to 13, AON 0 to 7 or MSIO 0 to 9 pin, and the line itself
     * fixes the mux.
     */
    private void createOptions_Cairo() {
        SpiType spiXip = new SpiType("SPI", 1);
        {
            // SPI CS
            SpiPin pin = new SpiPin(R.string.dfu_spi_cs);
            spiXip.pins.add(pin);
            GpioType normal = GpioType.NORMAL();
            GpioType aon = GpioType.AON();
            GpioType msio = GpioType.MSIO();
            pin.types.add(normal);
            for (int i = 0; i < 14; i++) {
                Gpio gpio = Gpio.PIN(i);
                // CS pins carry two muxes, 43 and 44, in a separate list per Gpio, so the mux
                // selector offers both.
                gpio.muxs.add(GpioMux.MUX(43));
                gpio.muxs.add(GpioMux.MUX(44));
                normal.gpios.add(gpio);
            }
            pin.types.add(aon);
            for (int i = 0; i < 8; i++) {
                Gpio gpio = Gpio.AON(i);
                gpio.muxs.add(GpioMux.MUX(43));
                gpio.muxs.add(GpioMux.MUX(44));
                aon.gpios.add(gpio);
            }
            pin.types.add(msio);
            for (int i = 0; i < 10; i++) {
                Gpio gpio = new Gpio("MSIO " + i, i);
                gpio.muxs.add(GpioMux.MUX(43));
                gpio.muxs.add(GpioMux.MUX(44));
                msio.gpios.add(gpio);
            }
        }
        {
            // SPI CLK
            SpiPin pin = new SpiPin(R.string.dfu_spi_clk);
            spiXip.pins.add(pin);
            GpioType normal_gpio = GpioType.NORMAL();
            GpioType aon_gpio = GpioType.AON();
            GpioType msio_gpio = GpioType.MSIO();
            pin.types.add(normal_gpio);
            for (int i = 0; i < 14; i++) {
                Gpio gpio = Gpio.PIN(i);
                // CLK allows only MUX 42 on every pin; in the blocks below, MOSI uses 46 and MISO
                // uses 45.
                gpio.muxs.add(GpioMux.MUX(42));
                normal_gpio.gpios.add(gpio);
            }
            pin.types.add(aon_gpio);
            for (int i = 0; i < 8; i++) {
                Gpio gpio = Gpio.AON(i);
                gpio.muxs.add(GpioMux.MUX(42));
                aon_gpio.gpios.add(gpio);
            }
            pin.types.add(msio_gpio);
            for (int i = 0; i < 10; i++) {
                Gpio gpio = new Gpio("MSIO " + i, i);
                gpio.muxs.add(GpioMux.MUX(42));
                msio_gpio.gpios.add(gpio);
            }
        }
        {
            // SPI MOSI
            SpiPin pin = new SpiPin(R.string.dfu_spi_mosi);
            spiXip.pins.add(pin);
            GpioType normal_gpio = GpioType.NORMAL();
            GpioType aon_gpio = GpioType.AON();
            GpioType msio_gpio = GpioType.MSIO();
            pin.types.add(normal_gpio);
            for (int i = 0; i < 14; i++) {
                Gpio gpio = Gpio.PIN(i);
                gpio.muxs.add(GpioMux.MUX(46));
                normal_gpio.gpios.add(gpio);
            }
            pin.types.add(aon_gpio);
            for (int i = 0; i < 8; i++) {
                Gpio gpio = Gpio.AON(i);
                gpio.muxs.add(GpioMux.MUX(46));
                aon_gpio.gpios.add(gpio);
            }
            pin.types.add(msio_gpio);
            for (int i = 0; i < 10; i++) {
                Gpio gpio = new Gpio("MSIO " + i, i);
                gpio.muxs.add(GpioMux.MUX(46));
                msio_gpio.gpios.add(gpio);
            }
        }

        {
            // SPI MISO
            SpiPin pin = new SpiPin(R.string.dfu_spi_miso);
            spiXip.pins.add(pin);
            GpioType normal_gpio = GpioType.NORMAL();
            GpioType aon_gpio = GpioType.AON();
            GpioType msio_gpio = GpioType.MSIO();
            pin.types.add(normal_gpio);
            for (int i = 0; i < 14; i++) {
                Gpio gpio = Gpio.PIN(i);
                gpio.muxs.add(GpioMux.MUX(45));
                normal_gpio.gpios.add(gpio);
            }
            pin.types.add(aon_gpio);
            for (int i = 0; i < 8; i++) {
                Gpio gpio = Gpio.AON(i);
                gpio.muxs.add(GpioMux.MUX(45));
                aon_gpio.gpios.add(gpio);
            }
            pin.types.add(msio_gpio);
            for (int i = 0; i < 10; i++) {
                Gpio gpio = new Gpio("MSIO " + i, i);
                gpio.muxs.add(GpioMux.MUX(45));
                msio_gpio.gpios.add(gpio);
            }
        }
        // The list has one entry, so the spinner offers only SPI and the QSPI branch of the OK
        // handler is never taken for these chips.
        spiTypes = new ArrayList<>();
        spiTypes.add(spiXip);
    }

    /**
     * Shows the single AlertDialog built in the constructor; every call reuses that same dialog
     * and view.
     */
    public void show() {
        dialog.show();
    }

    /**
     * Returns the live object that the OK handler writes into, so it reflects the most recent OK
     * press.
     */
    public XConfigExtFlash getExtFlashConfig() {
        return extFlashConfig;
    }

    /**
     * Top level of the tree: an interface choice whose value is 1 for SPI and 2 upward for QSPI
     * modules. It holds its pins in row order.
     */
    private static class SpiType extends PinOption {
        ArrayList<SpiPin> pins = new ArrayList<>(6);

        public SpiType(int nameResId, int value) {
            super(nameResId, value);
        }

        public SpiType(String name, int value) {
            super(name, value);
        }

        /**
         * Runs the binder on this object right away and returns the object, so building can chain
         * inside one expression. SpiPin, GpioType and Gpio use the same pattern.
         */
        public SpiType with(Binder binder) {
            binder.with(this);
            return this;
        }

        public interface Binder {
            void with(SpiType this_);
        }
    }

    /**
     * Represents one signal line of an interface. Its value identifies the line to the OK handler,
     * and its types list holds the pad kinds the line may use.
     */
    private static class SpiPin extends PinOption {
        ArrayList<GpioType> types = new ArrayList<>(3);

        /**
         * Uses the name resource id as the value too. The OK handler compares this value with
         * R.string ids to find the pin index.
         */
        public SpiPin(int nameResId) {
            super(nameResId, nameResId);
        }

        public SpiPin(int nameResId, int value) {
            super(nameResId, value);
        }

        public SpiPin(String name, int value) {
            super(name, value);
        }

        public SpiPin with(Binder binder) {
            binder.with(this);
            return this;
        }

        public interface Binder {
            void with(SpiPin this_);
        }
    }

    /**
     * Represents a pad kind holding the selectable pins. Its value (0, 1 or 2) is what the OK
     * handler encodes.
     */
    private static class GpioType extends PinOption {
        ArrayList<Gpio> gpios = new ArrayList<>(32);

        public GpioType(int nameResId, int value) {
            super(nameResId, value);
        }

        public GpioType(String name, int value) {
            super(name, value);
        }

        /**
         * Each factory returns a new instance, so every pin owns its own gpio list: NORMAL is 0,
         * AON is 1, MSIO is 2.
         */
        public static GpioType NORMAL() {
            return new GpioType("NORMAL", 0);
        }

        public static GpioType AON() {
            return new GpioType("AON", 1);
        }

        public static GpioType MSIO() {
            return new GpioType("MSIO", 2);
        }

        public GpioType with(Binder binder) {
            binder.with(this);
            return this;
        }

        public interface Binder {
            void with(GpioType this_);
        }
    }

    /**
     * Represents a selectable pin. Its value is the pin number within its pad kind, so NORMAL 3
     * and AON 3 both have value 3 and differ only in which GpioType holds them.
     */
    private static class Gpio extends PinOption {
        /**
         * Cache that getAll fills on first use. It is static, so every dialog instance shares it.
         */
        private static final ArrayList<Gpio> all = new ArrayList<>(34);

        /**
         * Starts empty and belongs to this Gpio, unless it is replaced with the shared list from
         * GpioMux.getAll.
         */
        ArrayList<GpioMux> muxs = new ArrayList<>(9);

        public Gpio(int nameResId, int value) {
            super(nameResId, value);
        }

        public Gpio(String name, int value) {
            super(name, value);
        }

        /**
         * Fills the cache once with PIN 0 to 33, each using the shared full mux list. Every call
         * returns that same cached list itself, not a copy.
         */
        public static ArrayList<Gpio> getAll() {
            if (all.isEmpty()) {
                for (int i = 0; i < 34; i++) {
                    Gpio gpio = Gpio.PIN(i);
                    gpio.muxs = GpioMux.getAll();
                    all.add(gpio);
                }
            }
            return all;
        }

        /**
         * The name is "PIN " followed by the number, the value is the number, and no mux is added
         * yet.
         */
        public static Gpio PIN(int num) {
            return new Gpio("PIN " + num, num);
        }

        /**
         * Shortcut for a pin with exactly one allowed mux: PIN(24, 5) gives PIN 24 with only MUX
         * 5.
         */
        public static Gpio PIN(int pin_num, int mux_num) {
            Gpio gpio = PIN(pin_num);
            gpio.muxs.add(GpioMux.MUX(mux_num));
            return gpio;
        }

        /**
         * Same naming scheme for AON pads: AON(1, 5) gives "AON 1" with value 1 and only MUX 5.
         */
        public static Gpio AON(int num) {
            return new Gpio("AON " + num, num);
        }

        public static Gpio AON(int pin_num, int mux_num) {
            Gpio gpio = AON(pin_num);
            gpio.muxs.add(GpioMux.MUX(mux_num));
            return gpio;
        }

        public Gpio with(Binder binder) {
            binder.with(this);
            return this;
        }

        public interface Binder {
            void with(Gpio this_);
        }
    }

    /**
     * Represents a mux choice; its value is the mux number passed to the config.
     */
    private static class GpioMux extends PinOption {
        private static final ArrayList<GpioMux> all = new ArrayList<>(8);

        public GpioMux(int nameResId, int value) {
            super(nameResId, value);
        }

        public GpioMux(String name, int value) {
            super(name, value);
        }

        /**
         * Builds MUX 0 to 8 on the first call and returns the same static list afterwards. Every
         * Gpio given this list shares it, across trees and across dialog instances.
         */
        public static ArrayList<GpioMux> getAll() {
            if (all.isEmpty()) {
                for (int i = 0; i < 9; i++) {
                    all.add(GpioMux.MUX(i));
                }
            }
            return all;
        }

        /**
         * Each call creates a new object, so equal mux numbers in different Gpios are distinct
         * instances.
         */
        public static GpioMux MUX(int num) {
            return new GpioMux("MUX " + num, num);
        }
    }

    /**
     * Common base for all options: a name given either as a string resource id or as a literal
     * string, plus the int value the config receives.
     */
    private static class PinOption {
        int nameResId;
        int value;
        String name;

        public PinOption(int nameResId, int value) {
            this.nameResId = nameResId;
            this.value = value;
        }

        public PinOption(String name, int value) {
            this.name = name;
            this.value = value;
        }

        /**
         * A literal name is returned at once. A resource name is looked up once and cached in
         * name. With no Context, the id is returned as decimal text and nothing is cached, so a
         * later call with a Context still resolves it.
         */
        public String getName(Context ctx) {
            if (name == null) {
                if (ctx == null) {
                    return String.valueOf(nameResId);
                }
                name = ctx.getString(nameResId);
            }
            return name;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * A SpinnerAdapter that is itself an ArrayList of options. It copies the given list once and
     * ignores data-set observers, so later edits to it or to the source list never reach the
     * spinner; the dialog swaps in a new adapter instead.
     */
    public static class EnumAdapter extends ArrayList<PinOption> implements SpinnerAdapter {
        public EnumAdapter() {
        }

        /**
         * A null list gives an empty adapter.
         */
        public EnumAdapter(ArrayList<? extends PinOption> values) {
            if (values != null) {
                addAll(values);
            }
        }

        /**
         * No observers are stored, so no change notification is ever sent.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        @Override
        public int getCount() {
            return size();
        }

        @Override
        public Object getItem(int position) {
            return get(position);
        }

        /**
         * Uses the option value as the item id, so QSPI1 has id 3. Positions outside the list give
         * -1.
         */
        @Override
        public long getItemId(int position) {
            if (position >= 0 && position < size()) {
                return get(position).getValue();
            } else {
                return -1L;
            }
        }

        /**
         * Ids come from fixed option values, which relies on values being unique within one list;
         * this holds for each spiTypes list built here.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * The closed spinner and the drop-down list use the same plain TextView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context ctx = parent.getContext();
            // A new TextView gets 6 dp of padding scaled by screen density, so a density of 2
            // gives 6 * 2.0 = 12 px. Recycled views keep the padding they already have.
            if (convertView == null) {
                TextView tv = new TextView(ctx);
                convertView = tv;
                int padding = (int) (ctx.getResources().getDisplayMetrics().density * 6);
                tv.setPadding(padding, padding, padding, padding);

            }
            TextView tv = (TextView) convertView;
            tv.setText(get(position).getName(ctx));
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    /**
     * Controls one pin row. It holds the bound SpiPin, the three selector TextViews and the chosen
     * positions, and updateView resolves those positions into options.
     */
    private static class PinCfgHolder {
        /**
         * Null while the row is hidden; the OK handler skips any row where it is null.
         */
        private SpiPin pin;
        private TextView nameTv;
        private TextView pinTypeTv;
        private TextView pinGpioTv;
        private TextView pinMuxTv;
        private View row;
        /**
         * Resolved from the positions by updateView. It is null when the matching list is empty,
         * and after bindSpiPin until updateView runs.
         */
        private GpioType selectedType;
        private Gpio selectedGpio;
        private GpioMux selectedMux;
        /**
         * Indexes into pin.types, into the chosen type's gpios and into the chosen gpio's muxs.
         * After a higher level changes they can point past the end, and updateView then clamps
         * them to 0.
         */
        private int selectedTypePos;
        private int selectedGpioPos;
        private int selectedMuxPos;

        /**
         * Must be called once before bindSpiPin or updateView, since both use the views found
         * here. Returns this so construction and attach chain in one line.
         */
        public PinCfgHolder attach(int nameResId, View row) {
            this.row = row;
            nameTv = row.findViewById(R.id.dfu_dlg_cfg_ext_flash_pin_name_tv);
            nameTv.setText(nameResId);
            pinTypeTv = row.findViewById(R.id.dfu_dlg_cfg_ext_flash_pin_type_spinner);
            pinGpioTv = row.findViewById(R.id.dfu_dlg_cfg_ext_flash_pin_gpio_spinner);
            pinMuxTv = row.findViewById(R.id.dfu_dlg_cfg_ext_flash_pin_mux_spinner);
            // Each selector first refreshes the row to clamp stale positions, then opens a list of
            // the current level's options. A pick stores its index and refreshes the row again.
            pinTypeTv.setOnClickListener(v -> {
                updateView();
                new EasySelectDialog<>(v.getContext())
                        .setItemList(pin.types)
                        .setConverter((index, item, sb, tmp) -> sb.append(item.getName(pinTypeTv.getContext())))
                        .setListener((index, item) -> {
                            // Only the type position changes here; the gpio and mux positions are
                            // kept while still in range. For example, gpio position 5 under NORMAL
                            // becomes AON 5 after switching to AON, while position 20 falls back
                            // to AON 0.
                            selectedTypePos = index;
                            updateView();
                        })
                        .show();
            });
            pinGpioTv.setOnClickListener(v -> {
                updateView();
                // The gpio list is read at click time using selectedTypePos, which the updateView
                // just before has already clamped into range.
                new EasySelectDialog<>(v.getContext())
                        .setItemList(pin.types.get(selectedTypePos).gpios)
                        .setConverter((index, item, sb, tmp) -> sb.append(item.getName(pinGpioTv.getContext())))
                        .setListener((index, item) -> {
                            selectedGpioPos = index;
                            updateView();
                        })
                        .show();
            });
            pinMuxTv.setOnClickListener(v -> {
                updateView();
                // The mux list is likewise taken from the clamped type and gpio positions.
                new EasySelectDialog<>(v.getContext())
                        .setItemList(pin.types.get(selectedTypePos).gpios.get(selectedGpioPos).muxs)
                        .setConverter((index, item, sb, tmp) -> sb.append(item.getName(pinMuxTv.getContext())))
                        .setListener((index, item) -> {
                            selectedMuxPos = index;
                            updateView();
                        })
                        .show();
            });
            return this;
        }

        /**
         * Binds a new pin and resets every position to 0, so a rebound row starts on the first
         * type, gpio and mux.
         */
        public void bindSpiPin(SpiPin pin) {
            this.pin = pin;
            selectedTypePos = 0;
            selectedGpioPos = 0;
            selectedMuxPos = 0;
            selectedType = null;
            selectedGpio = null;
            selectedMux = null;
            // Unbinding returns before updateView, which needs a pin. The row's texts keep their
            // old values, and the caller hides the row.
            if (pin == null) {
                return;
            }
            updateView();
        }

        /**
         * Uses GONE rather than INVISIBLE, so hidden rows take no space in the dialog.
         */
        public void setVisible(boolean visible) {
            row.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public boolean getVisible() {
            return row.getVisibility() == View.VISIBLE;
        }

        /**
         * Requires a bound pin. Walks type, gpio and mux in turn, clamping each position to 0 when
         * out of range and writing the chosen name into its TextView. When a level's list is
         * empty, that level and every level below stay null and their positions go to 0.
         */
        public void updateView() {
            Context ctx = nameTv.getContext();
            // Replaces the label set in attach with the bound pin's own name.
            nameTv.setText(pin.getName(ctx));
            selectedType = null;
            selectedGpio = null;
            selectedMux = null;
            if (pin.types.size() > 0) {
                if (selectedTypePos >= pin.types.size()) {
                    selectedTypePos = 0;
                }
                selectedType = pin.types.get(selectedTypePos);
                pinTypeTv.setText(selectedType.getName(ctx));
                if (selectedType.gpios.size() > 0) {
                    if (selectedGpioPos >= selectedType.gpios.size()) {
                        selectedGpioPos = 0;
                    }
                    selectedGpio = selectedType.gpios.get(selectedGpioPos);
                    pinGpioTv.setText(selectedGpio.getName(ctx));
                    if (selectedGpio.muxs.size() > 0) {
                        if (selectedMuxPos >= selectedGpio.muxs.size()) {
                            selectedMuxPos = 0;
                        }
                        selectedMux = selectedGpio.muxs.get(selectedMuxPos);
                        pinMuxTv.setText(selectedMux.getName(ctx));
                    } else {
                        selectedMuxPos = 0;
                    }
                } else {
                    selectedGpioPos = 0;
                    selectedMuxPos = 0;
                }
            } else {
                selectedTypePos = 0;
                selectedGpioPos = 0;
                selectedMuxPos = 0;
            }
        }

        /**
         * Each getter returns 0 when nothing is selected at its level, so an empty mux list would
         * put mux 0 into the config.
         */
        public int getSelectedTypeValue() {
            if (selectedType != null) {
                return selectedType.getValue();
            }
            return 0;
        }

        public int getSelectedGpioValue() {
            if (selectedGpio != null) {
                return selectedGpio.getValue();
            }
            return 0;
        }

        public int getSelectedMuxValue() {
            if (selectedMux != null) {
                return selectedMux.getValue();
            }
            return 0;
        }
    }
}
