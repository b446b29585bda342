package com.ixtezo.imserver.common;

/**
 * A service with nothing to do at any step; subclasses take the steps they need.
 */
public abstract class AbstractService implements IService {

	@Override
	public boolean initialize() {
		return true;
	}

	@Override
	public boolean startupAfter() {
		return true;
	}

	@Override
	public boolean shutdown() {
		return true;
	}

}
