/*
 * Callbacks from ClientSocket, run on its reader thread or a sending thread.
 */
package cn.cyrelio.mobilevideo.socket;

public interface SocketListener {
	void onPacket();
	void onConnLost();
}
