/*
 * Async RocketMQ send callback that ignores successes and prints the stack trace of any failure.
 */
package com.ixtezo.imserver.service;

import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;

/**
 * @desc 在客户端应用该回调方法时，请勿抛出异常！！！
 */
public class RocketMqSendCallback  implements SendCallback {

	@Override
	public void onSuccess(SendResult sendResult) {
	}

	@Override
	public void onException(Throwable e) {
         e.printStackTrace();
 	}
	
}
