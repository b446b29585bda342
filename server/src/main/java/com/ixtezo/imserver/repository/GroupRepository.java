/*
 * Reads the distinct room jids stored for one user from a dedicated MongoDB database, in the
 * collection the base class picks for that user id. initialize must succeed before any query,
 * since it opens the database that queries read.
 */
package com.ixtezo.imserver.repository;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.ixtezo.imserver.common.IService;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 群信息表
 * 
 * 
 */
public class GroupRepository extends BaseRepository implements IService {
	
	private MongoDatabase userJidListDB;
	
	private static final String ROOMJID_LIST = "ixtezo_roomJids_userId";

	@Override
	public boolean initialize() {

		IMBeanUtils.getImconfig().getMongoConfig();

		try {

			// If this throws, the database field stays null and initialize returns false.
			userJidListDB = IMBeanUtils.getBeanManager().getMongoClient().getDatabase(ROOMJID_LIST);

			return true;

		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return false;
	}

	/**
	 * 查询用户的群JID
	 * @param userId
	 * @return
	 */
	public List<String> queryUserRoomsJidList(int userId) {

		List<String> jids = new ArrayList<>();

		// Filters on userId and keeps unique jid values, so duplicate rows give one entry.
		MongoCursor<String> iterator = getCollection(userJidListDB,userId).distinct("jid", new Document("userId", userId), String.class).iterator();

		try {

			while (iterator.hasNext()) {
				String jid = iterator.next();
				jids.add(jid);
			}

		} finally {
			if (null != iterator) {
				iterator.close();
			}
		}

		return jids;
	}

}
