/*
 * Plays natively decoded audio: each play method except playBin starts the native decoder, then
 * creates an mmsTrack and starts a DecoderThread that feeds it PCM buffers. The thread waits for
 * decoded data, sets up the track from the decoder's rate, channels and bit depth, and posts 203.
 * It posts 204 when playback ends on its own or is stopped before starting. Stop only sets a flag,
 * while closePlayer also waits for the thread and shuts down the decoder and track.
 */
package com.zallanor.mediaplayer;

//播放音频的类，封装底层解码并通过AudioTrack输出PCM数据

public class MadNativePlayer {
	private mmsTrack mAudioTrack = null;
	private DecoderThread mThread = null;
	/**
	 * Volatile so the decoder thread sees Stop() on its next loop check or after its 30 ms sleep.
	 */
	private volatile boolean mStopFlag = false;

	static int binstate = 0 ;
	private native int initDecodemp3(String strFilePath);

	private native int quitDecodeMp3();

	private native boolean getDecodeState();

	private native int getPCMSamplerate();

	private native int getPCMBit();

	private native int getPCMChannels();

	private native int getDecodeBufferSize();

	private native byte[] readDecodeBuffer();

	private native int initDecodeDict(int nID);
	
	private native int initDecodeBlock(int nMusic, int nMenu, int nBegin, int nSize);

	private class DecoderThread extends Thread {

		public void run() {
			// Waits while the decoder runs with nothing buffered, ending on data, on decoding
			// finishing, or on stop.
			while (getDecodeState() && getDecodeBufferSize() <= 0 && !mStopFlag) {
				try {
					sleep(30);
				} catch (InterruptedException e) { }
			}
			
			if (mStopFlag) {
				MediaPlayerActivity.postPlayerMsg(204);
			} else {
				mAudioTrack.init(getPCMSamplerate(), getPCMChannels(), getPCMBit());
				MediaPlayerActivity.postPlayerMsg(203);
				
				while (!mStopFlag) {
					// Ends only when decoding is over and the buffer is drained, so queued PCM is
					// still played after the decoder finishes.
					if (!getDecodeState() && getDecodeBufferSize() <= 0)
						break;
					
					if (getDecodeBufferSize() <= 0) {
						try {
							sleep(30);
							continue;
						} catch (InterruptedException e) {
							continue;
						}
					}
					
					byte[] mPCM = readDecodeBuffer();
					mAudioTrack.playAudioTrack(mPCM, 0, mPCM.length);
				}
				
				// A stop during playback posts no message; 204 here marks a natural end.
				if (!mStopFlag) {
					MediaPlayerActivity.postPlayerMsg(204);
				}
			}
		}
	}

	public MadNativePlayer() {
		super();
	}

	public MadNativePlayer(int sampleRate, int channels, int SampPerBit) {
	}
	
	public int PlayDict(int nID){
		int nResult = initDecodeDict(nID);
		mAudioTrack = new mmsTrack();
		mThread = new DecoderThread();
		mStopFlag = false;
		mThread.start();
		return nResult;
	}
	
	public int playMp3(String FileName) {// MP3读取写入，PCM数据使用AudioTrack播放
		// 初始化
		int nResult = initDecodemp3(FileName);
		// 创建AudioTrack
		mAudioTrack = new mmsTrack();
		// 创建解码线程
		mThread = new DecoderThread();
		// Reset before start so a flag left by an earlier Stop does not end the new thread at
		// once.
		mStopFlag = false;
		mThread.start();
		return nResult;
	}
	
	public int playBin(){
		int nResult = 0;
		// No native init is made here; only the static binstate is set.
		binstate = 1 ;
		mAudioTrack = new mmsTrack();
		mThread = new DecoderThread();
		mStopFlag = false;
		mThread.start();
		return nResult;
	}
	
	public int PlayBlock(int nMusic, int nMenu, int nBegin, int nSize){
		int nResult = initDecodeBlock(nMusic, nMenu, nBegin, nSize);
		mAudioTrack = new mmsTrack();
		mThread = new DecoderThread();
		mStopFlag = false;
		mThread.start();
		return nResult;
	}
	
	public int Stop(){
		int nResult = 0;
		mStopFlag = true;
		return nResult;
	}

	public int closePlayer() {// 关闭，释放占用资源
		int nResult = 0;
		Stop();
		if(mThread!=null){
			// The decoder thread ends before the decoder and the track are let go (unless it is the
			// one closing).
			if(mThread.isAlive() && mThread!=Thread.currentThread()){
				try {
					mThread.join();
				} catch (Exception e) {}
			}
		}
		quitDecodeMp3();
		if(mAudioTrack != null)
			mAudioTrack.release();
		return nResult;
	}
}
