/*
 * Static helpers for the video client: hex conversion and cipher-based encoding, an MD5 digest,
 * IPv4 conversion between dotted text and int, little-endian reads and writes of 16- and 32-bit
 * values in byte buffers, a packet header builder with its protocol defaults, and file-system
 * helpers for folders and the storage root. The byte helpers work in place on caller buffers, and
 * only the two copyArray forms catch bad offsets. createEncryptor and encode rely on the static
 * cipher and secretKey.
 */
package cn.cyrelio.mobilevideo.util;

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

public class AlgorithmClass {

	public static int g_iMaxVideoPicSze = 100000;
	
	private static SecretKey secretKey;
	private static Cipher cipher;

	/**
	 * Re-inits the shared cipher on each call and encrypts the default-charset bytes of keyStr;
	 * returns null if one of the caught exceptions is thrown.
	 */
	public static byte[] createEncryptor(String keyStr) {
		byte[] secretArray = null;
		try {

			cipher.init(Cipher.ENCRYPT_MODE, secretKey);

			secretArray = cipher.doFinal(keyStr.getBytes());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		return secretArray;
	}

	public static String toHexString(byte[] byteArray) {
		StringBuilder sb = new StringBuilder();

		for (byte b : byteArray) {

			// Masking keeps the byte unsigned: byte -1 gives 255 and "ff", where toHexString(-1)
			// would give "ffffffff".
			int i = b & 0xFF;

			String hexString = Integer.toHexString(i);

			// Pads single digits, so 0x0A gives "0a"; output is lowercase.
			if (hexString.length() < 2) {
				hexString = "0" + hexString;
			}
			sb.append(hexString);
		}
		return sb.toString();
	}

	public static byte[] convertHexString(String keyStr) {
		// Odd-length input drops its last character; a non-hex pair throws NumberFormatException.
		// "0aff" gives {0x0A, (byte) 0xFF}.
		byte[] byteArray = new byte[keyStr.length() / 2];

		for (int i = 0; i < byteArray.length; i++) {
			byteArray[i] = (byte) Integer.parseInt(keyStr.substring(2 * i, 2 * i + 2), 16);
		}
		return byteArray;
	}

	public static String encode(String keyStr) {
		return toHexString(createEncryptor(keyStr));
	}

	private static final int iMaxPacketCount = 500;

	private static final byte bDefaultYTSpeed = 0x30;

	/**
	 * Six bytes as makePackage writes them: marker, type and a four-byte length.
	 */
	private static final int iProtocolHeadLength = 0x06;

	private static final int iDefaultDBID = 0x07750000;

	public static final int iMaxBufferLength = 3072;

	public static byte getDefaultYTSpeed() {
		return bDefaultYTSpeed;
	}

	public static int getMaxPacketCount() {
		return iMaxPacketCount;
	}

	public static int getDefaultProtocolHeadLength() {
		return iProtocolHeadLength;
	}

	public static int getDefaultDBID() {
		return iDefaultDBID;
	}

	public static int getDefaultBufferSize() {
		return iMaxBufferLength;
	}
	
	/**
	 * The incoming pDes is not written into; it is replaced by the 16-byte digest and returned
	 * unchanged only if hashing throws.
	 */
	public static byte[] getMinMD5(byte[] pDes, byte[] pRes) {
		try {
			MessageDigest mdFive = MessageDigest.getInstance ("MD5");
			mdFive.update(pRes);
			pDes = mdFive.digest();			
		}catch (Exception e) {

		}
		return pDes;
	}

	
	public static int ipToInt(String iIp) {
		String[] iIpParts = iIp.split("\\.");
		int num = 0;
		for (int iLoop = 0; iLoop < iIpParts.length; iLoop++) {
			// With fewer than four parts the powers shift, so "10.1" gives 10*2^24 + 1*2^16.
			int power = 3 - iLoop;
			// go through long so that octets of 128 and above wrap instead of saturating
			num += (long) ( Integer.parseInt(iIpParts[iLoop]) % 256 * Math.pow(256, power));
		}
		return num;
	}

	public static String intToIp(int iIp) {
		return (iIp >> 24 & 0xFF) + "." + (iIp >> 16 & 0xFF) + "." + (iIp >> 8 & 0xFF) + "." + (iIp & 0xFF);
	}

	public static int getIntValue(byte[] pBuf, int iOffset) {
		// Little-endian: bytes {0x01, 0x02, 0x03, 0x04} give 0x04030201.
		return (pBuf[iOffset] & 0xFF) + ((pBuf[iOffset + 1] & 0xFF) << 8) + ((pBuf[iOffset + 2] & 0xFF) << 16) + ((pBuf[iOffset + 3] & 0xFF) << 24);
	}
	
	public static int reverseIntValue(int iValues) {
		// Swaps byte order, 0x11223344 to 0x44332211; the masks drop shifted-in sign bits and the
		// pieces never overlap, so += acts as OR.
		int iResult = 0x00;
		iResult += (iValues << 24) & 0xff000000;
		iResult += (iValues << 8) & 0x00ff0000;
		iResult += (iValues >> 8) & 0x0000ff00;
		iResult += (iValues >> 24) & 0x000000ff;
		return iResult;
	}
	
	public static void setIntValue(byte[] pBuf, int iOffset, int iValues) {
		// Little-endian write, the inverse of getIntValue; the byte cast keeps the low eight bits
		// of each shifted part.
		pBuf[iOffset] = (byte) (iValues & 0x000000FF);
		pBuf[iOffset + 1] = (byte) ((iValues & 0x0000FF00) >> 8);
		pBuf[iOffset + 2] = (byte) ((iValues & 0x00FF0000) >> 16);
		pBuf[iOffset + 3] = (byte) ((iValues & 0xFF000000) >> 24);
	}
		
	public static void setWordValue(byte[] pBuf, int iOffset, short shValue) {
		pBuf[iOffset] = (byte) (shValue & 0x00FF);
		pBuf[iOffset + 1] = (byte) ((shValue & 0xFF00) >> 8);
	}
	
	public static short getWordValue(byte[] pBuf, int iOffset) {
		// Masking with 0xff00 removes the sign extension of the high byte, so {0x34, 0x12} gives
		// 0x1234 and {0x00, 0x80} gives -32768.
		short shResult =(short)((((byte)(pBuf[iOffset + 1] & 0xFF)) << 8) & 0xff00);
		return (short)(shResult + (pBuf[iOffset] & 0xFF));
	}

	public static void copyArray(byte[] pDes, byte[] pRes, int iLength) {
		try {
			// An out-of-range copy throws before any byte moves and is only printed, so the caller
			// gets no signal.
			System.arraycopy(pRes, 0, pDes, 0, iLength);
		} catch (Exception e) {
			System.out.println("AlgorithmClass------copyArray---------ArrayIdxOutOfBounds");
			e.printStackTrace();
		}
	}

	public static void copyArray(byte[] pDes, int iDesOffset, byte[] pRes, int iResOffset, int iLength) {
		try {
			System.arraycopy(pRes, iResOffset, pDes, iDesOffset, iLength);
		} catch (Exception e) {
			System.out.println("AlgorithmClass------copyArray()---------ArrayIdxOutOfBounds");
			e.printStackTrace();
		}
	}

	public static void copyString(byte[] pDes, int iDesOffset, String strRes, int iLength) {
		for (int iLoop = 0; iLoop < iLength; iLoop++) {
			// The limit is the string's char count, so with multi-byte characters only that many
			// leading bytes are copied; positions past the string are left as they were.
			if (iLoop < strRes.length()) {
				pDes[iDesOffset + iLoop] = strRes.getBytes()[iLoop];
			}
		}
	}
	
	public static void memSet(byte[] pDes, byte bValue, int iLength) {
		for (int iLoop = 0; iLoop < iLength; iLoop++) {
			pDes[iLoop] = bValue;
		}
	}

	public static int makePackage(byte[] pBuf, byte bProtocolType, int iLength) {
		// The length written at offset 2 counts the six header bytes, so a 10-byte payload records
		// 16.
		int iResult = iLength + getDefaultProtocolHeadLength();

		pBuf[0] = (byte) 0xFF;
		pBuf[1] = bProtocolType;
		setIntValue(pBuf, 0x02, iResult);

		return iResult;
	}

	public static boolean deleteFolder(File path) {
		// Recursive delete that stops at the first failure; the result reflects the last child
		// handled, or for an empty or missing folder whether the folder itself was deleted.
		boolean flag = false;
		try {
			String[] folders = path.list();
			if (null != folders && folders.length > 0) {
				for (int i = 0; i < folders.length; i++) {
					String deleteItem = folders[i];
					String itemPath = path.getPath() + File.separator + deleteItem;
					File filePath = new File(itemPath);
					if (filePath.exists() && filePath.isFile()) {
						flag = filePath.delete();
						if (flag == false) {
							break;
						} else {
							flag = true;
						}
					} else if (filePath.exists() && filePath.isDirectory()) {
						flag = deleteFolder(filePath);
						if (flag == false) {
							break;
						} else {
							flag = true;
						}
					}
				}
			} else {
				flag = path.delete();
				if (flag) {
					flag = true;
				}
			}
			// Deletes the now-emptied folder in every branch, but this result is not returned.
			path.delete();
			return flag;
		} catch (Exception e2) {
			e2.printStackTrace();
			return false;
		}
	}

	public static boolean createFolder(String strPath) {
		boolean bRet = true;
		try {
			File dirFile = new File(strPath);
			// A path that already exists, even as a file, returns true without creating anything.
			if (!dirFile.exists() && !dirFile.isDirectory()) {
				bRet = dirFile.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Runs "mount", skips lines with "secure" or "asec", and collects the second column of lines
	 * naming "fat" or "fuse"; returns "" when the command cannot be read.
	 */
	public static String findOtherCard() {
		String MOUNT_COMMAND = "mount";
		BufferedReader br = null;
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(MOUNT_COMMAND);
			InputStream is = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			String mount = "";
			br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("secure"))
					continue;
				if (line.contains("asec"))
					continue;
				if (line.contains("fat")) {
					String columns[] = line.split(" ");
					if (columns != null && columns.length > 1) {
						mount = mount.concat("*" + columns[1] + "\n");
					}
				} else if (line.contains("fuse")) {
					String columns[] = line.split(" ");
					if (columns != null && columns.length > 1) {
						mount = mount.concat(columns[1] + "\n");
					}
				}
			}
			mount = mount.replace("*", "");
			// Stripping the separators joins several matches into one string, so mounts "/a" and
			// "/b" give "/a/b".
			mount = mount.replace("\n", "");
			return mount;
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
		return "";
	}

	public static String getSDPath() {
		// Uses the standard external storage folder when mounted, otherwise falls back to parsing
		// mount output.
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		String s;
		if (sdCardExist) {
			s = Environment.getExternalStorageDirectory().toString();
		} else {
			s = findOtherCard();
		}
		return s;
	}
}
