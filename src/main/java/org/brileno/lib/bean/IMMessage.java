/*
 * Locally stored chat message row, mapped by FinalDb annotations to table_im_message with msgId as
 * the key. copyValue fills it from a received CChatMessage and looks up the category by name in
 * the StateCategory table to fill the category and parent fields. When no category matches, it
 * uses fixed fallback values instead. Every copied row starts unread and not collected.
 */
package org.brileno.lib.bean;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "table_im_message")
public class IMMessage {
	/**
	 * Primary key of the row; copyValue fills it with the server message id, so each stored
	 * message needs its own id.
	 */
	@Id
	private String msgId;
	
	private String title;
	private String content;
	private String sendTime;
	private long timestamp;

	// 父产品分类
	private String parentCateId;
	private String parentCateName;
	private String type;
	private String adlink;

	// 产品分类
	private String cateId;
	private String cateName;

	// 是否已读
	private boolean isReaded;

	// 收藏
	private boolean isCollect;

	// 添加一个标识用来区分是图文混排还是纯文字
	// true：图文混排，false:纯文字;
	private boolean MessageType = false;

	/**
	 * Defaults to false, which the field comment calls plain text; copyValue does not change it.
	 */
	public boolean getMessageType() {
		return MessageType;
	}

	public void setMessageType(boolean type) {
		this.MessageType = type;

	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAdlink() {
		return adlink;
	}

	public void setAdlink(String adlink) {
		this.adlink = adlink;
	}

	public boolean isReaded() {
		return isReaded;
	}

	public void setReaded(boolean isReaded) {
		this.isReaded = isReaded;
	}

	public boolean isCollect() {
		return isCollect;
	}

	public void setCollect(boolean isCollect) {
		this.isCollect = isCollect;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getParentCateName() {
		return parentCateName;
	}

	public void setParentCateName(String parentCateName) {
		this.parentCateName = parentCateName;
	}

	public String getCateName() {
		return cateName;
	}

	public void setCateName(String cateName) {
		this.cateName = cateName;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getParentCateId() {
		return parentCateId;
	}

	public void setParentCateId(String parentCateId) {
		this.parentCateId = parentCateId;
	}

	public String getCateId() {
		return cateId;
	}

	public void setCateId(String cateId) {
		this.cateId = cateId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	@Override
	public String toString() {
		return "IMMessage [msgId=" + msgId + ", title=" + title + ", content="
				+ content + ", sendTime=" + sendTime + ", parentCateId="
				+ parentCateId + ", parentCateName=" + parentCateName
				+ ", cateId=" + cateId + ", cateName=" + cateName
				+ ", isReaded=" + isReaded + "]";
	}

	/**
	 * Does nothing when the message has no content, so every field keeps its old value; otherwise
	 * it overwrites each field it sets, including isReaded and isCollect.
	 */
	public void copyValue(Context context,CChatMessage msg) {
		CChatMessage.MsgContentRsp content = msg.getContent();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		if (content != null) {
			this.msgId = msg.getMid();// 服务器生成的唯一标识消息id
			this.cateName = content.getProducename(); // 产品分类名称
			// title takes the category class name and cateName takes the category name, both read
			// from the content object.
			this.title = content.getProduceclass(); // 产品子类名称
			this.content = content.getSmsbody(); // 图文信息
			this.sendTime = content.getSenddate();
			this.timestamp = msg.getTimestamp();
			// A missing type is stored as "0"; any other value is copied unchanged.
			if (content.getType() == null) {
				this.type = "0";
			} else {
				this.type = content.getType();
			}
			this.adlink = content.getAdlink();
			
			 FinalDb fb = FinalDb.create(context);
			 
			// 转义单引号，避免拼接到查询条件中出错
			String safeName = this.cateName == null ? null : this.cateName.replace("'", "''");
            List<StateCategory> cateList = fb.findAllByWhere(StateCategory.class, "name='"+safeName+"'");
            if(cateList!=null&&cateList.size()>0){
            	// Only the first match is used when several categories share the same name.
            	StateCategory cc=cateList.get(0);
            	this.cateId = cc.getCateId();
                this.parentCateId = cc.getParentCateId();
                this.parentCateName = cc.getParentCateName();
            }else {	
            	// With no matching category, cateId falls back to the trimmed category name, or ""
            	// when the name is null, and the parent gets the fixed id -1000 and the label 其他
            	// (other); for example, cateName " News " gives cateId "News".
            	this.cateId = this.cateName == null?"":this.cateName.trim();
                this.parentCateId = "-1000";
                this.parentCateName = "其他";
            }
           

			// Each copy resets both flags, so copying into an existing row marks it unread and not
			// collected again.
			this.isReaded = false;
			this.isCollect = false;
		}
	}
}
