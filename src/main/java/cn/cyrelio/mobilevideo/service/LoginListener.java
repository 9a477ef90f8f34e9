/*
 * Callback that receives a login status code as a plain int.
 */
package cn.cyrelio.mobilevideo.service;

public interface LoginListener {
	public abstract void onLoginStatus(int status);
}
