/*
 * Builds a full-screen control panel for an Equalizer, a BassBoost and a Virtualizer that all
 * attach to one audio session id read from the "pro_prefs" SharedPreferences. Every user change is
 * written back to those prefs: on/off state, preset index, knob percentages and knob states.
 * onCreate reads the saved values, creates the equalizer, wires the on/off switch and sizes the
 * five vertical seek bars to the band level range. It then calls equalizeSound, which fills the
 * preset spinner and resyncs the bars whenever a preset is picked. Custom presets are a serialized
 * list file, read by getCustomEqualizers and written by writeEqualizer.
 */
package com.pelrabex.apps.proplayer.activities;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.CustomViews.RoundKnobButton;
import com.pelrabex.apps.proplayer.MyEqualizerSettings;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.adapters.SpinnerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class EqualizerActivity extends AppCompatActivity {
	
	RelativeLayout equalizerLayout;
	RelativeLayout horizontalLayout;
	Switch eqOnOffSwitch;
	LinearLayout subMainLayout;

	Spinner equalizerPresetSpinner;
	
	/**
	 * One bar per equalizer band; onCreate indexes this set by band number, so the device must
	 * report no more than five bands.
	 */
	VerticalSeekBar seekBar0,seekBar1,seekBar2,seekBar3,seekBar4;
	VerticalSeekBar[] seekBars;
	/**
	 * Session the effects attach to, read from the "audio_session_id" pref; 0 when that key was
	 * never saved.
	 */
	int audioSessionId=0;
	boolean isEqOn=false;
	Equalizer equalizer;
    /**
     * Spinner position restored from and saved to "eq_preset_index"; presets come first and
     * "Custom" is the last entry.
     */
    short prefEqIndex=0;
	/**
	 * Frame drawables handed to every RoundKnobButton, together with its rotor images.
	 */
	int[] statorDrawables={
				R.drawable.stator1,
				R.drawable.stator2,
				R.drawable.stator3,
				R.drawable.stator4,
				R.drawable.stator5,
				R.drawable.stator6,
				R.drawable.stator7,
				R.drawable.stator8,
				R.drawable.stator9,
				R.drawable.stator10,
				R.drawable.stator11,
				R.drawable.stator12,
				R.drawable.stator13,
				R.drawable.stator14,
				R.drawable.stator15,
				R.drawable.stator16,
				R.drawable.stator17,
				R.drawable.stator18,
				R.drawable.stator19,
				R.drawable.stator20,
				R.drawable.stator21};


	
	SharedPreferences prefs;

    /**
     * Custom presets loaded from the preset file; null when the file is new, empty or unreadable.
     */
    ArrayList<MyEqualizerSettings> myCustomPresets;
    Bundle logs;
    private FirebaseAnalytics analytics;
    /**
     * Set in onCreate and compared with stopTime in onBackPressed to log how long the screen
     * stayed open.
     */
    long startTime;
    long stopTime;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so these two calls
		// stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.equalizer_activity);
        analytics = FirebaseAnalytics.getInstance(this);
        startTime = System.currentTimeMillis();
		prefs=getSharedPreferences("pro_prefs", MODE_PRIVATE);

		equalizerLayout= (RelativeLayout) findViewById(R.id.mLinearLayoutEqual);
        subMainLayout= (LinearLayout) findViewById(R.id.subMainLayout);
		equalizerLayout.setBackgroundResource(R.drawable.eq_bg);

        myCustomPresets=getCustomEqualizers();

		// While this screen has focus, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		equalizerPresetSpinner=(Spinner) findViewById(R.id.spinner);
		eqOnOffSwitch=(Switch) findViewById(R.id.eqOnOffSwitch);

		seekBar0=(VerticalSeekBar) findViewById(R.id.seekBar0);
		seekBar1=(VerticalSeekBar) findViewById(R.id.seekBar1);
		seekBar2=(VerticalSeekBar) findViewById(R.id.seekBar2);
		seekBar3=(VerticalSeekBar) findViewById(R.id.seekBar3);
		seekBar4=(VerticalSeekBar) findViewById(R.id.seekBar4);

		seekBars=new VerticalSeekBar[]{

				seekBar0,seekBar1,seekBar2,
				seekBar3,seekBar4
		};

        audioSessionId=prefs.getInt("audio_session_id", 0);
		isEqOn=prefs.getBoolean("eq_state", false);
        // A saved int is narrowed to short to match the Equalizer preset API.
        prefEqIndex=(short) prefs.getInt("eq_preset_index", 0);


		/*iniatlize*/
		try{
			// Uses the same priority and session as the bass boost and virtualizer created further
			// down.
			equalizer=new Equalizer(999999999, audioSessionId);
		}
		catch (RuntimeException e){
			// Without an equalizer the screen has nothing to set, so it closes after the toast.
			Toast.makeText(this, "Unable to initialize equalizer. Please restart your device.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		TextView equalizerHeading=new TextView(this);

		equalizerHeading.setText("Equalizer");
		equalizerHeading.setTextColor(Color.WHITE);
		equalizerHeading.setTextSize(20);
		equalizerHeading.setGravity(Gravity.CENTER_HORIZONTAL);
		// The switch is set before its listener is attached at the next step, so restoring the
		// saved state does not write it back to prefs.
		if(isEqOn){
			eqOnOffSwitch.setChecked(true);
			equalizerPresetSpinner.setEnabled(true);
			equalizer.setEnabled(true);
		}else{
			eqOnOffSwitch.setChecked(false);
			equalizerPresetSpinner.setEnabled(false);
			equalizer.setEnabled(false);
		}
		
		eqOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked){
					if(equalizer!=null){
						// commit() writes synchronously, so the saved state is on disk before the
						// effect is toggled.
						prefs.edit().putBoolean("eq_state", true).commit();
						equalizer.setEnabled(true);
						equalizerPresetSpinner.setEnabled(true);
					}
				}
				else{
					if(equalizer!=null){
						prefs.edit().putBoolean("eq_state", false).commit();
						equalizer.setEnabled(false);
						equalizerPresetSpinner.setEnabled(false);
					}
				}
				
			}
		});
		

		
			// Band levels are in millibels. With a range of -1500..1500 mB, the labels below read
			// "-15 dB" and "15 dB".
			short numberFrequencyBands=equalizer.getNumberOfBands();
			final short lowerEqualizerBandLevel=equalizer.getBandLevelRange()[0];
			final short upperEqualizerBandLevel=equalizer.getBandLevelRange()[1];
			
			for (short i = 0; i < numberFrequencyBands; i++) {
				// A final copy of the loop index, so the anonymous listener can capture it.
				final short equalizerBandIndex=i;
				TextView frequencyHeaderTextView=new TextView(this);
				frequencyHeaderTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				frequencyHeaderTextView.setGravity(Gravity.CENTER_HORIZONTAL);
				// getCenterFreq returns milliHertz; dividing by 1000 turns 60000 into "60 Hz".
				frequencyHeaderTextView.setText((equalizer.getCenterFreq(equalizerBandIndex)/1000)+" Hz");
				LinearLayout seekBarRowLayout=new LinearLayout(this);
				seekBarRowLayout.setOrientation(LinearLayout.HORIZONTAL);
				TextView lowerEqualizerBandLevelTextview=new TextView(this);
				lowerEqualizerBandLevelTextview.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				lowerEqualizerBandLevelTextview.setText((lowerEqualizerBandLevel/100)+" dB");
				TextView upperEqualizerBandLevelTextview=new TextView(this);
				upperEqualizerBandLevelTextview.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				lowerEqualizerBandLevelTextview.setText((upperEqualizerBandLevel/100)+" dB");
				lowerEqualizerBandLevelTextview.setTextColor(Color.WHITE);
				upperEqualizerBandLevelTextview.setTextColor(Color.WHITE);
				frequencyHeaderTextView.setTextColor(Color.WHITE);
				
				// Progress runs from 0 to the width of the range, and progress p maps back to
				// level p + lower. With -1500..1500 the max is 3000, and progress 1500 means 0 mB.
				seekBars[i].setMax(upperEqualizerBandLevel-lowerEqualizerBandLevel);
				seekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						//set the gain value of a band within the range of min & max
						equalizer.setBandLevel(equalizerBandIndex, (short)(seekBar.getProgress()+lowerEqualizerBandLevel));
						// Selects the "Custom" entry, which equalizeSound appends right after the
						// device presets. With 5 presets it sits at index 5.
						equalizerPresetSpinner.setSelection(equalizer.getNumberOfPresets());
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						
					}
				});
				
				// Runs once per band, and each run rebuilds the spinner adapter and reattaches its
				// selection listener.
				equalizeSound();
		}

        LinearLayout layout= (LinearLayout) findViewById(R.id.scrollViewLL);
        LinearLayout othersLayout=new LinearLayout(this);
        LinearLayout.LayoutParams otherParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        otherParams.setMargins(0, 0, 0, 0);
        othersLayout.setLayoutParams(otherParams);
        othersLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The knob row goes into subMainLayout; the scrollViewLL layout found above is not
        // used for it.
        this.subMainLayout.addView(othersLayout);
        // Two knobs side by side fit the screen's width, less subMainLayout's 8dp padding on
        // each side; a knob is 250 pixels at the most.
        int knobSize = Math.min(250, (getResources().getDisplayMetrics().widthPixels
                - (int) (16 * getResources().getDisplayMetrics().density)) / 2);

        final BassBoost bassBoost=new BassBoost(999999999, audioSessionId);

        // A knob is built only when the device reports adjustable strength; otherwise no bass
        // control is shown.
        if(bassBoost.getStrengthSupported()){
            RoundKnobButton rbBass = new RoundKnobButton(this, statorDrawables, R.drawable.rotoron, R.drawable.rotoroff, knobSize, knobSize);
            int bassPercentage=prefs.getInt("bass_boost_strength", 0);
            boolean bassState=prefs.getBoolean("bass_state", false);

            // The effect, its saved strength and the knob position are restored only when the
            // saved state is on; otherwise the knob starts at its defaults.
            if(bassState){
                bassBoost.setEnabled(true);
                bassBoost.setStrength((short)(bassPercentage*10));
                rbBass.setRotorPercentage(bassPercentage);
                rbBass.SetState(bassState);
            }
            rbBass.SetListener(new RoundKnobButton.RoundKnobButtonListener() {
                @Override
                public void onStateChange(boolean newstate) {
                    // Toggling the knob enables or disables the effect and saves the state;
                    // apply() writes in the background.
                    bassBoost.setEnabled(newstate);
                    prefs.edit().putBoolean("bass_state", newstate).apply();
                }

                @Override
                public void onRotate(int percentage) {
                    // The percentage is of the effect's 0..1000 strength range. Each rotation
                    // saves the raw percentage, which the restore step at startup reads again.
                    bassBoost.setStrength((short)(percentage*10));
                    prefs.edit().putInt("bass_boost_strength",percentage).apply();
                }
            });
            /*Layout Containing TextView+RotoKnob*/
            LinearLayout knobPanel=new LinearLayout(this);
            knobPanel.setOrientation(LinearLayout.VERTICAL);

            TextView tv=new TextView(this);
            tv.setTextColor(Color.WHITE);
            tv.setText("Bass Boost");
            tv.setPadding(0, 10, 0, 0);
            LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // setTextAlignment needs API 17, so older devices keep the default alignment here.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                tv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            }
            tv.setLayoutParams(labelParams);
            knobPanel.addView(tv);
            knobPanel.addView(rbBass);
            knobPanel.setBackgroundResource(R.drawable.equalizer_others_layout_bg);
            othersLayout.addView(knobPanel);


        }
        final Virtualizer virtualizer=new Virtualizer(999999999, audioSessionId);
        // The virtualizer knob mirrors the bass knob, with its own pref keys
        // "virtualizer_strength" and "virtualizer_state".
        if(virtualizer.getStrengthSupported()){
            RoundKnobButton rbVirtualizer=new RoundKnobButton(this, statorDrawables, R.drawable.rotoron, R.drawable.rotoroff, knobSize, knobSize);
            int virtualizerPercentage=prefs.getInt("virtualizer_strength", 0);
            boolean virtualizerState=prefs.getBoolean("virtualizer_state", false);

            if(virtualizerState){
                virtualizer.setEnabled(true);
                virtualizer.setStrength((short)(virtualizerPercentage*10));
                rbVirtualizer.setRotorPercentage(virtualizerPercentage);
                rbVirtualizer.SetState(virtualizerState);
            }

            rbVirtualizer.SetListener(new RoundKnobButton. RoundKnobButtonListener() {
                @Override
                public void onStateChange(boolean newstate) {
                    virtualizer.setEnabled(newstate);
                    prefs.edit().putBoolean("virtualizer_state", newstate).apply();
                }

                @Override
                public void onRotate(int percentage) {
                    virtualizer.setStrength((short)(percentage*10));
                    prefs.edit().putInt("virtualizer_strength",percentage).apply();
                }
            });
            LinearLayout knobPanel=new LinearLayout(this);
            knobPanel.setOrientation(LinearLayout.VERTICAL);
            TextView tv=new TextView(this);
            tv.setTextColor(Color.WHITE);
            tv.setText("Virtualizer");
            tv.setPadding(0, 10, 0, 0);
            LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Below API 17, horizontal centering falls back to gravity.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                tv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            }else{
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            tv.setLayoutParams(labelParams);
            knobPanel.addView(tv);
            knobPanel.addView(rbVirtualizer);
            knobPanel.setBackgroundResource(R.drawable.equalizer_others_layout_bg_right);
            // Centers the one or two knob panels in the row.
            othersLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            othersLayout.addView(knobPanel);
        }


    }
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void equalizeSound(){
	 	
			final ArrayList<String> presetNames=new ArrayList<String>();
			for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
				presetNames.add(equalizer.getPresetName(i));
			}
			presetNames.add("Custom");
            SpinnerAdapter adapter=new SpinnerAdapter(EqualizerActivity.this, presetNames);
            equalizerPresetSpinner.setAdapter(adapter);

			// Only a device preset index is restored. A saved "Custom" position equals the preset
			// count, so with 10 presets a saved 10 falls back to entry 0.
			if(prefEqIndex<equalizer.getNumberOfPresets()){
				equalizerPresetSpinner.setSelection(prefEqIndex, true);
			}else{
				equalizerPresetSpinner.setSelection(0, true);
			}
			
			/*EQ presets selector*/
			equalizerPresetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
										   final int position, long id) {

					short equalizerBandMax=equalizer.getNumberOfBands();
					// Positions below the preset count are device presets, applied directly to the
					// equalizer.
					if(position<equalizer.getNumberOfPresets()){
						/*Select predefined equalizer settings*/
						equalizer.usePreset((short)position);

					}else{
						/*Select custom equalizer settings*/
						if(!presetNames.get(position).equals("Custom")){
							// getCustomEqualizers returns null when no list was read, so this
							// check guards the lookup.
							if(myCustomPresets!=null){
								/*
									Get equalizer preset object
								 */
								MyEqualizerSettings s=myCustomPresets.get((position%(equalizer.getNumberOfPresets()-1))-2);

								for (int f = 0; f < seekBars.length; f++) {
									System.out.println("BAND LEVELS:>"+s.bandLevels[f]);
									if(s.bandLevels[f]<0){
										seekBars[f].setProgress((s.bandLevels[f]*-1)-equalizer.getBandLevelRange()[0]);
									}else{
										seekBars[f].setProgress(s.bandLevels[f]-equalizer.getBandLevelRange()[0]);
									}
								}
							}

						}
					}
						

						final short lowerEqualizerBandLevel=equalizer.getBandLevelRange()[0];
						
						// Bars are refreshed from the equalizer's actual levels after any
						// selection, so they match the applied preset. With a lower bound of
						// -1500, a level of 300 gives progress 1800.
						for (short i = 0; i < seekBars.length; i++) {
							final short equalizerBandIndex=i;
							SeekBar seekBar=seekBars[i];
							try{
								System.out.println("SeekMax:"+equalizer.getBandLevel(equalizerBandIndex));
								
								int progress=equalizer.getBandLevel(equalizerBandIndex);
								seekBar.setProgress(progress-lowerEqualizerBandLevel);
							}catch (Exception e) {
								System.out.println("ERR==>"+e.getMessage());
								Toast.makeText(EqualizerActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					prefEqIndex=(short) position;

                    // Saved synchronously, so the choice survives even if the activity is killed
                    // right after.
                    prefs.edit().putInt("eq_preset_index",prefEqIndex).commit();

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
	}




	  @Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_in_new, R.anim.zoom_out);

        stopTime = System.currentTimeMillis();

        if(analytics != null) {
            logs = new Bundle();
            logs.putString(FirebaseAnalytics.Param.ITEM_NAME, this.getClass().getName());
            // Long division gives whole seconds before the float conversion, so 2500 ms is logged
            // as 2.0.
            logs.putFloat("activity_time", (stopTime - startTime)/1000);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logs);
            System.out.println("???Sent.");
        }else{
            // If no analytics instance exists yet, one is fetched first; both branches log the
            // same event.
            analytics=FirebaseAnalytics.getInstance(this);
            logs=new Bundle();
            logs.putString(FirebaseAnalytics.Param.ITEM_NAME, this.getClass().getName());
            logs.putFloat("activity_time", (stopTime - startTime)/1000);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logs);
            System.out.println("???Sent.");
        }
	}
	

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


    /**
     * Serializes the whole list and replaces the file's contents. An IOException is only printed.
     */
    public void writeEqualizer(ArrayList<MyEqualizerSettings> presets){
        //writes the equalizer to file
        File f=new File(Constants.EQUALIZER_OBJECT_PATH);
        try {
            ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(f));
            oos.writeObject(presets);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads the serialized preset list, returning null when the file did not exist (an empty one
     * is then created) or when reading fails. An empty file makes the ObjectInputStream
     * constructor throw EOFException, which is caught as an IOException.
     */
    public ArrayList<MyEqualizerSettings> getCustomEqualizers(){
        ArrayList<MyEqualizerSettings> list=null;
        File f=new File(Constants.EQUALIZER_OBJECT_PATH);


        if(!f.exists()){
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            try {
                ObjectInputStream ois=new ObjectInputStream(new FileInputStream(f));
                list=(ArrayList<MyEqualizerSettings>)ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
