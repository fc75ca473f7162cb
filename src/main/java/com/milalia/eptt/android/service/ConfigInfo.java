/*
 * Reads a stored Configuration in one of two formats and returns a fresh Configuration, or null on
 * failure. parse decodes a binary stream written field by field with DataInputStream primitives,
 * while parseOld reads key=value text lines. The binary layout has a fixed order: identity and
 * server fields, then three optional strings each behind a presence boolean, then length-prefixed
 * feature key arrays. Streams that end before the string and int key sets get defaults from
 * parseBackwardCompatibility.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.FeatureKeyString;
import com.milalia.eptt.jcommon.Debugger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;

class ConfigInfo {
    /**
     * Reads must follow the exact write order. Any IOException, including an EOFException before
     * the boolean feature keys are done, returns null. readUTF expects a two-byte length followed
     * by modified UTF-8, and readUnsignedShort gives 0 to 65535.
     */
    static Configuration parse(FileInputStream input) {
        Debugger.i("CI", "parse");
        int i;

        Configuration configInfo = new Configuration();
        DataInputStream dataStream = new DataInputStream(input);

        try {
            configInfo.username = dataStream.readUTF();
            configInfo.userToken = dataStream.readUnsignedShort();
            configInfo.serverName = dataStream.readUTF();
            configInfo.serverPort = dataStream.readUnsignedShort();
            configInfo.serverUrl = dataStream.readUTF();
            configInfo.globalToken = dataStream.readUnsignedShort();
            dataStream.readUnsignedShort(); // skip an unused value

            // Each optional string is present only if the preceding boolean is true; otherwise the
            // field keeps the value from new Configuration().
            if (dataStream.readBoolean())
                configInfo.password = dataStream.readUTF();
            if (dataStream.readBoolean())
                configInfo.certificate = dataStream.readUTF();
            if (dataStream.readBoolean())
                configInfo.certBundle = dataStream.readUTF();

            int fkLen = dataStream.readUnsignedShort();
            // fkTotal keeps the stored count so the second loop can consume surplus entries and
            // keep later fields aligned. Example: a stored count of 25 against a limit of 22 reads
            // 22 values into featureKeys and skips 3 booleans.
            int fkTotal = fkLen;
            Debugger.i("CI", "parse: fkCount: " + fkLen);
            // Counts above 22 are cut to 22 and the excess skipped. Counts below 22 leave the remaining keys at their
            // defaults.
            if (fkLen != FeatureKey.NUM_FEATURE_KEYS) {
                Debugger.i("CI", "mismatch in feature key length: " + fkLen + " != 22");
                if (fkLen > FeatureKey.NUM_FEATURE_KEYS)
                    fkLen = FeatureKey.NUM_FEATURE_KEYS;
            }
            for (i = 0; i < fkLen; i++) {
                configInfo.featureKeys[i] = dataStream.readBoolean();
                Debugger.i("CI", "load featurekey[" + i + "] = " + configInfo.featureKeys[i]);
            }
            for (; i < fkTotal; i++)
                dataStream.readBoolean();

            // Newer files also carry the string and int feature key sets;
            // older ones end here and get default values instead.
            try {
                fkLen = dataStream.readUnsignedShort();
                if (fkLen != FeatureKeyString.NUM_FEATURE_KEYS) {
                    Debugger.i("CI", "mismatch in featureKeyStrings length: " + fkLen + " != 2");
                    if (fkLen > FeatureKeyString.NUM_FEATURE_KEYS)
                        fkLen = FeatureKeyString.NUM_FEATURE_KEYS;
                }
                for (i = 0; i < fkLen; i++) {
                    // Each string key is read only if its presence boolean is true; absent ones
                    // keep their constructed value.
                    if (dataStream.readBoolean())
                        configInfo.featureKeyStrings[i] = dataStream.readUTF();
                    Debugger.i("CI", "load featureKeyStrings[" + i + "] = " + configInfo.featureKeyStrings[i]);
                }

                fkLen = dataStream.readUnsignedShort();
                fkTotal = fkLen;
                if (fkLen != FeatureKeyInt.NUM_FEATURE_KEYS) {
                    Debugger.i("CI", "mismatch in featureKeyInts length: " + fkLen + " != 5");
                    if (fkLen > FeatureKeyInt.NUM_FEATURE_KEYS) {
                        fkLen = FeatureKeyInt.NUM_FEATURE_KEYS;
                        // Also, throw away the excess ints after the loop
                    }
                }
                for (i = 0; i < fkLen; i++) {
                    // Each stored int is passed through FeatureKeyInt.getValidValue with its index
                    // before being kept.
                    configInfo.featureKeyInts[i] = FeatureKeyInt.getValidValue(i, dataStream.readInt());
                    Debugger.i("CI", "load featureKeyInts[" + i + "] = " + configInfo.featureKeyInts[i]);
                }
                for (; i < fkTotal; i++)
                    dataStream.readInt();
            } catch (java.io.EOFException eofe) {
                // An EOFException here means the stream ended after the boolean keys, so defaults
                // are backfilled and the config is still returned. Other IOExceptions fall to the
                // outer handler and return null.
                Debugger.w("CI", "Fail parse new feature key set: " + eofe);
                eofe.printStackTrace();
                parseBackwardCompatibility(configInfo);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Debugger.i("CI", "Got config");

        return configInfo;
    }


    /**
     * Parses the older key=value configuration format.
     * Each required field sets its own bit in the field bitmask.
     */
    static Configuration parseOld(Reader input) {
        BufferedReader in = new BufferedReader(input);
        Configuration configInfo = new Configuration();
        String line;

        // The nine required keys set bits 0 to 8; the result is returned only when all nine have
        // been seen, i.e. the mask equals 511.
        int fieldsBitmask = 0;

        try {
            while ((line = in.readLine()) != null) {
                // The limit of 2 splits at the first '=' only, so 'server-url=a=b' gives key
                // 'server-url' and value 'a=b'. Lines without '=' are skipped.
                String[] fields = line.split("=", 2);
                try {

                    if (fields.length != 2)
                        continue;  // Will wind up returning null if all fields aren't found

                    String key = fields[0].trim();
                    String value = fields[1].trim();
                    if (key.equals("username")) {
                        fieldsBitmask |= 1;
                        configInfo.username = value;

                    } else if (key.equals("user-token")) {
                        fieldsBitmask |= 2;
                        configInfo.userToken = 0;

                    } else if (key.equals("server-name")) {
                        fieldsBitmask |= 4;
                        configInfo.serverName = value;

                    } else if (key.equals("server-port")) {
                        fieldsBitmask |= 8;
                        // Integer.decode also accepts hex and octal prefixes, so
                        // 'server-port=0x1F90' yields 8080.
                        configInfo.serverPort = Integer.decode(value);

                    } else if (key.equals("server-url")) {
                        fieldsBitmask |= 16;
                        configInfo.serverUrl = value;

                    } else if (key.equals("early-media")) {
                        // early-media and answer-mode only mark the field as seen; their values
                        // are not stored.
                        fieldsBitmask |= 32;

                    } else if (key.equals("answer-mode")) {
                        fieldsBitmask |= 64;

                    } else if (key.equals("global-token")) {
                        fieldsBitmask |= 128;
                        configInfo.globalToken = Integer.decode(value);

                    } else if (key.equals("certificate")) {
                        fieldsBitmask |= 256;
                        configInfo.certificate = value;

                    } else if (key.equals("password")) {
                        // Not used, and not required.
                    } else if (key.equals("enterprise-id")) {
                        // Not used, and not required.
                    } else {
                        // Any other key is matched against the FeatureKey names. A matching value
                        // becomes true only for 'true' in any case, and anything else becomes
                        // false. Keys with no match are ignored.
                        for (int i = 0; i < configInfo.featureKeys.length; i++) {
                            if (key.equals(FeatureKey.FEATURE_KEYS[i])) {
                                configInfo.featureKeys[i] = Boolean.parseBoolean(value);
                            }
                        }
                    }


                } catch (NumberFormatException e) {
                    // A bad number aborts the whole parse at once, whichever fields have been seen
                    // so far.
                    Debugger.e("CI", "failed to parse " + fields[0] + ", value: '" + fields[1] + "'");
                    return null;
                }

            }

        } catch (IOException e) {

            Debugger.e("CI", "failed to parse");
            // The bitmask check below still runs, but with configInfo null a read failure returns
            // null either way.
            configInfo = null;
        }

        // Duplicate keys just set their bit again, and the last value wins.
        if (!(fieldsBitmask == ((1 << 0) | (1 << 1) | (1 << 2) | (1 << 3) |
                (1 << 4) | (1 << 5) | (1 << 6) | (1 << 7) | (1 << 8)))) {

            return null;
        }

        return configInfo;
    }

    /**
     * Called only when the stream ends before the string and int key sets. It turns on the listed
     * boolean keys, overriding what was read, sets the default view to 0 and sets both location
     * tracking periods to their defaults. featureKeyStrings is not touched.
     */
    private static void parseBackwardCompatibility(Configuration targetConfig) {
        Debugger.i("CI", "parseBackwardCompatibility");
        // Backfill defaults for the original feature key set:
        targetConfig.featureKeys[FeatureKey.FK_SHOW_CONTACTS] = true;
        targetConfig.featureKeys[FeatureKey.FK_SHOW_GROUPS] = true;
        targetConfig.featureKeys[FeatureKey.FK_SHOW_RECENT] = true;
        targetConfig.featureKeys[FeatureKey.FK_SHOW_SETTINGS] = true;
        targetConfig.featureKeys[FeatureKey.FK_ALLOW_REFRESH] = true;
        targetConfig.featureKeys[FeatureKey.FK_ALLOW_DND] = true;
        targetConfig.featureKeys[FeatureKey.FK_ALLOW_PTT] = true;
        targetConfig.featureKeyInts[FeatureKeyInt.FK_DEFAULT_VIEW] = 0;
        targetConfig.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD] = FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD_DEFAULT;
        targetConfig.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD] = FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT;

    }

}
