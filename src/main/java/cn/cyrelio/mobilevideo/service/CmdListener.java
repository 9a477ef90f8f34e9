package cn.cyrelio.mobilevideo.service;

/**
 * Receives an acknowledged command: the device's InforId and ChlId, the command and its answer.
 */
public interface CmdListener {
	public abstract void onCmdAck(int InforId,int ChlId,int Cmd,int Ack);
}
