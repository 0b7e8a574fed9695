/*
 * Streams PCM audio from native code through one shared AudioTrack and reports playback progress
 * back through native onComplete. OpenAudio builds the track, and the first PlayPCM write after it
 * starts playback; each write raises audiostate. One background thread, shared by all instances
 * through static fields, polls every 50 ms and turns these write counts into onComplete calls.
 * DestroyAudio either releases the track or pads it with silence, then calls native DestroyPlayer.
 */
package com.zallanor.sparkle;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallanor.sparklehome.UnzipLib;

public class SoundPlay {
	private static AudioTrack m_audioTrack;	
	private static int needclose=0;
	private static int isplaying=0;
	private static volatile int audiostate=0;
	private static AudioThread audiothread=null;
	public SoundPlay(){
		// Only the first instance starts the thread; later instances reuse it until close.
		if(audiothread ==null){
			audiothread=new AudioThread();
			new Thread(audiothread).start();
		}
	}
  	
	public int OpenAudio(int inSampleRate, int inChannels, int inBitsPerSample, int bufsize){
		// The value 2 is consumed by the next PlayPCM, which then calls play(). Both 2 and the 1
		// set by DestroyAudio keep the position callbacks from calling onComplete, which they do
		// only at 0.
		needclose=2;
	  	   //初始化音频模块
		int m_channelConfig, m_bufferSize, m_sampleRateInHz, m_streamType;
		m_streamType = AudioManager.STREAM_MUSIC;
		if (m_audioTrack != null) {
			if (m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
			    m_audioTrack.flush();
			    m_audioTrack.release();
			    m_audioTrack = null;
			}
		}

		int m_audioFormat;
		// Only 8- or 16-bit samples with 1 or 2 channels are accepted. Anything else returns 0
		// before a new track is built.
		if( inBitsPerSample == 16 )
			m_audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		else if( inBitsPerSample == 8 )
			m_audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		else
			return 0;

		if( inChannels == 2 )
			m_channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		else if ( inChannels == 1 )
			m_channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		else
			return 0;
		
		m_sampleRateInHz = inSampleRate;
		m_bufferSize = bufsize;
        m_audioTrack = new AudioTrack(m_streamType, 
        		m_sampleRateInHz, 
        		m_channelConfig, 
        		m_audioFormat, 
        		m_bufferSize, 
        		AudioTrack.MODE_STREAM);

        m_audioTrack.setPlaybackPositionUpdateListener(m_callback);
        	      
        // A notification every 4096 frames drives AudioCallback, which sets isplaying to 2.
        m_audioTrack.setPositionNotificationPeriod(4096);
        isplaying=0;
        audiostate=0;
		return 1;
	}

	public void checkplayed(){
		
	}

	public int PlayPCM(short[] pcm, int size) {
		// audiostate counts writes; the class lock pairs with the decrement in AudioThread.
		synchronized(SoundPlay.class){ audiostate++; }
		int ret=m_audioTrack.write(pcm, 0, size);
			if(needclose==2){
				needclose=0;
				try{
					m_audioTrack.play();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

		// The first write makes audiostate 1 and the second makes it 2, so isplaying becomes 1
		// only from the second write on.
		if(isplaying == 0 && audiostate > 1){
			isplaying=1;
		}
		return ret;
	}

	public void DestroyAudio(int mode){
		
		needclose=1;
		audiostate=0;
		isplaying=0;
		if( m_audioTrack != null){
			if(mode==1){
				m_audioTrack.pause();
				m_audioTrack.flush();		
				try{
					m_audioTrack.release();
				}catch(Exception ex){
				}
				m_audioTrack = null;
			}else {
				// Any mode other than 1 keeps the track and appends 32768 zero samples.
				m_audioTrack.write(silence,0,32768);
			}

		}
		DestroyPlayer();
	}
	 
	private class AudioCallback implements AudioTrack.OnPlaybackPositionUpdateListener {
				@Override
				public void onMarkerReached(AudioTrack track) {
					isplaying=2;
					if(needclose==0)
						onComplete();
				}

				@Override
				public void onPeriodicNotification(AudioTrack track) {
					isplaying=2;
					if(needclose==0)
						onComplete();
				}
	}

	static short[] silence=new short[32768]; 
	
	private class AudioThread implements Runnable {
		private volatile boolean isrun=true;
		public void open(int inSampleRate, int inChannels, int inBitsPerSample, int bufsize) {
		}

		public void close(){
			isrun=false;
		}

		public void run() {
			while(isrun){
				try {
					Thread.sleep(50);
				} catch (Exception ex) {
				}
					// State 3 is reached after the thread's one-second wait. With fewer than 8
					// writes pending it drains the counter, so audiostate 5 gives five onComplete
					// calls.
					if(3==isplaying && audiostate <8){
						while(audiostate > 0){
							synchronized(SoundPlay.class){ audiostate--; }
							onComplete();							
						}
					}
				if(1==isplaying){
					isplaying=3;
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
					}
				}
			}
		}
			
		
	}

	private void onMarkerReach(){
		onComplete();
	}
	
	private AudioCallback m_callback=new AudioCallback();  		
	private native void onComplete();
	private native int  DestroyPlayer();

    static {
        // Load the library. If it's already loaded, this does nothing.
        UnzipLib.unzip();
        if (UnzipLib.isSys)
        	System.loadLibrary("Sparkle");
        else 
        	System.load("/data/data/com.zallanor.sparklehome/libs/libSparkle.so");
    }

	public void close() {
		if(audiothread!=null)
			audiothread.close();		
		audiothread=null; // the next instance starts a thread of its own
	}
    
}
