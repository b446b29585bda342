package com.ixtezo.imserver.common.utils;

import java.nio.ByteBuffer;

public class BufferUtil {

	/**
	 * A copy of the buffer's readable bytes, ready to read; the source is left as it was. A buffer
	 * with nothing remaining is taken as just written, so its bytes up to the position are copied.
	 */
	public static ByteBuffer copy(ByteBuffer source) {
		ByteBuffer src = source.duplicate();
		if (!src.hasRemaining()) {
			src.flip();
		}
		ByteBuffer copy = ByteBuffer.allocate(src.remaining());
		copy.put(src);
		copy.flip();
		return copy;
	}

}
