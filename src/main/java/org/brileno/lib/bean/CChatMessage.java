/*
 * Serializable chat message bean with a sender, an id, a timestamp and a nested content record.
 * copyValue fills it from a ReplyBody, replaces the content object on each call and copies the
 * content fields one by one. IMMessage.copyValue later reads these fields to build its stored row.
 */
package org.brileno.lib.bean;

import java.io.Serializable;

import org.brileno.lib.http.model.ReplyBody;

public class CChatMessage implements Serializable
{

	private static final long serialVersionUID = -8212101078453484749L;

	/*
	 * 发送方 
	 */
	private String tel;

	/*
	 * 消息id
	 */
	private String mid;

	/*
	 * content 信息的内容
	 */
	private MsgContentRsp content;

	/*
	 * 发送时间
	 */
	private long timestamp;

	public String getTel()
	{
		return tel;
	}

	public void setTel(String tel)
	{
		this.tel = tel;
	}

	public String getMid()
	{
		return mid;
	}

	public void setMid(String mid)
	{
		this.mid = mid;
	}

	public MsgContentRsp getContent()
	{
		return content;
	}

	public void setContent(MsgContentRsp content)
	{
		this.content = content;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	@Override
	public String toString()
	{
		return "CChatMessage [tel=" + tel + ", mid=" + mid + ", content="
				+ content + ", timestamp=" + timestamp + "]";
	}

	/**
	 * Always replaces content with a fresh object, even when the body has no content, so
	 * getContent is non-null afterwards; tel keeps its previous value.
	 */
	public void copyValue(ReplyBody body)
	{
		// timestamp and mid are copied even when the body has no content.
		timestamp = body.getTimestamp();
		// MsgContentRsp is an inner (non-static) class, so each instance is bound to an enclosing
		// message and can only be created through one, here this message.
		content = new MsgContentRsp();
		mid = body.getMid();
		// content
		if (body.getContent() != null)
		{
			// Field-by-field copy, so the body's content object is not shared with this message.
			content.setProduceclass(body.getContent().getProduceclass());
			content.setProducename(body.getContent().getProducename());
			content.setSenddate(body.getContent().getSenddate());
			content.setSmsbody(body.getContent().getSmsbody());
			content.setSenduser(body.getContent().getSenduser());
			content.setType(body.getContent().getType());
			content.setAdlink(body.getContent().getAdlink());
		}
	}

	/*
	 * 消息的内容
	 */
	public class MsgContentRsp implements Serializable
	{

		/**
		 * Because this class is inner, serializing it also writes the enclosing CChatMessage,
		 * which is Serializable too.
		 */
		private static final long serialVersionUID = 3069939159879462929L;

		/**
		 * parentCateId and cateId are not filled by CChatMessage.copyValue and stay null unless
		 * they are set directly.
		 */
		private String type; // 配置消息的类型
		private String adlink; // 配置消息的Link，可能是一个链接。
		private String parentCateId; // 顶层消息父类id
		private String cateId; // 子消息父类id
		private String producename; // 顶层消息分类的名称
		private String produceclass; // 顶层消息分类类名
		private String smsbody; // 内容
		private String senddate; // 发送日期
		private String senduser; // 发送人

		public String getType()
		{
			return type;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public String getAdlink()
		{
			return adlink;
		}

		public void setAdlink(String adlink)
		{
			this.adlink = adlink;
		}

		public String getParentCateId()
		{
			return parentCateId;
		}

		public void setParentCateId(String parentCateId)
		{
			this.parentCateId = parentCateId;
		}

		public String getCateId()
		{
			return cateId;
		}

		public void setCateId(String cateId)
		{
			this.cateId = cateId;
		}

		public String getProducename()
		{
			return producename;
		}

		public void setProducename(String producename)
		{
			this.producename = producename;
		}

		public String getProduceclass()
		{
			return produceclass;
		}

		public void setProduceclass(String produceclass)
		{
			this.produceclass = produceclass;
		}

		public String getSmsbody()
		{
			return smsbody;
		}

		public void setSmsbody(String smsbody)
		{
			this.smsbody = smsbody;
		}

		public String getSenddate()
		{
			return senddate;
		}

		public void setSenddate(String senddate)
		{
			this.senddate = senddate;
		}

		public String getSenduser()
		{
			return senduser;
		}

		public void setSenduser(String senduser)
		{
			this.senduser = senduser;
		}

		@Override
		public String toString()
		{
			return "MsgContentRsp [parentCateId=" + parentCateId + ", cateId="
					+ cateId + ", producename=" + producename
					+ ", produceclass=" + produceclass + ", smsbody=" + smsbody
					+ ", senddate=" + senddate + ", senduser=" + senduser
					+ ", type=" + type + ", adlink=" + adlink + "]";
		}

	}
}
