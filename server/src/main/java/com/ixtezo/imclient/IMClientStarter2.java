/*
 * Interactive console client that opens one connection, sends an authentication packet with
 * command 5, and then reads lines from standard input. Each non-blank line is sent as the content
 * of a chat message from 20000 to 10000 with command 10. main stores the channel context in a
 * static field before calling authUser and command, and both depend on it through Tio.send. The
 * guide lists login, join and group commands, but they are not parsed; any line other than "exit"
 * is sent as plain chat text.
 */
package com.ixtezo.imclient;

import com.ixtezo.imserver.common.constant.KConstants;
import com.ixtezo.imserver.common.message.AuthMessage;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.MessageHead;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.tcp.TcpPacket;
import com.ixtezo.imserver.common.utils.ProBufUtils;

import java.util.Scanner;

import org.tio.client.ClientChannelContext;
import org.tio.core.ChannelContext;
import org.tio.core.Node;
import org.tio.core.Tio;
import org.tio.core.intf.Packet;
import org.tio.utils.hutool.StrUtil;

public class IMClientStarter2 {
    static String serverIp = "192.168.0.168";
	static int serverPort = 5666;
	/**
	 * Built from the default IP when the class loads, so a host given in args[0] does not change
	 * it.
	 */
	private static Node serverNode = new Node(serverIp, serverPort);
	/**
	 * Assigned by main after the connection is made; processCommand and authUser send through it,
	 * so they must run after that assignment.
	 */
	private static ClientChannelContext context;
	
	/**
	 * Blank input is ignored. Any other line, including "?", is wrapped as chat content and sent.
	 */
	public static void processCommand(String line) throws Exception {
		if (StrUtil.isBlank(line)) {
			return;
		}
		
		MessageHead messageHead = new MessageHead();
		ChatMessage message = new ChatMessage();

		messageHead.setChatType((byte) 1);
        messageHead.setFrom("20000"+"/Server");
        messageHead.setTo("10000");
		
		message.setFromUserId("20000");
		message.setFromUserName("20000");
		message.setToUserId("10000");
		message.setToUserName("10000");
		message.setContent(line);
		message.setType((short) 1);
		message.setMessageHead(messageHead);
		
		// Only the message body is encoded here; the TcpPacket constructor pairs it with command
		// 10.
		byte[] bytes = ProBufUtils.encodeMessageBody(message, MessageProBuf.ChatMessage.getDescriptor());

		TcpPacket packet = new TcpPacket((short) 10, bytes);
		Tio.send(context, packet);
	}

	
	public static void main(String[] args) throws Exception {
		if (0 < args.length) {
			serverIp = args[0];
		}
		IMClient client = new IMClient();

		BaseClientHandler clientHandler = new BaseClientHandler() {
			@Override
			public void handlerReceipt(String messageId) {
			}
			@Override
			public Packet heartbeatPacket(ChannelContext channelContext) {
				// a chat message is used as the heartbeat packet
				MessageHead messageHead = new MessageHead();
				ChatMessage message = new ChatMessage();
				messageHead.setChatType((byte) 1);
		        messageHead.setFrom(channelContext.userid+"/Server");
		        messageHead.setTo("200000");
				
				message.setFromUserId(channelContext.userid);
				message.setFromUserName(channelContext.userid);
				message.setToUserId("200000");
				message.setToUserName("200000");
				message.setContent("1111111");
				message.setType((short) 1);
				message.setMessageHead(messageHead);
				
				ImPacket packet = ProBufUtils.encodeTcpPacket(message, MessageProBuf.ChatMessage.getDescriptor());
				packet.setCommand((short) 10);
				return packet;
			}
	};
		BaseClientListener clientListener = new BaseClientListener() {
			@Override
			public AuthMessage authUserMessage(ChannelContext channelContext, BaseIMClient imClient) {
				return null;
			}
		
};
		
		
		client.initIMClient(serverIp, serverPort, clientHandler, clientListener);
		// Must be read after initIMClient so the static context refers to the open connection.
		context = client.getChannelContext();

		// Authentication is sent before the console loop starts, so it precedes any typed chat
		// message on this connection.
		authUser();
		
		KConstants.isDebug = false;
		command();
		
		while (true) {

		}

	}
	
	public static void authUser() {
		
		MessageHead messageHead = new MessageHead();
		ChatMessage message = new ChatMessage();

		messageHead.setChatType((byte) 1);
        messageHead.setFrom("20000"+"/Server");
        messageHead.setTo("10000");
		
		message.setFromUserId("20000");
		message.setFromUserName("20000");
		message.setToUserId("10000");
		message.setToUserName("10000");
		message.setContent("1111111");
		message.setType((short) 1);
		message.setMessageHead(messageHead);
		
		// The credentials are fixed, and the token is "token2"; the header is shared with the chat
		// message built above.
		AuthMessage authMessage = new AuthMessage();
		authMessage.setPassword("1234567");
		authMessage.setToken("token"+2);
		authMessage.setMessageHead(messageHead);
		
		byte[] bytes = ProBufUtils.encodeMessageBody(authMessage, MessageProBuf.AuthMessage.getDescriptor());

		// Command 5 carries authentication, while chat messages use command 10.
		TcpPacket packet = new TcpPacket((short) 5, bytes);
		Tio.send(context, packet);
	}
	
	public static void whileConnect() {

		for (int i = 0; i < 1000; i++) {

		}

	}


	/**
	 * Sends 50000 chat messages from 10000 to 20000 with a 2 ms sleep after each, then prints the
	 * elapsed time and the rate.
	 */
	public static void whileSendMsg(ClientChannelContext context) {
		int i=0;
		long start = System.currentTimeMillis();
		int count = 50000;
		for (int j = 0; j < count; j++) {
			
			MessageHead messageHead = new MessageHead();
			ChatMessage message = new ChatMessage();

			messageHead.setChatType((byte) 1);
	        messageHead.setFrom("20000"+"/Server");
	        messageHead.setTo("10000");
			
			message.setFromUserId("10000");
			message.setFromUserName("10000");
			message.setToUserId("20000");
			message.setToUserName("20000");
			message.setContent(i+"====>");
			message.setType((short) 1);
			message.setMessageHead(messageHead);

			// Unlike processCommand, this encodes straight into a TcpPacket and sets the command
			// afterwards.
			TcpPacket packet = ProBufUtils.encodeTcpPacket(message, MessageProBuf.ChatMessage.getDescriptor());
			packet.setCommand((short) 10);
			Tio.send(context, packet);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			i++;
		}
		long end = System.currentTimeMillis();
		// Whole seconds, truncated; the sleeps alone add at least 100 s, so 104900 ms, for
		// example, gives 104 and an average of 50000/104 = 480 per second.
		long timeCount = (end-start)/1000;
		
		// Prints the total count, the total seconds taken and the integer messages per second.
		System.out.println(" 总数量  "+count+" 发送总耗时 "+timeCount+" 平均耗时  "+count/timeCount);

	}
	


	/**
	 * Prints the usage guide, then handles one line at a time until "exit", which ends the process
	 * with System.exit.
	 */
	public static void command() throws Exception {
		Scanner sc = new Scanner(System.in);
		int i = 1;
		StringBuilder sb = new StringBuilder();
		sb.append("使用指南:\r\n");
		sb.append((i++) + "、需要帮助，输入 '?'.\r\n");
		sb.append((i++) + "、登录，输入 'login loginname password'.\r\n");
		sb.append((i++) + "、进入群组，输入 'join group1'.\r\n");
		sb.append((i++) + "、群聊，输入 'groupMsg group1 text'.\r\n");
		sb.append((i++) + "、点对点聊天，输入 'p2pMsg loginname text'.\r\n");
		sb.append((i++) + "、退出程序，输入 'exit'.\r\n");
		System.out.println(sb);

		// The first line is read before the loop; each pass handles it and then reads the next.
		String line = sc.nextLine();

		while (true) {
			// "exit" is matched without regard to case; "?" must match exactly, and after the
			// guide is reprinted it still falls through to processCommand.
			if ("exit".equalsIgnoreCase(line)) {
				System.out.println("Thanks for using! bye bye.");
				System.exit(0);
				break;
			} else if ("?".equals(line)) {
				System.out.println(sb);

			}
			processCommand(line);
			line = sc.nextLine();
		}
	}

}
