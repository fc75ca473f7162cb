/*
 * Queued event that answers a call when the queue processes it. A call that has not started is
 * reported as CALL_INVALID; otherwise the history entry's missed flag is cleared and floor control
 * answers, with ANSWER_CALL_FAILURE reported if that returns false.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue.QueuedEvent;

final class AnswerCallAction extends QueuedEvent
{
    private CallImpl controller;
    
    AnswerCallAction(CallImpl controller) {
        this.controller = controller;
    }
    
    @Override
    public final void process() {
        if (!this.controller.callStarted) {
            this.controller.callManagerObserver.error(this.controller.index, ErrorCode.CALL_INVALID, "AnswerCall");
            return;
        }
        if (this.controller.callHistEntry != null) {
            this.controller.callHistEntry.missed = false;
        }
        if (!this.controller.floorControl.answer()) {
            this.controller.callManagerObserver.error(this.controller.index, ErrorCode.ANSWER_CALL_FAILURE, null);
        }
    }
} // AnswerCallAction
