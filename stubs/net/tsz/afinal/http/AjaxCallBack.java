/*
 * Stand-in for afinal's HTTP callback (not served by any registry): FinalHttp calls it on the main
 * thread with the response body or the failure.
 */
package net.tsz.afinal.http;

public class AjaxCallBack<T> {
	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
