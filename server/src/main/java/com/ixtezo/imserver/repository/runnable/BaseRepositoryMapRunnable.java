/*
 * Picks a MongoDB collection for each user in map-backed repository tasks. The numeric user id is
 * turned into a collection name, and getCollection opens that collection in the given database.
 */
package com.ixtezo.imserver.repository.runnable;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.ixtezo.commons.thread.pool.AbstractMapRunnable;

import org.bson.Document;

public abstract class BaseRepositoryMapRunnable<T> extends AbstractMapRunnable<T> {

    protected static final int MIN_USERID = 100000;
    protected static final int DB_REMAINDER = 10000;


    protected MongoCollection<Document> getCollection(MongoDatabase database, String userId) throws Exception {
    	
  	  String collectionName = getCollectionName(Long.valueOf(userId));
        return database.getCollection(collectionName);
	  }

	  /**
	   * Ids above 100000 map to their integer quotient by 10000 and all others map to "0": 1234567
	   * gives "123" and 100000 gives "0". A non-numeric string passed to the String overload or to
	   * getCollection throws NumberFormatException.
	   */
	  protected String getCollectionName(long userId) throws Exception {
		  long remainder =0;
		  
		  if(userId >MIN_USERID) {
			  remainder = userId/DB_REMAINDER;
		  }
		  
		  return String.valueOf(remainder);
	  }
	  
	    protected String getCollectionName(String userIdStr) throws Exception {
			  long remainder =0;
			  long userId = Long.valueOf(userIdStr);
			  if(userId >MIN_USERID) {
				  remainder = userId/DB_REMAINDER;
			  }
			  
			  return String.valueOf(remainder);
		  }
}
