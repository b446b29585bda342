/*
 * Keeps a shared Mongo connection for the IM server and uses it to screen chat messages for banned
 * keywords, read server settings and record friend-request events. The connection is created
 * lazily from the configured URI. A lowercase keyword set is cached in memory, and filterKeyWord
 * checks message content against it. Each hit is written to the msgIntercept collection.
 * initialize connects and loads the cache; getAllKeyWord can be called again to replace the cache
 * as a whole. isSenderMismatch compares the two sender fields of a message.
 */
package com.ixtezo.imserver.repository;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.ixtezo.imserver.common.IService;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.common.core.Callback;
import com.ixtezo.imserver.CoreService;
import com.ixtezo.imserver.common.utils.ThreadUtil;
import com.ixtezo.imserver.service.IMBeanUtils;
import com.ixtezo.imserver.common.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRepository extends BaseRepository implements IService{
	private static Logger log = LoggerFactory.getLogger(ServiceRepository.class);

	/**
	 * mongoDB 客户端
	 */
	private MongoClient mongoClient;
	/**
	 * mongdb连接串
	 */
	private MongoClientURI mongoClientURI;

	/**
	 * 关键词缓存（小写）
	 */
	private Set<String> keyWords = new HashSet<>();
	
	
	/**
	 * Any exception from connecting or loading keywords is logged and turned into a false return,
	 * so callers must check the result instead of catching.
	 */
	public boolean initialize(){
		try {
			getMongoClient();
			getAllKeyWord();
			return true;
		}catch (Exception e){
			log.error(e.getMessage(),e);
		}
		return false;
	}

	/**
	 * 保存拦截信息
	 * @param fromUserId
	 * @param toUserId
	 * @param roomJid
	 * @param content 
	 */
	public void saveInterceptKeyWord(String fromUserId, String toUserId,String roomJid,String content){
		Document params = new Document();
		// Long.valueOf throws on a non-numeric id. Receiver and roomJid are each stored only when
		// non-empty, so a record carries whichever target the caller passed.
		params.put("sender", Long.valueOf(fromUserId));
		if(!StringUtils.isEmpty(toUserId)) {
			params.put("receiver", Long.valueOf(toUserId));
		}
		if(!StringUtils.isEmpty(roomJid)) {
			params.put("roomJid",roomJid);
		}
		params.put("content", content);
		params.put("createTime", System.currentTimeMillis());
		MongoCollection<Document> msgIntercept = getCollection("msgIntercept");
		msgIntercept.insertOne(params);
	}

	/**
	 * 拦截关键词
	 * @param message 消息体
	 * @return
	 */
	public String filterKeyWord(ChatMessage message) {
		if(StringUtils.isEmpty(message.getContent())) {
			return null;
		}
		boolean isKeyWord = false;
		String keyWord = null;
		// Takes the reference once because getAllKeyWord swaps in a new set rather than changing
		// the old one, so this loop sees one consistent set.
		Set<String> keyWords = this.keyWords;
		// The content is lowercased and the keywords are stored lowercase, so matching is a
		// case-insensitive substring test: keyword "abc" matches "xABCy". The first hit ends the
		// search, and with several matches HashSet order decides which one is returned.
		for(String key : keyWords) {
			if(message.getContent().toLowerCase().contains((key))) {
				isKeyWord = true;
				keyWord = key;
				break;
			}
		}		
		if(isKeyWord) {
			// For chat type 2 the toUserId is stored as the room jid rather than as a receiver id.
			if(2==message.getMessageHead().getChatType()) {
				saveInterceptKeyWord(message.getFromUserId(), null, message.getToUserId(),message.getContent());
			}else {
				saveInterceptKeyWord(message.getFromUserId(), message.getToUserId(), null,message.getContent());
			}
		}
		// Null when the content is empty or no keyword matched.
		return keyWord;
	}
	
	
	/**
	 * 获取所有的关键词作为缓存，降低拦截消息时对mongoDB的压力
	 * @return
	 */
	public Set<String> getAllKeyWord(){
		MongoCollection<Document> msgIntercept = getCollection("keyWord");
		MongoCursor<Document>  cursor = msgIntercept.find().iterator();
		Set<String> keyWords = new HashSet<>();
		while(cursor.hasNext()) {
			Document document = cursor.next();
			// Each word is stored lowercase to match the lowercased content in filterKeyWord.
			if(document == null){
				continue;
			}
			keyWords.add(document.get("word").toString().toLowerCase());
		}
		// The field is assigned only after the full set is built, so readers never see a partly
		// loaded cache.
		this.keyWords = keyWords;
		return keyWords;
	}

	/*
	 * 获得集合对象
	 */
	private MongoCollection getCollection(String collecionName) {
		if(mongoClient!=null) {
			// The database name comes from the URI, so the configured URI must name one.
			return mongoClient.getDatabase(mongoClientURI.getDatabase()).getCollection(collecionName);
		}else {
			return  this.getMongoClient().getDatabase(mongoClientURI.getDatabase()).getCollection(collecionName);
		}
	}

	/*
	 * 获得mongoclient连接
	 */
	private MongoClient getMongoClient(){
		try {
			// The client is built once, and mongoClientURI is set in the same step; getCollection
			// relies on it.
			if(mongoClient==null) {
				// The API URI is preferred, with the general URI as fallback.
				String uri=IMBeanUtils.getImconfig().getMongoConfig().getApiUri();
				if(uri==null){
					uri=IMBeanUtils.getImconfig().getMongoConfig().getUri();
				}
				System.out.println("mongoClient  is ---null");
				MongoClientOptions.Builder build = MongoClientOptions.builder();  
			    build.socketKeepAlive(true); 
			    build.socketTimeout(20000);
				build.connectTimeout(20000);;  
				build.maxWaitTime(12000000);
				build.heartbeatFrequency(2000);
				mongoClientURI=new MongoClientURI(uri);
				mongoClient = new MongoClient(mongoClientURI);
			}
			return mongoClient;
		}catch (Exception e){
			log.error(e.getMessage(), e);
		}
		return null;
	}
	
	
	/************当关键字库里面 没有该关键字 则返回false****************/
	public boolean getKeyWord(String keyword) {
		MongoCollection<Document> userCodeCollection = this.getCollection("keyWord");
        //set where the word is like
		Document filter = new Document();
		//匹配包含该字符串的关键词（区分大小写）
		filter.put("word", new Document("$regex",Pattern.quote(keyword)));
        long countRet = userCodeCollection.count(filter);
        if (countRet > 0){
            return true;
        }else {
			return false;
		}

	}
	
	
	/**
	 * 从config表里面查询 配置 显示查出来的字段编号为1
	 * @return
	 */

	public Document getConfig(){
		Document filter = new Document();
		// These entries form a projection, not a filter. Only fields set to 1 (plus _id) come back
		// from the first document, so the config collection must hold at least one document before
		// toJson is called.
		filter.put("XMPPTimeout", 1);
		filter.put("isSaveMsg", 1);
		filter.put("isSaveMucMsg", 1);
		filter.put("isMsgSendTime", 1);
		filter.put("isKeyWord", 1);
		MongoCollection collection = getCollection("config");
		Document config =  (Document)collection.find(new Document()).projection(filter).first();

		log.info("getConfig {}" , config.toJson());
		return config;
	}

	/**
	 * 新的朋友 包括同意 拒绝 添加 请求 等
	 * @param direction 0我发出的 1我接收到的
	 * @param type 为500时同时记录from
	 * @param content 附加信息
	 */
	public void saveNewFriendsInThread(final long userId, final long toUserId,final Object from, final int direction, final int type, final String content){
		// Runs the save through ThreadUtil, so the caller does not wait and exceptions from the
		// save do not reach it.
		ThreadUtil.executeInThread(new Callback() {
			public void execute(Object obj) {
				saveNewFriends(userId, toUserId, from, direction, type, content);
			}
		});
	}
	
	/**
	 * 新的朋友 包括同意 拒绝 添加 请求 等
	 * @param direction 0我发出的 1我接收到的
	 * @param type 为500时同时记录from
	 * @param content 附加信息
	 */
	public void saveNewFriends(long userId, long toUserId, Object from, int direction, int type, String content) { 
		Document params = new Document("userId", userId);
		params.put("toUserId", toUserId);
		MongoCollection msgIntercept = getCollection(null, userId);
		Document change = new Document();
		// Keeps one record per userId/toUserId pair: it inserts one if none is found and updates
		// it otherwise.
		Document msgintercept = (Document) msgIntercept.find(params).first();
		// Times here are in seconds, while msgIntercept createTime is in milliseconds.
		long currentTimeSeconds = System.currentTimeMillis() / 1000L;
		if (content == null) {
			content = "";
		}
		// The from value is written only for type 500, on both insert and update.
		if(500 == type) {
			change.put("from", from);
	    }
		if(msgintercept == null) {//若查不到数据，就添加一条
			change.put("userId", userId);
			change.put("toUserId", toUserId);
			change.put("direction", direction);
			change.put("createTime", currentTimeSeconds);
			change.put("modifyTime", currentTimeSeconds);
			change.put("type", type);
			change.put("content", content);
			//插入一条新数据
			msgIntercept.insertOne(change);
		}else {
			//查到数据修改
			change.put("content", content);
			change.put("direction", direction);
			change.put("type", type);
			change.put("content", content);
			change.put("modifyTime", currentTimeSeconds);
			// The update leaves userId, toUserId and createTime unchanged.
			msgIntercept.updateOne(params,new Document("$set", change));
		}
	}
	

	/**
	 * 校验消息发送者: true when the sender fields disagree, that is when fromUserId is not the
	 * user of messageHead.from, so the message is dropped.
	 */
	public boolean isSenderMismatch(ChatMessage message) {
		String from = message.getMessageHead().getFrom();
		// A null messageHead.from counts as no mismatch, so the message is kept.
		return null != from && !CoreService.parseBareUserId(from).equals(message.getFromUserId());
	}

}
