/*
 * Builds an IM server on t-io and starts it from the command line. The constructor creates the
 * server config with an IM handler, a connection listener, a heartbeat timeout and a group
 * listener, then wraps it in an IxtezoTioServer. main then loads an ImConfig from a properties
 * file and hands it, with that server's t-io config, to IMBeanUtils. It starts the services,
 * registers a shutdown hook, opens the configured port and finally runs the bean manager's
 * post-startup step.
 */
package com.ixtezo.imserver;

import com.ixtezo.imserver.common.ImConfig;
import com.ixtezo.imserver.common.utils.PropertiesUtil;
import com.ixtezo.imserver.common.utils.StringUtils;
import com.ixtezo.imserver.common.ws.IWsMsgHandler;
import com.ixtezo.imserver.common.ws.WsServerConfig;
import com.ixtezo.imserver.hander.ImServerHandler;
import com.ixtezo.imserver.listener.ImServerListener;
import com.ixtezo.imserver.listener.IxtezoGroupListener;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.server.intf.ServerAioListener;

public class IMServerStarter {

    private static Logger log = LoggerFactory.getLogger(IMServerStarter.class);
    private IWsMsgHandler        wsMsgHandler = null;
    private ImServerHandler      serverHandler = null;
    private ServerAioListener    serverListener = null;

    public IxtezoTioServer getTioServer() {
        return tioServer;
    }

    public void setTioServer(IxtezoTioServer tioServer) {
        this.tioServer = tioServer;
    }

    /**
     * Set by the two-argument constructor or replaced through setTioServer; main reads its t-io
     * config before starting it.
     */
    private IxtezoTioServer tioServer		= null;
    /**
     * Builds the server config and IxtezoTioServer with no WebSocket config or handler.
     */
    public IMServerStarter() {
        this(null, null);
    }

    public static void main(String[] args) throws Exception {
        // If the constructor failed, tioServer is null, so getTioServer() below throws and the
        // catch logs it.
        IMServerStarter imServerStarter = new IMServerStarter();
        try {
            String propertyFile = null;
            // The first argument, if present, is the properties file path. Without it the default
            // classpath file is used.
            if(0 < args.length){
                propertyFile = args[0];
            }
            ImConfig imconfig = initImConfig(propertyFile);
            log.info("initImConfig " + imconfig.toString());
            //初始化服务容器
            IMBeanUtils.initialize(imconfig, imServerStarter.getTioServer().getServerTioConfig());

            // Runs after initialize, which has already received the loaded config and the server's
            // t-io config.
            IMBeanUtils.initializeService();
            // The hook is registered before listening starts, so it is already in place if start
            // throws.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> IMBeanUtils.getBeanManager().shutdown()));

            // The empty IP string is passed unchanged to tioServer.start; the port comes from the
            // loaded config.
            imServerStarter.start("", imconfig.getBindPort());
            // Reached only when start returned without an exception.
            IMBeanUtils.getBeanManager().startupAfter();
        } catch (Exception e) {
            // Startup failures end here; main logs and returns instead of rethrowing.
            log.error(" 启动服务器 异常  {}", e.getMessage(), e);
        }
    }

    public IWsMsgHandler getWsMsgHandler() {
        return wsMsgHandler;
    }

    /**
     * Any exception here is printed and tioServer stays null.
     */
    public IMServerStarter(WsServerConfig wsServerConfig, IWsMsgHandler wsMsgHandler) {
        try {
            this.wsMsgHandler = wsMsgHandler;
            serverHandler = new ImServerHandler();
            serverListener = new ImServerListener();

            ImServerConfig serverGroupContext = new ImServerConfig(serverHandler,serverListener);
            // 设置心跳超时时间(ms)
            serverGroupContext.setHeartbeatTimeout(60000);

            // 注册群组事件监听
            serverGroupContext.setGroupListener( new IxtezoGroupListener() );
            tioServer = new IxtezoTioServer(serverGroupContext);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void start(String ip, int port) throws IOException {
        // Needs a non-null tioServer, that is, a constructor call that completed without an
        // exception.
        tioServer.start(ip, port);
    }

    public static ImConfig initImConfig(String url)throws Exception
    {
        String propertyFile = "classpath:imserver.properties";
        // A null or empty path falls back to classpath:imserver.properties.
        if(!StringUtils.isEmpty(url)){
            propertyFile = url;
        }

        // prop 用于保存读到属性信息
        Properties prop = PropertiesUtil.loadPropertyFile(propertyFile);
        // A file that cannot be loaded stops startup with an exception.
        if(null == prop){
            log.error("加载配置文件失败  =====》 ");
            throw new Exception("加载配置文件失败  =====》 ");
        }
        ImConfig config = new ImConfig(prop);
        // Records the path actually loaded, e.g. classpath:imserver.properties when no argument
        // was given.
        config.setPropertyFile(propertyFile);
        config.initImConfig();
        return config;
    }


}
