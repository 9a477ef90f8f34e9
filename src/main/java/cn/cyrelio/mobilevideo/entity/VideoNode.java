/*
 * Plain holder of three public int fields: iResult, starting at -1, and iIp and iPort, starting at
 * 0.
 */
package cn.cyrelio.mobilevideo.entity;

public class VideoNode 
{
        public int iResult=-1;
        public int iIp=0;
        public int iPort=0;
}
