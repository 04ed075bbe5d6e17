package org.welbeza.android.chmlib;

/**
 * This struct holds the information in a ControlData block in the LZXC reset
 * table. The ControlData block dictates how often the LZX state is reset, and
 * the size of the data being reset.
 */
class ChmLzxcControlData
{
	byte[] signature = ChmSeg.string2AsciiBytes("LZXC");

	long size;
	
	public long version;
	
	public long resetInterval;
	
	public long windowSize;
	
	public long windowsPerReset;
	
	public long unknown_18;
	
    public ChmLzxcControlData()
    {
    }
    
	public ChmLzxcControlData(ChmSeg cc)
	{
		size = cc.getUInt();
		
		// Fields after size are set only when the signature matches; otherwise they stay 0.
		if(cc.compareTo(signature) == 0)
		{
			version = cc.getUInt();
			resetInterval = cc.getUInt();
			windowSize = cc.getUInt();
			windowsPerReset = cc.getUInt();
			unknown_18 = cc.getUInt();
			
			// In version 2 the reset interval and the window size are given in units of 32768 bytes
			if(version == ControlDataVersion.V2)
			{
				// For example, a stored value of 2 becomes 65536 bytes.
				resetInterval *= 32768L;
				windowSize *= 32768L;
			}
		}
	}
}
