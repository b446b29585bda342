/*
 * An implementation of IWsMsgHandler that adds no behaviour of its own.
 */
package com.ixtezo.imserver.common.ws;

public class WsMsgHandler implements IWsMsgHandler {

}
