/*
 * Group listener whose bind and unbind callbacks are both empty, so joining or leaving a t-io
 * group triggers no extra work.
 */
package com.ixtezo.imserver.listener;

import org.tio.core.ChannelContext;
import org.tio.core.intf.GroupListener;

public class IxtezoGroupListener implements GroupListener {
    @Override
    public void onAfterBind(ChannelContext channelContext, String group) throws Exception {
    }

    @Override
    public void onAfterUnbind(ChannelContext channelContext, String group) throws Exception {

    }
}
