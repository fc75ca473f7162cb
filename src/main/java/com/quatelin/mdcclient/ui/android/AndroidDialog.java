/*
 * Builds native Android dialogs on the LWUIT activity held in LWUITActivity.currentActivity.
 * getStandardDialogView inflates a shared layout with a title, a body and four hidden buttons.
 * getStandardDialog creates the cancelable styled window. Callers then reveal and wire the buttons
 * they need and set the view as the dialog's content. showGPSEnableDialogAndroid follows that
 * sequence on the UI thread to ask the user either to open the location settings or to turn off
 * the app's GPS use.
 */
package com.quatelin.mdcclient.ui.android;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quatelin.mdcclient.R;
import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.resources.TitlesText;
import com.sun.lwuit.impl.android.LWUITActivity;

public class AndroidDialog {
    public static final float m_TitleTextSize = 28f;
    public static final float m_BodyTextSize = 28f;
    public static final float m_ButtonTextSize = 24f;

    /**
     * synchronized only serializes queuing the Runnable; the lock is released once it is posted,
     * before the dialog is built on the UI thread.
     */
    public static synchronized void showGPSEnableDialogAndroid() {

        RMLogger.getInstance().f(AndroidDialog.class, "calling showGPSEnabledDialogAndroid on on UiThread" );
        // The dialog has to be built and shown on the Android UI thread

        LWUITActivity.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                final View dialogView = AndroidDialog.getStandardDialogView(TitlesText.configuration(),
                        "GPS is disabled.  This application requires GPS to be enabled to function properly.  Would you like to view the GPS settings to enable GPS?");
                final Dialog dialog = AndroidDialog.getStandardDialog();
                // Android requires window features to be requested before content is set, so this
                // must stay ahead of setContentView below.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                ((Button)dialogView.findViewById(R.id.button2)).setText("Yes");
                // Buttons 2 and 3 come back hidden from getStandardDialogView and must be made
                // visible here; buttons 1 and 4 stay gone.
                dialogView.findViewById(R.id.button2).setVisibility(View.VISIBLE);
                ((Button)dialogView.findViewById(R.id.button3)).setText("No");
                dialogView.findViewById(R.id.button3).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {

                    // Yes opens the system location source settings screen and closes the dialog;
                    // the GPS option is not touched here.
                    public void onClick(View view) {

                        // This start up the GPS source selection system settings...
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        LWUITActivity.currentActivity.startActivity(intent);
                        dialog.dismiss();
                    }
                });

                dialogView.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        /** Disable the use of the GPS since it is disabled **/
                        try {
                            // No turns the user's GPS option off; a failure is only printed, and
                            // the dialog is dismissed either way.
                            GPSManager.getInstance(MainAnchorPoint.getAnchor()).setUserGPSOption(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(dialogView);
                dialog.show();
            }
        });
    }

    /**
     * A null title or body falls back to the fixed texts "Notification" and "Content". All four
     * buttons are resized and then hidden, so a caller sees no button until it sets one VISIBLE.
     */
    public static View getStandardDialogView(String titleText, String bodyText) {
        View dialogView = View.inflate(LWUITActivity.currentActivity, R.layout.dialog_base, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        if (titleText == null)
            title.setText("Notification");
        else
            title.setText(titleText);
        title.setTextSize(m_TitleTextSize);
        TextView body = (TextView) dialogView.findViewById(R.id.body);
        if (bodyText == null)
            body.setText("Content");
        else
            body.setText(bodyText);
        body.setTextSize(m_BodyTextSize);
        
        ((Button)dialogView.findViewById(R.id.button1)).setTextSize(m_ButtonTextSize);
        ((Button)dialogView.findViewById(R.id.button2)).setTextSize(m_ButtonTextSize);
        ((Button)dialogView.findViewById(R.id.button3)).setTextSize(m_ButtonTextSize);
        ((Button)dialogView.findViewById(R.id.button4)).setTextSize(m_ButtonTextSize);
        dialogView.findViewById(R.id.button1).setVisibility(View.GONE);
        dialogView.findViewById(R.id.button2).setVisibility(View.GONE);
        dialogView.findViewById(R.id.button3).setVisibility(View.GONE);
        dialogView.findViewById(R.id.button4).setVisibility(View.GONE);
        return dialogView;
    }

    public static Dialog getStandardDialog() {
        final Dialog dialog = new Dialog(LWUITActivity.currentActivity, R.style.CustomDialog);
        // Cancelable, so the back key closes the dialog without running either button listener.
        dialog.setCancelable(true);
        return dialog;
    }

}
