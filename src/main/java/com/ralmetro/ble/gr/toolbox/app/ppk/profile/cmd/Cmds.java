/*
 * Defines the frame type codes of the command channel and the payload classes that CmdFrameHandler
 * decodes from received frames or encodes into sent ones. Receive-side classes read fixed-size
 * fields in order from a HexReader and keep the scaled or sign-extended results. Send-side classes
 * report a fixed payload size and must write exactly that many bytes. Many codes, such as start,
 * stop and the get and set requests, have no payload class in this file.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk.profile.cmd;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

public class Cmds {
    public static final int TYPE_ADC_S = 0x00;
    public static final int TYPE_ADC_P = 0x01;
    public static final int TYPE_ACK = 0x02;
    public static final int TYPE_POTENTIOMETER = 0x03;
    public static final int TYPE_RESISTANCE = 0x04;
    public static final int TYPE_TIME_INTERVAL = 0x05;
    public static final int TYPE_RESISTANCE_CALIBRATION = 0x06;
    public static final int TYPE_ZERO_CALIBRATION = 0x07;
    public static final int TYPE_ADC_SLOPE = 0x08;
    public static final int TYPE_START = 0x10;
    public static final int TYPE_STOP = 0x11;
    /**
     * The parser matches this value and decodes it as Empty, a frame with no content.
     */
    public static final int TYPE_BUFFER_OVERFLOW = 0x3E;

    public static final int TYPE_SET_DEFAULT_POTENTIOMETER = 0x12;
    public static final int TYPE_SET_CURRENT_POTENTIOMETER = 0x13;
    public static final int TYPE_GET_DEFAULT_POTENTIOMETER = 0x16;
    public static final int TYPE_GET_CURRENT_POTENTIOMETER = 0x17;

    public static final int TYPE_SET_DEFAULT_RESISTANCE = 0x14;
    public static final int TYPE_SET_CURRENT_RESISTANCE = 0x15;
    public static final int TYPE_GET_DEFAULT_RESISTANCE = 0x18;
    public static final int TYPE_GET_CURRENT_RESISTANCE = 0x19;

    public static final int TYPE_CALIBRATE_RESISTANCE = 0x1B;
    public static final int TYPE_CALIBRATE_ZERO = 0x1C;
    public static final int TYPE_GET_TIME_INTERVAL = 0x1A;

    public static final int TYPE_SET_DEFAULT_CALIBRATION = 0x1D;
    public static final int TYPE_SET_CURRENT_CALIBRATION = 0x1E;
    public static final int TYPE_GET_DEFAULT_CALIBRATION = 0x1F;
    public static final int TYPE_GET_CURRENT_CALIBRATION = 0x20;

    public static final int TYPE_OPEN_POWER_SUPPLY = 0x21;
    public static final int TYPE_CLOSE_POWER_SUPPLY = 0x22;
    public static final int TYPE_RESET_STATE = 0x23;

    public static final int TYPE_GET_ADC_SLOPE = 0x24;
    public static final int TYPE_CONFIG_SAMPLING_FREQUENCY = 0x27;
    public static final int TYPE_TEST_CURRENT_MODE = 0x2A;

    // 0x03
    public static class Potentiometer implements IFrameSdu4Rx {
        private float maxI;
        private float minI;
        private float outV;

        @Override
        public void deserialize(HexReader sdu) {
            // The reader's endian flag is set before reading, and the three values are then read
            // in order as 4-byte fields.
            sdu.setEndian(true);

            // Each value is sent in hundredths, so a raw 1234 becomes 12.34.
            maxI = sdu.get(4) / 100.0f;
            minI = sdu.get(4) / 100.0f;
            outV = sdu.get(4) / 100.0f;
        }

        public float getMaxI() {
            return maxI;
        }

        public float getMinI() {
            return minI;
        }

        public float getOutV() {
            return outV;
        }
    }

    // 0x04 0x06
    public static class Resistance implements IFrameSdu4Rx {
        private float r1Value;
        private float r2Value;
        private float r3Value;

        @Override
        public void deserialize(HexReader sdu) {
            sdu.setEndian(true);
            // Resistances are sent in ten-thousandths, so a raw 15000 becomes 1.5.
            r1Value = sdu.get(4) / 10000.0f;
            r2Value = sdu.get(4) / 10000.0f;
            r3Value = sdu.get(4) / 10000.0f;
        }

        public float getR1Value() {
            return r1Value;
        }

        public float getR2Value() {
            return r2Value;
        }

        public float getR3Value() {
            return r3Value;
        }
    }

    // 0x01
    public static class AdcP implements IFrameSdu4Rx {
        private int value;

        @Override
        public void deserialize(HexReader sdu) {
            // The endian flag is not set here, so this 2-byte field is read with whatever setting
            // the reader already has.
            value = sdu.get(2);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Serves as the payload of the buffer overflow frame, and as a zero-length payload when
     * sending, since both sides read and write nothing.
     */
    public static class Empty implements IFrameSdu4Tx, IFrameSdu4Rx {
        @Override
        public void serialize(HexBuilder sdu) {
        }

        @Override
        public int getSduSize() {
            return 0;
        }

        @Override
        public void deserialize(HexReader sdu) {
        }
    }

    // 0x02
    public static class Ack implements IFrameSdu4Rx {
        @Override
        public void deserialize(HexReader sdu) {
        }
    }

    public static class SamplingFrequency implements IFrameSdu4Tx {
        public static final int FREQ_8K3 = 0x01;
        public static final int FREQ_16K6 = 0x02;
        public static final int FREQ_33K3 = 0x04;
        public static final int FREQ_66K6 = 0x08;

        /**
         * Defaults to the FREQ_66K6 code unless setFreq is called. The codes are single bits, and
         * any value is sent as one byte without checking.
         */
        private int freq = FREQ_66K6;

        public void setFreq(int freq) {
            this.freq = freq;
        }

        @Override
        public void serialize(HexBuilder sdu) {
            sdu.put(freq, 1);
        }

        @Override
        public int getSduSize() {
            return 1;
        }
    }

    public static class TestCurrentMode implements IFrameSdu4Tx {
        public static final int MODE_CLOSE = 0;
        public static final int MODE_RANGE_1 = 1;
        public static final int MODE_RANGE_2 = 2;
        public static final int MODE_RANGE_3 = 3;

        private int range;
        private int start;
        private int stop;
        private int step;
        private int div;

        public TestCurrentMode setMode(int range) {
            this.range = range;
            return this;
        }

        /**
         * The parameters arrive as start, stop, div, step, but serialize writes step before div,
         * so the order on the wire is range, start, stop, step, div.
         */
        public TestCurrentMode setParam(int start, int stop, int div, int step) {
            this.start = start;
            this.stop = stop;
            this.step = step;
            this.div = div;
            return this;
        }

        @Override
        public void serialize(HexBuilder sdu) {
            sdu.put(range, 1);
            sdu.put(start, 2);
            sdu.put(stop, 2);
            sdu.put(step, 2);
            sdu.put(div, 2);
        }

        @Override
        public int getSduSize() {
            // One byte for the range plus four 2-byte fields gives 9 bytes in total, matching
            // serialize.
            return 1 + 2 * 4;
        }
    }

    // 0x05
    public static class TimeInterval implements IFrameSdu4Rx {
        private int value;

        @Override
        public void deserialize(HexReader sdu) {
            value = sdu.get(2);
        }

        public int getValue() {
            return value;
        }
    }

    // 0x07
    public static class ZeroOffset implements IFrameSdu4Rx {
        private int value;

        @Override
        public void deserialize(HexReader sdu) {
            // The value arrives as a 16-bit field. Setting the upper 16 bits when bit 15 is set
            // sign-extends it, so a raw 0xFFFE becomes -2.
            int v = sdu.get(2);
            value = v;
            if ((v & 0x8000) != 0) {
                value |= 0xFFFF << 16;
            }
        }

        public int getValue() {
            return value;
        }
    }

    // 0x08
    public static class AdcSlope implements IFrameSdu4Rx {
        private int range;
        private int adcP;
        private int adcS;

        /**
         * The range is not in the payload; CmdFrameHandler derives it from the top two bits of the
         * frame type and passes it in here.
         */
        public AdcSlope(int range) {
            this.range = range;
        }

        @Override
        public void deserialize(HexReader sdu) {
            // adcP comes before adcS in the payload, two bytes each, and, unlike in Potentiometer
            // and Resistance, the reader's endian flag is not set here.
            adcP = sdu.get(2);
            adcS = sdu.get(2);
        }

        public int getRange() {
            return range;
        }

        public int getAdcP() {
            return adcP;
        }

        public int getAdcS() {
            return adcS;
        }
    }
}
