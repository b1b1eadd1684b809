package cn.talsarel.neorecord.story;

/**
 * Playback control; the implementation decides the time units for position, length and seek.
 */
public interface PlayerInterface {
   
	/**
	 * @功能描述: 获取播放器当前播放时间
	 */
	int getCurrentPosition();

	/**
	 * @功能描述: 获取播放器长度
	 */
	int getPlayerLength();

	/**
	 * @功能描述: 当前音乐是否在播放
	 */
	boolean playerIsPlaying();

	/**
	 * @功能描述: 暂停音乐
	 */
	void playerPause();

	/**
	 * @功能描述: 播放音乐
	 */
	void playerStart();

	/**
	 * @功能描述: 停止音乐
	 */
	void playerStop();

	/**
	 * @功能描述: 播放音乐的位置调整
	 */
	void playerSeekTo(int i);
    
	/**
	 * @功能描述: 播放器设置资源
	 */
	void playerSetDataSource(String urlStr);

}
