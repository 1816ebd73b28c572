/*
 * Serializable category row whose equality and hash use only cateId, so collections treat two rows
 * with the same id as one, whatever their names or status.
 */
package org.brileno.lib.bean;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Id;

/**
 * 产品分类（消息分类），由FinalDb以cateId为主键保存。
 */
public class StateCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	private String cateId;
	private String name;
	private String parentCateId;
	private String parentCateName;
	/**
	 * An int that is 0 until set; OrderedProductListPanel stores ApplyStatus.OK's value here for
	 * subscribed products.
	 */
	private int applyStatus;

	public String getCateId() {
		return cateId;
	}

	public void setCateId(String cateId) {
		this.cateId = cateId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentCateId() {
		return parentCateId;
	}

	public void setParentCateId(String parentCateId) {
		this.parentCateId = parentCateId;
	}

	public String getParentCateName() {
		return parentCateName;
	}

	public void setParentCateName(String parentCateName) {
		this.parentCateName = parentCateName;
	}

	public int getApplyStatus() {
		return applyStatus;
	}

	public void setApplyStatus(int applyStatus) {
		this.applyStatus = applyStatus;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StateCategory)) {
			return false;
		}
		String other = ((StateCategory) o).cateId;
		// Two categories with null ids are equal, and hashCode gives 0 for them, keeping the two
		// methods consistent.
		return cateId == null ? other == null : cateId.equals(other);
	}

	@Override
	public int hashCode() {
		return cateId == null ? 0 : cateId.hashCode();
	}
}
