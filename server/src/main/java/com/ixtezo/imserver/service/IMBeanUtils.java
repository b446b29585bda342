/*
 * Static access point to the one IMBeanManager that the server uses. initialize must be called
 * first to create the manager and give it the configuration and t-io config, then
 * initializeService to start it. Any getter called before initialize dereferences a null manager
 * and throws NullPointerException. Each getter forwards to the manager, so callers anywhere get
 * the same service instances without holding a reference.
 */
package com.ixtezo.imserver.service;

import com.mongodb.MongoClient;
import com.ixtezo.imserver.common.ImConfig;
import com.ixtezo.imserver.message.processor.MessageProcess;
import com.ixtezo.imserver.repository.GroupRepository;
import com.ixtezo.imserver.repository.MessageRepository;
import com.ixtezo.imserver.repository.MessageStoreRepositry;
import com.ixtezo.imserver.repository.ServiceRepository;

import java.util.concurrent.ThreadPoolExecutor;

import org.tio.server.ServerTioConfig;

public class IMBeanUtils {

	/**
	 * Replaced on every call to initialize; a second call drops the earlier manager without
	 * shutting it down.
	 */
	private static IMBeanManager beanManager;

	public static ImConfig getImconfig() {
		return beanManager.getImConfig();
	}

	/**
	 * Only builds and configures the manager; nothing is started until initializeService. The
	 * config must be set here first, because the manager's initialize reads the Mongo URI back
	 * through getImconfig.
	 */
	public static void initialize(ImConfig imConfig, ServerTioConfig groupContext) {
		beanManager = new IMBeanManager();
		beanManager.setImConfig(imConfig);
		beanManager.setGroupContext(groupContext);
	}

	public static void initializeService() {
		// A failed Mongo setup stops the start here, before a service reads the missing client.
		if (!beanManager.initialize()) {
			throw new IllegalStateException("init mongoClient failed");
		}
	}

	public static ServerTioConfig getServerGroupContext() {
		return beanManager.getGroupContext();
	}
	
	public static MessageProcess getMessageProcess() {
		return beanManager.getMessageProcess();
	}

	/**
	 * Returns the same instance the other getters read; LastMessageDBRunnable uses it to reach the
	 * Mongo client.
	 */
	public static IMBeanManager getBeanManager() {
		return beanManager;
	}

	public static MessageRepository getMessageRepository() {
		return beanManager.getMessageRepository();
	}

	public static MessageStoreRepositry getMessageStoreRepositry() {
		return beanManager.getMessageStoreRepositry();
	}

	public static GroupRepository getGroupRepository() {
		return beanManager.getGroupRepository();
	}

	public static RedisService getRedisService() {
		return beanManager.getRedisService();
	}

	public static ThreadPoolExecutor getIxtezoGroupExecutor() {
		return beanManager.getIxtezoGroupExecutor();
	}

	public static RocketmqService getRocketmqService() {
		return beanManager.getRocketmqService();
	}

	public static ReceiptLogicService getReceiptLogicService() {
		return beanManager.getReceiptLogicService();
	}

	public static ServiceRepository getServiceRepository() {
		return beanManager.getServiceRepository();
	}

	public static MongoClient getMongoClient() {
		return beanManager.getMongoClient();
	}

}
