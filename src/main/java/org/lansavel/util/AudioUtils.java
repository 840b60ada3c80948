/*
 * Converts between milliseconds and frame counts using integer arithmetic.
 */
package org.lansavel.util;

public class AudioUtils {
    public static int getFramesCount(int time, int frameSize, int samplingRate) {
        // 1000 ms at 8000 Hz with frames of 160 gives 8000000/1000/160 = 50.
        return time * samplingRate / 1000 / frameSize;
    }

    public static int getFrameTime(int frameSize, int samplingRate) {
        return frameSize * 1000 / samplingRate; // msec
    }
}
