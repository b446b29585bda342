package com.ixtezo.imserver.cluster;

import com.ixtezo.imserver.common.AbstractService;
import com.ixtezo.imserver.common.ImConfig;
import com.ixtezo.imserver.common.utils.StringUtils;
import com.ixtezo.imserver.service.IMBeanUtils;

import org.redisson.Redisson;
import org.redisson.api.RSet;
import org.redisson.api.RedissonClient;
import org.redisson.codec.SerializationCodec;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.tio.cluster.TioClusterConfig;
import org.tio.cluster.redisson.RedissonTioClusterTopic;

/**
 * 集群服务: the nodes share Redis. Packets for users and groups on other nodes travel over t-io's
 * Redis cluster topic, and each user's online resources are kept in Redis as "node/resource".
 */
public class ImClusterService extends AbstractService implements ImClusterServiceIfc {

	public static final String CLUSTER_CHANNEL = "ixtezo-im";

	public static final String USER_ONLINE = "clusterUserOnline:%s";

	/**
	 * The topic's own client: t-io's cluster messages carry packets, which travel as serialized
	 * Java objects rather than in the shared client's JSON.
	 */
	private RedissonClient clusterRedisson;

	@Override
	public boolean initialize() {
		ImConfig.RedisConfig redis = IMBeanUtils.getImconfig().getRedisConfig();
		Config config = new Config();
		config.setCodec(new SerializationCodec());
		SingleServerConfig serverConfig = config.useSingleServer().setAddress(redis.getAddress()).setDatabase(redis.getDatabase());
		if (!StringUtils.isEmpty(redis.getPassword())) {
			serverConfig.setPassword(redis.getPassword());
		}
		clusterRedisson = Redisson.create(config);
		TioClusterConfig tioClusterConfig = new TioClusterConfig(new RedissonTioClusterTopic(CLUSTER_CHANNEL, clusterRedisson));
		tioClusterConfig.setCluster4user(true);
		tioClusterConfig.setCluster4group(true);
		IMBeanUtils.getServerGroupContext().setTioClusterConfig(tioClusterConfig);
		return true;
	}

	@Override
	public boolean shutdown() {
		clusterRedisson.shutdown();
		return true;
	}

	@Override
	public boolean userIsOnline(String userId) {
		return !onlineResources(userId).isEmpty();
	}

	/**
	 * Going online adds this node's resource; going offline, which is told when the user's last
	 * connection on this node closes, removes all of this node's resources of the user.
	 */
	@Override
	public void notifyClusterUserStatus(String userId, String resource, boolean isOnline) {
		String node = IMBeanUtils.getRedisService().getNodeName();
		RSet<String> resources = onlineResources(userId);
		if (isOnline) {
			resources.add(node + "/" + resource);
		} else {
			resources.removeIf(entry -> entry.startsWith(node + "/"));
		}
	}

	private RSet<String> onlineResources(String userId) {
		return IMBeanUtils.getRedisService().getRedissonClient().getSet(String.format(USER_ONLINE, userId));
	}

}
