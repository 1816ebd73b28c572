/*
 * Holder filled by UpgradeInfoParser; a field stays null when its tag is missing from the XML, and
 * version is kept as text.
 */
package com.zenvator.coberim.parse;

/**
 * 升级信息：最新版本号（versionCode）与安装包地址。
 */
public class UpgradeInfo {
	private String version;
	private String url;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
