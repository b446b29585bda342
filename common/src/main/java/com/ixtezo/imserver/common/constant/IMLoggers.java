/*
 * Two shared named loggers, looked up once when the interface initialises.
 */
package com.ixtezo.imserver.common.constant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IMLoggers {

	Logger handler = LoggerFactory.getLogger("handler");

	Logger serverLog = LoggerFactory.getLogger("serverLog");

}
