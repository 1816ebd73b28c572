/*
 * Implementers supply reload, which takes no arguments and returns nothing.
 */
package com.zenvator.coberim.ui;

/**
 * 列表内容变化后由对话框通知页面重新加载。
 */
public interface ClickListener {
	void reload();
}
