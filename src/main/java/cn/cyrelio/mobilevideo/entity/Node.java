/*
 * Holds the fields of one node as plain properties, with a setter for each field and no logic of
 * its own. Nothing is checked when a field is set; values are stored as given. Each field stays
 * zero or null until its setter is called, so a screen reading a Node gets those defaults for
 * anything not filled in.
 */
package cn.cyrelio.mobilevideo.entity;

/**
 * One row of the node tree as the screens list it: a directory (type 1), a device (type 2), a
 * camera channel (type 10) or an alarm zone (type 11).
 */
public class Node
{
	private int id;
	private int nodeID;
	private String name;
	private int type;
	private int state;
	private int parentID;
	private int inforID;
	private String videoType;
	private int alert;
	private String mac;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getNodeID()
	{
		return nodeID;
	}

	public void setNodeID(int nodeID)
	{
		this.nodeID = nodeID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public int getParentID()
	{
		return parentID;
	}

	public void setParentID(int parentID)
	{
		this.parentID = parentID;
	}

	public int getInforID()
	{
		return inforID;
	}

	public void setInforID(int inforID)
	{
		this.inforID = inforID;
	}

	public String getVideoType()
	{
		return videoType;
	}

	public void setVideoType(String videoType)
	{
		this.videoType = videoType;
	}

	public int getAlert()
	{
		return alert;
	}

	public void setAlert(int alert)
	{
		this.alert = alert;
	}

	public void setMac(String mac)
	{
		this.mac = mac;
	}
}
