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
		int c = mIn.read();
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
				c = mIn.read();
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
				c = mIn.read();
		}
		String tmpString = new String(buf, offset, i-offset);
		mDebugString.append(tmpString);
		return i-offset;
	}
}
