/*
 * Asks the user for a feature suggestion and sends the text with an ACTION_SEND intent. Once sent,
 * "can_show_suggestion_box" is set false in "pro_prefs", so the home screen asks no more.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelrabex.apps.proplayer.R;

public class SuggestFeatureDialog extends Dialog {

    EditText suggestionText;
    Activity activity;

    public SuggestFeatureDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.suggest_feature_dialog);
        setTitle("Suggest a feature");

        suggestionText = (EditText) findViewById(R.id.suggestionText);
        ((Button) findViewById(R.id.sendSuggestionButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feature suggestion");
                // The text is sent exactly as typed, so an empty box still sends an empty message.
                sendIntent.putExtra(Intent.EXTRA_TEXT, suggestionText.getText().toString());
                sendIntent.setType("text/plain");
                activity.startActivity(sendIntent);
                // The flag is cleared as soon as the send intent has been started, whether or not
                // the user finishes sending in the other app. apply() writes it in the background.
                activity.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("can_show_suggestion_box", false).apply();
                // Dismissing the dialog leaves the user back on the screen that opened it.
                dismiss();
            }
        });
    }
}
