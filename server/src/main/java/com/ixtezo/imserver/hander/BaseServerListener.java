/*
 * Server-side t-io listener that adds only a heartbeat-timeout callback to BaseListener's
 * lifecycle handling.
 */
package com.ixtezo.imserver.hander;

import com.ixtezo.imserver.common.listener.BaseListener;

import org.tio.core.ChannelContext;
import org.tio.server.intf.ServerAioListener;

public class BaseServerListener extends BaseListener implements ServerAioListener {
    @Override
    public boolean onHeartbeatTimeout(ChannelContext channelContext, Long interval, int count) {
        return false;
    }


}
