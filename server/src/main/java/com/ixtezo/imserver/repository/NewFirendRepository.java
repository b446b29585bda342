/*
 * Saves a friend request as a mirrored pair of MongoDB records: the sender's copy (direction 0)
 * and the receiver's copy (direction 1), each in a collection chosen from that user's id.
 * initialize must succeed first, since it sets the shared database handle.
 */
package com.ixtezo.imserver.repository;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.ixtezo.imserver.service.IMBeanUtils;

import org.bson.Document;

/**
 * 好友申请消息
 */
public class NewFirendRepository extends BaseRepository  {
	private MongoDatabase db;

	/**
	 * On failure it returns false and leaves db unset.
	 */
	public boolean initialize() {
		try {
			MongoClient mongoClient = IMBeanUtils.getBeanManager().getMongoClient();
			db = mongoClient.getDatabase("ixtezo_newFirend");
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return false;
		}
	}
	
	/**
	 * 保存,修改 好友  申请记录
	 * @param userId
	 * @param toUserId
	 * @param from
	 * @param type
	 * @param content
	 */
	public void saveNewFirendRecord(String userId,String toUserId,Object from,short type,String content){
		//1.先查询,有没有这条记录
		Document document=new Document("userId",userId);
		document.put("toUserId", toUserId);

		// Long.valueOf throws NumberFormatException for a non-numeric id.
		MongoCollection<Document> collection = getCollection(db,Long.valueOf(userId));
		Document  doc=collection.find(document).first();

		Document saveDoc=new Document();
		// Seconds since the epoch, shared by modifyTime and createTime.
		long modify = System.currentTimeMillis()/1000;
		if (content == null) {
			content = "";
		}
		saveDoc.put("direction",0); // 第一条数据为发送
		saveDoc.put("type", type);
		saveDoc.put("content",content);
		saveDoc.put("modifyTime",modify);
		if (500 == type) {
			saveDoc.put("from",from);
		}
		if(doc==null){//没有记录,则走保存操作
			saveDoc.put("userId",userId);
			saveDoc.put("toUserId",toUserId);
			saveDoc.put("createTime", modify);
			collection.insertOne(saveDoc);
		}else{//有记录, 则走 修改
			// $set leaves the existing createTime in place.
			collection.updateOne(document, new Document("$set", saveDoc));
		}

		//修改,保存 对方的申请记录
		MongoCollection<Document> toCollection = getCollection(db,Long.valueOf(toUserId));
        // The same filter with the ids swapped matches the receiver's copy.
        document.put("userId",toUserId);
		document.put("toUserId", userId);

		Document toFind = toCollection.find(document).first();

		// insertOne may have added an _id to saveDoc; removing it stops the receiver's record from
		// reusing it.
		saveDoc.remove("_id");
		saveDoc.put("userId",toUserId);
		saveDoc.put("toUserId", userId);
		saveDoc.put("direction",1); // 第二次存是接收

		if(toFind == null){
		    toCollection.insertOne(saveDoc);
		}else{
		    toCollection.updateOne(document, new Document("$set", saveDoc));
		}
	}
}
