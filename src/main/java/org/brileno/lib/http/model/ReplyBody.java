/*
 * Pushed message with an id, a timestamp and a nested Content; every field has a getter only and
 * is filled from the server's data.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;

/**
 * 服务器推送的消息（chat-message-received）。timestamp以秒计。
 */
public class ReplyBody implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mid;
	/**
	 * Multiply by 1000 before comparing with System.currentTimeMillis or building a Date.
	 */
	private long timestamp;
	private Content content;

	public String getMid() {
		return mid;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Content getContent() {
		return content;
	}

	public static class Content implements Serializable {
		private static final long serialVersionUID = 1L;

		private String produceclass;
		private String producename;
		/**
		 * Kept as the server's string and not parsed here; it is separate from timestamp.
		 */
		private String senddate;
		private String smsbody;
		private String senduser;
		private String type;
		private String adlink;

		public String getProduceclass() {
			return produceclass;
		}

		public String getProducename() {
			return producename;
		}

		public String getSenddate() {
			return senddate;
		}

		public String getSmsbody() {
			return smsbody;
		}

		public String getSenduser() {
			return senduser;
		}

		public String getType() {
			return type;
		}

		public String getAdlink() {
			return adlink;
		}
	}
}
