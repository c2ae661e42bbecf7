/*
 * Runs a tuner settings screen that keeps three switchable sets of options (sensitivity, octave,
 * reference Hz, concert-pitch offset, note naming, sample source) in shared preferences and
 * mirrors the active set in public static fields. onCreate sizes the text from the screen height,
 * fills the spinners, loads the active set into the widgets and only then attaches listeners. Each
 * widget change calls a setter that updates the static field and commits it under the active set's
 * key. The reference Hz and concert-pitch values are linked: changing one recomputes the other
 * through countHertz or countCenteds.
 */
package pl.cylelix.toolstuner;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Scanner;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class SettingsActivity extends Activity{
	
	/**
	 * Preference keys, one row per option set and one column per option: 0 sensitivity, 1 octave,
	 * 2 Hz, 3 concert pitch, 4 naming, 5 samples.
	 */
	public static String [] []option={
		{"mic_sens1","octawe1","hertz1","concert1","note_name1","samp_sound1"},
		{"mic_sens2","octawe2","hertz2","concert2","note_name2","samp_sound2"},
		{"mic_sens3","octawe3","hertz3","concert3","note_name3","samp_sound3"}
	};
	/**
	 * Row of option used by getOption; the set buttons change it, and it is persisted under
	 * "OPTION_SET".
	 */
	public static int OPTION_SET=0;
	public static SharedPreferences appPrefs;
	/**
	 * Shared editor; every setter puts one value and commits right away, so each change is written
	 * on its own.
	 */
	public static SharedPreferences.Editor editor;
	TextView mic_sens, octawe, concert, t_hertz, note_name, samp_sound, title, sinfo;
	ImageView set1, set2, set3;
	Drawable set1_on, set1_off, set2_on, set2_off, set3_on, set3_off;
	Tracker tracker;
	//options
	public static float sensitivity=1;
	public static int octave=3;
	public static float hertz=440;
	public static float cPitch=0;
	public static int nameing=0;
	public static int samples=0;
	//elements
	SeekBar seek_sens;
	Spinner spOctave, spNemeing, spSamples;
	Button cp_enc, cp_dec, hz_enc, hz_dec,hz_enc1, hz_dec1, reset;
	TextView cp_tv, hz_tv;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Resolves a column to the key of the active set, e.g. OPTION_SET 1 and index 2 give "hertz2".
	 */
	public static String getOption(int index) {
		return option[OPTION_SET][index];
	}
	
	/*
	 * Load Option Set
	 * */
	public void loadOptions(){
		// The set is read first because every getOption call below depends on it.
		OPTION_SET=appPrefs.getInt("OPTION_SET",0);
		// Defaults are the current static values, so a set that was never saved inherits whatever
		// set was loaded before it.
		sensitivity=appPrefs.getFloat(getOption(0),sensitivity);
		octave=appPrefs.getInt(getOption(1),octave);
		hertz=appPrefs.getFloat(getOption(2),hertz);
		cPitch=appPrefs.getFloat(getOption(3),cPitch);
		nameing=appPrefs.getInt(getOption(4),nameing);
		samples=appPrefs.getInt(getOption(5),samples);
		//now set elements on UI...
		int pr=((int)(sensitivity*100))-50;
		seek_sens.setProgress(pr);
		// Octave is stored as spinner position + 2, so the default octave 3 selects position 1,
		// "1-line octave".
		spOctave.setSelection(octave-2, true);
		spNemeing.setSelection(nameing,true);
		cp_tv.setText(String.format("%.2f", cPitch));
		hz_tv.setText(String.format("%.1f", hertz));
		spSamples.setSelection(samples,true);
	}
	/*
	 * Set Setups buttons states (enabled/disabled)
	 * */
	public void setSetupsAvability(){
		//disable first
		if(OPTION_SET==0){
			// The active set's button is disabled and shows its "on" image while the other two
			// stay clickable; any OPTION_SET other than 0 or 1 is shown as set 3.
			set1.setEnabled(false);
			set1.setImageDrawable(set1_on);
			set2.setEnabled(true);
			set2.setImageDrawable(set2_off);
			set3.setEnabled(true);
			set3.setImageDrawable(set3_off);			
		} else{
			if(OPTION_SET==1){
				set2.setEnabled(false);
				set2.setImageDrawable(set2_on);
				set1.setEnabled(true);
				set1.setImageDrawable(set1_off);
				set3.setEnabled(true);
				set3.setImageDrawable(set3_off);
			} else{
				set3.setEnabled(false);
				set3.setImageDrawable(set3_on);
				set1.setEnabled(true);
				set1.setImageDrawable(set1_off);
				set2.setEnabled(true);
				set2.setImageDrawable(set2_off);				
			}
		}
	}
	
	/* 
	 * Put listeners on start.
	 * */
	public void initSetupsListeners(){
		// Each button persists its set index before loadOptions reads that set's keys, then
		// refreshes the three button states.
		set1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setOptionSet(0);
				loadOptions();
				setSetupsAvability();
			}
		});	
		set2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setOptionSet(1);
				loadOptions();
				setSetupsAvability();
			}
		});
		set3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				setOptionSet(2);
				loadOptions();
				setSetupsAvability();
			}
		});
	}
	
	public void setOptionSet(int set){
		OPTION_SET=set;
		editor.putInt("OPTION_SET", OPTION_SET);
		editor.commit();		
	}
	
	public void setSensitivity(int progress){
		// Maps progress to a factor with an offset of 50, e.g. progress 50 gives 1.0 and progress
		// 0 gives 0.5.
		sensitivity=(progress+50)/100f;
		editor.putFloat(getOption(0), sensitivity);
		editor.commit();
	}
	
	public void setOctawe(int value){
		// Spinner position 0 ("Small octave") is stored as 2, position 1 as 3.
		octave=value+2;
		editor.putInt(getOption(1), octave);
		editor.commit();
	}
	public void setCPitch(float value){
		cPitch=value;
		editor.putFloat(getOption(3), cPitch);		
		editor.commit();
	}
	public void setHertz(float value){
		hertz=value;
		editor.putFloat(getOption(2), hertz);
		editor.commit();
	}
	public void setNameing(int value){
		nameing=value;
		editor.putInt(getOption(4), nameing);
		editor.commit();
	}
	public void setSamples(int value){
		samples=value;
		editor.putInt(getOption(5), samples);
		editor.commit();
	}

	/**
	 * Writes the defaults into the active set (sensitivity 1.0, naming 0, pitch 0, 440 Hz, octave
	 * 3) and reloads the widgets; the samples value is left as it is.
	 */
	public void resetSet(){
		setSensitivity(50);
		setNameing(0);
		setCPitch(0);
		setHertz(440);
		setOctawe(1);
		loadOptions();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_layout);
		//find size of screen
		DisplayMetrics dm = getResources().getDisplayMetrics();
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
		//load shared preferences
		appPrefs = getSharedPreferences("settings",MODE_PRIVATE);
		// Preferences and editor must exist before loadOptions and any setter run, since all of
		// them use these static fields.
		editor=appPrefs.edit();
		//find text labels layout to set text size on it
		mic_sens=(TextView)findViewById(R.id.opt1);
		octawe=(TextView)findViewById(R.id.opt2);
		concert=(TextView)findViewById(R.id.opt3);
		t_hertz=(TextView)findViewById(R.id.opt4);
		note_name=(TextView)findViewById(R.id.opt5);
		samp_sound=(TextView)findViewById(R.id.opt6);
		reset=(Button)findViewById(R.id.reset);
		sinfo=(TextView)findViewById(R.id.sinfo);
		//font sets 22% of the gauge height -60% of the screen height
		mic_sens.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.6f*0.165f*0.22f);	
		// Labels scale with screen height, e.g. 1000 px tall gives 1000 * 0.6 * 0.165 * 0.22 =
		// 21.78 px.
		octawe.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.6f*0.165f*0.22f);
		concert.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.6f*0.165f*0.22f);
		note_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.6f*0.165f*0.22f);
		t_hertz.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.6f*0.165f*0.22f);
		samp_sound.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.6f*0.165f*0.22f);
		sinfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.6f*0.165f*0.22f);
		//make title appropriate font size
		title=(TextView)findViewById(R.id.set_title);			
		// Title is a tenth of the screen height, e.g. 100 px on a 1000 px screen.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,screenHeight*0.1f);
		//load images
		set1=(ImageView)findViewById(R.id.set1);
		set2=(ImageView)findViewById(R.id.set2);
		set3=(ImageView)findViewById(R.id.set3);
		set1_on=this.getResources().getDrawable(R.drawable.set1_on);
		set1_off=this.getResources().getDrawable(R.drawable.set1_off);	
		set2_on=this.getResources().getDrawable(R.drawable.set2_on);
		set2_off=this.getResources().getDrawable(R.drawable.set2_off);
		set3_on=this.getResources().getDrawable(R.drawable.set3_on);
		set3_off=this.getResources().getDrawable(R.drawable.set3_off);	
		//--------------------------------------------------------------//
		seek_sens=(SeekBar)findViewById(R.id.seek_sens);
		cp_tv=(TextView)findViewById(R.id.cp_tv);		
		// Value displays use a larger factor: 1000 px tall gives 1000 * 0.6 * 0.166 * 0.3 = 29.88
		// px.
		cp_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.6f*0.166f*0.3f);
		cp_enc=(Button)findViewById(R.id.cp_enc);
		cp_dec=(Button)findViewById(R.id.cp_dec);
		hz_tv=(TextView)findViewById(R.id.hz_tv);
		hz_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*0.6f*0.166f*0.3f);
		hz_enc=(Button)findViewById(R.id.hz_enc);
		hz_dec=(Button)findViewById(R.id.hz_dec);
		hz_enc1=(Button)findViewById(R.id.hz_enc1);
		hz_dec1=(Button)findViewById(R.id.hz_dec1);
		//typeface
		Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "font.ttf");
		cp_tv.setTypeface(myTypeface);
		hz_tv.setTypeface(myTypeface);
		//--------------------------------------------------------------//
		//Spinner Octave elements:
		String [] elementy_octave={"Small octave","1-line octave", "2-line octave","3-line octave","4-line octave"};
		// Octave item order must match the +2 mapping in setOctawe and loadOptions.
		ArrayAdapter<String> adapter_octave = new ArrayAdapter<String>(this,R.layout.spinner_item, elementy_octave);
		spOctave=(Spinner)findViewById(R.id.sp_oct);
		spOctave.setAdapter(adapter_octave);
		//Spinner Nameing elements:
		String [] elementy_nameing={"American","European","Solmization"};
		ArrayAdapter<String> adapter_nameing = new ArrayAdapter<String>(this, R.layout.spinner_item, elementy_nameing);
		spNemeing=(Spinner)findViewById(R.id.sp_nam);
		spNemeing.setAdapter(adapter_nameing);
		//Spinner Samples elements
		String [] elementy_samples={"Generator","Guitar samples","Piano samples"};
		ArrayAdapter<String> adapter_samples = new ArrayAdapter<String>(this, R.layout.spinner_item, elementy_samples);
		spSamples=(Spinner)findViewById(R.id.sp_samp);
		spSamples.setAdapter(adapter_samples);
		//load and init everything in the scene
		//load options
		loadOptions();
		//set set buttons enabled/disabled
		setSetupsAvability();
		//put listeneres on setup buttons
		initSetupsListeners();
		//put listeners on elements.
		initChangeListeners();
		//hide the samples option
		samp_sound.setVisibility(View.GONE);
		spSamples.setVisibility(View.GONE);
		//------------
		//Set tracker to Google Analitycs.
		Analitycs application = (Analitycs) getApplication();
	    // The application object is cast to Analitycs, so the manifest's application class must be
	    // that type.
	    tracker = application.getTracker(Analitycs.TrackerName.APP_TRACKER);
	    tracker.enableAdvertisingIdCollection(true);
	}
	

	/**
	 * Turns a Hz value into a fractional cents offset by stepping whole cents and interpolating
	 * linearly between the two steps around the value. It treats -fft.getCents(440, 0, k) as the
	 * Hz offset for k cents, as countHertz does.
	 */
	public float countCenteds(float hertz){
		//countes cents by given hertz
		float retval=0;
		FFTHandler fft=new FFTHandler(0);
		float diff=hertz-440f;
		// Values within 0.0001 Hz of 440 return exactly 0 without stepping.
		if((440.0001f>hertz) && (hertz>439.9999f)){
			retval=0f;
		} else 	if(diff>=0){
			//positive answer
			int k=0;
			float dif_cents_0=0;
			// Walks k upward until the offset for k - 1 exceeds diff, leaving k one past the
			// crossing step.
			while(diff>dif_cents_0){
				dif_cents_0=-fft.getCents(440f,0,k);
				k++;
			}
			// Interpolates between steps k - 2 and k - 1: (k - 2) + (diff - offset(k - 2)) /
			// (offset(k - 1) - offset(k - 2)).
			retval=k-2+(diff+fft.getCents(440f,0,k-2))/(dif_cents_0+fft.getCents(440f,0,k-2));
		} else{
			int k=0;
			float dif_cents_0=0;
			// Mirror of the upward walk: k goes down until the offset passes below diff.
			while(diff<dif_cents_0){
				dif_cents_0=-fft.getCents(440f,0,k);
				k--;
			}
			// Expands to (k + 2) minus the interpolated fraction between steps k + 2 and k + 1.
			retval=-(-k-2+(diff+fft.getCents(440f,0,k+2))/(dif_cents_0+fft.getCents(440f,0,k+2)));
		}
		return  retval;
	}
	/**
	 * Converts a cents offset into a reference frequency as 440 plus the Hz offset that getCents
	 * gives for it.
	 */
	public float countHertz(float cents){
		//counts hertz by given cpitch
		FFTHandler fft=new FFTHandler(0);
		float l=-fft.getCents(440f, 0, cents);		
		float ret=440f+l;
		// A sum of exactly 0 falls back to 440.
		if(ret==0) ret=440f;
		return ret;
	}
	/* 
	 * Put listeners on elements when it change something
	 * */
	private void initChangeListeners(){
		//on SeekBar progress changed
		seek_sens.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			public void onStopTrackingTouch(SeekBar seekBar) {}			
			public void onStartTrackingTouch(SeekBar seekBar) {}			
			// Fires on any progress change, including setProgress from loadOptions once this
			// listener is attached, so the value is written back under the active set.
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				setSensitivity(progress);
			}
		});	
		//on octave spinner changed
		spOctave.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				setOctawe(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	    //on cp encrrement clicked
		cp_enc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The displayed text is formatted in the device's locale (its digits and decimal
				// sign), so it is read back in that locale.
				float cp=new Scanner(cp_tv.getText().toString()).nextFloat();
				// Increments only below 38, so buttons alone cannot push the value past 38 plus a
				// fraction; the frequency follows through countHertz.
				if(cp<38){
					cp+=1;//increment
					float hz=countHertz(cp);
					cp_tv.setText(String.format("%.2f", cp));
					hz_tv.setText(String.format("%.1f", hz));
					//settings
					setCPitch(cp);
					setHertz(hz);
				}
			}
		});	
		//on cp decrement clicked
		cp_dec.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float cp=new Scanner(cp_tv.getText().toString()).nextFloat();
				// Decrements only above -39, mirroring the upper bound.
				if(cp>-39){
					cp-=1;//decrement
					float hz=countHertz(cp);
					cp_tv.setText(String.format("%.2f", cp));
					hz_tv.setText(String.format("%.1f", hz));
					//settings
					setCPitch(cp);
					setHertz(hz);
				}
			}
		});	
		//on hz encrrement clicked
		hz_enc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float hz=new Scanner(hz_tv.getText().toString()).nextFloat();
				// The value is read back from the display, so it carries the one-decimal rounding;
				// the step is allowed only below 450, e.g. 449.9 becomes 450.0.
				if(hz<450){
					hz+=0.1f;//increment
					// Cents are recomputed from the new frequency so both displays and both stored
					// values stay consistent.
					float cp=countCenteds(hz);
					cp_tv.setText(String.format("%.2f", cp));
					hz_tv.setText(String.format("%.1f", hz));
					//settings
					setCPitch(cp);
					setHertz(hz);
				}
			}
		});	
		//on hz decrement clicked
		hz_dec.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float hz=new Scanner(hz_tv.getText().toString()).nextFloat();
				// Lower bound 430, mirroring the upper one; one press can reach just under 430.
				if(hz>430){
					hz-=0.1f;//decrement
					float cp=countCenteds(hz);
					cp_tv.setText(String.format("%.2f", cp));
					hz_tv.setText(String.format("%.1f", hz));
					//settings
					setCPitch(cp);
					setHertz(hz);
				}
			}
		});	
		//on hz encrrement clicked
		hz_enc1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float hz=new Scanner(hz_tv.getText().toString()).nextFloat();
				// Coarse 1 Hz step with the same bound, so 449.5 can still become 450.5.
				if(hz<450){
					hz+=1;//increment
					float cp=countCenteds(hz);
					cp_tv.setText(String.format("%.2f", cp));
					hz_tv.setText(String.format("%.1f", hz));
					//settings
					setCPitch(cp);
					setHertz(hz);
				}
			}
		});	
		//on hz decrement clicked
		hz_dec1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float hz=new Scanner(hz_tv.getText().toString()).nextFloat();
				if(hz>430){
					hz-=1;//decrement
					float cp=countCenteds(hz);
					cp_tv.setText(String.format("%.2f", cp));
					hz_tv.setText(String.format("%.1f", hz));
					//settings
					setCPitch(cp);
					setHertz(hz);
				}
			}
		});	
		//on note nameing spinner changed
		spNemeing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				setNameing(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		//on samples spinner changed
		spSamples.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				setSamples(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		/*
		 * ON RESET CLICKED
		 */
		reset.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Resets only the active set; the other sets keep their stored values.
				resetSet();
			}			
		});
	}
	@Override
	protected void onStart() {
	  super.onStart();
	  // Google Analytics
	  GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
	  super.onStop();
	  // Google Analytics
	  GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	@Override
	public void onBackPressed() {
		// go to main window SPL.java
		Intent intent = new Intent(this, SPL.class);
        // Opens the main screen explicitly and finishes this one, so settings are not left on the
        // back stack.
        startActivity(intent);  
        finish();
		super.onBackPressed();
	}
	

}
