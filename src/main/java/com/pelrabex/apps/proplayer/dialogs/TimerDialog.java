/*
 * The sleep timer: the user picks a number of minutes and starts it, and TimerService stops the
 * music when they have run out; Stop cancels a running timer.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.services.TimerService;

public class TimerDialog extends Dialog {

    NumberPicker minutesPicker;
    Button startButton, stopButton;
    Activity activity;

    public TimerDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_dialog);
        setTitle("Sleep timer");

        minutesPicker = (NumberPicker) findViewById(R.id.minutesPicker);
        // The picker allows 1 to 180 minutes and starts at 30, so a timer of zero minutes can
        // never be sent.
        minutesPicker.setMinValue(1);
        minutesPicker.setMaxValue(180);
        minutesPicker.setValue(30);
        startButton = (Button) findViewById(R.id.startTimerButton);
        stopButton = (Button) findViewById(R.id.stopTimerButton);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons talk to TimerService through startService, with the action named in
                // the "command" extra.
                Intent intent = new Intent(activity, TimerService.class);
                intent.putExtra("command", "start_timer");
                // The minutes go over as an int: picking 45 sends time_in_mins = 45.
                intent.putExtra("time_in_mins", minutesPicker.getValue());
                activity.startService(intent);
                dismiss();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop sends its command without checking whether a timer is running.
                Intent intent = new Intent(activity, TimerService.class);
                intent.putExtra("command", "stop_timer");
                activity.startService(intent);
                // The dialog closes after either command has been sent.
                dismiss();
            }
        });
    }
}
