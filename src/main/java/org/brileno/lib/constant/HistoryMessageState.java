/*
 * Names the two directions a history message can have, each paired with a lowercase text value
 * that GetValue returns.
 */
package org.brileno.lib.constant;

public enum HistoryMessageState {
	SENT("sent"),RECEIVE("receive");
	
	private String state;
	HistoryMessageState(String state){
		this.state = state;
	}
	/**
	 * Matching ignores case. A null state gives SENT, "sent" gives SENT, and every other string,
	 * including "receive", gives RECEIVE.
	 */
	public static HistoryMessageState ToHistoryMessageState(String state){
		HistoryMessageState historyMessageState = HistoryMessageState.SENT;
		if(state!=null){
			if(state.equalsIgnoreCase("sent")){
				historyMessageState = HistoryMessageState.SENT;
			}else{
				historyMessageState = HistoryMessageState.RECEIVE;
			}
		}
		return historyMessageState;
	}
	public String GetValue(){
		return state;
	}
}
