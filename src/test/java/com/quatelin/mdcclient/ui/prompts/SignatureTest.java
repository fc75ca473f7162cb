package com.quatelin.mdcclient.ui.prompts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.start.LwuitRunner;
import com.quatelin.mdcclient.start.Session;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature.Draw;
import com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature.DrawView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * J22 from the start: the signature answer of custom tab 2 opens the signature screen (Draw); a
 * stroke drawn there and OK come back into the answer as Android delivers the result.
 */
@RunWith(LwuitRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest
{
    @Test
    public void drawnSignatureComesBackIntoTheAnswer() throws Exception
    {
        Session s = Session.online("T1");
        s.server.sendFromData("prompts-sign");
        s.host.waitUntil(() -> MainAnchorPoint.getAnchor().getConfigData().getPromptsList() != null, 7000);
        s.login("830", "8383", "1000", "V1");
        assertTrue(s.host.waitFor("Manifest", 10000));
        assertTrue(s.host.texts().toString(), s.host.tap("Sign"));
        assertTrue(s.host.texts().toString(), s.host.waitFor("Customer sign", 3000));

        assertTrue(s.host.tap("Signature"));
        ShadowActivity.IntentForResult started = shadowOf(s.host.activity).getNextStartedActivityForResult();
        assertEquals(Draw.class.getName(), started.intent.getComponent().getClassName());

        // the signature screen: one stroke, then OK
        Draw draw = Robolectric.buildActivity(Draw.class, started.intent).setup().get();
        DrawView view = find(draw.getWindow().getDecorView());
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 90, 50, 0));
        draw.findViewById(2003).performClick();
        assertTrue(draw.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());

        shadowOf(s.host.activity).receiveResult(started.intent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
        s.host.idle(300);
        assertEquals("Signature captured", UIController.getInstance().getPromptPaneFromHistory(4)
                .getPromptHierarchy().getAllPrompts().get(0).getAnswer().getValue());
    }

    private static DrawView find(View v)
    {
        if (v instanceof DrawView)
        {
            return (DrawView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            DrawView d = find(((ViewGroup) v).getChildAt(i));
            if (d != null)
            {
                return d;
            }
        }
        return null;
    }
}
