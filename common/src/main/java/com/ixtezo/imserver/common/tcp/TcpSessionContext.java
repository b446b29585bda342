/*
 * Per-connection context for TCP, with nothing beyond ImSessionContext.
 */
package com.ixtezo.imserver.common.tcp;

import com.ixtezo.imserver.common.ImSessionContext;

public class TcpSessionContext extends ImSessionContext {

}
