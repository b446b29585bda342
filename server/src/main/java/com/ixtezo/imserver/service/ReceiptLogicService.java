/*
 * Tracks messages sent to a connection until the client acknowledges them, and resends them when
 * no receipt arrives. willMessageReceipt keeps each message in a per-connection map stored as a
 * channel attribute. On first use it also schedules a SkAckTimeoutTask for that connection every
 * 10 seconds. removeMessage drops entries as receipts arrive, while the task resends entries older
 * than 15 seconds up to 5 times, then removes them and stores chatType 1 ones offline. logout
 * stores the remaining chatType 1 entries offline, cancels the task and removes both attributes.
 */
package com.ixtezo.imserver.service;

import com.ixtezo.commons.task.TimerTask;
import com.ixtezo.imserver.CoreService;
import com.ixtezo.imserver.common.AbstractService;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.OffChatMessage;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.utils.StringUtils;
import com.ixtezo.imserver.message.MessageFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;

/**
 * 消息确认回执处理模块，确保消息在指定时间内发送到接收方
 */
public class ReceiptLogicService extends AbstractService {
    private static Logger log = LoggerFactory.getLogger(CoreService.class);
    /**
     * An entry is due once this many milliseconds have passed since its stamp; with the 10 s tick,
     * the check that catches it comes 15 to 25 s after the stamp.
     */
    private static long ACKTIMEOUT = 15000;//回执确认倒计时
    /**
     * Compared with reCount before each resend: counts 0 to 4 are resent, so a message gets 5
     * resends and is given up when the count reaches 5.
     */
    private static long RESEND_COUNT = 5;
    private static final String MESSAGE_MAP = "message_map";//存储等待回执的消息
    private static final String OUT_WAIT_TASK = "waitack_task";
    private ScheduledExecutorService executorScheduler;

    public boolean initialize() {
    	// Every connection's timeout task is scheduled on this executor.
    	executorScheduler =IMBeanUtils.getBeanManager().getScheduledExecutorService();
        return true;
    }
	public boolean startupAfter() {
		return false;
	}
    @Override
    public boolean shutdown() {
        executorScheduler.shutdown();
        return true;
    }
    /**
     * 此消息需要回执
     * 先存入map 等待客户端回执，如果收到回执，定时任务取消重发
     * @param channelContext
     * @param message 消息
     */
    public void willMessageReceipt(ChannelContext channelContext, ChatMessage message) {
        if (null == message) {
            return;
        }
        // The map and its task are created together on the first message for a connection, and
        // later calls reuse them.
        Map<String, Entry> messageMap = (Map<String, Entry>) channelContext.getAttribute(MESSAGE_MAP);
        if (null == messageMap) {
            messageMap = new ConcurrentHashMap<>();
              SkAckTimeoutTask ackTimeoutTask = new SkAckTimeoutTask(channelContext);
            // The first run is 10 s after creation, then every 10 s; the returned future is handed
            // to the task.
            ackTimeoutTask.setFuture(executorScheduler.scheduleAtFixedRate(ackTimeoutTask, 10, 10, TimeUnit.SECONDS));
            channelContext.setAttribute(OUT_WAIT_TASK, ackTimeoutTask);
            channelContext.setAttribute(MESSAGE_MAP, messageMap);
        }
        Entry entry = messageMap.get(message.getMessageHead().getMessageId());
        if (null == entry) {
            entry = new Entry(message);
            messageMap.put(message.getMessageHead().getMessageId(), entry);
        } else {
            // A repeated message id keeps its resend count but restarts the 15 s wait.
            entry.refreshStamp();
        }

    }

    /**
     * 收到消息回执，删除消息超时重试
     * @param messageId   支持一次删除多条用逗号分隔  12345,123456,123456789
     * @param roomJid
     */
    public void removeMessage(ChannelContext channelContext, String messageId, String roomJid) {
        // Empty pieces are skipped below, e.g. "12,,34" removes 12 and 34; ids not in the map are
        // ignored.
        String[] messageIds = messageId.split(",");
        Map<String, Entry> messageMap = (Map<String, Entry>) channelContext.getAttribute(MESSAGE_MAP);
        if (null == messageMap) {
            return;
        }
        for (String msgId : messageIds) {
            if (StringUtils.isEmpty(msgId)) {
                continue;
            }
            messageMap.remove(msgId);
        }
    }

    /**
     * 用户登出时处理
     *
     * @param channelContext
     */
    public void logout(ChannelContext channelContext) {
    	Map<String, Entry> messageMap =null;
        try{
   	        messageMap = (Map<String, Entry>) channelContext.getAttribute(MESSAGE_MAP);
   	        if(null != messageMap){
   	
	            messageMap.values().forEach(entry -> {
	                // Only chatType 1 entries go to offline storage; all other unacknowledged
	                // entries are cleared with the map.
	                if (1 == entry.getMessage().getMessageHead().getChatType()) {
	                    IMBeanUtils.getMessageRepository().storeChatOffMessage(entry.getMessage());
	                }
	            });
        	}
	        SkAckTimeoutTask ackTimeTask = (SkAckTimeoutTask) channelContext.getAttribute(OUT_WAIT_TASK);
	        if(null != ackTimeTask){
	        	ackTimeTask.cancel(true);
	        }
		}catch (Exception e) {
			log.error(e.getMessage(),e);
		}finally{
			// This finally block runs even if storing or cancelling fails, so both attributes are
			// removed from the connection either way.
			if(null != messageMap ){
	        	messageMap.clear();
	        }
			 channelContext.remove(OUT_WAIT_TASK);
			 channelContext.remove(MESSAGE_MAP);
		}
    }


    /**
     * 消息回执超时处理类
     */
    public static class SkAckTimeoutTask extends TimerTask {

        private volatile ChannelContext channelContext;

        public SkAckTimeoutTask(ChannelContext channelContext) {
            this.channelContext = channelContext;
        }

        @Override
        public void run() {
        	try{
        		if (null == channelContext) {
        			return;
        		}
        		Map<String, Entry> messageMap = (Map<String, Entry>) channelContext.getAttribute(MESSAGE_MAP);
        		if (null == messageMap) {
        			return;
        		}
        		long cuTime = System.currentTimeMillis();
        		Entry entry = null;
        		ChatMessage message = null;
        		// Removing through the map while iterating its values works because
        		// willMessageReceipt creates it as a ConcurrentHashMap, whose iterators do not
        		// throw ConcurrentModificationException.
        		Iterator<Entry> iterator = messageMap.values().iterator();
        		String messageId = null;
        		while (iterator.hasNext()) {
        			entry = iterator.next();
        			messageId = entry.getMessage().getMessageHead().getMessageId();
        			message = entry.getMessage();

        			// An entry younger than ACKTIMEOUT is left for a later tick, e.g. one stamped
        			// 12 s ago waits for the next run.
        			if (cuTime - entry.getStamp() < ACKTIMEOUT) {
        				continue;
        			}

        			// 如果服务器推送消息次数没有超过5次 需要服务器重发
        			if (RESEND_COUNT > entry.getReCount()) {
        				Object resource = channelContext.getAttribute("resource");
        				String from = channelContext.userid + "/" + resource;

        				log.info("没有收到客户端回执 需要重发 userId {} , {}", from, messageId);
        				// The entry stays until its receipt, its last resend or the close, so its resend
        				// count goes on.
        				//防止到收到客户端回执时 客户端离线了
        				if (channelContext.isClosed) {
        					if (1 == message.getMessageHead().getChatType()) {
        						IMBeanUtils.getMessageRepository().storeChatOffMessage(message);
        					}
        					messageMap.remove(messageId);
        					continue;
        				}

        				ImPacket packet = null;
        				// OffChatMessage instances go through the offline packet converter, and
        				// all other messages through the normal one.
        				if (message instanceof OffChatMessage) {
        					packet = MessageFactory.convertToOffImPacket(message);
        				} else {
        					packet = MessageFactory.convertToImPacket(message);
        				}
        				packet.setMessage(message);
        				CoreService.send(channelContext, packet);
        				// Counting also refreshes the stamp, so the next resend waits another full
        				// ACKTIMEOUT.
        				entry.addReCount();
        			} else { //超过了重发次数，消息仍然没有确认  ，重发次数仍然没有收到 就入库
        				log.info(" {}  5次未收到回执  取消重发   》 {}", channelContext.userid, message.getMessageHead().getMessageId());
        				messageMap.remove(messageId);

        				// 如果属于单聊 需要离线存储
        				if (1 == message.getMessageHead().getChatType()) {
        					IMBeanUtils.getMessageRepository().storeChatOffMessage(message);
        				}
        			}
        		}
        	}catch (Exception e) {
        		log.error(e.getMessage(), e);
			}
                
        }
    }

    private class Entry {

        private ChatMessage message;
        /**
         * The stamp is set at creation and reset on refreshStamp or a resend; the timeout task
         * measures an entry's age from it.
         */
        private long stamp = System.currentTimeMillis();
        private int reCount = 0;

        public Entry(ChatMessage message) {
            this.message = message;
        }

        public long getStamp() {
            return stamp;
        }

        public void refreshStamp() {
            this.stamp = System.currentTimeMillis();
        }

        public void addReCount() {
            this.reCount++;
            this.refreshStamp();
        }

        public int getReCount() {
            return this.reCount;
        }

        public ChatMessage getMessage() {
            return this.message;
        }
    }

}
