package cn.cyrelio.mobilevideo.sort;

// 定义缓存信息
public class NaluBuf
{
	/**
	 * buf may be longer than len; only the first len bytes are frame data.
	 */
	byte[] buf;//数据节点
	int len;//数据长度
	int flag;//是否缓存数据
	int NaluNum;//帧号
	int idr;//是否关键帧
}
