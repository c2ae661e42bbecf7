/*
 * Runs a guitar and piano tuner screen with three modes, set by the auto, sound and play buttons,
 * and at most one of them is active at a time. The auto and sound modes each start a worker thread
 * that reads blocks from one shared AudioRecord and gets a pitch through FFTHandler. Each worker
 * posts its result through mHandler to updateUI_Continue, which formats the readout and feeds
 * graphView. The play mode, the arrows and the string and piano pads instead work out a target
 * from SOUND_ID_G, OCTAVE and CENTS, then retune the SoundGenerator or play a SoundPool clip.
 * Settings move from shared preferences into static fields in onCreate and again in onResume, and
 * the sample rate that findAudioRecord picks is stored in xrate for the FFTHandlers built later.
 */
package pl.cylelix.toolstuner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdSize;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.cylelix.toolstuner.loader.AdName;
import pl.cylelix.toolstuner.loader.LoaderTask;

/**
 * The static fields hold the tuning state outside any single instance, and SOUND_ID_G, OCTAVE,
 * CENTS and NAMEING feed every note and frequency lookup in this class.
 */
public class SPL extends Activity {
	
	/**
	 * The ids are consecutive from Menu.FIRST, so onCreateOptionsMenu can register them and
	 * onMenuItemSelected can switch on the same values.
	 */
	public static final int MENU_ABOUT = Menu.FIRST;
	public static final int MENU_RATE_ME = Menu.FIRST + 1;
	public static final int MENU_SETTINGS = Menu.FIRST + 2;
	public static final int MENU_FACEBOOK = Menu.FIRST + 3;
	public static final int MENU_WEBSITE = Menu.FIRST + 4;
	public static final int MENU_QUIT = Menu.FIRST + 5;
	
	/**
	 * The preferences handle and its editor are assigned in onCreate before loadSettings and
	 * setInitialSettings use them.
	 */
	public static SharedPreferences appPrefs;
	public static SharedPreferences.Editor editor;
	
	/**
	 * SOUND_ID_G is a 1-based note within an octave, kept in 1..12 by the arrow wrap.
	 * getSoundOptName receives SOUND_ID_G - 1, and the full note index is oct * 12 + SOUND_ID_G.
	 */
	public static int SOUND_ID_G = 3;
	/**
	 * loadSettings copies octave into OCTAVE, and the note lookups use 6 - OCTAVE, so OCTAVE 3
	 * gives oct 3 and OCTAVE 2 gives oct 4.
	 */
	public static int OCTAVE = 3;
	public static int CENTS = 0;
	public static int NAMEING = 0;
	
	/**
	 * loadSettings overwrites these values. sensitivity scales dataSampleSize, hertz becomes
	 * FFTHandler.baseSound, and octave and nameing are mirrored into OCTAVE and NAMEING.
	 */
	public static float sensitivity = 1.0f;
	public static int octave = 3;
	public static float cPitch = 0;
	public static float hertz = 440;
	public static int nameing = 0;
	public static int samples = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is locked to portrait, so the width and height read below keep their meaning
		// for the text sizes and the scaled background.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.tuner_layout);

		AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mAudioManager.setMode(AudioManager.MODE_NORMAL);

		DisplayMetrics displaymetrics = this.getResources()
				.getDisplayMetrics();
		this.screenWidth = displaymetrics.widthPixels;
		this.screenHeight = displaymetrics.heightPixels;

		tvFreq = (TextView) findViewById(R.id.v_freq);
		tvSound = (TextView) findViewById(R.id.v_sound);
		graphView = (GraphView) findViewById(R.id.graph_view);
		line = (TextView) findViewById(R.id.line);
		line.setText("1-line octave");
		
		tvSound.setText("A");
		// The text size is 13% times 35% of the screen height in pixels. For a 1920 px tall screen
		// that is 1920 * 0.13 * 0.35 = 87.36 px.
		tvSound.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 0.13f * 0.35f);
		tvFreq.setText("0000,0");
		tvFreq.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 0.13f * 0.35f);
		line.setVisibility(View.INVISIBLE);
		
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "font.ttf");
		tvFreq.setTypeface(myTypeface);
		tvSound.setTypeface(myTypeface);

		but_auto = (ImageView) findViewById(R.id.t_auto);
		but_play = (ImageView) findViewById(R.id.t_play);
		but_sound = (ImageView) findViewById(R.id.t_sound);
		but_settings = (ImageView) findViewById(R.id.t_settings);
	
		but_left_ar = (ImageView) findViewById(R.id.ar_left);
		but_right_ar = (ImageView) findViewById(R.id.ar_right);
		
		s1 = (LinearLayout)findViewById(R.id.s1);
		s2 = (LinearLayout)findViewById(R.id.s2);
		s3 = (LinearLayout)findViewById(R.id.s3);
		s4 = (LinearLayout)findViewById(R.id.s4);
		s5 = (LinearLayout)findViewById(R.id.s5);
		s6 = (LinearLayout)findViewById(R.id.s6);
		pianoA = (LinearLayout)findViewById(R.id.x2);
		pianoDraw = (LinearLayout)findViewById(R.id.p1);
		gen = (LinearLayout)findViewById(R.id.x3);
		gen.setVisibility(View.INVISIBLE);
		
		sound1 = (TextView)findViewById(R.id.st1);
		sound2 = (TextView)findViewById(R.id.st2);
		sound3 = (TextView)findViewById(R.id.st3);
		sound4 = (TextView)findViewById(R.id.st4);
		sound5 = (TextView)findViewById(R.id.st5);
		sound6 = (TextView)findViewById(R.id.st6);
		pianoSound = (TextView)findViewById(R.id.xx2);

		but_auto_on = getResources().getDrawable(R.drawable.auto_on);
		but_auto_off = getResources().getDrawable(R.drawable.auto_off);
		but_sound_on = getResources().getDrawable(R.drawable.sound_on);
		but_sound_off = getResources().getDrawable(R.drawable.sound_off);
		but_play_on = getResources().getDrawable(R.drawable.play_on);
		but_play_off = getResources().getDrawable(R.drawable.play_off);
		
		but_left_ar_on = getResources().getDrawable(R.drawable.strzalka_w_lewo);
		but_left_ar_off = getResources().getDrawable(R.drawable.strzalka_w_lewo_off);
		but_right_ar_on = getResources().getDrawable(R.drawable.strzalka_w_prawo);
		but_right_ar_off = getResources().getDrawable(R.drawable.strzalka_w_prawo_off);
		
		bck = (ImageView) findViewById(R.id.tlo);
		final BitmapFactory.Options options = new BitmapFactory.Options(); 
		// With inScaled false the resource is decoded at its stored pixel size without density
		// scaling. It is then stretched to the exact screen width and height, without filtering.
		options.inScaled = false;
		Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.tlo, options);
		source = Bitmap.createScaledBitmap(source, screenWidth, screenHeight, false);
		bck.setImageBitmap(source);
		
		// The preferences must be open before loadSettings runs, because loadSettings reads
		// appPrefs at once.
		appPrefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		editor = appPrefs.edit();

		Analitycs application = (Analitycs) getApplication();
		tracker = application.getTracker(Analitycs.TrackerName.APP_TRACKER);
		
		// loadSettings has to run after the views are found, since it writes the pad labels and
		// the octave line. It also has to run before initRecorder, because it sets dataSampleSize,
		// which findAudioRecord uses for the buffer size.
		loadSettings();
		
		// When a recorder is found its rate is stored in xrate, which the click listeners read
		// when they build an FFTHandler. If none is found, xrate stays 0 and an alert is posted.
		initRecorder();
		initListeners();
		// The generator gets mHandler, and a message whose what is 1 on that handler runs
		// playStop.
		soundGenerator = new SoundGenerator(mHandler);		
		
		// The defaults are written after loadSettings has already read the preferences, so on the
		// first launch loadSettings gets the fallback values passed to each getter.
		setInitialSettings();
		
		
	}

	/**
	 * Each mode button is a toggle. Before it turns itself on it stops whichever other mode is
	 * active, so at most one of bAutoClicked, tSoundClicked and tPlayClicked is true. This matters
	 * because the auto and sound workers start and stop the same recorder.
	 */
	private void initListeners() {
		
		but_auto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (bAutoClicked) {
					bAutoClicked = false;
					autoStop();
				} else {
					bAutoClicked = true;
					if (tSoundClicked) {
						tSoundClicked = false;
						soundStop();
					}
					if (tPlayClicked) {
						tPlayClicked = false;
						playStop();
					}
					autoStart();
				}
			}

		});
		
		but_sound.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (tSoundClicked) {
					tSoundClicked = false;
					soundStop();
					// The octave label is visible only while the sound mode runs, because that
					// mode measures against the chosen note and octave.
					line.setVisibility(View.INVISIBLE);
				} else {
					tSoundClicked = true;
					if (bAutoClicked) {
						bAutoClicked = false;
						autoStop();
					}
					if (tPlayClicked) {
						tPlayClicked = false;
						playStop();
					}
					soundStart();
					line.setVisibility(View.VISIBLE);
				}
			}

		});
		
		but_play.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (tPlayClicked) {
					tPlayClicked = false;
					playStop();
				} else {
					tPlayClicked = true;
					if (tSoundClicked) {
						tSoundClicked = false;
						soundStop();
					}
					if (bAutoClicked) {
						bAutoClicked = false;
						autoStop();
					}
					playStart();
					line.setVisibility(View.INVISIBLE);
					// Play mode clears the measured readout, since no input is analysed while the
					// tone plays.
					tvFreq.setText("0000.0");
				}
			}

		});
		
		but_settings.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The settings button goes through onBackPressed, so it opens the same exit popup
				// or options menu as Back.
				onBackPressed();
			}

		});
		
		// Each pad sets a note and an octave multiplier for getDataAndUpdate. For s1 the note is 8
		// and oct is 5, giving index 68. In play mode oct is forced to 2, giving index 32, which
		// matches the SOUND_ID_G + 24 that playStart uses.
		s1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SOUND_ID_G = 8;
				FFTHandler FFT = new FFTHandler(xrate);
				if ( !tPlayClicked )
					getDataAndUpdate(FFT , 5 , false , soundFile1 );
				else 
					getDataAndUpdate(FFT , 2 , true , 0 );
				
			}
		});
		
		s2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The s2 pad gives note 3 at oct 5, which is index 63. Outside play mode it plays
				// the soundFile2 clip.
				SOUND_ID_G = 3;
				FFTHandler FFT = new FFTHandler(xrate);
				if ( !tPlayClicked )
					getDataAndUpdate(FFT , 5 , false , soundFile2 );
				else 
					getDataAndUpdate(FFT , 2 , true , 0 );					
			}
		});
		
		s3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SOUND_ID_G = 10;
				FFTHandler FFT = new FFTHandler(xrate);
				if ( !tPlayClicked )
					getDataAndUpdate(FFT , 4 , false , soundFile3 );
				else 
					getDataAndUpdate(FFT , 2 , true , 0 );
				
			}
		});
		
		s4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SOUND_ID_G = 5;
				FFTHandler FFT = new FFTHandler(xrate);
				if ( !tPlayClicked )
					getDataAndUpdate(FFT , 4 , false , soundFile4 );
				else 
					getDataAndUpdate(FFT , 2 , true , 0 );
				
			}
		});
		
		s5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SOUND_ID_G = 1;
				FFTHandler FFT = new FFTHandler(xrate);
				if ( !tPlayClicked )
					getDataAndUpdate(FFT , 4 , false , soundFile5 );
				else 
					getDataAndUpdate(FFT , 2 , true , 0 );
				
			}
		});
		
		s6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The s6 pad shares note 8 with s1 but uses oct 3, index 44. So outside play mode
				// the two differ by 24 note steps, while in play mode both land on index 32.
				SOUND_ID_G = 8;
				FFTHandler FFT = new FFTHandler(xrate);
				if ( !tPlayClicked )
					getDataAndUpdate(FFT , 3 , false , soundFile6 );
				else
					getDataAndUpdate(FFT , 2 , true , 0 );
			}
		});
		
		pianoA.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The pianoA and pianoDraw pads do exactly the same thing: they set note 3 at oct
				// 3, index 39, and play pianoFile.
				SOUND_ID_G = 3;
				FFTHandler FFT = new FFTHandler(xrate);
				if ( !tPlayClicked )
					getDataAndUpdate(FFT , 3 , false , pianoFile );
				else 
					getDataAndUpdate(FFT , 2 , true , 0 );				
			}
		});
		
		pianoDraw.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SOUND_ID_G = 3;
				FFTHandler FFT = new FFTHandler(xrate);
				if ( !tPlayClicked )
					getDataAndUpdate(FFT , 3 , false , pianoFile );
				else 
					getDataAndUpdate(FFT , 2 , true , 0 );				
			}
		});

	}
	
	/**
	 * Both branches compute the target for note index oct * 12 + SOUND_ID_G and a window of that
	 * target plus or minus getCendedDiference for the same index. They then show the target with a
	 * measured frequency of 0, so the readout reads 0000.0. The branches differ only in their last
	 * step: play mode retunes the generator, and otherwise the given SoundPool id is played. A
	 * target outside 27..4186 Hz is dropped by updateUI_PresentHZ but still sounds.
	 */
	public void getDataAndUpdate(FFTHandler FFT , int oct , boolean play , int sound ) {
		float newFreq;
		if ( play ) {
			String soundName = FFT.getSoundOptName(SOUND_ID_G - 1 , NAMEING);
			newFreq = FFT.soundFreq((oct * 12) + SOUND_ID_G, CENTS);
			float minFreq = newFreq
					- FFT.getCendedDiference((oct * 12)
							+ SOUND_ID_G, CENTS);
			float maxFreq = newFreq
					+ FFT.getCendedDiference((oct * 12)
							+ SOUND_ID_G, CENTS);
			updateUI_PresentHZ(0.0f, soundName, minFreq, newFreq, maxFreq);
			soundGenerator.regenData(newFreq);
		} else {
			String soundName = FFT.getSoundOptName(SOUND_ID_G - 1 , NAMEING);
			newFreq = FFT.soundFreq((oct * 12) + SOUND_ID_G, CENTS);
			float minFreq = newFreq
					- FFT.getCendedDiference((oct * 12)
							+ SOUND_ID_G, CENTS);
			float maxFreq = newFreq
					+ FFT.getCendedDiference((oct * 12)
							+ SOUND_ID_G, CENTS);
			updateUI_PresentHZ(0.0f, soundName, minFreq, newFreq, maxFreq);
			playSound(sound);
		}
	}
	
	public void initSoundPool() {
		// The pool allows one stream, so only one clip sounds at a time. The load ids are kept in
		// fields for the pad listeners.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		pianoFile = soundPool.load(this, R.raw.ap, 1);
		soundFile1 = soundPool.load(this, R.raw.s1, 1);
		soundFile2 = soundPool.load(this, R.raw.s2, 1);
		soundFile3 = soundPool.load(this, R.raw.s3, 1);
		soundFile4 = soundPool.load(this, R.raw.s4, 1);
		soundFile5 = soundPool.load(this, R.raw.s5, 1);
		soundFile6 = soundPool.load(this, R.raw.s6, 1);
	}
	
	/**
	 * The streams are paused and then the pool is released, so initSoundPool must run again before
	 * the next playSound. onResume does this.
	 */
	public void releaseSoundPool() {
		soundPool.autoPause();
		soundPool.release();
	}
	
	public void playSound(int soundId) {
		// The playback rate is the reference pitch over 440, so the clip follows the chosen
		// tuning. For example, a 432 Hz reference gives 432 / 440 ≈ 0.982, and 440 gives exactly
		// 1.0.
		float baseSound = FFTHandler.baseSound / 440.0f;
		soundPool.play(soundId, 1.0f, 1.0f, 0, 0, baseSound);
	}
	
	public void enableArrows(boolean enableArrow) {
		// The FFTHandler is built once, with the xrate current when the arrows are enabled, and
		// both arrow listeners share it.
		final FFTHandler FFT = new FFTHandler(xrate);
		if ( enableArrow ) {
			but_left_ar.setImageDrawable(but_left_ar_on);
			but_right_ar.setImageDrawable(but_right_ar_on);
			but_right_ar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The right arrow steps down one note and wraps from 1 to 12, so SOUND_ID_G 1
					// becomes 0, which is then replaced by 12.
					int sound = SOUND_ID_G;
					sound--;
					if (sound == 0)
						sound = 12;
					SOUND_ID_G = sound;
					String soundName = FFT.getSoundOptName(SOUND_ID_G - 1 , NAMEING);
					// The arrows use 6 - OCTAVE like the sound mode, but play mode forces oct 2 so
					// that the graph matches playStart, which uses SOUND_ID_G + 24.
					int oct = 6 - OCTAVE;
					if ( tPlayClicked )
						oct = 2;
					float newFerq = FFT.soundFreq((oct * 12) + SOUND_ID_G, CENTS);
					float minFerq = newFerq
							- FFT.getCendedDiference((oct * 12)
									+ SOUND_ID_G, CENTS);
					float maxFerq = newFerq
							+ FFT.getCendedDiference((oct * 12)
									+ SOUND_ID_G, CENTS);
					tvSound.setText(soundName);
					graphView.updateData(0.0f, minFerq, newFerq, maxFerq, soundName);
					if ( tPlayClicked ) {
						FFTHandler fft = new FFTHandler(xrate);
						// In play mode the generator is retuned to index SOUND_ID_G + 24, the same
						// note the graph was just given.
						float gr = fft.soundFreq(SOUND_ID_G + 24, CENTS);
						soundGenerator.regenData(gr);
					}
				}
				
			});
			
			but_left_ar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int sound = SOUND_ID_G;
					sound++;
					// The left arrow steps up one note and wraps from 12 to 1.
					if (sound == 13)
						sound = 1;
					SOUND_ID_G = sound;
					String sname = FFT.getSoundOptName(SOUND_ID_G - 1 , NAMEING);
					int oct = 6 - OCTAVE;
					if ( tPlayClicked )
						oct = 2;
					float newFerq = FFT.soundFreq((oct * 12) + SOUND_ID_G, CENTS);
					Log.d("dd" , "newFreq " + newFerq );
					float minFerq = newFerq
							- FFT.getCendedDiference((oct * 12)
									+ SOUND_ID_G, CENTS);
					float maxFerq = newFerq
							+ FFT.getCendedDiference((oct * 12)
									+ SOUND_ID_G, CENTS);
					tvSound.setText(sname);
					graphView.updateData(0.0f, minFerq, newFerq, maxFerq, sname);
					Log.d("dd" , "graphValues " + newFerq);
					
					// In this branch oct is 2, so newFerq is the frequency for index SOUND_ID_G +
					// 24, the same value as gr.
					if ( tPlayClicked ) {
						FFTHandler fft = new FFTHandler(xrate);
						float gr = fft.soundFreq(SOUND_ID_G + 24, CENTS);
						soundGenerator.regenData(newFerq);
					}
				}
				
			});
			// The note label is refreshed as soon as the arrows are enabled. When they are
			// disabled their listeners are removed, so taps do nothing while auto mode picks the
			// note.
			tvSound.setText(FFT.getSoundOptName(SOUND_ID_G - 1, NAMEING));
		} else {
			but_left_ar.setImageDrawable(but_left_ar_off);
			but_right_ar.setImageDrawable(but_right_ar_off);
			but_left_ar.setOnClickListener(null);
			but_right_ar.setOnClickListener(null);
		}
	}
	
	public void autoStart() {
		but_auto.setImageDrawable(but_auto_on);
		// The arrows are disabled because auto mode chooses the displayed note from the detected
		// pitch. autoStop turns them back on.
		enableArrows(false);
		startRecordingAuto();
	}
	
	public void autoStop() {
		but_auto.setImageDrawable(but_auto_off);
		enableArrows(true);
		stopRecordingAuto();
	}
	
	public void soundStart() {
		but_sound.setImageDrawable(but_sound_on);
		startRecordingSound();
	}
	
	public void soundStop() {
		but_sound.setImageDrawable(but_sound_off);
		stopRecordingSound();
	}
	
	public void playStart() {
		but_play.setImageDrawable(but_play_on);
		FFTHandler fft = new FFTHandler(xrate);
		// The play target is note index SOUND_ID_G + 24, which is oct 2. For example, SOUND_ID_G 3
		// gives index 27. The graph gets a measured frequency of 0 and the window around that
		// target.
		String sname = fft.getSoundOptName(SOUND_ID_G - 1, NAMEING);
		float gr = fft.soundFreq(SOUND_ID_G + 24, CENTS);
		float minFreq = gr - fft.getCendedDiference(SOUND_ID_G + 24, CENTS);
		float maxFreq = gr + fft.getCendedDiference(SOUND_ID_G + 24, CENTS);
		graphView.updateData(0, minFreq, gr, maxFreq, sname);
		soundGenerator.generateSound(gr, 0);
		gen.setVisibility(View.VISIBLE);
	}
	
	public void playStop() {
		but_play.setImageDrawable(but_play_off);
		soundGenerator.stop();
		// Clearing wasPlaying stops onResume from restarting the generator after a deliberate
		// stop.
		soundGenerator.wasPlaying = false;
		gen.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sound mode loops until isRecording2 is cleared or a newer worker replaces recordingThread2.
	 * Read errors are only logged, and the loop goes on with whatever sData holds: if no read has
	 * filled it yet, sData is still all zeros. The array is 200 samples larger than the largest
	 * read.
	 */
	private void testAudioDataSound() {
		final short[] sData = new short[dataSampleSize + 200];
		final FFTHandler fft = new FFTHandler(xrate);
		while (isRecording2 && recordingThread2 == Thread.currentThread()) {
			if (recorder != null) {
				int n1 = recorder.read(sData, 0, dataSampleSize);
				if (n1 == AudioRecord.ERROR_BAD_VALUE) {
					Log.d("dd", "The parameters don't resolve to valid data and indexes");
				} else {
					n1 = recorder.read(sData, 0, dataSampleSize);
					if (n1 == AudioRecord.ERROR_INVALID_OPERATION) {
						Log.d("dd", "Object wasn't properly initialized");
					}
				}
			}
			// The target comes from the chosen SOUND_ID_G and OCTAVE, not from the detected pitch,
			// so the UI shows the measured frequency against the note the user picked. The final
			// locals are captured by the posted Runnable.
			final double freq = fft.countFreqDouble(sData);
			final String sname = fft.getSoundOptName(SOUND_ID_G - 1, NAMEING);
			int oct = 6 - OCTAVE;
			final float gr = fft.soundFreq((oct * 12) + SOUND_ID_G, CENTS);
			final float minFreq = gr
					- fft.getCendedDiference((oct * 12) + SOUND_ID_G, CENTS);
			final float maxFreq = gr
					+ fft.getCendedDiference((oct * 12) + SOUND_ID_G, CENTS);
			mHandler.post(new Runnable() {

				public void run() {
					updateUI_Continue((float) freq, sname, minFreq, gr,
							maxFreq);
				}
			});
		}
	}

	/**
	 * Nothing changes unless the target lies in 27..4186 Hz. Unlike updateUI_Continue, this method
	 * also accepts a measured frequency of 0, which is how the pads and onResume show a target
	 * with the readout 0000.0.
	 */
	public void updateUI_PresentHZ(float freq, String sname, float min,
			float trg, float max) {
		if (trg >= 27 && trg <= 4186) {
			float dec;
			// The frequency is rounded to tenths before it is split, so the integer part and the
			// tenth stay consistent.
			freq = Math.round(freq * 10) / 10f;
			int presentFq = (int) freq;
			dec = freq - presentFq;
			// Formats the frequency as a four-digit integer part plus one decimal. For 440.37:
			// "0440" + ".4" gives "0440.4". substring(1) drops the leading 0 of "0.4". The
			// frequency is rounded to tenths first, so 440.97 carries into "0441.0".
			String freqText = String.format("%04d", presentFq);
			String tenthText = String.format("%.1f", dec);
			tenthText = tenthText.substring(1);
			freqText = freqText + tenthText;
			tvFreq.setText(freqText);
			tvSound.setText(sname);
			tvSound.postInvalidate();
			graphView.updateData(freq, min, trg, max, sname);
		}
	}

	public void updateUI_Continue(float freq, String sname, float min,
			float trg, float max) {
		// Beyond the target check, this method skips any reading whose integer part is outside
		// 27..4186. For example, a detected 8.3 Hz leaves the previous readout and graph
		// untouched.
		if (trg >= 27 && trg <= 4186) {
			float dec;
			freq = Math.round(freq * 10) / 10f;
			int presentFq = (int) freq;
			if (presentFq >= 27 && presentFq <= 4186) {
				dec = freq - presentFq;
				String freqText = String.format("%04d", presentFq);
				String tenthText = String.format("%.1f", dec);
				tenthText = tenthText.substring(1);
				freqText = freqText + tenthText;
				tvFreq.setText(freqText);
				tvSound.setText(sname);
				tvSound.postInvalidate();
				graphView.updateData(freq, min, trg, max, sname);
			}
		}
	}

	private void startRecordingSound() {
		// A recorder that already exists is restarted as it is. Otherwise there is one more
		// attempt to create it, and on failure the method returns without setting the flag or
		// starting a worker, leaving the posted alert as the only feedback.
		if (recorder != null)
			recorder.startRecording();
		else {
			initRecorder();
			if (recorder == null) {
				return;
			}
			recorder.startRecording();
		}
		isRecording2 = true;

		// The new thread replaces recordingThread2, so any older sound worker ends at its next
		// loop check even if isRecording2 is still true.
		recordingThread2 = new Thread(new Runnable() {
			public void run() {
				testAudioDataSound();
			}
		}, "AudioRecorder Thread");
		recordingThread2.start();
	}
	
	/**
	 * Clearing the flag lets the worker loop end after its current pass. The recorder, if any, is
	 * stopped but kept, so it can be restarted later.
	 */
	private void stopRecordingSound() {
		isRecording2 = false;
		if (recorder != null)
			recorder.stop();
	}
	
	/**
	 * Runs on the worker thread until isRecording turns false. Each pass detects a pitch, snaps it
	 * to the nearest note index, and posts the UI update to the main thread, because views may
	 * only be touched there. A worker that a newer one has replaced ends too.
	 */
	private void testAudioDataAuto() {
		final short[] sData = new short[dataSampleSize + 200];
		final FFTHandler fft = new FFTHandler(xrate);
		while (isRecording && recordingThread == Thread.currentThread()) {
			if (recorder != null) {
				int n1 = recorder.read(sData, 0, dataSampleSize);
				if (n1 == AudioRecord.ERROR_BAD_VALUE) {
					Log.d("dd", "The parameters don't resolve to valid data and indexes");
				} else {
					n1 = recorder.read(sData, 0, dataSampleSize);
					if (n1 == AudioRecord.ERROR_INVALID_OPERATION) {
						Log.d("dd", "Object wasn't properly initialized");
					}
				}
			}
			float freq = (float) fft.countFreqDouble(sData);
			// In auto mode the name, target and window all come from the note index detected for
			// this block, rather than from SOUND_ID_G. Any index above 72 is replaced by 39 before
			// these lookups.
			int i = fft.getSoundInd(freq);
			if (i > 72)
				i = 39;
			final String sname = fft.getSoundOptNameFromSoundIndex(i, NAMEING);
			final float gr = fft.soundFreq(i, CENTS);
			final float minFreq = gr - fft.getCendedDiference(i, CENTS);
			final float maxFreq = gr + fft.getCendedDiference(i, CENTS);
			mHandler.post(new Runnable() {
				public void run() {
					updateUI_Continue(freq, sname, minFreq, gr, maxFreq);
				}
			});
		}
	}

	/**
	 * findAudioRecord is attempted a single time. On failure, the alert is posted through the
	 * handler so the dialog is built on the main thread.
	 */
	public void initRecorder() {
		// One recorder is kept and shared by both modes, and a new search happens only after
		// releaseRecorder has set the field to null.
		if (recorder == null)
			recorder = findAudioRecord();
		if (recorder == null) {
			mHandler.post(new Runnable() {

				public void run() {
					alert("Cannot initialize recorder. \n Check your microphone.");
				}
			});
			// On failure isRecording is cleared here, and callers return before they would set it
			// again.
			isRecording = false;
		}
	}

	public void releaseRecorder() {
		// The recorder is stopped before it is released, then set to null, so a later initRecorder
		// would search for a new one. onDestroy calls this method after clearing both worker
		// flags.
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	void alert(String message) {
		// An error event is sent only when a tracker exists. The dialog must be built on the main
		// thread, which is why initRecorder posts this call through mHandler.
		if (tracker != null)
			tracker.send(new HitBuilders
					.EventBuilder()
					.setCategory("Error")
				    .setAction("Recorder init RecorderError")
				    .build());
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// The OK button has no listener, so pressing it only closes the dialog.
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	private void startRecordingAuto() {
		// This mirrors startRecordingSound but uses isRecording and recordingThread, so each
		// mode's worker watches only its own flag and thread.
		if (recorder != null)
			recorder.startRecording();
		else {
			initRecorder();
			if (recorder == null) {
				return;
			}
			recorder.startRecording();
		}
		isRecording = true;

		recordingThread = new Thread(new Runnable() {
			public void run() {
				testAudioDataAuto();
			}
		}, "AudioRecorder Thread");
		recordingThread.start();
	}

	private void stopRecordingAuto() {
		// The recorder is stopped but not released, so the next start of either mode can reuse it.
		isRecording = false;
		if (recorder != null)
			recorder.stop();
	}

	@Override
	public void onBackPressed() {
		// On older releases Back opens the options menu. On newer ones it shows the exit popup
		// unless one is already open, which is why pw must be cleared on every way the popup
		// closes. Back never finishes the activity directly; that happens only through
		// doBackPress.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			openOptionsMenu();
		} else {
			if (pw == null) {
				menuExit();
			}
		}
		// A full-screen ad is requested on every Back press, whichever branch ran.
		loaderTask.showFullScreenAd(AdName.FULL);
	}

	public void doBackPress() {
		// Calling the superclass directly skips the overridden onBackPressed, so the default Back
		// handling runs without reopening the popup.
		super.onBackPressed();
	}

	private void menuExit() {
		View pwLayout = ((LayoutInflater) getBaseContext().getSystemService(
				LAYOUT_INFLATER_SERVICE)).inflate(R.layout.exit, null);
		pw = new PopupWindow(pwLayout, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The empty background together with setFocusable lets taps outside the popup and Back
		// close it, and closing it fires the dismiss listener below.
		pw.setBackgroundDrawable( new BitmapDrawable());

		pwLayout.findViewById(R.id.quit).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// pw is cleared before leaving, then doBackPress and finish close the
						// screen.
						pw.dismiss();
						pw = null;
						doBackPress();
						finish();
					}
				});

		pwLayout.findViewById(R.id.rate).setOnClickListener(
				new View.OnClickListener() {
					// The rate item leaves the popup open. Its tracker event is sent only if
					// startActivity succeeded, and any exception, not only a missing browser,
					// shows the toast.
					public void onClick(View v) {
						String market = getString(R.string.market_url);
						String url = market + getString(R.string.rate_package);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri u = Uri.parse(url);
						intent.setData(u);
						try {
							startActivity(intent);
							if (tracker != null)
								tracker.send(new HitBuilders
										.EventBuilder()
										.setCategory("Link")
									    .setAction("Kliknięto rate me")
									    .setLabel(url)
									    .build());
						} catch (Exception e) {
							Toast.makeText(
									getBaseContext(),
									getString(R.string.msg_browsernotfound),
									Toast.LENGTH_SHORT).show();
						}

					}
				});
		pwLayout.findViewById(R.id.facebook).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						pw.dismiss();
						pw = null;
						goUrl(R.string.facebook_url);
					}

				});

		pwLayout.findViewById(R.id.website).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						pw.dismiss();
						pw = null;
						goUrl(R.string.website_url);
					}
				});

		pwLayout.findViewById(R.id.about).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						pw.dismiss();
						pw = null;
						MenuAbout();
					}
				});

		pwLayout.findViewById(R.id.menu_settings).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						pw.dismiss();
						pw = null;
						MenuSettings();
					}
				});
		pwLayout.findViewById(R.id.others).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						pw.dismiss();
						pw = null;
						goUrl(R.string.allaps_url);
					}

				});
		// This clears pw however the popup closes, including taps outside it, so the next Back can
		// build a fresh popup.
		pw.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				pw = null;
			}
		});
		pw.setFocusable(true);
		// The popup is centred on lay_root both horizontally and vertically.
		pw.showAtLocation((View) findViewById(R.id.lay_root), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
	}

	private void MenuAbout() {
		View pwLayout = ((LayoutInflater) getBaseContext().getSystemService(
				LAYOUT_INFLATER_SERVICE)).inflate(R.layout.about, null);
		// The about popup has its own field, apw, so it can stay open after pw has been cleared by
		// the item that opened it.
		apw = new PopupWindow(pwLayout,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		apw.setBackgroundDrawable(new BitmapDrawable());

		Button b1 = (Button) pwLayout.findViewById(R.id.buttonOK);
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				apw.dismiss();
				apw = null;
			}
		});
		apw.setFocusable(true);
		apw.showAtLocation((View) findViewById(R.id.lay_root),
				Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
	}

	private void MenuSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		// This screen is finished after the settings screen is launched, so it does not stay
		// underneath it. A new instance reloads the settings in onCreate.
		startActivity(intent);
		finish();
	}

	private void loadSettings()
	{
		
		// OPTION_SET is stored into SettingsActivity before any getOption call, so every key below
		// is looked up after it has been set.
		SettingsActivity.OPTION_SET = appPrefs.getInt("OPTION_SET", 0);

		sensitivity = appPrefs.getFloat(SettingsActivity.getOption(0), 1.0f);
		octave = appPrefs.getInt(SettingsActivity.getOption(1), 3);
		hertz = appPrefs.getFloat(SettingsActivity.getOption(2), 0);
		cPitch = appPrefs.getFloat(SettingsActivity.getOption(3), 0);
		nameing = appPrefs.getInt(SettingsActivity.getOption(4), 0);
		samples = appPrefs.getInt(SettingsActivity.getOption(5), 0);
		
		OCTAVE = octave;
		NAMEING = nameing;
		// The sample count scales with sensitivity: 1.0 gives 60000 and 0.5 gives 30000. The same
		// size goes to FFTHandler.dataSize and, plus 500, becomes the buffer size in
		// findAudioRecord.
		dataSampleSize = (int) (sensitivity * 60000);
		Log.v("sxc" , " dataSampleSize >>>>>>>> " + dataSampleSize );
		FFTHandler.dataSize = dataSampleSize;
		
		// Label scheme 1 differs from scheme 0 only on the fifth pad, which shows H instead of B.
		// Any other value selects the solfège names.
		if ( nameing == 0 ) {
			sound1.setText("E");
			sound2.setText("A");
			sound3.setText("D");
			sound4.setText("G");
			sound5.setText("B");
			sound6.setText("e1");
			pianoSound.setText("A");
		} else if ( nameing == 1 ) {
			sound1.setText("E");
			sound2.setText("A");
			sound3.setText("D");
			sound4.setText("G");
			sound5.setText("H");
			sound6.setText("e1");
			pianoSound.setText("A");
		} else {
			sound1.setText("mi");
			sound2.setText("la");
			sound3.setText("re");
			sound4.setText("sol");
			sound5.setText("si");
			sound6.setText("mi1");
			pianoSound.setText("la");
		}
		
		// Only octave values 2 through 6 change the label. Any other value leaves the previous
		// text in place.
		if ( octave == 2 ) {
			line.setText("small octave");
		} else if ( octave == 3 ) {
			line.setText("1-line octave");
		} else if ( octave == 4 ) {
			line.setText("2-line octave");
		} else if ( octave == 5 ) {
			line.setText("3-line octave");
		} else if ( octave == 6 ) {
			line.setText("4-line octave");
		}
		
		
		// The reference pitch and the sensitivity are static on FFTHandler, so every instance, and
		// playSound, picks them up without being passed them.
		FFTHandler.baseSound = hertz;
		FFTHandler.micSens = sensitivity;
	}
	
	private void setInitialSettings( ) {
		// The init_opts flag defaults to true, so the three sets of suffixed keys are written only
		// once, on the first run. The flag is cleared in the same batch, and commit writes
		// synchronously.
		boolean initOpts = appPrefs.getBoolean("init_opts" , true);
		if ( initOpts ) {
			editor.putFloat("mic_sens1", 1.0f);
			editor.putInt("octawe1", 3);
			editor.putFloat("hertz1", 440);
			editor.putFloat("concert1", 0.0f);
			editor.putInt("note_name1", 0);
			editor.putInt("samp_sound1", 0);
			editor.putFloat("mic_sens2", 1.0f);
			editor.putInt("octawe2", 3);
			editor.putFloat("hertz2", 440);
			editor.putFloat("concert2", 0.0f);
			editor.putInt("note_name2", 0);
			editor.putInt("samp_sound2", 0);
			editor.putFloat("mic_sens3", 1.0f);
			editor.putInt("octawe3", 3);
			editor.putFloat("hertz3", 440);
			editor.putFloat("concert3", 0.0f);
			editor.putInt("note_name3", 0);
			editor.putInt("samp_sound3", 0);
			
			editor.putBoolean("init_opts", false);
			editor.commit();
		}
	}

	private void goUrl(int id) {
		String url = getString(id);
		Intent brows = new Intent(Intent.ACTION_VIEW);
		Uri u = Uri.parse(url);
		brows.setData(u);
		try {
			// Only ActivityNotFoundException is caught here, so a URL with no handling app shows
			// the toast instead of crashing.
			startActivity(brows);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getBaseContext(), getString(R.string.msg_browsernotfound),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu is used on older releases, where onBackPressed calls openOptionsMenu.
		// Every item has group 0 and order 0.
		menu.add(0, MENU_ABOUT, 0, getString(R.string.about));
		menu.add(0, MENU_RATE_ME, 0, getString(R.string.rate_me));
		menu.add(0, MENU_SETTINGS, 0, getString(R.string.settings));
		menu.add(0, MENU_FACEBOOK, 0, getString(R.string.facebook));
		menu.add(0, MENU_WEBSITE, 0, getString(R.string.website));
		menu.add(0, MENU_QUIT, 0, getString(R.string.quit));
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Unknown ids return false so the platform can handle them further. The quit item runs the
		// same doBackPress and finish sequence as the popup's quit button.
		switch (item.getItemId()) {
		case MENU_ABOUT:
			MenuAbout();
			break;
		case MENU_RATE_ME:
			String market = getString(R.string.market_url);
			String url = market + getString(R.string.rate_package);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse(url);
			intent.setData(u);
			try {
				startActivity(intent);
				if (tracker != null)
					tracker.send(new HitBuilders
							.EventBuilder()
							.setCategory("Link")
						    .setAction("Kliknięto rate me")
						    .setLabel(url)
						    .build());
			} catch (Exception e) {
				Toast.makeText(getBaseContext(), getString(R.string.msg_browsernotfound),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case MENU_SETTINGS:
			MenuSettings();
			break;
		case MENU_FACEBOOK:
			goUrl(R.string.facebook_url);
			break;
		case MENU_WEBSITE:
			goUrl(R.string.website_url);
			break;
		case MENU_QUIT:
			doBackPress();
			finish();
			break;
		default:
			return false;
		}

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reporting activity start here and stop in onStop keeps the analytics session paired with
		// visibility.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings are reloaded on every resume, so changes made elsewhere take effect when this
		// screen returns.
		loadSettings();
		
		int bannerHeightPixels = AdSize.SMART_BANNER.getHeightInPixels(this);
		// The banner container is set to the smart banner's pixel height plus 2 and is pinned to
		// the top.
		bannerHeightPixels += 2;
		RelativeLayout bannerLayout = (RelativeLayout) findViewById(R.id.adsLayout);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, bannerHeightPixels);
		bannerLayout.setGravity(Gravity.TOP);
		bannerLayout.setLayoutParams(layoutParams);
		
		loaderTask = LoaderTask.getInstance(this);
		loaderTask.showFullScreenAd(AdName.FULL);
		loaderTask.onBannerAdResume(bannerLayout, AdName.BANNER);
		
		// The sound pool is rebuilt here because onPause releases it, and that keeps the clip ids
		// valid for the pads.
		initSoundPool();
		initStates();
		
		// Built with rate 0, this FFTHandler is only used here for note name and frequency
		// lookups. The display then shows the current note's target with a readout of 0000.0.
		FFTHandler fft = new FFTHandler(0);
		String sname = fft.getSoundOptName(SOUND_ID_G - 1, NAMEING);
		int oct = 6 - OCTAVE;
		float gr = fft.soundFreq((oct * 12) + SOUND_ID_G, CENTS);
		float minFreq = gr - fft.getCendedDiference((oct * 12) + SOUND_ID_G, CENTS);
		float maxFreq = gr + fft.getCendedDiference((oct * 12) + SOUND_ID_G, CENTS);
		updateUI_PresentHZ(0, sname, minFreq, gr, maxFreq);
		
		// The generator restarts only if it was playing before the pause, since playStop clears
		// wasPlaying.
		if ( soundGenerator.wasPlaying )
			soundGenerator.play();
		
		// The arrows are enabled exactly when auto mode is off, which restores their listeners
		// after a resume.
		enableArrows(!bAutoClicked);

	}
	
	private void initStates() {

	}

	@Override
	protected void onPause() {
		// The generator is stopped only while looping, and wasPlaying is left as it is so onResume
		// can restart it.
		if ( soundGenerator.looping )
			soundGenerator.stop();
		releaseSoundPool();
		loaderTask.onBannerAdPause(AdName.BANNER);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Both flags are cleared first so the workers leave their loops, then the shared recorder
		// is released.
		isRecording = false;
		isRecording2 = false;
		releaseRecorder();
		super.onDestroy();
	}

	/**
	 * Tries sample rates from highest to lowest, 16-bit before 8-bit and stereo before mono, and
	 * returns the first AudioRecord that reaches STATE_INITIALIZED. The chosen rate is stored in
	 * xrate, which every later FFTHandler is built with. Returns null when no combination works,
	 * and constructor exceptions are swallowed so the search goes on. A record that does not
	 * initialise is released.
	 */
	public AudioRecord findAudioRecord() {
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] {
					AudioFormat.ENCODING_PCM_16BIT,
					AudioFormat.ENCODING_PCM_8BIT }) {
				for (short channelConfig : new short[] {
						AudioFormat.CHANNEL_IN_STEREO,
						AudioFormat.CHANNEL_IN_MONO }) {
					try {
						// The buffer size comes from dataSampleSize rather than a computed
						// minimum. With sensitivity 1.0 it is 60000 + 500 = 60500.
						int bufferSize = dataSampleSize + 500;
						if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
							AudioRecord rec = new AudioRecord(
									MediaRecorder.AudioSource.MIC, rate,
									channelConfig, audioFormat, bufferSize);
							if (rec.getState() == AudioRecord.STATE_INITIALIZED) {
								Log.v("superkram",
										"Attempting rate " + rate
												+ "Hz, bits: " + audioFormat
												+ ", channel: " + channelConfig);
								// NoiseSuppressor needs Android 4.1+
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									Log.d("test", NoiseSuppressor
											.isAvailable() + "");
									// When the platform offers noise suppression, a suppressor is
									// attached to this record's audio session and enabled.
									if (NoiseSuppressor.isAvailable()) {
										NoiseSuppressor ns = NoiseSuppressor
												.create(rec.getAudioSessionId());
										ns.setEnabled(true);

									}
								}
								// The chosen rate, buffer size, format and channel setting are
								// stored, and xrate is the value that later FFTHandlers receive.
								xrate = rate;
								xbufferSize = bufferSize;
								xaudioFormat = audioFormat;
								xchannelConfig = channelConfig;
								return rec;
							}
							rec.release();
						}
					} catch (Exception e) {
					}
				}
			}
		}

		return null;
	}

	ImageView bck;
	ImageView but_auto;
	ImageView but_play;
	ImageView but_sound;
	ImageView but_settings;
	ImageView but_left_ar;
	ImageView but_right_ar;
	Drawable but_auto_on, but_auto_off;
	Drawable but_sound_on, but_sound_off;
	Drawable but_play_on, but_play_off;
	Drawable but_left_ar_on, but_left_ar_off;
	Drawable but_right_ar_on, but_right_ar_off;
	/**
	 * The mode flags are used only on the main thread. At most one of them is true at a time,
	 * because each button stops the other modes before it starts.
	 */
	boolean bAutoClicked = false;
	boolean tSoundClicked = false;
	boolean tPlayClicked = false;
	TextView tvFreq;
	TextView tvSound;
	TextView line;
	/**
	 * These fields are volatile because the main thread sets the flags and threads while workers
	 * read them in their loop conditions.
	 */
	private volatile Thread recordingThread2 = null;
	private volatile boolean isRecording2 = false;
	/**
	 * A single recorder serves both recording modes, and its read size is governed by
	 * dataSampleSize.
	 */
	private AudioRecord recorder = null;
	private volatile Thread recordingThread = null;
	private volatile boolean isRecording = false;
	private int screenWidth;
	private int screenHeight;
	/**
	 * The handler is created while the activity is constructed, so it runs on the main thread.
	 * Workers post their UI Runnables through it, and a message whose what is 1 stops play mode.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				playStop();
			}
		}
	};
	GraphView graphView;

	int BufferElements2Rec = 80000;

	/**
	 * The rates are listed from highest to lowest, so findAudioRecord keeps the highest one that
	 * initialises.
	 */
	private static int[] mSampleRates = { 44100, 22050, 11025, 8000 };

	private LoaderTask loaderTask;
	PopupWindow pw = null;
	PopupWindow apw = null;
	PopupWindow acw = null;
	/**
	 * xrate is 0 until findAudioRecord succeeds, and every FFTHandler built with xrate sees that
	 * value.
	 */
	int xrate;
	int xbufferSize;
	short xaudioFormat;
	short xchannelConfig;
	
	/**
	 * The initial value is replaced by loadSettings in onCreate before the recorder is created.
	 */
	public int dataSampleSize = 80000;
	
	LinearLayout s1 , s2 , s3 , s4 , s5 , s6 , pianoA , gen , pianoDraw;
	TextView sound1 , sound2 , sound3 , sound4 , sound5 , sound6 , pianoSound;
	
	SoundGenerator soundGenerator;
	SoundPool soundPool;
	
	/**
	 * These clip ids are set by initSoundPool on every resume and become stale once onPause
	 * releases the pool.
	 */
	int pianoFile;
	int soundFile1;
	int soundFile2;
	int soundFile3;
	int soundFile4;
	int soundFile5;
	int soundFile6;
	
	Tracker tracker;
}
