/*
 * Gson fills this from the subscription-info JSON; produce stays null when the key is absent, so
 * callers check it before use.
 */
package com.zenvator.coberim.bean;

import java.util.List;

/**
 * GetUserInfo.ashx的应答：用户已订阅的产品。
 */
public class OrderedProductResponse {
	private List<OrderedProduct> produce;

	public List<OrderedProduct> getProduce() {
		return produce;
	}

	public static class OrderedProduct {
		private String id;
		private String name;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}
}
