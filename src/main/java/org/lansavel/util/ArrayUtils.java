/*
 * Static helpers for byte-to-hex and 16-bit PCM conversions, and for averaging, scaling and mixing
 * short sample arrays. Each method locks its own static monitor object. All but the hex conversion
 * are also synchronized on the class, so those run one at a time.
 */
package org.lansavel.util;

/**
 * General array utilities.
 * 
 */
public class ArrayUtils {
    private static final String HEX_CHARS = "0123456789ABCDEF";

    /**
     * There is one lock object per method, and new Integer gives a distinct instance for each
     * rather than a shared cached one.
     */
    private static Integer mWaitObj1 = new Integer(1);
    private static Integer mWaitObj2 = new Integer(1);
    private static Integer mWaitObj3 = new Integer(1);
    private static Integer mWaitObj4 = new Integer(1);
    private static Integer mWaitObj5 = new Integer(1);
    private static Integer mWaitObj6 = new Integer(1);

    public static String convertByteArrayToHexString(byte[] raw) {
        synchronized (mWaitObj1) {
            StringBuilder hex = new StringBuilder(2 * raw.length);
            for (byte b : raw) {
                // Writes the high nibble then the low nibble in uppercase; for example byte -1
                // (0xFF) gives 0xF0>>4=15 and 15, so "FF".
                hex.append(HEX_CHARS.charAt((b & 0xF0) >> 4)).append(HEX_CHARS.charAt((b & 0x0F)));
            }
            return hex.toString();
        }
    }

    public static synchronized void convertShortArrayToByteArray(short[] inputShort, int inputOffset, byte[] outputByte,
            int outputOffset, int shortLength) {
        synchronized (mWaitObj2) {
            // Checks only that each range ends inside its array; the output needs two bytes per
            // short.
            if (inputOffset + shortLength > inputShort.length) {
                throw new IndexOutOfBoundsException("Bad length values!");
            }
            if (outputOffset + (shortLength * 2) > outputByte.length) {
                throw new IndexOutOfBoundsException("Bad offset values!");
            }

            for (int i = 0; i < shortLength; i++) {
                short value = inputShort[inputOffset + i];
                // Little-endian order: 0x1234 is written as 0x34, then 0x12.
                outputByte[i * 2 + outputOffset] = (byte) (value & 0xFF);
                outputByte[i * 2 + outputOffset + 1] = (byte) (value >>> 8);
            }
        }
    }

    public static synchronized void convertByteArrayToShortArray(byte[] inputByte, int inputOffset, short[] outputShort,
            int outputOffset, int shortLength) {
        synchronized (mWaitObj3) {
            if (outputOffset + shortLength > outputShort.length) {
                throw new IndexOutOfBoundsException("Bad length values! shortOffset:" + outputOffset + " shortLength:"
                        + shortLength + " shortArray.length:" + outputShort.length);
            }
            if (inputOffset + (shortLength * 2) > inputByte.length) {
                throw new IndexOutOfBoundsException("Bad offset values! byteOffset:" + inputOffset
                        + " shortLength * 2:" + (shortLength * 2) + " byteArray.length:" + inputByte.length);
            }

            for (int i = 0; i < shortLength; i++) {
                // The low byte is masked to 0..255 and the high byte keeps its sign, so the bytes
                // 0x34, 0xFF give (short)0xFF34 = -204.
                outputShort[outputOffset + i] = (short) ((inputByte[i * 2 + inputOffset] & 0xFF) | (inputByte[i * 2
                        + inputOffset + 1] << 8));
            }
        }
    }

    public static synchronized short arrayAbsAverage(short[] array) {
        synchronized (mWaitObj4) {
            int average = 0;
            for (short value : array) {
                average += Math.abs(value);
            }
            // Integer mean of the absolute values; an empty array throws ArithmeticException from
            // the division by zero.
            return (short) (average / array.length);
        }
    }

    public static synchronized void arrayDivide(short[] array, int num) {
        synchronized (mWaitObj5) {
            for (int i = 0; i < array.length; i++) {
                // Division truncates toward zero, so -7/2 gives -3; num 0 throws
                // ArithmeticException when the array is not empty.
                array[i] = (short) (array[i] / num);
            }
        }
    }

    /* pcm mixer */
    public static synchronized void arraysMixer(short[] first, short[] second, short[] out) {
        synchronized (mWaitObj6) {
            // out must hold max, the longer length; the overlapping part is summed and the rest is
            // copied from the longer array.
            final int min = first.length > second.length ? second.length : first.length;
            final int max = first.length + second.length - min;

            for (int i = 0; i < min; i++) {
                // clip the sum to the 16 bit range before narrowing
                int sum = first[i] + second[i];
                // For example 30000+10000=40000 clips to 32767 instead of wrapping to -25536.
                if (sum > 32767) {
                    sum = 32767;
                } else if (sum < -32768) {
                    sum = -32768;
                }
                out[i] = (short) sum;
            }

            // When the lengths are equal, min equals max and neither copy loop runs.
            if (min == first.length) {
                for (int i = min; i < max; i++) {
                    out[i] = second[i];
                }
            } else {
                for (int i = min; i < max; i++) {
                    out[i] = first[i];
                }
            }
        }
    }
}
