/*
 * Holds, per chip family, the address and size of two memory banks, BOOT_INFO and IMG_LIST, and
 * each ChipType points to one of these layouts.
 */
package com.ralmetro.ble.gr.libdfu.define;

public enum MemoryLayout {
    /**
     * Both layouts use the same sizes, 0x18 and 0x190, with IMG_LIST starting 0x40 past BOOT_INFO;
     * only the base address differs.
     */
    GR551x(new Bank(0x1000000, 0x18), new Bank(0x1000040, 0x190)),
    GR552x(new Bank(0x200000, 0x18), new Bank(0x200040, 0x190)),
    ;

    /**
     * Represent a memory bank
     */
    public static class Bank {
        public final int address;
        public final int size;

        Bank(int address, int size) {
            this.address = address;
            this.size = size;
        }

    }

    /**
     * boot information
     */
    public final Bank BOOT_INFO;

    /**
     * image information array
     */
    public final Bank IMG_LIST;


    MemoryLayout(Bank BootInfoBank, Bank SecondaryXipImageBank) {
        BOOT_INFO = BootInfoBank;
        IMG_LIST = SecondaryXipImageBank;
    }
}
