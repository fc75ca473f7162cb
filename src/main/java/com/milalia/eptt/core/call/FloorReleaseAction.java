/*
 * Queued event that gives up the floor on a started call; unlike the answer, end and request
 * actions, it leaves the history entry's missed flag alone.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue.QueuedEvent;
import com.milalia.eptt.core.platform.Voice;

final class FloorReleaseAction extends QueuedEvent
{
    private CallImpl controller;

    FloorReleaseAction(CallImpl controller) {
        this.controller = controller;
    }

    @Override
    public final void process() {
        if (!this.controller.callStarted) {
            this.controller.callManagerObserver.error(this.controller.index, ErrorCode.CALL_INVALID, "FloorRelease");
        } else {
            // Recording is stopped first, and only when the voice mode for this call index is
            // RECORD, before the floor is released.
            if (this.controller.voice.getMode(this.controller.index) == Voice.Mode.RECORD) {
                this.controller.voice.stopVoiceRecord(this.controller.index);
            }
            this.controller.floorControl.releaseFloor();
        }
    }
} // FloorReleaseAction
