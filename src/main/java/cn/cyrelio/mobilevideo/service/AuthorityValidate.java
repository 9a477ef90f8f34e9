/*
 * Computes a bit mask of a user's rights on a channel from PTZ_MASK, TALK_MASK and LISTEN_MASK.
 * validate1 reads the rights from the node table through DatabaseAdapter. It takes them from the
 * channel row if that row is registered (Played=1), else from its device row, else from the
 * nearest registered ancestor reached by following ParentID. validate derives the mask only from
 * the priv field of ProtocolProcessor.
 */
package cn.cyrelio.mobilevideo.service;

import android.database.Cursor;

import cn.cyrelio.mobilevideo.core.ProtocolProcessor;

public class AuthorityValidate 
{
	private static DatabaseAdapter dbAdapter=DatabaseAdapter.getDefault();
	public static final int PTZ_MASK    = 0x01;
	public static final int TALK_MASK   = 0x02;
	public static final int LISTEN_MASK = 0x04;
	/**
	 * iChlId is a byte, so only channel ids from -128 to 127 can be asked for.
	 */
	public static int validate1(int iInforId,byte iChlId)
	{
		int m_iPTZ=0;
		int m_iTalk=0;
		int m_iListen=0;
		
		String sql;
		Cursor cursor;
		// First lookup: the channel row, matched by its own node id together with its parent
		// device id.
		sql="select CloudCtrl,Listen,Talk,Played,ParentID"
			+" from node where NodeID="+iChlId+" and ParentID="+iInforId;
		cursor = dbAdapter.query(sql);
		if(cursor.getCount()>0)	
		{
			if(cursor.moveToFirst())
			{
				//当前为通道
				int iPlay=Integer.valueOf(cursor.getString(3));
				if(iPlay==1)//该通道已注册，从数据库中读权限
				{
					m_iTalk=Integer.valueOf(cursor.getString(2));
					m_iListen=Integer.valueOf(cursor.getString(1));
					m_iPTZ=Integer.valueOf(cursor.getString(0));
					
					cursor.close();
				}
				else//该通道未注册，继续向上查找：查找这个设备，从设备的PID/info获取
				{
					cursor.close();
					//该设备是否已注册
					sql="select CloudCtrl,Listen,Talk,Played,ParentID"
					+" from node where type=2 and InforID="+iInforId;	
					cursor = dbAdapter.query(sql);
					if(cursor.getCount()>0)	
					{
						if(cursor.moveToFirst())
						{
							int iPlay1=Integer.valueOf(cursor.getString(3));
							int iParentId=Integer.valueOf(cursor.getString(4));
							if(iPlay1==1)//该设备已注册，从数据库中读权限
							{
								m_iTalk=Integer.valueOf(cursor.getString(2));
								m_iListen=Integer.valueOf(cursor.getString(1));
								m_iPTZ=Integer.valueOf(cursor.getString(0));
								
								cursor.close();
							}
							if(iPlay1==0)//该设备未注册，获得该设备的上级设备InforId，根据InforId向上查找是否有注册设备
							{	
								// Walks up by ParentID one row per pass, stopping at a row with
								// Played=1 or at a parent id with no row; in the second case all
								// rights stay 0.
								while(true)
								{
									cursor.close();
									sql="select CloudCtrl,Listen,Talk,Played,ParentID"
										+" from node where NodeID="+iParentId;
									cursor = dbAdapter.query(sql);
									if(cursor.getCount()>0)	
									{
										if(cursor.moveToFirst())
										{
											iPlay1=Integer.valueOf(cursor.getString(3));
											iParentId=Integer.valueOf(cursor.getString(4));
											if(iPlay1==1)//已注册
											{
												m_iTalk=Integer.valueOf(cursor.getString(2));
												m_iListen=Integer.valueOf(cursor.getString(1));
												m_iPTZ=Integer.valueOf(cursor.getString(0));
												
												cursor.close();
												break;
											}										
										}
									}								
									else//只有client注册了
									{
										cursor.close();
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		// the last cursor is still open when a lookup found no row or Played was neither 0 nor 1
		if(!cursor.isClosed())
			cursor.close();
		// Talk and Listen collapse to their mask bits, while the CloudCtrl value is added as read;
		// e.g. CloudCtrl=1, Listen=3, Talk=0 gives 1 + 4 + 0 = 5.
		m_iTalk=(m_iTalk>0)?TALK_MASK:0;
		m_iListen=(m_iListen>0)?LISTEN_MASK:0;
		return m_iTalk+m_iListen+m_iPTZ;
	}
	
	public static int validate(int iInforId,byte iChlId)
	{	
		int priv= ProtocolProcessor.getInstance().priv;
		 // Shift binds tighter than &, so this tests bit 5 of priv: set gives 7 (PTZ, talk and
		 // listen), clear gives 6 (talk and listen only).
		 return (priv>>5&1)>0?7:6;
	}	
}
