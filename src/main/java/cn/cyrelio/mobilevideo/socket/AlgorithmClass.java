/*
 * Static helpers for the socket layer: little-endian packing of 16- and 32-bit values in byte
 * arrays, the 6-byte packet header, hex and IPv4 string conversions, an MD5 digest, and folder and
 * storage-path helpers. ClientSocket frames incoming packets with the header length and buffer
 * size given here, so changing those constants changes what it can read. createEncryptor and
 * encode use the static cipher and secretKey, so both must be set before either is called.
 */
package cn.cyrelio.mobilevideo.socket;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

public class AlgorithmClass
{
	private static final byte bDefaultYTSpeed = 0x30;
	private static final int iDefaultDBID = 125108224;
	/**
	 * A declared packet length above this makes ClientSocket skip that packet.
	 */
	public static final int  iMaxBufferLength = 3072;                //3K byte
    private static final int  iMaxPacketCount = 500;
    /**
     * The header is the marker byte 0xff, a type byte, then the total length as a little-endian
     * int.
     */
    private static final int  iProtocolHeadLength = 6;
	
    private static SecretKey secretKey;
	private static Cipher cipher;
	/**
	 * Re-initialises the shared cipher on each call and encrypts the text in the platform default
	 * charset; key, padding and block-size errors are printed and null is returned.
	 */
	public static byte[] createEncryptor(String text) {
		byte[] response = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			response = cipher.doFinal(text.getBytes());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Masking with 0xFF stops negative bytes from sign-extending, and single digits are padded:
	 * byte -1 gives "ff", byte 10 gives "0a".
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() < 2) {
				hex = '0' + hex;
			}
			sb.append(hex);
		}
		return sb.toString();
	}
	
	/**
	 * Each character pair is parsed as base 16 and narrowed, so "ff" gives -1. An odd last
	 * character is dropped because the length is halved, and a non-hex pair throws
	 * NumberFormatException.
	 */
	public static byte[] convertHexString(String paramString) {  
        byte[] arrayOfByte = new byte[paramString.length() / 2];  
         for (int i = 0; i < arrayOfByte.length; i++) {   
        	 int j = Integer.parseInt(paramString.substring(i * 2, 2 + i * 2), 16);   
        	 arrayOfByte[i] = ((byte) j);  
         }  
         return arrayOfByte; 
         } 

	public static String encode(String text) {
		byte[] bytes = createEncryptor(text);
		return toHexString(bytes);
	}
	public static byte getDefaultYTSpeed(){
		return bDefaultYTSpeed;
	}
	public static int getMaxPacketCount(){
		return iMaxPacketCount;
	}
	public static int getDefaultProtocolHeadLength(){
		return iProtocolHeadLength;
	}
	public static int getDefaultDBID(){
		return iDefaultDBID;
	}
	public static int getDefaultBufferSize(){
		return iMaxBufferLength;
	}
	
	/**
	 * Returns the MD5 digest of pRes; pDes is never written and comes back only when the digest
	 * cannot be computed.
	 */
	public static byte[] getMinMD5(byte[] pDes,byte[] pRes)
	{
		try{
			MessageDigest mdFive = MessageDigest.getInstance("MD5");
			mdFive.update(pRes);
			return mdFive.digest();
		}
		catch(Exception exp){
		}
		
		return pDes;
	}
	
	public static int ipToInt(String iIPToken)
    {
        int iResult = 0;
        String[] iIPTokens = iIPToken.split("\\.");
        for(int iLoop = 0;iLoop < iIPTokens.length;iLoop++)
        {
            // through long, so that a first octet of 128 and above wraps instead of saturating
            iResult += (long) ((Integer.parseInt(iIPTokens[iLoop]) %256) * Math.pow(256, (3 - iLoop)));
        }
        return iResult;
    }
    
    public static String intToIp(int iIp)
    {
        return ""+( iIp >> 24 & 0xFF) + "."
            + ( iIp >> 16 & 0xFF) + "."
            + ( iIp >>  8 & 0xFF) + "."
            + ( iIp >>  0 & 0xFF);
    }
    /**
     * Little-endian, low byte at iOffset: bytes 0x10,0x00,0x00,0x00 give 16. ClientSocket reads
     * the packet length at offset 2 this way.
     */
    public static int getIntValue(byte[] pBuf,int iOffset){
		int iResult =  (pBuf[iOffset] & 0xFF )
                |((pBuf[iOffset + 1] << 8) & 0xFF00)
                |((pBuf[iOffset + 2] << 16) & 0xFF0000)
                |((pBuf[iOffset + 3] << 24)& 0xFF000000);
		return iResult;
	}
	/**
	 * Swaps byte order: 0x11223344 becomes 0x44332211.
	 */
	public static int reverseIntValue(int iValues){
		int iResult = (iValues<<24)&0xFF000000;
		iResult += (iValues<<8)&0xFF0000;
		iResult += (iValues>>8)&0xFF00;
		iResult += (iValues>>24)&0xFF;
		return iResult;
	}
	/**
	 * Writes the low byte first, the order getIntValue reads; four bytes from iOffset must fit in
	 * pBuf.
	 */
	public static void setIntValue(byte[] pBuf,int iOffset,int iValues){
		pBuf[iOffset] = (byte)(iValues & 0xFF);
		pBuf[iOffset+1] = (byte)((iValues & 0xFF00) >> 8);
		pBuf[iOffset+2] = (byte)((iValues & 0xFF0000) >> 16);
		pBuf[iOffset+3] = (byte)((iValues & 0xFF000000) >> 24);
	}
	public static void setWordValue(byte[] pBuf,int iOffset,short shValue){
		pBuf[iOffset] = (byte)(shValue&0xFF);
		pBuf[iOffset+1] = (byte)((shValue&0xFF00)>>8);
	}
	/**
	 * Narrowing to short makes bytes 0xFF,0xFF read as -1.
	 */
	public static short getWordValue(byte[] pBuf,int iOffset){			
		short shResult = (short)(((pBuf[iOffset+1] & 0xFF)<<8) & 0xFF00);
		shResult += (short)(pBuf[iOffset] & 0xFF);
		return shResult;
	}
	
	/**
	 * Index or null errors are printed and swallowed, so the caller gets no signal and pDes stays
	 * unchanged.
	 */
	public static void copyArray(byte[] pDes,byte[] pRes,int iLength){
		try{
		    System.arraycopy(pRes, 0, pDes, 0, iLength);
		}
		catch(Exception e)
        {
            System.out.println("AlgorithmClass------copyArray---------ArrayIdxOutOfBounds");
            e.printStackTrace();
        }
	}
	
	public static void copyArray(byte[] pDes,int iDesOffset,byte[] pRes,int iResOffset,int iLength){
		try{
			System.arraycopy(pRes, iResOffset, pDes, iDesOffset, iLength);
		}
		catch(Exception e)
        {
            System.out.println("AlgorithmClass------copyArray()---------ArrayIdxOutOfBounds");
            e.printStackTrace();
        }
	}
	/**
	 * The bound is the character count, so only the first length() bytes of a multi-byte encoding
	 * are copied; nothing is padded or terminated.
	 */
	public static void copyString(byte[] pDes,int iDesOffset,String strRes,int iLength){
		for (int iLoop=0;iLoop<iLength&&iLoop<strRes.length();iLoop++)
		{
			pDes[iDesOffset+iLoop] = strRes.getBytes()[iLoop];
		}
	}	
	/**
	 * Always fills from index 0.
	 */
	public static void memSet(byte[] pDes,byte bValue,int iLength){
		for (int iLoop=0;iLoop<iLength;iLoop++)
		{
			pDes[iLoop] = bValue;
		}
	}
	
	/**
	 * The header takes pBuf[0..5], so the payload belongs at offset 6. A 10-byte payload stores
	 * and returns 16, which the receiver treats as the whole packet size.
	 */
	public static int makePackage(byte[] pBuf,byte bProtocolType,int iLength){
		int iResult = iLength + getDefaultProtocolHeadLength();
		pBuf[0] = (byte)0xff;
		pBuf[1] = bProtocolType;
		AlgorithmClass.setIntValue(pBuf, 2, iResult);
		return iResult;
	}
	
	//删除指定文件   文件夹
	public static boolean deleteFolder(File folder)
    {
         // Children are removed depth-first, then folder itself. The result is true when the last
         // child handled was deleted, or when there were no children and folder's own delete
         // succeeded. The first child that fails stops the loop with false, and the final delete
         // of folder is not counted. A plain file passed in is simply deleted, since list() gives
         // null for it.
         try
         {
              boolean result = false;
              String[] childs=folder.list();//如果是文件夹，则遍历文件夹中所有文件
              if(childs!=null&&childs.length>0)
              {
            	  for (int i=0; i<childs.length; i++)
                  {
                	  String childName = childs[i];
                       String childPath = folder.getPath() 
                               + File.separator + childName;
                       File filePath = new File(childPath);
                       if (filePath.exists()&&filePath.isFile())
                       {
                           if (!filePath.delete())//调用删除文件操作
                             {
                              result = false;
                              break;
                             }
                             else
                                 result = true;
                       }
                       else if (filePath.exists()&&filePath.isDirectory())
                       {
                        //调用删除文件夹操作，本方法
                          if (!deleteFolder(filePath))
                            {
                             result = false;
                             break;
                            }
                             else 
                                result = true;
                       }
                      
                  }
              }
              else
            	  if( folder.delete()== true)
            		  result = true;
              
             //删除参数指定文件夹
              folder.delete();
             	  
              return result;
         }
         catch (Exception e)
         {
             e.printStackTrace();
             return false;
         }
    }
	//************************************************************
	//	函数 : createFolder 创建一个文件夹
	//	参数 : string folder 文件夹全路径
	//	功能 : 如果当前不存在则创建一个文件夹
	//	返回 : 是否创建成功
	//************************************************************
	public static boolean createFolder(String strPath)
    {
		// An existing path, even a plain file, returns true without mkdirs being tried.
		boolean bRet = true;
		try
		{
			File BaseDir = new File(strPath);
			if( !BaseDir.exists() && !BaseDir.isDirectory())
			{
				bRet = BaseDir.mkdirs();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			bRet = false;
		}
		return bRet;
    }
	//************************************************************
	//	函数 : findOtherCard 查找到其他外置存储卡
	//	参数 : 无
	//	功能 : 查找并返回系统在挂载外置存储卡
	//	返回 : 所有挂载点路径拼接成的字符串（已去除*和换行），出错时返回空字符串
	//************************************************************
	public static String findOtherCard()
	{  
	   	String strRet = "";	
	   	Process proc = null;
	   	try {
			Runtime runtime = Runtime.getRuntime();  
			proc = runtime.exec("mount");  
			InputStream is = proc.getInputStream();  
			InputStreamReader isr = new InputStreamReader(is);  
			String line = "";
			String mount_canves = ""; 
			BufferedReader br = new BufferedReader(isr);  
			// Lines containing "secure" or "asec" are skipped; for lines with "fat" or "fuse" the
			// second space-separated column is kept. Matches are run together, so "/mnt/a" and
			// "/mnt/b" give "/mnt/a/mnt/b".
			while ((line = br.readLine()) != null) {  
				if(line.contains("secure")) continue;
				if(line.contains("asec")) continue;
				
				if(line.contains("fat")){  
					String columns[] = line.split(" ");  
					if(columns != null && columns.length >1){  
						mount_canves = mount_canves.concat("*" + columns[1] + "\n");  
					}  
				}else if(line.contains("fuse")){  
					String columns[] = line.split(" ");  
					if(columns != null && columns.length >1){  
						mount_canves = mount_canves.concat(columns[1] + "\n");
					}  
				}  
			}  
			strRet = mount_canves.replace("*", "").replace("\n", "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// also closes the streams the reader reads
			if (proc != null) {
				proc.destroy();
			}
		}
		return strRet;
	}
	//************************************************************
	//	函数 : getSDPath 取SD卡路径
	//	参数 : 无
	//	功能 : 获取系统内置的SD卡路径，如果系统内置SD卡不存在则返回外置存储卡的查找结果
	//	返回 : SD卡路径
	//************************************************************
	public static String getSDPath()
    { 
        // Any state other than MEDIA_MOUNTED, read-only included, falls back to the mount scan,
        // which may return an empty string.
        String sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                            .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if   (sdCardExist)                               
        {                                
           sdDir = Environment.getExternalStorageDirectory().toString();//获取根目录
        } 
        else{
        	sdDir = findOtherCard();
        }
        return sdDir;   
     }
}
