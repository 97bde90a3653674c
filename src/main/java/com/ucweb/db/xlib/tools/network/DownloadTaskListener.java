package com.ucweb.db.xlib.tools.network;

/**
 * @Description: 下载监听器
 */
public interface DownloadTaskListener {
	
	/**
	 * @description:  下载开始前调度
	 * @return: void
	 */
	public void preDownload();
	
	/**
	 * @description:  下载完成时调度
	 * @return: void
	 */
	public void finishDownload(DownloadTask task);
	
	/**
	 * @description:  下载发生异常时调度
	 * @return: void
	 */
	public void errorDownload(int error, DownloadTask task);
	
	/**
	 * @description:  更新下载进度
	 * @return: void
	 */
	public void updateProcess(DownloadTask task);
	

}
