/*
 * Builds the core's Main controller from the platform services the caller supplies, so callers get
 * the Main interface without naming the concrete class.
 */
package com.milalia.eptt.core.api;

import com.milalia.eptt.core.control.CoreMain;
import com.milalia.eptt.core.platform.CallHist;
import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Pim;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;

public final class Factory
{
    public static Main createMain(CallHist callHist, DB db, Network net,
                                  Pim pim, Util util, Voice voice,
                                  VoicePrivacy voicePrivacy, JsonParser jsonParser, int maxHotLines)
    {
        // Each argument is passed straight through, and nothing is cached, so every call yields a
        // separate controller.
        return new CoreMain(callHist, db, net, pim, util, voice, voicePrivacy, jsonParser, maxHotLines);
    }
}
