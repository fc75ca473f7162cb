/*
 * Decides, on each broadcast it receives, whether to start CoreService by reading the app's
 * private config.json and checking its startOnPowerUp setting. The service starts only when that
 * setting has use set. A missing, unreadable or unparsable file yields no configuration, which
 * counts as disabled.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.RealConfigurationParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent receivedIntent) {

        // A null result means the file was absent or failed to parse, so startOnPowerUp stays
        // false.
        Configuration config = getConfig(ctx);
        boolean startOnPowerUp = false;
        if (config != null)
            startOnPowerUp = config.startOnPowerUp.use;

        if (startOnPowerUp) {
            Log.i("ESCHAT", "Power on start enabled");
            Intent intent = new Intent(ctx, CoreService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            ctx.startService(intent);

        } else {
            Log.i("ESCHAT", "Power on start disabled");
        }
    }

    /**
     * Joins the file's lines without separators before parsing, so any line breaks in the JSON are
     * dropped. Any exception, including a missing file, is swallowed and yields null.
     */
    private Configuration getConfig(Context ctx) {
        Configuration result = null;
        try {
            RealConfigurationParser parser = new RealConfigurationParser();

            InputStream inputStream = ctx.openFileInput("config.json");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();

                String receiveString = "";
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                result = parser.parseConfigurationFile(stringBuilder.toString());
            }
        } catch (Exception ignore) {
        }

        return result;
    }
}
