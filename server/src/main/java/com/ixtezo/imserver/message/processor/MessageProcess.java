/*
 * Routes each received packet by its command number to a handler method found by annotation.
 * initialize scans the configured handler package once, creates one instance per handler class and
 * maps every annotated command to that instance. dispatch and processMessage look up the instance
 * and its method, invoke it on the caller's thread and send any returned PacketVO back with a
 * blocking send. processMessageExecutor does the same on the group executor with a non-blocking
 * send. Packets that arrive before initialize find an empty map and are dropped.
 */
package com.ixtezo.imserver.message.processor;

import com.ixtezo.imserver.common.AbstractService;
import com.ixtezo.imserver.common.annotation.MessageCommandAnnotation;
import com.ixtezo.imserver.common.constant.IMLoggers;
import com.ixtezo.imserver.common.hander.AbstractMessageHandler;
import com.ixtezo.imserver.common.hander.IMessageHandler;
import com.ixtezo.imserver.common.message.PacketVO;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.scanner.ClassScanner;
import com.ixtezo.imserver.common.tcp.TcpPacket;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.tio.core.ChannelContext;
import org.tio.core.Tio;

/**
 * processor for received message
 * 
 *
 */
public class MessageProcess extends AbstractService {

	public static final Logger logger = IMLoggers.serverLog;

	public ClassScanner classScanner = new ClassScanner();

	public String[] fileNames;

	/**
	 * Maps a command number to a handler instance; a class with several annotated methods appears
	 * under each of its commands, and a command declared twice keeps the class registered last.
	 */
	protected Map<Short, IMessageHandler> handlers = new HashMap<>();

	public void addHandler(short httpCode, IMessageHandler handler) {
		handlers.put(httpCode, handler);
	}
	
	public void processMessageExecutor(ImPacket packet, ChannelContext channelContext) {
		// Runs on the server group's executor, so the caller returns at once and the reply goes
		// out through the non-blocking send.
		IMBeanUtils.getServerGroupContext().groupExecutor.submit(()->{
			try {
				short cmd = packet.getCommand();

				IMessageHandler handler = handlers.get(cmd);

				if (null == handler) {

					// A command with no handler is dropped; command 7 is dropped without logging.
					if (7 != cmd) {
						logger.error("handler is null userId  {}  cmd {} ", channelContext.userid, packet.getCommand());
					}

					return;
				}

				// The map only finds the instance; the method for the command is then asked of
				// that instance.
				Method method = handler.getMessageHandler(cmd);

				if (null == method) {
					logger.error("handler is null userId  {}  cmd {} ", channelContext.userid, packet.getCommand());
					return;
				}

				method.setAccessible(true);
				// Handler methods take the packet and the connection in that order and return a
				// PacketVO or null; an exception from the call is logged and ends the processing
				// of this packet.
				Object object = method.invoke(handler, packet, channelContext);

				if (object != null) {
					PacketVO result = (PacketVO) object;
					Tio.send(channelContext, new TcpPacket(result.getCmd(), result.getBytes()));
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		});
	}

	/**
	 * processMessage sends the handler's reply itself, framed by the connection's own protocol
	 * handler, so nothing is left for the caller to send.
	 */
	public PacketVO dispatch(ImPacket packet, ChannelContext channelContext) {
		processMessage(packet, channelContext);
		return null;
	}

	public void processMessage(ImPacket packet, ChannelContext channelContext) {

		try {
			short cmd = packet.getCommand();

			IMessageHandler handler = handlers.get(cmd);

			if (null == handler) {

				if (7 != cmd) {
					logger.error("handler is null userId  {}  cmd {} ", channelContext.userid, packet.getCommand());
				}

				return;
			}

			Method method = handler.getMessageHandler(cmd);

			if (null == method) {

				logger.error("handler method is null userId  {}  cmd {} ", channelContext.userid, packet.getCommand());

				return;
			}

			method.setAccessible(true);
			Object object = method.invoke(handler, packet, channelContext);

			if (object != null) {
				PacketVO result = (PacketVO) object;
				// bSend is t-io's blocking send, so the reply is written before this thread moves
				// on, unlike the executor path.
				Tio.bSend(channelContext, new TcpPacket(result.getCmd(), result.getBytes()));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void loadPackage(String namespace, String ext) throws Exception {

		// The scan runs only while fileNames is unset, so a second call reuses the first file
		// list.
		if (fileNames == null) {
			fileNames = classScanner.scannerPackage(namespace, ext);
		}

		if (fileNames != null) {
			for (String fileName : fileNames) {
				// Strips the extension to build the class name: namespace a.b, file
				// UserMessageHandler.class and ext .class give a.b.UserMessageHandler.
				// Class.forName throws for a missing class, which ends the loop and leaves the
				// later files unloaded.
				String realClass = namespace + '.' + fileName.subSequence(0, fileName.length() - ext.length());
				Class<?> messageClass = Class.forName(realClass);

				if (messageClass != null) {
					logger.info("handler load: " + messageClass);

					// A class that cannot be created with no arguments, or that does not implement
					// IMessageHandler, yields null and is skipped.
					IMessageHandler iMessageHandler = this.getMessageHandler(messageClass);

					if (null != iMessageHandler) {

						AbstractMessageHandler handler = (AbstractMessageHandler) iMessageHandler;

						if (null != handler) {

							// init runs once per loaded instance, before any of its commands is
							// registered.
							handler.init();

							// getMethods returns public methods only, inherited ones included, so
							// only public annotated methods are registered.
							Method[] methods = messageClass.getMethods();
							for (Method method : methods) {
								if (method.isAnnotationPresent(MessageCommandAnnotation.class)) {
									logger.info("handler method name  " + method.getName());
									MessageCommandAnnotation messageCommandAnnotation = method.getAnnotation(MessageCommandAnnotation.class);

									if (messageCommandAnnotation != null) {
										addHandler(messageCommandAnnotation.command(), iMessageHandler);
									} else {
										logger.info("handler is null  " + messageClass);
									}

								}
							}
						}

					}
				}
			}

			logger.info("handler size is " + handlers.size());
		}
	}

	public final IMessageHandler getMessageHandler(Class<?> classes) {
		Object instance = null;
		try {
			instance = classes.newInstance();
			if (!(instance instanceof IMessageHandler)) {
				return null;
			} else {
				return (IMessageHandler) instance;
			}

		} catch (Exception e) {
			logger.error("getMessageHandler - classes=" + classes.getName() + ". ", e);
		}

		return null;
	}


	@Override
	public boolean initialize() {
		
		try {
			
			// A load failure is logged here and not rethrown.
			loadPackage(IMBeanUtils.getImconfig().getMessageHandlerNameSpace(), ".class");
			
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}

		return false;
	}

}
