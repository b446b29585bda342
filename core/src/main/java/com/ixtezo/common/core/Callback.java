/*
 * Single-method callback taking one untyped object, implementable as a lambda.
 */
package com.ixtezo.common.core;

/**
 * 回调执行
 * 
 *
 */
@FunctionalInterface
public interface Callback {

	/**
	 * Receives a plain Object, so implementations cast it to use a specific type.
	 */
	void execute(Object object);

}
