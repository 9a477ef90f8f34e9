package cn.cyrelio.mobilevideo.sort;

import cn.cyrelio.mobilevideo.util.AlgorithmClass;

import java.util.HashMap;
import java.util.Map;

/**
 * 音频排序
 */
public class AudioDataSort {

	private StreamCallback m_Fn;			// 数据回调
	private int m_iStartNaluPost;			// 回放起始帧号
	private Map<Integer,NaluBuf> m_nalubuf;	// 离序缓存
	private int m_iLostCount;				// 连续丢弃计数
	private int m_iNaluCount;				// 帧计数
	private long m_dwInputDataTime;			// 数据接收发送时间	
	private int m_iCachPicCount;			// 缓存帧数
	
	// 清除排序信息
	private void ClearAudioSort()
	{
		m_iLostCount	= 0;
		m_iNaluCount	= 0;
		m_iCachPicCount = 0;		
		// Drops every out-of-order frame. With m_iNaluCount back at 0, the next input is taken as
		// a new first frame.
		m_nalubuf		= new HashMap<Integer, NaluBuf>();
	}
	
	public AudioDataSort(StreamCallback Fn){
		// 回调
		m_Fn = Fn;
		// 初始化变量
		m_iStartNaluPost = 0;
		m_nalubuf = null;
		// 接收时间
		m_dwInputDataTime = System.currentTimeMillis();
		// 缓存
		m_nalubuf = new HashMap<Integer, NaluBuf>();
	}

	/**
	 * -1, which no frame number is, marks the state as already cleared. Repeated timeouts or drop
	 * bursts do not clear again until a frame sets a new start.
	 */
	private void ClearAudioInfo() {
		// 清除通道播放信息
		if (m_iStartNaluPost != -1) {
			ClearAudioSort();
			m_iStartNaluPost = -1;
		}
	}

	private int PushData(byte[] pData, int iLen) {
		
		int iRet = 0;
		// Once this is 1, later inputs go through ordering instead of the first-frame path. The
		// time stamp feeds both the 10 s reset and the 3 s search.
		m_iNaluCount = 1;
		m_dwInputDataTime=System.currentTimeMillis();
		
		byte szFormat = pData[20];
		// 回调给媒体库
		try {
			// A failing callback is only logged, so the start number stays advanced and the next
			// cached frame is still sent.
			m_Fn.PStreamCallback(pData, iLen, 1);
		} catch (Exception e) {
			System.out.println("CAudioDataSort::PushData except");
		}
		
		return iRet;
	}

	/**
	 * 输入一帧视频/音频数据 
	 * @param pData	 帧数据
	 * @param iLen	 帧数据长度
	 * @return 0 正常, 1 需重新开始排序, -1 分配缓存失败
	 */
	
	public int InputData(byte[] pData, int iLen) {
		long dwBtnTime;
		int iDatalen;

		// 取出上次接收数据的时间, 如果大于10秒没有数据在处理，就清除排序信息
		dwBtnTime = System.currentTimeMillis()-m_dwInputDataTime;
		if(dwBtnTime >= 10000){
			System.out.println("CAudioDataSort::InputData-------------->数据超时 dwBtnTime="+dwBtnTime);
			ClearAudioInfo();			
		}
		
		try {
			// Out-of-range lengths are ignored with 0, not reported as an error. An array shorter
			// than 21 bytes throws at pData[20] and also ends in 0 through the catch.
			if (iLen < 0 || iLen > pData.length) {
				System.out.println("CAudioDataSort::InputData 数据长度错误,iLen=" + iLen);
				return 0;
			}
			// Frame numbers are 16 bit (0 to 65535), read at offset 13.
			byte szFormat = pData[20];
			// 得到当前帧号
			int NaluNum = AlgorithmClass.getWordValue(pData, 13)&0xffff;			
			// 第一帧
			if (m_iNaluCount == 0) {
				m_iLostCount = 0;
				m_iStartNaluPost = NaluNum;
				PushData(pData, iLen);
				System.out.println("送入第一片 NaluNum="+NaluNum+",catch="+m_iCachPicCount+",m_dwInputDataTime="+m_dwInputDataTime);
			} 
			else {
				boolean bSearch = false;
				NaluBuf nalu = null;
				// Numbers at or behind the start are dropped as late, except across wraparound.
				// With start 65530, number 3 is cached because the start is 60000 or more and 3 is
				// below it. With start 500, number 400 is dropped.
				// Frame numbers are 16 bit, so 0 follows 65535.
				int BtnPNo = (NaluNum - m_iStartNaluPost) & 0xffff;
				// A difference of 0 also passes, so a repeated number is sent again rather than
				// dropped.
				if(BtnPNo == 1 || BtnPNo == 0) {
					m_iLostCount = 0;					
					m_iStartNaluPost = NaluNum;
					PushData(pData, iLen);
				}
				else if(NaluNum <= m_iStartNaluPost && (m_iStartNaluPost < 60000 || NaluNum >= 60000)) {
					dwBtnTime = System.currentTimeMillis()-m_dwInputDataTime;
					System.out.println("抛掉 dwBtnTime="+dwBtnTime+",m_dwInputDataTime="+m_dwInputDataTime+",BtnPNo="+BtnPNo+",NaluNum="+NaluNum+",StartNaluPost="+m_iStartNaluPost+",catch="+m_iCachPicCount);
					// 缓存过多,强制查找
					if(m_iCachPicCount > 100) {
						bSearch = true;
					}
					m_iLostCount++;
					// After ten drops in a row with nothing cached in between, the state is
					// cleared and the next frame starts afresh.
					if(m_iLostCount>=10) { //连续抛10片
						ClearAudioInfo();
						System.out.println("CAudioDataSort::InputData 连续抛10片 等待IDR_001...");
					}					
				}
				else {
					nalu = m_nalubuf.get(NaluNum);
					// a number already cached is replaced, not counted again
					if (nalu == null) {
						nalu = new NaluBuf();
						m_iCachPicCount++;
					}
					// A buffer left for the same number is reused when large enough. New buffers
					// hold at least 512 bytes.
					if (nalu.buf == null || nalu.buf.length < iLen) {
						nalu.buf = new byte[Math.max(512, iLen)];
					}
					if (nalu.buf == null) {
						System.out.println("分配内存失败,iLen=" + iLen);
						return -1;
					}					
					AlgorithmClass.copyArray(nalu.buf, 0, pData, 0, iLen);
					nalu.len = iLen;					
					nalu.flag=1;
					nalu.NaluNum = NaluNum;
					m_nalubuf.put(NaluNum, nalu);
					m_iLostCount = 0;
					
					// More than 100 cached frames forces the search below, even within 3 s.
					if(m_iCachPicCount > 100) {
						bSearch = true;
					}					
				}
				int nTempPicNo;
				// 在缓存里找下一片,能接正的
				do {
					// Sends every cached frame that directly follows the start, advancing the
					// start each time, until a gap is hit.
					nTempPicNo = (m_iStartNaluPost + 1) & 0xffff;
					nalu = m_nalubuf.get(nTempPicNo);
					if (null == nalu) {	
						break;
					}					
					iDatalen = nalu.len;
					m_iStartNaluPost = nalu.NaluNum;
					if (m_iCachPicCount > 0){	// 同步列表
						m_iCachPicCount--;
					}
					PushData(nalu.buf, iDatalen);
					m_nalubuf.remove(nTempPicNo);

				} while (true);
									
				// 超过3秒没数据了或缓存过多,开始查找
				dwBtnTime = System.currentTimeMillis()-m_dwInputDataTime;
				// Runs when nothing was sent for 3 s or the cache holds over 100. It skips the
				// gap, looks above the start for a cached number whose successor is also cached,
				// and sends from there on.
				if(dwBtnTime >= 3000 || bSearch){
					int BtnNo = 0;
					nTempPicNo = 0;
					int iTestCount = 0;
					int iTempInPNo = m_iStartNaluPost;
					System.out.println("CAudioDataSort::InputData 已缓存3秒,开始查找 iCachPicCount="+m_iCachPicCount + ",dwBtnTime=" + dwBtnTime);
					// 清除缓存
					if (m_iCachPicCount == 0){   				
						// With nothing cached to skip to, the state is reset and the next input
						// becomes the first frame.
						ClearAudioInfo();
					}
					if(m_iCachPicCount > 0){
						iTestCount = 0;
						boolean bFind = false;
						// 在缓存里查找连续片
						nTempPicNo = m_iStartNaluPost;
						do{
							// the numbers go round at 65535, so wrapped frames are found too
							nTempPicNo = (nTempPicNo + 1) & 0xffff;
							nalu = m_nalubuf.get(nTempPicNo);
							if(null != nalu) {
								iTestCount ++;
							}
							// 此片与下一片都在缓存中,则从此片起连续送入
							if (null != nalu){
								System.out.println("CAudioDataSort::InputData,缓存片数 iCount="+ m_iCachPicCount+",nTempPicNo="+nTempPicNo);
								BtnNo = (nTempPicNo + 1) & 0xffff;
								NaluBuf TmpNaluTest = m_nalubuf.get(BtnNo);
								if (null != TmpNaluTest){
									System.out.println("CAudioDataSort::InputData,缓存片数 iCount="+ m_iCachPicCount+",nTempPicNo="+nTempPicNo+1);									
									do{
										nalu = m_nalubuf.get(nTempPicNo);
										if(null == nalu) {
											break;
										}
										bFind = true;
										iTestCount++;
										iDatalen = nalu.len;
										m_iStartNaluPost = nalu.NaluNum;
										// 同步列表
										if (m_iCachPicCount > 0) {
											m_iCachPicCount--;
										}		
										PushData(nalu.buf, iDatalen);
										m_nalubuf.remove(nTempPicNo);
										nTempPicNo = (nTempPicNo + 1) & 0xffff;
									}while(true);
								}
							}
		
							// 清除不连续的片
							if (m_iCachPicCount > 0){
								dwBtnTime = System.currentTimeMillis();
								// Drops the frames of numbers passed over between the old and new
								// start. The pass is capped at 1 s.
								for(; iTempInPNo < m_iStartNaluPost ;iTempInPNo++){
									long dwNow = System.currentTimeMillis();
									if ((dwNow-dwBtnTime) >= 1000){
										System.out.println("Audio Error timeover");
										break;
									}
									nalu = m_nalubuf.get(iTempInPNo);
									if (null != nalu){
										m_nalubuf.remove(iTempInPNo);
										if(m_iCachPicCount > 0){
											m_iCachPicCount--;
										}
										System.out.println("CAudioDataSort::InputData 清除非法缓存 iTempInPNo="+iTempInPNo+",catch="+m_iCachPicCount);
									}
								}
							}
							// Stops once the hit count reaches the number of frames still counted
							// as cached.
							if(iTestCount >= m_iCachPicCount){
								System.out.println("CAudioDataSort::InputData 超时未找到余下连续的片,缓存片数,iCount="+m_iCachPicCount);
								break;
							}
						}while(true);
						// With 100 or more still cached and no run found, the state is cleared and
						// 1 tells the caller ordering restarts.
						if(!bFind && m_iCachPicCount >=100) { // 还是不能找到, 重新开始
							System.out.println("CAudioDataSort::InputData 超时未找到余下连续的片,缓存片数,等待IDR_3... iCount="+m_iCachPicCount);
							ClearAudioInfo();
							return 1;
						}
					}
				}				
			}
		} catch (Exception e) {
			System.out.println("CAudioDataSort::InputData except");
			e.printStackTrace();
		}
		return 0;
	}
	
}
