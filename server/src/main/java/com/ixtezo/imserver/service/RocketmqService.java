/*
 * Publishes user online and offline events to the RocketMQ topic userStatusMessage as strings of
 * the form userId:status:resource, with status 1 on login and 0 on connection close. Both handlers
 * parse the connection string through CoreService. They return early when status push is turned
 * off in the config or the user id or resource is unusable, and otherwise send synchronously
 * through one shared producer. initialize() builds that producer and keeps it in a volatile field;
 * a failed send is logged and the producer is passed to restartProducer.
 */
package com.ixtezo.imserver.service;

import com.ixtezo.imserver.CoreService;
import com.ixtezo.imserver.common.AbstractService;
import com.ixtezo.imserver.common.ImConfig;
import com.ixtezo.imserver.common.constant.KConstants;
import com.ixtezo.imserver.common.utils.StringUtils;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketmqService extends AbstractService {
	public static Logger logger = LoggerFactory.getLogger(RocketmqService.class);
	private ImConfig.MQConfig mqConfig;
	private volatile DefaultMQProducer userStatusProducer;  	//用户状态

	public boolean initialize() {
		mqConfig = IMBeanUtils.getImconfig().getMqConfig();
		// The producer is created at startup; mqConfig must already be set because
		// getUserStatusProducer locks on it.
		getUserStatusProducer();
		return false;
	}

	@Override
	public boolean shutdown() {
		// Only shuts the producer down when one was created.
		if(null != userStatusProducer ){
			userStatusProducer.shutdown();
		}
		return true;
	}
	
	/**
	 * Same lazy, double-checked creation under the mqConfig lock; the producer is kept once it
	 * has started. If start() fails, only the message is printed and null is returned, so the
	 * next call builds a new one.
	 */
	public DefaultMQProducer getUserStatusProducer(){
		if(null != userStatusProducer){
			return userStatusProducer;
		}
  		synchronized (mqConfig) {
  			
  			if(null != userStatusProducer){
				return userStatusProducer;
			}
  			
			try{
 				System.out.println("userStatusProducer init  " +mqConfig.getNameAddr() );
				DefaultMQProducer producer =new DefaultMQProducer("userStatusProducer");  
				producer.setNamesrvAddr(mqConfig.getNameAddr());
				producer.start();
				// The 5000 ms send timeout is set after start() and applies to every later send.
				producer.setSendMsgTimeout(5000);
				userStatusProducer = producer;
			}catch (Exception e) {
				 System.err.println(e.getMessage());
			}
		}
 		return userStatusProducer;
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
	 * 用户登录  ，一个资源 或多个资源第一次登录
	 * @param connStr
	 */
	public void handleLogin(String connStr){
		try{
 			 String resource = CoreService.parseResource(connStr);
			 String userIdStr = CoreService.parseBareUserId(connStr);
			 logger.info("handleLogin == userId ====> {} resource {}", userIdStr,resource);
			 // The user id and resource are parsed and logged before this config check, so logins
			 // are logged even when status push is off.
			 if(!IMBeanUtils.getImconfig().isPushUserStatus()){
				 return;
			 }
			 // A non-numeric id makes Long.valueOf throw; the outer catch prints the error and
			 // nothing is sent.
			 long userId =  Long.valueOf(userIdStr);
            if(0  ==  userId){
            	logger.info("handleLogin ====> userId  is zero ");
            	return;
            }
            if(null == resource || "".equals(resource)){
            	logger.info("handleLogin ====> getResource  is null ");
                return;
            }
            // e.g. user 42 logging in on resource web gives "42:1:web".
            String msg = new StringBuffer().append(userId).append(":")
            .append(1)
            .append(":")
            .append(resource)
            .toString();
             Message message =new Message("userStatusMessage", msg.getBytes("utf-8"));
        	 try {
                 SendResult result = getUserStatusProducer().send(message);
                 if (SendStatus.SEND_OK != result.getSendStatus()) {
                 	System.out.println(result.toString());
                 }
             } catch (Exception e) {
            	 logger.error(e.getMessage(), e);
            	 restartProducer(getUserStatusProducer());
             }
		 }catch (Exception e) {
			 e.printStackTrace();
		}
     
	}
	
	public void  closeConnection(String connStr){
		try{
			  String  resource = CoreService.parseResource(connStr);  
	    	  String  userIdStr = CoreService.parseBareUserId(connStr);
	    	  logger.info("closeConnection == userId ====> {} resource {}", userIdStr,resource);
	    	  if(!IMBeanUtils.getImconfig().isPushUserStatus()){
			 		return;
			  }
            // An empty id, the literal string "null" and a null resource are rejected before
            // parsing; an empty resource is caught below.
            if(StringUtils.isEmpty(userIdStr) || "null".equals(userIdStr) || null == resource){
 	              return;
  	        }
            
            Message message = null;
            long userId = 0;
            try{
            		// A parse failure here is logged and ends the call without sending.
            		userId=Long.valueOf(userIdStr);
            		if( 0 == userId ){
            			if(KConstants.isDebug)logger.info("closeConnection ====> userId  is zero ");
  		                return;
  		            }
            		 if(StringUtils.isEmpty(resource) || "null".equals(userIdStr)){
              			if(KConstants.isDebug)logger.info("closeConnection ====> getResource  is null ");
              			 return;
              		}
 			}catch (Exception e) {
 				logger.error(e.getMessage(), e);
 				return;
			}
              
            try{
	            	// e.g. user 42 closing on resource web gives "42:0:web".
	            	String msg = new StringBuffer().append(userId).append(":")
	                       .append(0)
	                       .append(":")
	                       .append(resource)
	                       .toString();
                    message =new Message("userStatusMessage", msg.getBytes("utf-8"));
                     SendResult result = getUserStatusProducer().send(message);
     	           if (SendStatus.SEND_OK != result.getSendStatus()) {
     	          		 System.out.println(result.toString());
     	           }
	 	          
            }catch (Exception e) {
            	logger.error(e.getMessage(), e);
            	 restartProducer(getUserStatusProducer());
    		}
			 
		}catch (Exception e) {
			 e.printStackTrace();
		}
	   
   }
}
