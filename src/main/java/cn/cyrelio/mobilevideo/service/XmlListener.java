/*
 * Callback telling whether handling of XML finished or failed.
 */
package cn.cyrelio.mobilevideo.service;

public interface XmlListener {
	public abstract void onXmlHandled();
	public abstract void onXmlFailed();
}
