/*
 * Declares a cluster service that reports whether a user is online and takes a user's online or
 * offline status for a given resource.
 */
package com.ixtezo.imserver.cluster;

import com.ixtezo.imserver.common.IService;

public interface ImClusterServiceIfc extends IService {
	String CLASSNAME = "com.ixtezo.imserver.cluster.ImClusterService";

	public boolean userIsOnline(String to);

	public void notifyClusterUserStatus(String to, String resource, boolean isOnline);
}
