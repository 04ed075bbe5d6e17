package org.welbeza.android.chmlib;

/**
 * Versions of the LZXC control data.
 */
class ControlDataVersion
{
	/** Version 2 gives the reset interval and window size in 32 KiB units. */
	static final long V2 = 2;
}
