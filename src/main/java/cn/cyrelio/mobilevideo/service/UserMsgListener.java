/*
 * Callback that receives a user message as an id and a type code.
 */
package cn.cyrelio.mobilevideo.service;

public interface UserMsgListener {
	public abstract void onUserMsg(int msgID,int msgType);
}
