package pl.cylelix.toolstuner;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

public class SoundGenerator {
	public float freqOfTone;
	/**
	 * Duration is in seconds; 0 or a negative value means play until stopped.
	 */
	private int duration =60;
	private final int sampleRate = 44100;
	/**
	 * Holds 6010 samples, matching the loop bound in generateSoundData; data1 and data2 hold twice
	 * as many bytes.
	 */
	private float[] sample = new float[6010];
	int dataLen;	
	volatile boolean looping=false;
	Thread playTh;	
	Handler mHandler;
	public boolean wasPlaying=false;
	byte[] data;
	byte[] data1=new byte[15010];
	byte[] data2=new byte[15010];
	boolean swicher=false;

	public SoundGenerator(Handler h) {
		freqOfTone = 440;
		mHandler=h;
	}
	public void generateSound(float freq,int dur){
		freqOfTone = freq;
		duration=dur;
		play();
	}
	/**
	 * Writes into whichever buffer is not being played and then switches data to it, so the
	 * streaming loop never reads a half-written buffer.
	 */
	public void regenData(float freq){
		freqOfTone = freq;
		if(swicher){
			generateSoundData(data1);
			data=data1;
		}
		else{
			generateSoundData(data2);
			data=data2;
		}
		swicher=!swicher;
	}
	
	private void doStreamAudio(){
		AudioTrack audioPlay = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 30000, AudioTrack.MODE_STREAM);		
		audioPlay.play();		
		generateSoundData(data1);
		data=data1;
		swicher=false;
		// Bytes left to play: 2 bytes per 16-bit sample × 44100 × seconds, so 60 s gives
		// 5,292,000.
		int time=2*sampleRate*duration;
		// The loop runs until stop() or play() clears looping, or the byte budget runs out; only
		// the timeout path sends message 1.
		while(looping){			
			audioPlay.write(data,0, dataLen);		
			if(duration>0){
				time-=dataLen;
				if(time<=0){
					looping=false;
					//send to main activty that thread finished...
					mHandler.sendEmptyMessage(1);
				}						
			}
		}
		audioPlay.stop();		
		audioPlay.release();
	}
	
	void generateSoundData(byte[] array){
		int c = 0;
		// fill out the array with cos(x)
		for (int i = 0; i < 6010; ++i) {
			sample[i] = (float) Math.cos(2 * (float) Math.PI * i /(sampleRate / freqOfTone));
			if (sample[i] >= 0.9999f){
				//remember the last peak so the buffer can be looped seamlessly
				c = i;
				Log.v("sxc", "<<<<<<<<<<<<<< val: "+sample[i]);
			}
		}
		// The buffer is cut at the last cosine peak so it ends on a whole cycle and repeats
		// without a click. At 440 Hz one period is about 100.2 samples.
		dataLen=2 * c;
		Log.v("sxc", " >>> data len:"+dataLen);
		int idx = 0; // index of sample
		int i=0;
		// convert to 16 bit pcm sound array, assumes the sample buffer is normalised.
		while (i < dataLen) {
			// scale to maximum amplitude
			int val = (short) ( sample[idx++]*16000);
			// in 16 bit wav PCM, first byte is the low order byte
			array[i++] = (byte) (val & 0x00ff);
			array[i++] = (byte) ((val & 0xff00) >>> 8);
		}
	}

	/**
	 * play() toggles: it starts a new streaming thread when idle, and otherwise asks the running
	 * one to stop. looping is set here, before the thread runs, so a stop that comes first holds.
	 */
	public void play() {
		if(!looping){
			looping=true;
			wasPlaying=true;	
			 playTh = new Thread(new Runnable() {
	            public void run() {
	            	doStreamAudio();
	            }
	         });
			 playTh.start();
		}else{
			looping=false;
			wasPlaying=false;			
		}		
	}
	
	public void stop(){
		looping=false;
	}

}
