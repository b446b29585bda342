package com.ixtezo.imserver.common;

/**
 * The life cycle of a server part.
 */
public interface IService {

	boolean initialize();

	/**
	 * Runs once the server listens.
	 */
	boolean startupAfter();

	boolean shutdown();

}
