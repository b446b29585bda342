/*
 * Gives messages a fastjson JSON string form and a shallow clone.
 */
package com.ixtezo.imserver.common.message;

import com.alibaba.fastjson.JSON;

public abstract class AbstractBaseMessage implements IMessage , Cloneable{
	
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return JSON.toJSONString(this);  
	}
	
	/**
	 * Object.clone keeps the runtime subclass, so this cast always holds.
	 */
	@Override  
	public AbstractBaseMessage clone() throws CloneNotSupportedException {
	     return (AbstractBaseMessage) super.clone();  
	}
}
