/*
 * Holds one chat message as public fields, with nested enums for the chat kind and content kind,
 * and a callback interface that reports progress, the fetched content URL and errors.
 */
package org.brileno.lib;

import java.sql.Timestamp;

public class Message {
	
	public enum type{
		P2P,GROUP
	}
	public enum contentType{
		TEXT,VOICE,PICTURE
	}
	
	public Timestamp timestamp;
	public String mid,from,to;
	public type type;
	public contentType contentType;
	public String content;
	
	public double duration;
	
	
	interface contentReciever{
		void onProgress(float percent);
		void onRecivedContent(String Url);
		void onError(Error err);
	}
	
	public void fetchContent(contentReciever callback){
		
	}

}
