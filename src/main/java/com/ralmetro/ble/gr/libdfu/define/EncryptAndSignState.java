/*
 * Names the three encrypt/sign modes, each carrying an integer value of 0, 1 or 2.
 */
package com.ralmetro.ble.gr.libdfu.define;

public enum EncryptAndSignState {
    None(0),
    SIGN_ONLY(1),
    ENCRYPT_AND_SIGN_STATE(2);

    public final int value;

    EncryptAndSignState(int value) {
        this.value = value;
    }
}
