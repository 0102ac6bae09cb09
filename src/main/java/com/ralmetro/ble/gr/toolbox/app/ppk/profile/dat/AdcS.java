/*
 * Holds one decoded ADC sample frame. The range and the noise flag come from the constructor.
 * deserialize fills the two padding bytes and the sample values from the frame payload. The raw
 * bytes are attached separately through setRawData.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk.profile.dat;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;

public class AdcS implements IFrameSdu4Rx
{
    private int range;
    private boolean noiseData;
    private int[] values;
    private int firstPadding;
    private int lastPadding;
    private byte[] rawData;

    public AdcS(int range, boolean noiseData)
    {
        this.range = range;
        this.noiseData = noiseData;
    }

    @Override
    public void deserialize(HexReader sdu)
    {
        firstPadding = sdu.get(1);
        lastPadding = sdu.get(1);
        // Each sample takes two bytes, so an odd byte left after the two padding bytes is never
        // read. For example, 9 remaining bytes give 4 values and 1 byte is left over.
        values = new int[sdu.getRemainSize() / 2];
        for (int i = 0; i < values.length; ++i)
        {
            values[i] = sdu.get(2);
        }
    }

    public int getRange()
    {
        return range;
    }

    public boolean isNoiseData()
    {
        return noiseData;
    }

    /**
     * Before deserialize runs, this returns an empty array rather than null.
     */
    public int[] getValues()
    {
        return values == null ? new int[0] : values;
    }

    public int getFirstPadding()
    {
        return firstPadding;
    }

    public int getLastPadding()
    {
        return lastPadding;
    }

    public byte[] getRawData()
    {
        return rawData;
    }

    public void setRawData(byte[] rawData)
    {
        this.rawData = rawData;
    }
}
