/*
 * Appends byte arrays into a fixed 12288-byte buffer, clearing bit 7 of each chunk's first byte in
 * place; toByteArray returns only the bytes written.
 */
package com.mividex.authenticatorsdk.util;

import java.util.Arrays;

public final class ByteArrayWriter
{
	private byte[] buffer;
	private int count;

    public ByteArrayWriter()
	{
    	this.buffer = new byte[256 * 48];// 固定容量，不会自动扩容
	}

	// 追加数据，写入前清除首字节的最高位
	public final void write(byte[] b)
	{
		if (b.length > 0)
	    {
			b[0] &= 127;
	    }
		System.arraycopy(b, 0, buffer, count, b.length);
	    count += b.length;
	}

	public final byte[] toByteArray()
	{
		return Arrays.copyOf(buffer, count);
	}
}
