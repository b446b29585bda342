/*
 * Hooks the IM server into t-io's connection lifecycle. Each callback wraps the BaseListener
 * behaviour in a try/catch that logs and swallows exceptions, so a failure here never propagates
 * back into t-io. Two callbacks add IM logic. After a send, chat packets are handed to receipt
 * tracking and login-conflict packets end the connection. Before a close, the connection is logged
 * out of receipt handling, and the code sends either an offline notice for the user or a resource
 * update to the user's remaining connections.
 */
package com.ixtezo.imserver.listener;

import com.ixtezo.imserver.CoreService;
import com.ixtezo.imserver.cluster.ImClusterServiceIfc;
import com.ixtezo.imserver.common.constant.KConstants;
import com.ixtezo.imserver.common.message.AuthRespMessage;
import com.ixtezo.imserver.common.packets.IPacket;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.utils.StringUtils;
import com.ixtezo.imserver.hander.BaseServerListener;
import com.ixtezo.imserver.message.MessageFactory;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;
import org.tio.core.Tio;
import org.tio.core.intf.Packet;
import org.tio.utils.lock.SetWithLock;

public class ImServerListener extends BaseServerListener {
    Logger logger = LoggerFactory.getLogger(ImServerListener.class);


    @Override
    public void onAfterConnected(ChannelContext channelContext, boolean isConnected, boolean isReconnect) {
        try {
            super.onAfterConnected(channelContext, isConnected, isReconnect);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    @Override
    public void onAfterSent(ChannelContext channelContext, Packet packet, boolean isSentSuccess) {
        try {
            if (packet instanceof ImPacket) {
                IPacket imPacket = (IPacket) packet;
                // Command 10 is the chat packet built by MessageFactory.convertToImPacket; it is
                // registered for receipt tracking only once it has been sent.
                if (10 == imPacket.getCommand()) {
                    IMBeanUtils.getReceiptLogicService().willMessageReceipt(channelContext, imPacket.getMessage());
                } else if (-3 == imPacket.getCommand()) {
                    Tio.remove(channelContext, "被挤下线!");
                }
            }
            super.onAfterSent(channelContext, packet, isSentSuccess);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onBeforeClose(ChannelContext channelContext, Throwable throwable, String remark, boolean isRemove) {
        try {
            Object resource = channelContext.getAttribute("resource");
            // A connection without a userid never authenticated, so only the base close handling
            // and the receipt logout run, and no status notices are sent.
            if (null == channelContext.userid) {
                super.onBeforeClose(channelContext, throwable, remark, isRemove);
                IMBeanUtils.getReceiptLogicService().logout(channelContext);
                return;
            }

            IMBeanUtils.getReceiptLogicService().logout(channelContext);
            // The full address is userid/resource; with no resource attribute, string
            // concatenation turns it into something like "u1/null".
            String from = channelContext.userid + "/" + resource;
            if (KConstants.isDebug) {
                logger.info("onBeforeClose ===> to {}  {}", channelContext.userid, from);
            }
            SetWithLock<ChannelContext> setWithLock = Tio.getChannelContextsByUserid(channelContext.getTioConfig(), channelContext.userid);
            //发送用户离线通知
            if (null == setWithLock || 1 >= setWithLock.size()) {
                // Cluster status is sent only when the connection had a resource and a cluster
                // service is configured; closeConnection runs in either case.
                if (null != resource) {
                    //集群服务相关
                    ImClusterServiceIfc imClusterService = IMBeanUtils.getBeanManager().getImClusterService();
                    if (null != imClusterService) {
                        imClusterService.notifyClusterUserStatus(channelContext.userid, resource.toString(), false);
                    }
                }
                IMBeanUtils.getRocketmqService().closeConnection(from);
            } else {
                logger.info("=====> setWithLock size " + setWithLock.size());
                // Otherwise, the user's other connections get an auth response with status 2, chat
                // type 10 and a new stanza id, listing the resources that remain.
                AuthRespMessage authRespMessage = new AuthRespMessage();
                authRespMessage.createMessageHead();
                authRespMessage.getMessageHead().setFrom(from);
                authRespMessage.getMessageHead().setMessageId(StringUtils.newStanzaId());
                authRespMessage.getMessageHead().setChatType((byte) 10);
                authRespMessage.setStatus((byte) 2);
                Set<String> listResources = CoreService.getChannelContextResources(channelContext.getTioConfig(), channelContext.userid);
                // Example: resources {android, pc} with pc closing leave "android". That list goes
                // only to the android connection, because this channel's id is excluded from the
                // send.
                listResources.remove(resource);
                authRespMessage.setResources(StringUtils.listToString(listResources, ","));
                ImPacket result = MessageFactory.createAuthRespIMPacket(authRespMessage);
                CoreService.sendToUserOtherResource(channelContext.getTioConfig(), channelContext.userid, channelContext.getId(), result, false);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    @Override
    public void onAfterDecoded(ChannelContext channelContext, Packet packet, int packetSize) throws Exception {
        try {
            super.onAfterDecoded(channelContext, packet, packetSize);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    @Override
    public void onAfterReceivedBytes(ChannelContext channelContext, int receivedBytes) throws Exception {
        try {
            super.onAfterReceivedBytes(channelContext, receivedBytes);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    @Override
    public void onAfterHandled(ChannelContext channelContext, Packet packet, long cost) throws Exception {
        try {
            super.onAfterHandled(channelContext, packet, cost);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }


}
