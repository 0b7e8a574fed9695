/*
 * Plays raw PCM through a streaming AudioTrack, with an optional plugin from PluginBuilder that
 * receives the format and may rewrite each buffer. init sets up and starts the track,
 * playAudioTrack writes data to it, and release frees it.
 */
package com.zallanor.mediaplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import belvatia.PluginBuilder;

public class mmsTrack {

	private int mFrequency = 0;
	private int mChannel = 0;
	private int mSampBit = 0;
	private AudioTrack mAudioTrack = null;

	public mmsTrack() {
	}

	public mmsTrack(int frequency, int channel, int sampbit) {
		mFrequency = frequency;
		mChannel = channel;
		mSampBit = sampbit;
	}

	public void init(int frequency, int channel, int sampbit) {
		// Rates under 10 are ignored, and any previous track stays in place.
		if (frequency < 10) {
			return;
		}
		mFrequency = frequency;
		// A channel count of 2 gives stereo and any other count gives mono; 16 bits gives 16-bit
		// PCM and any other value gives 8-bit.
		mChannel = channel == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
		mSampBit = sampbit == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
		init();
	}

	public void init() {
		if (mAudioTrack != null) {
			release();
		}

		int samplerate = mFrequency;
		int minBufSize = AudioTrack.getMinBufferSize(samplerate, mChannel,
				mSampBit);

		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate,
				mChannel, mSampBit, minBufSize ,AudioTrack.MODE_STREAM);

		mAudioTrack.play();
		
		if( PluginBuilder.Instance().plugin != null )
			PluginBuilder.Instance().plugin.setAudioParams(AudioManager.STREAM_MUSIC,mFrequency,mChannel,mSampBit);
	}

	public void release() {
		if (mAudioTrack != null) {
			mAudioTrack.flush();
			try {
				mAudioTrack.release();
			} catch (Exception e) {
			}
		}
	}

	public void playAudioTrack(byte[] data, int offsetInBytes, int sizeInBytes) {

		if (data == null || data.length == 0) {
			return;
		}

		byte[] tmp = data;
		if( PluginBuilder.Instance().plugin != null ){
			// The plugin output may be up to eight times the input size. A positive returned
			// length replaces the data, while offsetInBytes still applies to the new buffer.
			byte[] data2 = new byte[sizeInBytes*8];
			int data2Len = PluginBuilder.Instance().plugin.getSoundData(data,data2,sizeInBytes);
			
			if (data2Len > 0) {
				tmp = data2;
				sizeInBytes = data2Len;
			}
		}
		
		try {
			mAudioTrack.write(tmp, offsetInBytes, sizeInBytes);
		} catch (Exception e) {

		}

	}

	/**
	 * Twice the minimum buffer size for the current format.
	 */
	public int getPrimePlaySize() {
        int minBufSize = AudioTrack.getMinBufferSize(mFrequency, mChannel,  
                mSampBit);  
		return minBufSize*2;
	}

}
