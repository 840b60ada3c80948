package org.lansavel.broadsoft.transport;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.lansavel.broadsoft.BSUtils;
import org.lansavel.util.MmxLog;

/**
 * An OCI-P stream is composed of one or more documents and lacks an overall
 * root element, so it can only be tokenized by document units.
 * OciDinReader is a streaming filter that reads one document out of the OCI-P stream.
 * It skips input until '<', and then accumulates until the closing pattern
 * (BSUtils.PATTERN) is seen.
 */
class OciDinReader extends InputStreamReader
{
	private static final boolean LOCAL_LOGD = true;
	private StringBuilder mDebugString = new StringBuilder();
	private final DataInputStream mIn;
	/**
	 * Position in BSUtils.PATTERN matched so far. It is kept across calls so a closing pattern
	 * split between reads still completes.
	 */
	private int mCurrentPatternIndex;
	private boolean mDocumentStart = true;
	/** Second half of a surrogate pair not yet returned, or -1. */
	private int mPendingChar = -1;

	public OciDinReader(InputStream in)
	{
		super(in);
		mIn = new DataInputStream(in);
	}

	@Override
	public int read(char[] buf, int offset, int count) throws IOException
	{
		if(count == 0)
			return 0;
		int c = readChar();
		if (c==-1)
			return -1;
		
		int i, ret=0;
		if (mDocumentStart)
		{
			mDebugString = new StringBuilder();
			// Bytes before the first '<' are dropped; the '<' itself is kept as the document's
			// first character.
			while (c!='<')
			{
				c = readChar();
				if (c==-1)
					return -1;
			}
			mDocumentStart = false;
		}
		
		int length = offset+count;
		for (i=offset;i<length && c>-1;i++)
		{
			buf[i] = (char)c;
			if (c == BSUtils.PATTERN[mCurrentPatternIndex])
			{
				mCurrentPatternIndex++;
				if (mCurrentPatternIndex==BSUtils.PATTERN_LENGTH)
				{
					mCurrentPatternIndex = 0;
					mDocumentStart = true;
					ret = i-offset+1;
					mDebugString.append(buf, offset, ret);
					if (LOCAL_LOGD) MmxLog.d("OciDinReader: read: ["+mDebugString.toString()+"]");
					// Returning right after the pattern keeps one read from consuming bytes of the
					// next document.
					return ret;
				}				
			}
			else
				mCurrentPatternIndex=0;
			
			// Reads ahead only while buffer space remains, so no byte is consumed without being
			// stored.
			if (i<length-1)
				c = readChar();
		}
		String tmpString = new String(buf, offset, i-offset);
		mDebugString.append(tmpString);
		return i-offset;
	}

	/**
	 * Reads one char of the UTF-8 stream, or -1 at its end. A lead byte is read with its
	 * continuation bytes; a four-byte sequence gives a surrogate pair, whose second half is
	 * returned by the next call.
	 */
	private int readChar() throws IOException
	{
		int c = mPendingChar;
		if (c != -1)
		{
			mPendingChar = -1;
			return c;
		}
		c = mIn.read();
		if (c < 0x80)
			return c;
		byte[] sequence = new byte[(c >= 0xF0) ? 4 : (c >= 0xE0) ? 3 : 2];
		sequence[0] = (byte) c;
		mIn.readFully(sequence, 1, sequence.length - 1);
		String decoded = new String(sequence, "UTF-8");
		if (decoded.length() > 1)
			mPendingChar = decoded.charAt(1);
		return decoded.charAt(0);
	}
}
