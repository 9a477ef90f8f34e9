/*
 * Callback that receives a list of Node objects in one call.
 */
package cn.cyrelio.mobilevideo.service;

import cn.cyrelio.mobilevideo.entity.Node;

import java.util.List;

public interface NodeListener {
	public abstract void onNodes(List<Node> nodes);
}
