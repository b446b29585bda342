/*
 * Static helpers for per-user delivery on top of t-io: they split jids into a bare id and a
 * resource, bind a connection to a user id, and push packets to every local connection of a user,
 * optionally skipping one. Each delivery method finds the user's connection set and iterates it
 * under its read lock. In a finally block it then forwards the packet to other cluster nodes when
 * clustering for users is on and the packet did not itself come from the cluster. userOnline moves
 * login handling, group binding and offline message replay to a worker thread.
 */
package com.ixtezo.imserver;

import com.ixtezo.imserver.cluster.ImClusterServiceIfc;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.ErrorMessage;
import com.ixtezo.imserver.common.message.OffChatMessage;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.common.core.Callback;
import com.ixtezo.imserver.common.utils.ThreadUtil;
import com.ixtezo.imserver.message.MessageFactory;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.cluster.TioClusterConfig;
import org.tio.core.ChannelContext;
import org.tio.core.Tio;
import org.tio.core.TioConfig;
import org.tio.core.intf.Packet;
import org.tio.utils.lock.SetWithLock;

/**
 * 处理核心具体业务类
 */
public class CoreService {

    private static Logger log = LoggerFactory.getLogger(CoreService.class);


    /**
     * Returns the part after the first '/', e.g. "alice/phone" gives "phone" and "alice/" gives
     * "". With no '/' indexOf is -1, so the check fails and "" is returned; null input returns
     * null.
     */
    public static String parseResource(String jid) {
        if (jid == null) {
            return null;
        }
        int pos = jid.indexOf('/');
        // For any pos >= 0 the first test holds, since pos+1 is at most the length, so in effect
        // the guard only rejects pos == -1.
        if ((pos + 1) <= jid.length() && pos >= 0) {
            return jid.substring(pos + 1);
        }

        return "";

    }

    /**
     * Returns the text before the first '/', e.g. "alice/phone" gives "alice". A jid without '/'
     * is returned whole and "/phone" gives "". jid must not be null, since indexOf is called on it
     * directly.
     */
    public static String parseBareUserId(String jid) {
        int pos = jid.indexOf('/');
        if (pos < 0) {
            return jid;
        } else {
            if (pos == 0) {
                return "";
            }
            return jid.substring(0, pos);
        }
    }

    /**
     * 绑定用户
     * @param channelContext channelContext
     * @param userid         userid
     */
    public static void bindUser(ChannelContext channelContext, String userid) {
        // Registers the connection under userid in the config's user index, which is the index the
        // send and lookup methods below search.
        channelContext.getTioConfig().users.bind(userid, channelContext);
    }


    /**
     * 发送通讯消息，异步
     * @param channelContext channelContext
     * @param packet         packet
     * @return
     */
    public static boolean send(ChannelContext channelContext, ImPacket packet) {
        // Queues the packet on the connection and returns without waiting for it to be written.
        return Tio.send(channelContext, packet);
    }

    /**
     * 发送通讯消息，同步
     * @param channelContext channelContext
     * @param packet         packet
     * @return
     */
    public static boolean bSend(ChannelContext channelContext, ImPacket packet) {
        // Blocking variant: waits for the send to finish before returning its result.
        return Tio.bSend(channelContext, packet);
    }

    /**
     * 发送消息
     * @param groupContext
     * @param userid
     * @param packet
     * @return
     */
    public static Boolean sendToUser(TioConfig groupContext, String userid, ImPacket packet) {
        // Non-blocking delivery to all local connections of the user, with cluster forwarding as
        // in the private overload.
        return sendToUser(groupContext, userid, packet, false);
    }

    /**
     * 发送消息
     * @param groupContext
     * @param userid
     * @param packet
     * @param isBlock
     * @return
     */
    private static Boolean sendToUser(TioConfig groupContext, String userid, ImPacket packet, boolean isBlock) {
        // null here means no connection of this user is bound on this node.
        SetWithLock<ChannelContext> setWithLock = groupContext.users.find(groupContext, userid);
        try {
            // Returning inside try still runs the outer finally, so the packet is forwarded to the
            // cluster even when the user has no local connection.
            if (setWithLock == null) {
                return false;
            }
            // The read lock keeps the set from changing while it is iterated, and the inner
            // finally releases it on every path.
            ReentrantReadWriteLock.ReadLock readLock = setWithLock.readLock();
            readLock.lock();
            try {
                Set<ChannelContext> set = setWithLock.getObj();
                // The result becomes true as soon as one connection accepts the packet; e.g. with
                // three connections where two sends fail, it is still true.
                boolean ret = false;
                for (ChannelContext channelContext : set) {
                    boolean singleRet = false;
                    if (isBlock) {
                        singleRet = bSend(channelContext, packet);
                    } else {
                        singleRet = send(channelContext, packet);
                    }
                    if (singleRet) {
                        ret = true;
                    }
                }
                return ret;
            } catch (Throwable e) {
                // An error while sending is logged and the method falls through to return false,
                // even if earlier connections were already sent to.
                log.error(e.getMessage(), e);
            } finally {
                readLock.unlock();
            }
            return false;
        } finally {
            // Packets marked as from the cluster are not forwarded, so a packet received from
            // another node is not sent back out again.
            if (groupContext.isCluster()) {
                if (!packet.isFromCluster()) {
                    TioClusterConfig tioClusterConfig = groupContext.getTioClusterConfig();
                    if (tioClusterConfig.isCluster4user()) {
                        Tio.notifyClusterForUser(groupContext, userid, packet);
                    }
                }
            }
        }
    }


    /**
     * 发送给同一个帐号的其他客户端
     * @param groupContext
     * @param userid
     * @param channelContextId 发送的客户端ID
     * @param packet
     * @param isBlock
     * @return
     */
    public static Boolean sendToUserOtherResource(TioConfig groupContext, String userid, String channelContextId, ImPacket packet, boolean isBlock) {
        // Same lookup, locking and cluster forwarding as sendToUser, but the connection whose id
        // equals channelContextId is skipped.
        SetWithLock<ChannelContext> setWithLock = groupContext.users.find(groupContext, userid);
        try {
            if (setWithLock == null) {
                return false;
            } else {
                // With exactly one bound connection, nothing is sent locally and true is returned
                // without comparing its id; the finally block still forwards to the cluster.
                if (1 == setWithLock.size()) {
                    return true;
                }
            }
            ReentrantReadWriteLock.ReadLock readLock = setWithLock.readLock();
            readLock.lock();
            try {
                Set<ChannelContext> set = setWithLock.getObj();
                boolean ret = false;
                for (ChannelContext channelContext : set) {
                    // The skip compares ChannelContext ids, so channelContextId must be a
                    // connection id, not a resource name.
                    if (channelContext.getId().equals(channelContextId)) {
                        continue;
                    }
                    boolean singleRet = false;
                    if (isBlock) {
                        singleRet = bSend(channelContext, packet);
                    } else {
                        singleRet = send(channelContext, packet);
                    }
                    if (singleRet) {
                        ret = true;
                    }
                }
                return ret;
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            } finally {
                readLock.unlock();
            }
            return false;
        } finally {
            if (groupContext.isCluster()) {
                if (!packet.isFromCluster()) {
                    TioClusterConfig tioClusterConfig = groupContext.getTioClusterConfig();
                    if (tioClusterConfig.isCluster4user()) {
                        Tio.notifyClusterForUser(groupContext, userid, packet);
                    }
                }
            }
        }
    }

    /**
     * 发送给同一个帐号多终端
     * @param groupContext
     * @param userid
     * @param channelContextId 发送的客户端ID
     * @param packet
     * @param isBlock
     * @return
     */
    public static Boolean sendToUserResource(TioConfig groupContext, String userid, String channelContextId, ImPacket packet, boolean isBlock) {
        // Behaves exactly like sendToUserOtherResource: the single-connection shortcut, the skip
        // by id, and a true result if any other connection accepted the packet.
        SetWithLock<ChannelContext> setWithLock = groupContext.users.find(groupContext, userid);
        try {
            if (setWithLock == null) {
                return false;
            } else {
                if (1 == setWithLock.size()) {
                    return true;
                }
            }
            ReentrantReadWriteLock.ReadLock readLock = setWithLock.readLock();
            readLock.lock();
            try {
                Set<ChannelContext> set = setWithLock.getObj();
                boolean ret = false;
                for (ChannelContext channelContext : set) {
                    if (channelContext.getId().equals(channelContextId)) {
                        continue;
                    }
                    boolean singleRet = false;
                    if (isBlock) {
                        singleRet = bSend(channelContext, packet);
                    } else {
                        singleRet = send(channelContext, packet);
                    }
                    if (singleRet) {
                        ret = true;
                    }
                }
                return ret;
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            } finally {
                readLock.unlock();
            }
            return false;
        } finally {
            if (groupContext.isCluster()) {
                if (!packet.isFromCluster()) {
                    TioClusterConfig tioClusterConfig = groupContext.getTioClusterConfig();
                    if (tioClusterConfig.isCluster4user()) {
                        Tio.notifyClusterForUser(groupContext, userid, packet);
                    }
                }
            }
        }
    }


    /**
     * 向指定token用户发送消息
     * @param groupContext
     * @param token
     * @param packet
     * @return
     */
    public static Boolean sendToToken(TioConfig groupContext, String token, Packet packet) {
        // Delegates to t-io, which finds the connections bound to the given token.
        return Tio.sendToToken(groupContext, token, packet);
    }

    /**
     * 获取用户customResources 特定客户端对象
     * @param groupContext
     * @param userId
     * @param userResource
     * @return
     */
    public static ChannelContext getChannelContextByUserIdResource(TioConfig groupContext, String userId, String userResource) {
        // Linear scan of the user's local connections, and the first whose "resource" attribute
        // equals userResource is returned. null is returned if none match, the user has no
        // connections, or an error occurs.
        SetWithLock<ChannelContext> setWithLock = Tio.getChannelContextsByUserid(groupContext, userId);
        if (null == setWithLock) {
            return null;
        }
        try {
            ReentrantReadWriteLock.ReadLock readLock = setWithLock.readLock();
            readLock.lock();
            try {
                Set<ChannelContext> set = setWithLock.getObj();
                for (ChannelContext channelContext : set) {
                    Object resource_obj = channelContext.getAttribute("resource");
                    // equals is called on the stored attribute, so a null userResource never
                    // matches.
                    if (null != resource_obj && resource_obj.equals(userResource)) {
                        return channelContext;
                    }
                }
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            } finally {
                readLock.unlock();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * 获取用户customResources 所有关联客户端对象
     * @param groupContext
     * @param userId
     * @return
     */
    public static Set<String> getChannelContextResources(TioConfig groupContext, String userId) {
        // There are three outcomes: null when the user has no connection set on this node, an
        // empty set when no connection carries a resource, and otherwise the distinct resource
        // strings, with duplicates collapsing in the HashSet.
        Set<String> resources = new HashSet<String>();
        SetWithLock<ChannelContext> setWithLock = Tio.getChannelContextsByUserid(groupContext, userId);
        if (null == setWithLock) {
            return null;
        }
        try {
            ReentrantReadWriteLock.ReadLock readLock = setWithLock.readLock();
            readLock.lock();
            try {
                Set<ChannelContext> set = setWithLock.getObj();
                for (ChannelContext channelContext : set) {
                    Object resource_obj = channelContext.getAttribute("resource");
                    // A connection logged in without a resource adds none.
                    if (null != resource_obj) {
                        resources.add(resource_obj.toString());
                    }
                }
                return resources;
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            } finally {
                readLock.unlock();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // Reached only after an error, and whatever was collected before it is returned.
        return resources;
    }

    /**
     * 用户上线
     * @param connStr        connStr
     * @param userId         userId
     * @param channelContext channelContext
     * @param version        version
     */
    public static void userOnline(String connStr, String userId, ChannelContext channelContext, short version) {
        //处理离线消息
        ThreadUtil.executeInThread(new Callback() {
            // Runs on a worker thread, so userOnline returns at once and these steps happen after
            // the caller has moved on.
            @Override
            public void execute(Object obj) {
                //更新登陆
                IMBeanUtils.getRocketmqService().handleLogin(connStr);
                //绑定群租
                List<String> jidList = IMBeanUtils.getRedisService().queryUserRoomJidList(Integer.valueOf(userId));
                for (String jid : jidList) {
                    // Binding each room jid as a t-io group lets group sends to that room reach
                    // this connection.
                    Tio.bindGroup(channelContext, jid);//加入群组
                }
                //离线消息
                List<OffChatMessage> queue = IMBeanUtils.getMessageRepository().loadChatOffToJID(userId, true);
                ImPacket packet = null;
                // Offline messages are pushed in the order the repository returns them.
                for (ChatMessage chatMessage : queue) {
                    // Version 1 gets the same offline packet with its command overridden to 16;
                    // every other version keeps the command set by convertToOffImPacket.
                    if (1 == version) { //1:  移动端
                        packet = MessageFactory.convertToOffImPacket(chatMessage);
                        packet.setCommand((short) 16);
                    } else {
                        packet = MessageFactory.convertToOffImPacket(chatMessage);
                    }
                    packet.setMessage(chatMessage);//直接封装消息体
                    if (null != packet) {
                        // Hands the packet straight to the connection's send runnable instead of
                        // going through Tio.send.
                        channelContext.sendRunnable.sendPacket(packet);
                    }
                }
            }
        });
    }


    /**
     * 通知客户端用户在其他地方登陆
     * @param channelContext channelContext
     * @param connStr        connStr
     * @param arg            arg
     */
    public static void notifyUserConflict(ChannelContext channelContext, String connStr, String arg) {
        // Builds an error message addressed to connStr with the fixed code -2, wraps it as a
        // login-conflict packet and sends it asynchronously on this connection.
        ErrorMessage loginConflict = new ErrorMessage();
        loginConflict.setMessageHead(MessageFactory.createMessageHead(channelContext));
        loginConflict.getMessageHead().setTo(connStr);
        loginConflict.setCode((short) -2);
        loginConflict.setArg(arg);
        ImPacket conflict = MessageFactory.createLoginConflict(loginConflict);
        Tio.send(channelContext, conflict);
    }

    /**
     * 通知客户端用户在其他地方登陆
     * @param channelContext channelContext
     * @param connStr        connStr
     * @param arg            arg
     */
    public static void notifyUserConflictErrMessage(ChannelContext channelContext, String connStr, String arg, short code) {
        // Same as notifyUserConflict, but the caller chooses the code and the message is wrapped
        // by createErrorPacket instead of createLoginConflict.
        ErrorMessage loginConflict = new ErrorMessage();
        loginConflict.setMessageHead(MessageFactory.createMessageHead(channelContext));
        loginConflict.getMessageHead().setTo(connStr);
        loginConflict.setCode(code);
        loginConflict.setArg(arg);
        ImPacket conflict = MessageFactory.createErrorPacket(loginConflict);
        Tio.send(channelContext, conflict);
    }


    /**
     * 用户是否在线，本机或集群
     * @param groupContext 当前群
     * @param userId       userId
     * @return
     */
    public static boolean userIsOnline(TioConfig groupContext, String userId) {
        // A user counts as online with at least one local connection. Only if there is none is the
        // cluster service asked, and a missing cluster service counts as offline elsewhere.
        SetWithLock<ChannelContext> setWithLock = Tio.getChannelContextsByUserid(groupContext, userId);
        ImClusterServiceIfc clusterService = IMBeanUtils.getBeanManager().getImClusterService();
        return (null != setWithLock && 0 < setWithLock.size())
                || (null != clusterService && clusterService.userIsOnline(userId));
    }

    /**
     * 更新本节点用户总数
     */
    public static void refreshOnlineUserCount() {
        // Counts entries of the node's user map, which are bound user ids, so one user with
        // several connections counts once; the figure is logged and passed to the Redis service.
        int count = IMBeanUtils.getServerGroupContext().users.getMap().getObj().size();
        log.info("当前节点在线用户 {}", count);
        IMBeanUtils.getRedisService().refreshOnlineUserCount(count);
    }


    /**
     * 创建消息偏移seqNo
     * @param message message
     */
    public static void createMessageSeqNo(ChatMessage message) {
        // Only messages with chat type 1 get a sequence number, which is generated for the sender
        // and recipient pair; other messages keep their seqNo unchanged.
        if (1 == message.getMessageHead().getChatType()) {
            message.setSeqNo(IMBeanUtils.getRedisService().createMessageSeqNo(message.getMessageHead().getFrom(), message.getMessageHead().getTo()));
        }
    }

}
