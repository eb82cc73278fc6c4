package net.qualelia.androidfree.media.playback;

interface MusicPlayback {
	void openFile(String path, String url, long size, int position);
	void open(in long[] list, int position);
	int getQueuePosition();
	void setQueuePosition(int index);
	boolean isPlaying();
	void stop();
	void pause();
	void play();
	void prev();
	void next();
	void reset();
	String getTrackName();
	String getAlbumName();
	String getArtistName();
	long[] getQueue();
	void moveQueueItem(int from, int to);
	String getPath();
	long position();
	long duration();
	int seek(int pos);
	void setShuffleMode(int shufflemode);
	int getShuffleMode();
	int removeTracks(int first, int last);
	int removeTrack(String filename);
	void setRepeatMode(int repeatmode);
	int getRepeatMode();
	boolean isPaused();
	void setPaused(boolean isPaused);
}
