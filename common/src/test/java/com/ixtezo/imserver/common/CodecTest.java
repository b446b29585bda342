/*
 * Round-trip tests for the TCP framing, the WebSocket decoder and encoder, the protobuf mapping of
 * ChatMessage and the class scanner. A decoder handed an incomplete frame must return null and
 * leave the position untouched. Frames that sit back to back must decode one per call.
 */
package com.ixtezo.imserver.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.MessageHead;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.scanner.ClassScanner;
import com.ixtezo.imserver.common.tcp.TcpPacket;
import com.ixtezo.imserver.common.tcp.TcpServerDecoder;
import com.ixtezo.imserver.common.tcp.TcpServerEncoder;
import com.ixtezo.imserver.common.utils.ProBufUtils;
import com.ixtezo.imserver.common.ws.WsPacket;
import com.ixtezo.imserver.common.ws.WsRequest;
import com.ixtezo.imserver.common.ws.WsServerDecoder;
import com.ixtezo.imserver.common.ws.WsServerEncoder;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.tio.websocket.common.Opcode;

/**
 * The wire codecs and the message mapping the server and the clients rest on.
 */
public class CodecTest {

	/**
	 * Builds a whole TCP frame with null config and context. The body uses the platform default
	 * charset.
	 */
	private static ByteBuffer frame(int cmd, String body) {
		return TcpServerEncoder.encode(new TcpPacket((short) cmd, body.getBytes()), null, null);
	}

	@Test
	public void tcpFrameSplitAcrossReadsDecodesOnceWhole() throws Exception {
		ByteBuffer whole = frame(10, "hello");
		ByteBuffer part = ByteBuffer.allocate(64);
		// Only the first 4 bytes are copied. The flip then limits reading to them.
		part.put(whole.array(), 0, 4).flip();
		assertNull(TcpServerDecoder.decode(part, null));
		// The decoder must rewind to its start, so the same bytes can be read again once more data
		// arrives.
		assertEquals("nothing is consumed before the frame is whole", 0, part.position());

		ByteBuffer more = ByteBuffer.allocate(64);
		// An 8-byte prefix is still short of the whole frame, so it must yield null as well.
		more.put(whole.array(), 0, 8).flip();
		assertNull(TcpServerDecoder.decode(more, null));

		TcpPacket packet = TcpServerDecoder.decode(whole, null);
		assertEquals(10, packet.getCommand());
		assertEquals("hello", new String(packet.getBytes()));
	}

	@Test
	public void twoTcpFramesInOneReadDecodeInTurn() throws Exception {
		ByteBuffer both = ByteBuffer.allocate(64);
		// Each put copies the remaining bytes of one encoded frame, so the buffer holds two frames
		// end to end.
		both.put(frame(5, "a")).put(frame(99, "")).flip();
		assertEquals(5, TcpServerDecoder.decode(both, null).getCommand());
		TcpPacket second = TcpServerDecoder.decode(both, null);
		assertEquals(99, second.getCommand());
		// An empty body decodes to a zero-length array, not to null.
		assertEquals(0, second.getBytes().length);
		// Both decodes together consume exactly the two frames and nothing more.
		assertEquals(0, both.remaining());
	}

	@Test
	public void chatMessageWithHeadGoesThroughProtobufAndBack() {
		MessageHead head = new MessageHead();
		head.setFrom("10001/android");
		head.setTo("10002");
		head.setMessageId("m1");
		head.setChatType((byte) 1);
		ChatMessage message = new ChatMessage();
		message.setMessageHead(head);
		message.setFromUserId("10001");
		message.setToUserId("10002");
		message.setContent("你好");
		message.setType((short) 1);
		message.setTimeSend(1700000000123L);
		message.setEncrypt(true);

		byte[] body = ProBufUtils.encodeMessageBody(message, MessageProBuf.ChatMessage.getDescriptor());
		ChatMessage back = (ChatMessage) ProBufUtils.decoderMessageBody(body, MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class);

		assertEquals("10001/android", back.getMessageHead().getFrom());
		assertEquals("10002", back.getMessageHead().getTo());
		assertEquals("m1", back.getMessageHead().getMessageId());
		assertEquals(1, back.getMessageHead().getChatType());
		assertEquals("你好", back.getContent());
		assertEquals(1700000000123L, back.getTimeSend());
		assertTrue(back.isEncrypt());
		// Decoding a message whose seqNo was never set gives -1.
		assertEquals("a seqNo never set stays unset", -1, back.getSeqNo());
		// Bytes that don't parse as the message give null rather than an exception.
		assertNull(ProBufUtils.decoderMessageBody(new byte[] { 1, 2, 3 }, MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class));
	}

	@Test
	public void maskedClientFrameDecodesToCommandAndBody() throws Exception {
		// The payload is the command 10 as a big-endian short, followed by "hi".
		byte[] payload = { 0, 10, 'h', 'i' };
		byte[] mask = { 0x12, 0x34, 0x56, 0x78 };
		ByteBuffer frame = ByteBuffer.allocate(32);
		// 0x82 is FIN plus the binary opcode 2. The second byte, 0x80 | 4, marks a masked 4-byte
		// payload.
		frame.put((byte) 0x82).put((byte) (0x80 | payload.length)).put(mask);
		for (int i = 0; i < payload.length; i++) {
			// Each byte is XORed with mask[i % 4], and the decoder XORs it again to restore it.
			frame.put((byte) (payload[i] ^ mask[i % 4]));
		}
		frame.flip();
		// These 5 bytes are the 2 header bytes plus only 3 of the 4 mask bytes, so the decoder
		// must give up and rewind to 0.
		ByteBuffer head = ByteBuffer.wrap(Arrays.copyOf(frame.array(), 5));
		assertNull(WsServerDecoder.decode(head, null));
		assertEquals(0, head.position());

		WsRequest request = WsServerDecoder.decode(frame, null);
		assertEquals(Opcode.BINARY, request.getWsOpcode());
		assertEquals(10, request.getCommand());
		assertEquals("hi", new String(request.getBytes()));

		// 0x88 is FIN plus close. 0x80 means masked with a zero length, so only the four mask
		// bytes follow.
		ByteBuffer close = ByteBuffer.wrap(new byte[] { (byte) 0x88, (byte) 0x80, 1, 2, 3, 4 });
		// A close frame has no command, so it is decoded only as far as its opcode.
		assertEquals(Opcode.CLOSE, WsServerDecoder.decode(close, null).getWsOpcode());
	}

	@Test
	public void serverFrameIsUnmaskedBinaryWithCommandFirst() {
		// 300 body bytes plus 2 command bytes make 302, which is above 125, so the 16-bit length
		// form is used.
		byte[] body = new byte[300];
		ByteBuffer frame = WsServerEncoder.encode(new WsPacket((short) 6, body), null, null);
		assertEquals((byte) 0x82, frame.get(0));
		assertEquals("unmasked, 16-bit length", 126, frame.get(1));
		assertEquals(302, frame.getShort(2) & 0xFFFF);
		assertEquals(6, frame.getShort(4));
		// That is 2 header bytes, 2 extended length bytes and the 302-byte payload.
		assertEquals(4 + 302, frame.remaining());

		ByteBuffer small = WsServerEncoder.encode(new WsPacket((short) 100, new byte[] { 7 }), null, null);
		// Payload 3 is the command 100 as bytes 0, 100, followed by the body byte 7.
		assertArrayEquals(new byte[] { (byte) 0x82, 3, 0, 100, 7 }, Arrays.copyOf(small.array(), 5));
	}

	@Test
	public void classScannerListsTheClassesOfAPackageInAJar() throws Exception {
		// The package is read from the JUnit jar on the test class path.
		String[] names = new ClassScanner().scannerPackage("org.junit.runner", ".class");
		assertTrue(Arrays.asList(names).contains("JUnitCore.class"));
		// Only entries directly in the package are listed, not those under sub-packages.
		assertTrue("sub-packages are left out", Arrays.stream(names).noneMatch(n -> n.contains("/")));
	}
}
