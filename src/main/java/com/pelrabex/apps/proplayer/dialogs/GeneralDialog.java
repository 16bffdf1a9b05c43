/*
 * A title, a message and two buttons, Yes and No, that run the actions the caller sets. All of it
 * is set before show(); onCreate puts it on the views.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.R;

public class GeneralDialog extends Dialog {

    String title = "", message = "";
    View.OnClickListener positiveAction, negativeAction;

    public GeneralDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.general_dialog);

        ((TextView) findViewById(R.id.generalTitleView)).setText(title);
        ((TextView) findViewById(R.id.generalMessageView)).setText(message);
        ((Button) findViewById(R.id.generalPositiveButton)).setOnClickListener(positiveAction);
        ((Button) findViewById(R.id.generalNegativeButton)).setOnClickListener(negativeAction);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveButtonAction(View.OnClickListener action) {
        positiveAction = action;
    }

    public void setNegativeButtonAction(View.OnClickListener action) {
        negativeAction = action;
    }
}
