package com.ixtezo.imserver.common.utils;

import com.alibaba.fastjson.JSON;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.ixtezo.imserver.common.message.IMessage;
import com.ixtezo.imserver.common.message.PacketVO;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.tcp.TcpPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps message objects to and from protobuf bodies by field name: the object's JSON is parsed into
 * a message of the given descriptor, and a body is printed to JSON and read into the class.
 * Properties the descriptor does not name are left out.
 */
public class ProBufUtils {

	private static final Logger logger = LoggerFactory.getLogger(ProBufUtils.class);

	private static final JsonFormat.Parser PARSER = JsonFormat.parser().ignoringUnknownFields();

	private static final JsonFormat.Printer PRINTER = JsonFormat.printer().preservingProtoFieldNames().omittingInsignificantWhitespace();

	public static byte[] encodeMessageBody(IMessage message, Descriptor descriptor) {
		DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
		try {
			PARSER.merge(JSON.toJSONString(message), builder);
		} catch (InvalidProtocolBufferException e) {
			throw new IllegalArgumentException(e);
		}
		return builder.build().toByteArray();
	}

	public static ImPacket encodeImPacket(IMessage message, Descriptor descriptor) {
		return new ImPacket(encodeMessageBody(message, descriptor));
	}

	public static TcpPacket encodeTcpPacket(IMessage message, Descriptor descriptor) {
		return new TcpPacket(encodeMessageBody(message, descriptor));
	}

	public static PacketVO encodePacketVO(IMessage message, Descriptor descriptor) {
		PacketVO packet = new PacketVO();
		packet.setBytes(encodeMessageBody(message, descriptor));
		return packet;
	}

	/**
	 * Returns null when the bytes are not a message of that descriptor.
	 */
	public static Object decoderMessageBody(byte[] bytes, Descriptor descriptor, Class<?> clazz) {
		try {
			DynamicMessage message = DynamicMessage.parseFrom(descriptor, bytes);
			return JSON.parseObject(PRINTER.print(message), clazz);
		} catch (InvalidProtocolBufferException e) {
			logger.error("decode {} failed: {}", descriptor.getName(), e.getMessage());
			return null;
		}
	}

}
