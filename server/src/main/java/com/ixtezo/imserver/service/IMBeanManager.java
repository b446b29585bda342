/*
 * Creates and holds the IM server's shared services, executors and MongoDB client, and starts and
 * stops them as one unit. initialize creates the Mongo client first and returns false if that
 * fails. It then builds the thread pools, initializes each repository and service in a fixed
 * order, loads the cluster component when configured and schedules a periodic online-user refresh.
 * startupAfter runs the cluster component's post-start step, and shutdown stops services and pools
 * before closing the Mongo client. The configuration and the t-io server config are set through
 * setters beforehand, since initialize and openCluster read them.
 */
package com.ixtezo.imserver.service;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.ixtezo.imserver.CoreService;
import com.ixtezo.imserver.cluster.ImClusterServiceIfc;
import com.ixtezo.imserver.common.AbstractService;
import com.ixtezo.imserver.common.ImConfig;
import com.ixtezo.imserver.message.processor.MessageProcess;
import com.ixtezo.imserver.repository.GroupRepository;
import com.ixtezo.imserver.repository.MessageRepository;
import com.ixtezo.imserver.repository.MessageStoreRepositry;
import com.ixtezo.imserver.repository.NewFirendRepository;
import com.ixtezo.imserver.repository.ServiceRepository;
import com.ixtezo.license.BaseLicenseVertify;
import com.ixtezo.license.ILicenseVertify;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.server.ServerTioConfig;
import org.tio.utils.thread.pool.DefaultThreadFactory;

public class IMBeanManager extends AbstractService {

	public static Logger logger = LoggerFactory.getLogger(IMBeanManager.class);

	/**
	 * Created along with the manager; their initialize methods run only from initialize below.
	 */
	private MessageProcess messageProcess = new MessageProcess();
	private MessageRepository messageRepository = new MessageRepository();
	private MessageStoreRepositry messageStoreRepositry = new MessageStoreRepositry();
	private GroupRepository groupRepository = new GroupRepository();
	private NewFirendRepository newFirendRepository = new NewFirendRepository();
	private RedisService redisService = new RedisService();
	private RocketmqService rocketmqService = new RocketmqService();
	private OffMessagePushService offMessagePushService = new OffMessagePushService();
	private ReceiptLogicService receiptLogicService = new ReceiptLogicService();
	private ServiceRepository serviceRepository = new ServiceRepository();
	/**
	 * Null until initialize runs, like scheduledExecutorService and mongoClient.
	 */
	private ThreadPoolExecutor ixtezoGroupExecutor = null;
	private ScheduledExecutorService scheduledExecutorService;

	/**
	 * Set from outside through setGroupContext; initialize does not create it.
	 */
	private ServerTioConfig groupContext;
	// 消息存储DB
	private MongoClient mongoClient;
	private ImConfig imConfig = null;
	// 集群服务
	private ImClusterServiceIfc imClusterService;
	private ILicenseVertify licenseVertify;

	@Override
	public boolean initialize() {

		try {
			// 初始化数据库连接
			MongoClientURI uri = new MongoClientURI(IMBeanUtils.getImconfig().getMongoConfig().getUri());
			mongoClient = new MongoClient(uri);
		} catch (Exception e) {
			logger.error(" init mongoClient Exception  {} ", e.getMessage());
			return false;
		}
		// Core size is the processor count, for example 4 on a 4-CPU host with a maximum of 12 and
		// a 20-second idle timeout. The queue is unbounded, and a rejected task runs on the
		// submitting thread.
		ixtezoGroupExecutor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
				Runtime.getRuntime().availableProcessors() * 3, 20L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), DefaultThreadFactory.getInstance("ixtezo-group"),
				new ThreadPoolExecutor.CallerRunsPolicy());

		// A ScheduledThreadPoolExecutor keeps its core size as its thread count, here one per
		// processor.
		scheduledExecutorService = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
				DefaultThreadFactory.getInstance("ixtezo-scheduledExecutor"));
		// 系统服务
		serviceRepository.initialize();

		// 连接服务
		messageProcess.initialize();

		// The Mongo client and both pools exist before any of these service initializers run.
		messageRepository.initialize();

		messageStoreRepositry.initialize();

		groupRepository.initialize();

		newFirendRepository.initialize();

		redisService.initialize();

		rocketmqService.initialize();

		offMessagePushService.initialize();

		receiptLogicService.initialize();

		check();
		// 初始化集群
		openCluster();

		// 定时刷新在线用户数
		scheduledExecutorService.scheduleAtFixedRate(() -> {
			// The first run comes 30 seconds after start, then one every 120 seconds (30, 150, 270
			// s and so on). With scheduleAtFixedRate, an exception thrown by one run cancels all
			// later runs.
			CoreService.refreshOnlineUserCount();
		}, 30, 120, TimeUnit.SECONDS);

		return true;
	}

	/**
	 * 初始化集群相关
	 */
	private void openCluster() {
		// imConfig must have been set before initialize, or this throws NullPointerException.
		if (imConfig.isCluster()) {
			try {
				// Prints the JVM's extension directories to standard output, or null on runtimes
				// without that property.
				System.out.println(System.getProperty("java.ext.dirs"));
				// Loaded by reflection so the cluster implementation can be absent when clustering
				// is off. When clustering is on, a missing class or a failed initialize exits the
				// JVM with status 1.
				imClusterService = (ImClusterServiceIfc) Class.forName(ImClusterServiceIfc.CLASSNAME)
						.newInstance();
				imClusterService.initialize();
			} catch (ClassNotFoundException e) {
				logger.error("集群组件 初始化失败 找不到实现类 com.ixtezo.imserver.cluster.ImClusterService", e);
				System.exit(1);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				System.exit(1);
			}

		}
	}

	/**
	 * 运行后加载服務
	 * 
	 * @return
	 */
	public boolean startupAfter() {
		// Without clustering this does nothing. Exceptions from the cluster component are logged,
		// and true is returned anyway.
		try {
			if (null != imClusterService) {
				imClusterService.startupAfter();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return true;
	}

	@Override
	public boolean shutdown() {
		serviceRepository.shutdown();

		messageProcess.shutdown();

		messageRepository.shutdown();

		groupRepository.shutdown();

		newFirendRepository.shutdown();

		redisService.shutdown();

		rocketmqService.shutdown();

		receiptLogicService.shutdown();

		// shutdown on the pools does not wait for queued tasks to finish.
		ixtezoGroupExecutor.shutdown();

		scheduledExecutorService.shutdown();
		
		// Goes through IMBeanUtils, which returns this same redisService when this manager is the
		// one IMBeanUtils holds.
		IMBeanUtils.getRedisService().clearOnlineUserCount();

		// Closed after all services and pools have been told to stop.
		mongoClient.close();

		return true;
	}

	public void check() {
	}

	public ImConfig getImConfig() {
		return imConfig;
	}

	public void setImConfig(ImConfig imConfig) {
		this.imConfig = imConfig;
	}

	public MessageProcess getMessageProcess() {
		return messageProcess;
	}

	public ThreadPoolExecutor getIxtezoGroupExecutor() {
		return ixtezoGroupExecutor;
	}

	/**
	 * Null before initialize, and it stays null when creating the client failed.
	 */
	public MongoClient getMongoClient() {
		return mongoClient;
	}

	public RedisService getRedisService() {
		return redisService;
	}

	public MessageRepository getMessageRepository() {
		return messageRepository;
	}

	public MessageStoreRepositry getMessageStoreRepositry() {
		return messageStoreRepositry;
	}

	public GroupRepository getGroupRepository() {
		return groupRepository;
	}

	public NewFirendRepository getNewFirendRepository() {
		return newFirendRepository;
	}

	public RocketmqService getRocketmqService() {
		return rocketmqService;
	}

	public OffMessagePushService getOffMessagePushService() {
		return offMessagePushService;
	}

	public ReceiptLogicService getReceiptLogicService() {
		return receiptLogicService;
	}

	public ServiceRepository getServiceRepository() {
		return serviceRepository;
	}

	public ServerTioConfig getGroupContext() {
		return groupContext;
	}

	public void setGroupContext(ServerTioConfig groupContext) {
		this.groupContext = groupContext;
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing IMBeanManager.
	 */
	public class LicenseVertifyPlugin extends BaseLicenseVertify {

		public LicenseVertifyPlugin() {
			super();
		}

		public LicenseVertifyPlugin(String subject) {
			super(subject);
		}

	}

	/**
	 * 获取集群服务
	 * 
	 * @return
	 */
	public ImClusterServiceIfc getImClusterService() {
		return imClusterService;
	}

	/**
	 * Replaces whatever openCluster loaded; startupAfter uses the current value.
	 */
	public void setImClusterService(ImClusterServiceIfc imClusterService) {
		this.imClusterService = imClusterService;
	}

	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	public void setScheduledExecutorService(ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}

}
