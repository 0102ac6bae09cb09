/*
 * Enumerates the known chips, each tying an integer SvnNumber and a display name to the
 * MemoryLayout holding its boot-info and image-list banks; the two GR5515 entries use GR551x and
 * every other entry uses GR552x.
 */
package com.ralmetro.ble.gr.libdfu.define;

public enum ChipType {
    GR5515_C1(0x1ea8, "Balboa_C1", MemoryLayout.GR551x),
    GR5515_C4(0x0B88, "Balboa_C4", MemoryLayout.GR551x),
    GR5525_A0(0xCA0F33C7, "Balboa2_A0", MemoryLayout.GR552x),
    GR5526_B0(0xF83A64D9, "Bali_B0", MemoryLayout.GR552x),
    GR5526_B1_B2(0x691e2a4b, "Bali_B1_B2", MemoryLayout.GR552x),
    GR5332_A0(0x39765147, "Cairo_A0", MemoryLayout.GR552x),
    GR5332_B0(0x39765148, "Cairo_B0", MemoryLayout.GR552x),
    GR5332_B0_1(0x00354083, "Cairo_B0_1", MemoryLayout.GR552x),
    /**
     * UNKNOWN_CHIP is the only entry with SvnNumber 0.
     */
    UNKNOWN_CHIP(0, "UnknownChip", MemoryLayout.GR552x),
    ;

    public final int SvnNumber;
    public final String ChipName;
    public final MemoryLayout MemLayout;

    ChipType(int svn, String name, MemoryLayout layout) {
        this.SvnNumber = svn;
        this.ChipName = name;
        this.MemLayout = layout;
    }
}
