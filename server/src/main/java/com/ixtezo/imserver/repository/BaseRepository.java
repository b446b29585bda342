/*
 * Maps a user id to a MongoDB collection by integer division, so ids share a collection in blocks
 * of ten thousand.
 */
package com.ixtezo.imserver.repository;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.ixtezo.imserver.common.AbstractService;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseRepository extends AbstractService {
	protected static final  int MIN_USERID = 100000;
	protected static final  int DB_REMAINDER = 10000;
	protected static final Logger logger = LoggerFactory.getLogger(BaseRepository.class);

	protected MongoCollection<Document> getCollection(MongoDatabase database, long userId) {
		String collectionName = getCollectionName(database.getName(), userId);
		return database.getCollection(collectionName);
	}

	protected String getCollectionName(String dbName, long userId) {
		long remainder = 0;
		String collectionName = null;
		// Ids of 100000 or below all go to collection "0"; above that, 123456 / 10000 gives 12, so
		// collection "12".
		if (userId > MIN_USERID) {
			remainder = userId / DB_REMAINDER;
		}

		collectionName = remainder + "";

		return collectionName;
	}

}
