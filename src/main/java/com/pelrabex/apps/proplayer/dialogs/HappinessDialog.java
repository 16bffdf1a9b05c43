/*
 * Shows a four-level satisfaction prompt and records that the user answered it. onCreate inflates
 * the layout, opens the "pro_prefs" preferences and sends taps on the four feeling rows to
 * onClick. Every choice sets "is_rated" to true, dismisses the dialog and shows a thank-you toast.
 * The two highest choices also call rateInStore first, which opens this app's store listing. The
 * dialog must be built from a live Activity, because preferences, toasts and store launches all go
 * through it.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrabex.apps.proplayer.R;

public class HappinessDialog extends Dialog implements View.OnClickListener {

    LinearLayout badFeelLayout, okayFeelLayout, goodFeelLayout, amazingFeelLayout;
    TextView badTextView, okTextView, goodTextView, amazingTextView;
    Button rateNowButton;

    Activity activity;

    SharedPreferences prefs;

    public HappinessDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.happiness_dialog_layout);
        prefs = activity.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);

        badFeelLayout = (LinearLayout) findViewById(R.id.badFeelLayout);
        okayFeelLayout = (LinearLayout) findViewById(R.id.okayFeelLayout);
        goodFeelLayout = (LinearLayout) findViewById(R.id.goodFeelLayout);
        amazingFeelLayout = (LinearLayout) findViewById(R.id.amazingFeelLayout);

        badTextView = (TextView) findViewById(R.id.badTextView);
        okTextView = (TextView) findViewById(R.id.okTextView);
        goodTextView = (TextView) findViewById(R.id.goodTextView);
        amazingTextView = (TextView) findViewById(R.id.amazingTextView);

        rateNowButton = (Button) findViewById(R.id.rateNowButton);
        // The rate button is hidden and never given a listener, so the four feeling rows are the
        // only way to answer.
        rateNowButton.setVisibility(View.GONE);

        badFeelLayout.setOnClickListener(this);
        okayFeelLayout.setOnClickListener(this);
        goodFeelLayout.setOnClickListener(this);
        amazingFeelLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.badFeelLayout) {
            // commit() writes synchronously, so the flag is already stored before the dialog is
            // dismissed and this handler returns.
            prefs.edit().putBoolean("is_rated", true).commit();
            dismiss();
            Toast.makeText(activity, "Thank You for your feedback.", Toast.LENGTH_LONG).show();
        } else if (v.getId() == R.id.okayFeelLayout) {
            prefs.edit().putBoolean("is_rated", true).commit();
            dismiss();
            Toast.makeText(activity, "Thank You for your feedback.", Toast.LENGTH_LONG).show();
        } else if (v.getId() == R.id.goodFeelLayout) {
            prefs.edit().putBoolean("is_rated", true).commit();
            // Positive answers open the store before the dialog closes. The toast is built on the
            // activity rather than the dialog, so it still shows after dismiss().
            rateInStore();
            dismiss();
            Toast.makeText(activity, "Thank You for your positive feedback. Please rate us on Google Play.", Toast.LENGTH_LONG).show();
        } else if (v.getId() == R.id.amazingFeelLayout) {
            prefs.edit().putBoolean("is_rated", true).commit();
            rateInStore();
            dismiss();
            Toast.makeText(activity, "Thank You for your positive feedback. Please rate us on Google Play.", Toast.LENGTH_SHORT).show();
        }
    }

    public void rateInStore() {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack once it is left, and NEW_DOCUMENT
        // together with MULTIPLE_TASK opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }
}
