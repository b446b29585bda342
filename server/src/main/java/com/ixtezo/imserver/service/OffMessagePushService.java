/*
 * Forwards chat messages as JSON bodies to the RocketMQ topic pushMessage for offline push.
 * addMessage filters by message type and chat type, then puts the rest on an unbounded in-memory
 * queue. run(), started on one pool thread by initialize(), drains that queue in batches and sends
 * each batch through the shared producer. offMessagePush builds the same body for a single message
 * and sends it on its own pool task without queuing. The producer is created lazily under a lock
 * on mqConfig, so initialize() must run before any send.
 */
package com.ixtezo.imserver.service;

import com.alibaba.fastjson.JSONObject;
import com.ixtezo.imserver.common.AbstractService;
import com.ixtezo.imserver.common.ImConfig;
import com.ixtezo.imserver.common.message.ChatMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.utils.thread.pool.DefaultThreadFactory;

public class OffMessagePushService extends AbstractService  implements Runnable{
	private ThreadPoolExecutor offMessagePushExecutor = null;  //离线推送
	public static Logger logger = LoggerFactory.getLogger(OffMessagePushService.class);
	private ImConfig.MQConfig mqConfig;
	/**
	 * Filled only by addMessage and drained only by run(); it is unbounded, so offer() never
	 * rejects a message.
	 */
	private LinkedBlockingQueue<ChatMessage> queue =new LinkedBlockingQueue<>();//待拉取队列
	/**
	 * addMessage compares each type against this list by exact value and drops a match before
	 * queuing.
	 */
	private List<Integer> NOT_PUSH_TYPELIST = Arrays.asList(new Integer[]{26,27,200,201,104,114,119,129});//不需要离线推送列表
	/**
	 * The field is volatile so the unlocked first check in getPushProducer sees a fully built
	 * producer.
	 */
	private volatile DefaultMQProducer pushProducer;  	//离线消息向 RocketMQ 发送消息

	public boolean initialize() {
		mqConfig = IMBeanUtils.getImconfig().getMqConfig();
		// The run() loop never returns, so submitting it takes up one pool thread for as long as
		// the service runs. The queue is unbounded, so the pool never grows past its core size:
		// the core holds that thread and one per processor for offMessagePush.
		offMessagePushExecutor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() + 1,
				Runtime.getRuntime().availableProcessors() + 1, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), DefaultThreadFactory.getInstance("offMessagePush-group"),
				new ThreadPoolExecutor.DiscardOldestPolicy());
		
		offMessagePushExecutor.submit(this);
		return false;
	}
	/**
	 * Creates the producer lazily and keeps it once it has started. If start() throws, the
	 * exception is only printed and null is returned, so the next call builds a new one.
	 */
	public DefaultMQProducer getPushProducer(){
		if(null != pushProducer){
			return pushProducer;
		}
		
  		// mqConfig is set in initialize(); calling this before then throws NullPointerException on
  		// the null monitor.
  		synchronized (mqConfig) {
  			
  			// This second check is needed because another thread may have built the producer while
  			// this one waited for the lock.
  			if(null != pushProducer){
				return pushProducer;
			}
  			
			try{
				DefaultMQProducer producer =new DefaultMQProducer("pushProducer");  
				producer.setNamesrvAddr(mqConfig.getNameAddr());
				producer.setVipChannelEnabled(false);
		        producer.start();
		        // The timeout is set after start(), and every later send through this producer
		        // waits up to 5000 ms.
		        producer.setSendMsgTimeout(5000);
		        pushProducer = producer;
			}catch (Exception e) {
				 e.printStackTrace();
			}
		}
 		return pushProducer;
	}
	

	@Override
	public boolean shutdown() {
		// Only the producer is shut down, and nothing is done if none was ever created.
		if(null != pushProducer ){
			pushProducer.shutdown();
		}
		return true;
	}
	/**
	 * Calls start() only when the producer's implementation still reports CREATE_JUST; a producer
	 * in any other state is left as it is, and errors are logged.
	 */
	public void restartProducer(DefaultMQProducer producer){
		String producerGroup = producer.getProducerGroup();
		String namesrvAddr = producer.getNamesrvAddr();
		System.out.println(" restartProducer ===》 "+producerGroup);
		try {
			if(null == producer||  null == producer.getDefaultMQProducerImpl() ){
				synchronized (producer) {
					producer =new DefaultMQProducer(producerGroup);  
					producer.setNamesrvAddr(namesrvAddr);
					producer.setVipChannelEnabled(false);
					producer.start();
					Thread.sleep(500);
				}
			}else if( (ServiceState.CREATE_JUST == producer.getDefaultMQProducerImpl().getServiceState()) ){//还没有启动过的先启动
				  producer.start();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
 		}
	}
 	/**
 	 * Nothing is sent here: messages that should get no offline push are dropped, and the rest
 	 * wait in the queue for run().
 	 */
 	public void addMessage(ChatMessage chatMessage){
 		
 		int contextType = chatMessage.getType();
 		if(NOT_PUSH_TYPELIST.contains(contextType)){
 			return ;
 		}
 		//7xx、8xx 类型的消息不推送
		if(contextType/100==8 || contextType/100==7){
			return;
		}
		//群聊中的 9xx 类型消息不推送
		if(2 == chatMessage.getMessageHead().getChatType() ){
			if(contextType/100 == 9){
				return;
			}
		}
 
		queue.offer(chatMessage);
		
	}
	/**
	 * The body matches what createMQMessage builds. If building the message fails, the task logs
	 * the error and ends; if the send fails, it logs and calls restartProducer.
	 */
	public void offMessagePush(ChatMessage chatMessage) {
		offMessagePushExecutor.submit(() -> {
			try {
				JSONObject jsonBody = new JSONObject();
				jsonBody.put("type", chatMessage.getType());
				jsonBody.put("content", chatMessage.getContent());
				jsonBody.put("fromUserId", chatMessage.getFromUserId());
				jsonBody.put("toUserId", chatMessage.getToUserId());
				jsonBody.put("fromUserName", chatMessage.getFromUserName());
				jsonBody.put("toUserName", chatMessage.getToUserName());
				jsonBody.put("objectId", chatMessage.getObjectId());
				jsonBody.put("fileName", chatMessage.getFileName());
				jsonBody.put("isReadDel", chatMessage.isReadDel() ? 1 : 0);
				jsonBody.put("isEncrypt", chatMessage.isEncrypt() ? 1 : 0);
				jsonBody.put("encryptType", chatMessage.getEncryptType());
				jsonBody.put("timeSend", chatMessage.getTimeSend());
				if (2 == chatMessage.getMessageHead().getChatType()) {
					jsonBody.put("roomJid", chatMessage.getMessageHead().getTo());
					jsonBody.put("isGroup", true);
				} else {
					jsonBody.put("isGroup", false);
				}
     			Message message = null;
				try {
					message = new Message("pushMessage", jsonBody.toJSONString().getBytes("utf-8") );
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return;
				}
            	try {
                    SendResult result = getPushProducer().send(message);
                    if (SendStatus.SEND_OK != result.getSendStatus()) {
                    	System.out.println(result.toString());
                    }
                } catch (Exception e) {
                	logger.error(e.getMessage(), e);
                	restartProducer(getPushProducer());
                }

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		});
	}
	/**
	 * The whole set goes out in one batch call on the shared producer; a failure is only logged,
	 * and the batch is not retried.
	 */
	public void sendOffMessagePush(Set<Message> messages) {
		try{
			getPushProducer().send(messages);
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	@Override
	public void run() {
		// The loop runs for the life of the pool thread. An exception in one pass is logged below,
		// and the loop goes on with a fresh set.
		while(true){
			try {
  				Set<Message> messages = null;
  				Message mqMessage  = null;
				int count = 0;
				messages = new HashSet<>();
				ChatMessage chatMessage;
				// take() blocks until a message arrives, so a pass starts only when the queue is
				// non-empty.
				if(null != (chatMessage=queue.take())){
					mqMessage = createMQMessage(chatMessage);
					messages.add(mqMessage);
					count++;
 				}
				//攒满一批后发送一次
				while(  (chatMessage=queue.poll()) != null ){
 				     mqMessage = createMQMessage(chatMessage);
 				     if(null != mqMessage){
 				    	messages.add(mqMessage);	
 				     	count++;
 				     }
 					// With the taken message counted, the batch is sent when count reaches 21 (1
 					// taken plus 20 polled). Resetting count to 0 skips the send after the loop,
 					// and any messages still queued wait for the next pass.
 					if(20 < count){
 						sendOffMessagePush(messages);
 						count=0;
 						break;
 					}
 				}
    			// This sends a partial batch, e.g. 3 messages when the queue ran dry after 2
    			// polls.
    			if(0 < count && !messages.isEmpty()){
    				sendOffMessagePush(messages);
    			}
    			
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
		}
	}
	/**
	 * Wraps the JSON body as a UTF-8 message on the pushMessage topic and returns null if encoding
	 * fails. roomJid and isGroup true are added only when chatType is 2.
	 */
	public Message createMQMessage(ChatMessage chatMessage){
			JSONObject jsonBody = new JSONObject();
			jsonBody.put("type", chatMessage.getType());
			jsonBody.put("content", chatMessage.getContent());
			jsonBody.put("fromUserId", chatMessage.getFromUserId());
			jsonBody.put("toUserId", chatMessage.getToUserId());
			jsonBody.put("fromUserName", chatMessage.getFromUserName());
			jsonBody.put("toUserName", chatMessage.getToUserName());
			jsonBody.put("objectId", chatMessage.getObjectId());
			jsonBody.put("fileName", chatMessage.getFileName());
			jsonBody.put("isReadDel", chatMessage.isReadDel() ? 1 : 0);
			jsonBody.put("isEncrypt", chatMessage.isEncrypt() ? 1 : 0);
			jsonBody.put("encryptType", chatMessage.getEncryptType());
			jsonBody.put("timeSend", chatMessage.getTimeSend());
			if (2 == chatMessage.getMessageHead().getChatType()) {
				jsonBody.put("roomJid", chatMessage.getMessageHead().getTo());
				jsonBody.put("isGroup", true);
			} else {
				jsonBody.put("isGroup", false);
			}
 			Message message = null;
			try {
				message = new Message("pushMessage", jsonBody.toJSONString().getBytes("utf-8") );
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
 		return message;
	}
}
