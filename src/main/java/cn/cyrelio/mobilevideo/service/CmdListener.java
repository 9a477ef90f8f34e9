package cn.cyrelio.mobilevideo.service;

/**
 * Receives an acknowledged command with its InforId, ChlId and Data values.
 */
public interface CmdListener {
	public abstract void onCmdAck(int Cmd,int InforId,int ChlId,int Data);
}
