/*
 * Authenticates connections on command 5 and answers command 1. Authentication decodes a protobuf
 * AuthMessage and checks its token, either against the configured server token or against the user
 * id that Redis holds for that token. It then pushes out an older connection with the same user
 * and resource, binds the user, sends the response to all of the user's connections, and reports
 * the user online locally and to the cluster. Failures return a status-0 response for the
 * dispatcher to send, while success and exceptions return null.
 */
package com.ixtezo.imserver.message.hander;

import com.ixtezo.imserver.CoreService;
import com.ixtezo.imserver.cluster.ImClusterServiceIfc;
import com.ixtezo.imserver.common.annotation.MessageCommandAnnotation;
import com.ixtezo.imserver.common.hander.AbstractMessageHandler;
import com.ixtezo.imserver.common.message.AuthMessage;
import com.ixtezo.imserver.common.message.AuthRespMessage;
import com.ixtezo.imserver.common.message.PacketVO;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.utils.ProBufUtils;
import com.ixtezo.imserver.common.utils.StringUtils;
import com.ixtezo.imserver.message.MessageFactory;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;
import org.tio.core.Node;
import org.tio.core.Tio;

public class UserMessageHandler extends AbstractMessageHandler {

	private static final Logger logger = LoggerFactory.getLogger(UserMessageHandler.class);

	/**
	 * 鉴权
	 * 
	 * @param packet
	 * @param channelContext
	 * @return
	 */
	@MessageCommandAnnotation(command = 5)
	public PacketVO authMessageHandler(ImPacket packet, ChannelContext channelContext) {

		try {
			if (null == packet) {
				logger.info("authMessageHandler packet is null ");
			}

			// The body is decoded from the packet bytes before releaseMessageBody is called on the
			// packet.
			AuthMessage message = (AuthMessage) ProBufUtils.decoderMessageBody(packet.getBytes(),
					MessageProBuf.AuthMessage.getDescriptor(), AuthMessage.class);

			packet.releaseMessageBody();

			if (null == message) {
				logger.info("authMessageHandler message is null ");
			}

			String from = message.getMessageHead().getFrom();

			String deviceId = message.getDeviceId();

			logger.info("user auth userId > {}  deviceId {}", from, deviceId);

			String token = message.getToken();

			// The response copies the request head and sets chat type 10; status, arg, token and
			// resources are filled in further down.
			AuthRespMessage authResp = new AuthRespMessage();
			authResp.setMessageHead(MessageFactory.copyeMessageHead(message.getMessageHead()));
			authResp.getMessageHead().setChatType((byte) 10);

			String userId = CoreService.parseBareUserId(from);

			String resource = CoreService.parseResource(from);

			// Every resource is checked: the server resource against the server token, the others
			// against their user's token.
			if ("Server".equals(resource)) {
				// server auth
				Tio.bindToken(channelContext, token);

				// The Server resource must present exactly the configured server token; on a
				// mismatch a status-0 response is returned and the connection is not bound to a
				// user.
				if (!IMBeanUtils.getImconfig().getServerToken().equals(token)) {
					logger.error(" {} token  认证失败  ", from);
					authResp.setStatus((byte) 0);
					authResp.setArg("im 认证失败 ! ");
					// A returned PacketVO is sent back on this connection by the dispatcher,
					// wrapped as a TcpPacket.
					PacketVO authRespPacket = MessageFactory.createAuthRespPacket(authResp);
					return authRespPacket;
				}

			} else {
				/**
				 * token authentication
				 */

				if (StringUtils.isEmpty(token)) {
					logger.error(" {} token  认证失败  ", from);
					authResp.setStatus((byte) 0);
					authResp.setArg("im 认证失败 ! ");
					PacketVO authRespPacket = MessageFactory.createAuthRespPacket(authResp);
					return authRespPacket;
				}
				// user token auth
				Tio.bindToken(channelContext, token);
				// Redis maps the token to a user id, which must equal the bare id parsed from the
				// sender; an empty lookup or a different id fails the same way as an empty token.
				String tokenUserId = IMBeanUtils.getRedisService().getUserIdByToken(token);

				if (StringUtils.isEmpty(tokenUserId) || !tokenUserId.equals(userId)) {
					logger.error(" {} token  认证失败  ", from);
					authResp.setStatus((byte) 0);
					authResp.setArg("im 认证失败 ! ");
					PacketVO authRespPacket = MessageFactory.createAuthRespPacket(authResp);
					return authRespPacket;
				}
			}

			ChannelContext channelContext2 = CoreService.getChannelContextByUserIdResource(channelContext.getTioConfig(),
					userId, resource);

			// Another connection is already registered for the same user and resource; comparing
			// ids keeps a repeated auth on this same connection from conflicting with itself.
			if (null != channelContext2 && !channelContext2.getId().equals(channelContext.getId())) {

				Node clientNode2 = channelContext2.getClientNode();

				Object deviceId2 = channelContext2.getAttribute("deviceId");

				logger.warn("userId {} old client deviceId {} node  {} new client deviceId {} node {}", userId, deviceId2,
						clientNode2.getIp(), deviceId, channelContext.getClientNode().getIp());

				// With both device ids known, the old connection is pushed out only when they
				// differ, so a login from the same device leaves it alone; if either id is
				// missing, the old connection is always pushed out.
				if (!StringUtils.isEmpty(deviceId) && null != deviceId2) {
					if (!deviceId.equals(deviceId2)) {
						String errArg = from + " 已经登陆  被挤下线";
						logger.warn(errArg);
						CoreService.notifyUserConflict(channelContext2, from, errArg);
					}

				} else {
					// Close duplicate connections
					String errArg = from + " 被挤下线 没有设备ID 直接下线";
					logger.warn("{} ====> ", errArg);
					CoreService.notifyUserConflict(channelContext2, from, errArg);
				}
			}

			// set attribute
			if (!StringUtils.isEmpty(resource)) {
				channelContext.setAttribute("resource", resource);
			}

			if (!StringUtils.isEmpty(deviceId)) {
				channelContext.setAttribute("deviceId", deviceId);
			}

			/** the authorization is successful **/
			Tio.bindUser(channelContext, userId);

			Set<String> listResources = CoreService.getChannelContextResources(channelContext.getTioConfig(), userId);

			String resources = StringUtils.listToString(listResources, ",");

			authResp.setStatus((byte) 1);
			authResp.setToken(token);
			authResp.setResources(resources);

			ImPacket result = MessageFactory.createAuthRespIMPacket(authResp);

			// notice All client
			Tio.sendToUser(channelContext.getTioConfig(), userId, result);

			CoreService.userOnline(from,userId, channelContext, message.getVersion());

			ImClusterServiceIfc imClusterService = IMBeanUtils.getBeanManager().getImClusterService();
			
			// When no cluster service is configured, only local state records the user as online.
			if (null != imClusterService) {
				imClusterService.notifyClusterUserStatus(userId, resource, true);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// Null means nothing more is sent: on success the response has already gone out, and after
		// an exception the client gets no reply.
		return null;
	}

	@MessageCommandAnnotation(command = 1)
	public PacketVO onAfterHandshakedHandler(ImPacket packet, ChannelContext channelContext) {
		try {
			// A command 1 packet with no body is ignored; otherwise the body is logged as text and
			// a fixed byte payload is sent back on the same connection.
			if(null == packet.getBytes()) {
				return null;
			}
			String param = new String(packet.getBytes());
			logger.info(" param ====> " + param);
			ImPacket imPacket = new ImPacket("111111111111".getBytes());
			Tio.send(channelContext, imPacket);
		}catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}


}
