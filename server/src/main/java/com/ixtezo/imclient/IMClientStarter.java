/*
 * Load-test launcher that opens many client connections, each on its own thread, with a timestamp
 * user id and a random resource. All clients share one heartbeat handler and one listener. If
 * sending is enabled, each client then sends a fixed chat message in an endless loop at a fixed
 * interval. Options are positional from index 1: connection count, server host, send flag and
 * interval in milliseconds.
 */
package com.ixtezo.imclient;

import com.ixtezo.imserver.common.message.AuthMessage;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.MessageHead;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.common.core.Callback;
import com.ixtezo.imserver.common.utils.ProBufUtils;
import com.ixtezo.imserver.common.utils.StringUtils;
import com.ixtezo.imserver.common.utils.ThreadUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;
import org.tio.core.intf.Packet;

public class IMClientStarter {
    static String serverIp = "203.0.113.10";
	static int serverPort = 5666;
	
	static final Logger log = LoggerFactory.getLogger(BaseIMClient.class);
	static boolean sendMsg = true;
	/**
	 * Interval in milliseconds, used both as the delay before the first message and as the pause
	 * between messages.
	 */
	static long seelp = 10000;
	
	/**
	 * Shared by every connection; the heartbeat is a chat message to user 200000 sent with command
	 * 10, the same command whose packets whileSendMsg sends.
	 */
	static  BaseClientHandler clientHandler = new BaseClientHandler() {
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
	static  BaseClientListener clientListener = new BaseClientListener() {
		@Override
		public AuthMessage authUserMessage(ChannelContext channelContext, BaseIMClient imClient) {
			return null;
		}
	
};
	
	

	public static void main(String[] args) throws Exception {
		int connCount = 100;
		// A failed parse only logs the error, so the default stays in force; for example, "abc" as
		// the count leaves 100 connections.
		if (1 < args.length) {
			try {
				connCount = Integer.valueOf(args[1]);

			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		if (2 < args.length) {
			try {
				serverIp = args[2];

			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		if (3 < args.length) {
			try {
				// Only the exact string "1" enables sending; "true" or "yes" disables it.
				sendMsg = "1".equals(args[3]);

			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		if (4 < args.length) {
			try {
				seelp = Long.valueOf(args[4]);

			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}

		System.out.println("connCount  =====> " + connCount);
		System.out.println("serverIp  =====> " + serverIp);
		System.out.println("sendMsg  =====> " + sendMsg);
		System.out.println("seelp  =====> " + seelp);


		// Each connection is created asynchronously, so main returns as soon as every task has
		// been handed off.
		for (int i = 0; i < connCount; i++) {
			ThreadUtil.executeInThread(new Callback() {
				@Override
				public void execute(Object obj) {
					IMClient client = new IMClient();
					// Clients started within the same millisecond get the same user id and differ
					// only by resource.
					String userId = System.currentTimeMillis() + "";
					String resource = StringUtils.randomCode();
					client.setUserId(userId);
					client.setResource(resource);
					try {
						// If the connection fails, the error is logged and this thread ends
						// without sending anything.
						client.initIMClient(serverIp, serverPort, clientHandler, clientListener);
					} catch (Exception e) {
						log.error(e.toString(), e);
						return;
					}
					if (sendMsg) {
						whileSendMsg(client);
					}
				}
			});
		}
	}
	
	/**
	 * Waits one interval, then sends forever, because flag is never cleared. An interrupt during a
	 * sleep is only printed, and the loop continues.
	 */
	public static void whileSendMsg(IMClient imClient) {
		try {
			Thread.sleep(seelp);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		boolean flag = true;
		while (flag) {
			MessageHead messageHead = new MessageHead();
			ChatMessage message = new ChatMessage();

			messageHead.setChatType((byte) 1);
	        messageHead.setFrom(imClient.getConnStr());
	        messageHead.setTo("200000");
			
			message.setFromUserId(imClient.getUserId());
			message.setFromUserName(imClient.getUserId());
			message.setToUserId("200000");
			message.setToUserName("200000");
			message.setContent("1111111");
			message.setType((short) 1);
			message.setMessageHead(messageHead);

			imClient.sendMessage(message);
			try {
				Thread.sleep(seelp);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}


}
