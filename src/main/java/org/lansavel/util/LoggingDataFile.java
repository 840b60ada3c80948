/*
 * Writes raw bytes to a file that is truncated when opened at construction. Calls to log write
 * through the open stream, and commmit syncs to disk and then closes the stream, so commmit must
 * be the last call. If opening fails, the stream stays null and every later call does nothing.
 */
package org.lansavel.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes raw debug data to a file.
 * 
 */
public class LoggingDataFile {
    private FileOutputStream mFileOutputStream;

    public LoggingDataFile(String filePath) {
        try {
            mFileOutputStream = new FileOutputStream(filePath, false);
        } catch (FileNotFoundException e) {
            MmxLog.e("LoggingDataFile: LoggingDataFile: " + e.toString());
            e.printStackTrace();
        }
    }

    public void log(String string) throws Exception {
        // getBytes encodes with the platform default charset.
        log(string.getBytes());
    }

    public void log(byte[] data) throws Exception {
        try {
            if (mFileOutputStream != null) {
                mFileOutputStream.write(data, 0, data.length);
            }
        } catch (IOException e) {
            MmxLog.e(e, "LoggingDataFile: handle: error writing to file");
        }
    }

    public void commmit() {
        if (mFileOutputStream != null) {
            try {
                try {
                    // sync forces the written bytes to the device before close, and the finally
                    // block still closes the stream if sync throws.
                    mFileOutputStream.getFD().sync();
                } finally {
                    mFileOutputStream.close();
                }
            } catch (IOException e) {
                MmxLog.e(e, "LoggingDataFile: close: error while closing");
            }
        }
    }
}
