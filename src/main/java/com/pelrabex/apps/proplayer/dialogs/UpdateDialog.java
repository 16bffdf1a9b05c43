/*
 * Tells that a newer version is out; its button opens the app's store page, or the store's web
 * page when no app takes the market link.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelrabex.apps.proplayer.R;

public class UpdateDialog extends Dialog {

    Activity activity;

    public UpdateDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        setTitle("Update available");

        ((Button) findViewById(R.id.updateButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = activity.getPackageName();
                try {
                    // The market scheme opens the store app. If nothing handles it,
                    // ActivityNotFoundException is thrown and caught.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                } catch (ActivityNotFoundException e) {
                    // The fallback is the same page as a web URL, for a browser to open.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + id)));
                }
                // The dialog closes after whichever link was started.
                dismiss();
            }
        });
    }
}
