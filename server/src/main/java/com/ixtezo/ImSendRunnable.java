/*
 * Turns an ImPacket into a ByteBuffer ready to send. The packet is encoded only on its first send
 * and the result is stored on the packet, so later sends of the same packet copy that stored
 * buffer instead of encoding again. Any failure is printed and rethrown unchecked.
 */
package com.ixtezo;

import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.tcp.TcpServerEncoder;
import com.ixtezo.imserver.common.utils.BufferUtil;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import org.tio.core.ChannelContext;
import org.tio.core.task.SendRunnable;

public class ImSendRunnable extends SendRunnable {
	
	public ImSendRunnable(ChannelContext channelContext, Executor executor) {
		super(channelContext, executor);
	}
	
	protected ByteBuffer getByteBuffer(ImPacket packet) {
		try {
			ByteBuffer byteBuffer = packet.getPreEncodedByteBuffer();
			if (byteBuffer != null) {
				// reuse the pre-encoded buffer through a copy
				byteBuffer = BufferUtil.copy(byteBuffer);
			} else {
				// First send of this packet: encode it with the server group context and store the
				// result so later sends take the copy branch.
				byteBuffer = TcpServerEncoder.encode(packet, IMBeanUtils.getServerGroupContext(), null);
				packet.setPreEncodedByteBuffer(byteBuffer);
			}
			// A buffer whose position has reached its limit is flipped so its bytes can be read
			// from position zero.
			if (!byteBuffer.hasRemaining()) {
				byteBuffer.flip();
			}
			return byteBuffer;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
}
