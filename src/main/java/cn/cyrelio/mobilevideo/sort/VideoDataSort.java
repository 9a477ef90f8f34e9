/*
 * Reorders incoming video frames by the 16-bit frame number read at byte offset 13, and hands them
 * in order to a StreamCallback as type 0. A frame one past the current start number is delivered
 * at once. A frame at or behind the start is dropped. Any other frame is held in a map keyed by
 * its number. After each input the map is drained while it holds the next number, and if 3 s pass
 * without a delivery or more than 100 frames are held, the map is searched for a key frame
 * followed by its successor. No method is synchronized, and every call reads and writes the same
 * fields.
 */
package cn.cyrelio.mobilevideo.sort;

import cn.cyrelio.mobilevideo.util.AlgorithmClass;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 视频排序数据<br>
 * 
 */
public class VideoDataSort {
	
	private StreamCallback m_Fn;            // 数据回调
	private byte[] m_pNaluBuf;               // Nalu缓存
	private int m_iNaluLen;               	// Nalu接收长度
	/**
	 * Number of the last delivered frame; -1 after a clear.
	 */
	private int m_iStartNaluPost;       		// 回放起始帧号 
	/**
	 * True after a clear, so frames are discarded until one passes the key-frame test. It starts
	 * false, so the first frame after construction need not be a key frame.
	 */
	private boolean m_bIdr;      	    		// 查找关键帧
	private Map<Integer, NaluBuf> m_nalubuf;  // 离序缓存    
	private int m_iLostCount;         		// 连续丢弃计数
	/**
	 * 0 until a frame is delivered after construction or a clear, and PushData sets it to 1. While
	 * it is 0, the next accepted frame becomes the start.
	 */
	private int m_iNaluCount;        		// 帧计数
	private long m_dwInputDataTime;   		// 数据接收发送时间
	/**
	 * Number of frames held in m_nalubuf, kept in step by hand with each put and remove. Its
	 * decrements are guarded so it never goes below 0.
	 */
	private int m_iCachPicCount;      		// 缓存帧数
	private static final int VD_MAX_NALU_SIZE = 1048576;// 1024*1024
	
	// 清除排序信息
	private void ClearVideoSort() {
		m_iLostCount = 0;
		m_iNaluCount = 0;
		m_iCachPicCount = 0;
		m_nalubuf = new HashMap<Integer, NaluBuf>();		
	}
	
	// 清除通道播放信息
	private void ClearPlayInfo() {		
		m_iNaluLen = 0;
		// -1, which no frame number is, marks the state as cleared, so repeated clears do nothing
		// extra. Setting m_bIdr makes the next accepted frame a key frame.
		if (m_iStartNaluPost != -1) { // 强制丢掉缓存，重新找关键帧				
			ClearVideoSort();
			m_bIdr = true;
			m_iStartNaluPost = -1;			
		}
	}

	/**
	 * Refreshes the receive time, which the 3 s and 10 s checks measure against, so those checks
	 * count from the last delivery.
	 */
	private int PushData(byte[] pData, int iLen) {
		int iRet = 0;
		m_iNaluCount = 1;
		m_dwInputDataTime = System.currentTimeMillis();
		m_Fn.PStreamCallback(pData, iLen, 0/*VD_FRAME_VIDEO*/);
		return iRet;
	}
	
	public VideoDataSort(StreamCallback pFn) {		
		m_Fn = pFn;		// 回调
		m_iStartNaluPost = 0;		// 初始化变量		
		m_pNaluBuf = null;
		m_iNaluLen = 0;
		m_nalubuf = null;
		// 接收时间
		m_dwInputDataTime = System.currentTimeMillis();
		// 缓存
		m_nalubuf = new HashMap<Integer, NaluBuf>();
	}
	
	/**
	 * 输入一帧视频/音频数据 
	 * @param pData	 帧数据
	 * @param iLen	 帧数据长度
	 * @return 0 正常, 1 需重新等待关键帧, -1 分配缓存失败
	 */
	public int InputData(byte[] pData, int iLen) {
		long dwBtnTime = 0;
		// 取出上次接收数据的时间, 如果大于10秒没有数据在处理，就重新等待关键帧
		dwBtnTime = System.currentTimeMillis() - m_dwInputDataTime;
		// The check runs before this frame is looked at, so after a 10 s gap the stale cache is
		// gone and this frame must pass the key-frame test.
		if (dwBtnTime >= 10000){
			System.out.println("CVideoDataSort::InputData-------------->数据超时 dwBtnTime=" + dwBtnTime);
			ClearPlayInfo();
		}	
		try {
			// A bad length returns 0, the normal code, so the caller cannot tell it from success.
			if (iLen < 0 || iLen > pData.length) {
				System.out.println("CVideoDataSort::InputData 数据长度错误,iLen=" + iLen);
				return 0;
			}
			byte szFormat = pData[20];
			// A frame counts as a key frame when byte 26 or byte 27 holds one of four header
			// values and the format byte is below 30.
			int idr = 0;
			// 判断是否是关键帧
			if ((pData[27] == (byte) 0x67 || pData[27] == (byte) 0x68 || pData[27] == (byte) 0x65 || pData[27] == (byte) 0x06)
					&& szFormat < 30) {
				idr = 1;
			}
			
			// 判断是否是关键帧
			if ((pData[26] == (byte) 0x67 || pData[26] == (byte) 0x68 || pData[26] == (byte) 0x65 || pData[26] == (byte) 0x06)
					&& szFormat < 30) {
				idr = 1;
			}
			
			// 等待关键帧
			if (m_bIdr) {
				// While waiting, non-key frames return 0 without touching the cache or the receive
				// time.
				if (idr != 1) {
					return 0;
				}
				m_bIdr = false;
				System.out.println("收到 IDR.......");
			}
			
			// 得到当前帧号
			int NaluNum = AlgorithmClass.getWordValue(pData, 13)&0xffff;
			
			// 第一帧
			if (m_iNaluCount == 0) {
				m_iLostCount = 0;
				m_iStartNaluPost = NaluNum;
				int SuccFlag = PushData(pData, iLen);
				if(SuccFlag == 1){
					ClearPlayInfo();
					System.out.println("等待IDR_0002...");
					return 1;
				}
				
				System.out.println("送入第一片 NaluNum="+NaluNum+",catch="+m_iCachPicCount+",m_dwInputDataTime="+m_dwInputDataTime);
			}else {				
				boolean bSearch = false;
				NaluBuf nalu = null;
				// 是否缓存
				// Frame numbers are 16 bit, so 0 follows 65535.
				int BtnPNo = (NaluNum - m_iStartNaluPost) & 0xffff;
				if (BtnPNo == 1) { // 连帧
					m_iLostCount = 0;
					// A held copy of the same number is removed, because this frame replaces it.
					nalu = m_nalubuf.get(NaluNum);
					if (nalu != null) {
						m_nalubuf.remove(NaluNum);
						if (m_iCachPicCount > 0) {
							m_iCachPicCount--;
						}
					}
					m_iStartNaluPost = NaluNum;
					int SuccFlag = PushData(pData, iLen);
					if (SuccFlag == 1) {
						ClearPlayInfo();
						System.out.println("等待IDR_001...");
						return 1;
					}
				}else if(NaluNum<=m_iStartNaluPost && (m_iStartNaluPost<60000||NaluNum >= 60000)) {
					// Numbers at or behind the start are dropped unless the start is 60000 or more
					// and the number is below 60000. With start 500, frame 400 is dropped. With
					// start 65530, frame 3 is held. A repeat of the start number is also dropped.
					dwBtnTime = System.currentTimeMillis()-m_dwInputDataTime;
					System.out.println("抛掉 dwBtnTime="+dwBtnTime+",m_dwInputDataTime="+m_dwInputDataTime+",BtnPNo="+BtnPNo+",NaluNum="+NaluNum+",StartNaluPost="+m_iStartNaluPost+",catch="+m_iCachPicCount);
					// 缓存过多,强制查找
					if(m_iCachPicCount > 100){
						bSearch = true;
					}
					m_iLostCount++;
					if (m_iLostCount >= 10){ //连续抛10片
						ClearPlayInfo();
						System.out.println("连续抛10片 等待IDR_001...");
					}
				}else {
					// With start 10, frame 13 waits here until 11 and 12 arrive or a search skips
					// past them.
					nalu = m_nalubuf.get(NaluNum);
					// a number already cached is replaced, not counted again
					if (nalu == null) {
						nalu = new NaluBuf();
						m_iCachPicCount++;
					}
					if (nalu.buf == null || nalu.buf.length < iLen) {
						// A held buffer is reused if it is large enough; a new one gets at least
						// 2048 bytes.
						nalu.buf = new byte[Math.max(2048, iLen)];
					}
					if (nalu.buf == null) {
						System.out.println("分配内存失败,iLen=" + iLen);
						return -1;
					}
					AlgorithmClass.copyArray(nalu.buf, 0, pData, 0, iLen);
					nalu.len = iLen;
					nalu.idr = idr;
					nalu.flag = 1;
					nalu.NaluNum = NaluNum;
					m_nalubuf.put(NaluNum, nalu);
					m_iLostCount = 0;
					
					if (m_iCachPicCount > 100) {
						bSearch = true;
					}
				}

				// 在缓存里找下一片,能接正的
				int nTempPicNo;
				do {
					// Example: with start 10 and frames 11, 12 and 14 held, 11 and 12 are
					// delivered, the start becomes 12, and 14 stays.
					nTempPicNo = (m_iStartNaluPost + 1) & 0xffff;
					nalu = m_nalubuf.get(nTempPicNo);
					if (null == nalu) {
						break;
					}

					int iDatalen = nalu.len;
					m_iStartNaluPost = nalu.NaluNum;

					// 同步列表
					if (m_iCachPicCount > 0) {
						m_iCachPicCount--;
					}
					
					int SuccFlag = PushData(nalu.buf, iDatalen);
					m_nalubuf.remove(nTempPicNo);
					if (SuccFlag == 1) {
						ClearPlayInfo();
						System.out.println("等待IDR_2...");
						return 1;
					}
				} while (true);

				// 超过3秒没数据了或缓存过多,开始查找关键帧
				dwBtnTime = System.currentTimeMillis() - m_dwInputDataTime;
				// Time counts from the last delivery, so frames that only fill the cache still
				// start a search after 3 s.
				if (dwBtnTime >= 3000 || bSearch) {
					int BtnNo = 0;
					nTempPicNo = 0;
					int iTestCount = 0;
					int iTempInPNo = m_iStartNaluPost;
					System.out.println("已缓存3秒,开始查找 iCachPicCount=" + m_iCachPicCount + ",dwBtnTime=" + dwBtnTime);
					// 清除缓存
					if (m_iCachPicCount == 0){
						ClearPlayInfo();

					}
					
					if (m_iCachPicCount > 0) {
						iTestCount = 0;
						boolean bFind = false;
						// 在缓存里找关键帧
						nTempPicNo = m_iStartNaluPost;
						// Walks forward from the start, and iTestCount counts the held frames it
						// passes.
						do {
							// the numbers go round at 65535, so wrapped frames are found too
							nTempPicNo = (nTempPicNo + 1) & 0xffff;
							nalu = m_nalubuf.get(nTempPicNo);
							if (null != nalu) {
								iTestCount++;
							}
							// A held key frame only starts a run if its successor is also held.
							// The run is then delivered and the start jumps past the gap.
							if (null != nalu && nalu.idr == 1){	// 检测此片为关侦,则把这片送入并不再约束后续连续性
								System.out.println("在余下的片中找到了IDR,缓存片数 iCount="+m_iCachPicCount+",nTempPicNo="+nTempPicNo);
								BtnNo = (nTempPicNo + 1) & 0xffff;
								NaluBuf TmpNaluTest = m_nalubuf.get(BtnNo);
								if (TmpNaluTest != null){
									System.out.println("在余下的片中找到了连续片,缓存片数 iCount="+m_iCachPicCount+",nTempPicNo="+(nTempPicNo+1));
									do {
										nalu = m_nalubuf.get(nTempPicNo);
										if (null == nalu) {
											break;
										}
										iTestCount++;
										bFind = true;
										int iDatalen = nalu.len;
										m_iStartNaluPost = nalu.NaluNum;
										
										// 同步列表
										if (m_iCachPicCount > 0) {
											m_iCachPicCount--;
										}
										int SuccFlag = PushData(nalu.buf, iDatalen);
										m_nalubuf.remove(nTempPicNo);
										if(SuccFlag == 1){
											ClearPlayInfo();
											System.out.println("等待IDR_2...");
											return 1;
										}
										nTempPicNo = (nTempPicNo + 1) & 0xffff;
									} while (true);
								}
							}

							if (m_iCachPicCount > 0){	// 清除不连续的片
								dwBtnTime = System.currentTimeMillis();
								// Drops the frames of numbers passed over; the pass is capped at 1 s.
								for (; iTempInPNo < m_iStartNaluPost; iTempInPNo++) {
									long dwNow = System.currentTimeMillis();
									if ((dwNow - dwBtnTime) >= 1000) {
										System.out.println("Error timeover");
										break;
									}

									nalu = m_nalubuf.get(iTempInPNo);
									if (null != nalu){
										m_nalubuf.remove(iTempInPNo);
										if (m_iCachPicCount > 0){
											m_iCachPicCount--;
										}

										System.out.println("清除非法缓存 iTempInPNo="+iTempInPNo+",catch="+m_iCachPicCount);
									}
								}
							}

							if (iTestCount >= m_iCachPicCount){	// 已检查完所有缓存片
								System.out.println("超时未找到余下连续的片,缓存片数,iCount=" + m_iCachPicCount);
								break;
							}
						} while (true);
						// If no run was found and 100 or more frames are still held, all state is
						// cleared and the return of 1 tells the caller to wait for a key frame.
						if (!bFind && m_iCachPicCount >= 100){ // 还是不能找到, 重新找
							System.out.println("超时未找到余下连续的片,缓存片数,等待IDR_3... iCount=" + m_iCachPicCount);
							ClearPlayInfo();
							return 1;
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("CVideoDataSort::InputData except"); 
			e.printStackTrace();
		}
		// Exceptions, such as a frame shorter than 28 bytes, are logged and also end with 0.
		return 0;
	}
	
}
