/*
 * Shows LWUIT's drawing on Android as a full-screen SurfaceView and feeds it the device's input.
 * LWUIT draws through an AndroidGraphics wrapper into an offscreen RGB_565 bitmap. flushGraphics
 * then copies that bitmap onto the surface by locking a canvas, calling onDraw and posting the
 * result. Surface and window callbacks record visibility in a shared lock array;
 * showAndWaitUntilValid blocks on it before sizing the bitmap, and real changes become show or
 * hide notifications to the implementation. The surfaceHolder object is the monitor for the
 * bitmap, width and height. Keys are turned into LWUIT's negative internal codes or into
 * characters, and touches into pointer calls; both are dropped while there is no current form.
 */
package com.sun.lwuit.impl.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.quatelin.mdcclient.debug.RMLogger;
import com.sun.lwuit.Display;

public class AndroidView extends SurfaceView implements SurfaceHolder.Callback {

    // Internal key codes the Android keys are translated to
    private static final int KEY_FIRE = -23450;
    /**
     * All internal codes are negative, so they cannot clash with the non-negative Android key
     * codes passed through untranslated.
     */
    private static final int KEY_MENU = -23451;
    private static final int KEY_BACK = -23452;
    private static final int KEY_BACKSPACE = -23453;
    private static final int KEY_CLEAR = -23454;
    private static final int KEY_LEFT = -23456;
    private static final int KEY_RIGHT = -23457;
    private static final int KEY_UP = -23458;
    private static final int KEY_DOWN = -23459;

    private final KeyCharacterMap keyCharacterMap;

    // The double buffered bitmap, the canvas drawing into it and its size
    private Canvas canvas;
    private int width = 1;
    private int height = 1;
    /**
     * A 1x1 bitmap exists from construction so onDraw always has something to draw before
     * showAndWaitUntilValid sizes the real buffer.
     */
    private Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    /**
     * Gets its canvas only in initBitmaps; until then it is built with a null canvas.
     */
    private AndroidGraphics buffy = null;

    private AndroidImplementation implementation = null;
    /**
     * A one-element array that serves as both the visibility flag and the monitor that
     * showAndWaitUntilValid waits on and visibilityChangedTo notifies.
     */
    private final boolean[] visiblelock = new boolean[] {false};

    private final Rect bounds = new Rect();
    private FrameLayout layout;

    /**
     * True while the D-pad centre is held; arrow events during that time are ignored.
     */
    private boolean fireKeyDown = false;

    private final SurfaceHolder surfaceHolder;

    /**
     * Volatile so a change made by the surface callbacks is seen by any thread calling
     * flushGraphics.
     */
    private volatile boolean created = false;

    @Override
    public boolean isOpaque(){
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format,
                               int w,
                               int h){
        // While an edit is in progress the new size is only stored on the implementation, and the
        // buffer and Display are left unchanged.
        if (implementation.editInProgress()) {
            implementation.setLastSizeChangedWH(w, h);
        } else {
            handleSizeChange(w, h);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder){
        // Set before the visibility update so a thread woken by it finds flushGraphics enabled.
        created = true;
        visibilityChangedTo(true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder){
        created = false;
        visibilityChangedTo(false);
    }


    public AndroidView(FrameLayout layout, Activity activity, AndroidImplementation implementation) {
        super(activity);

        this.layout = layout;

        this.implementation = implementation;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                   ViewGroup.LayoutParams.MATCH_PARENT));
        // The view adds itself to the given layout at full size; showAndWaitUntilValid later makes
        // that layout the activity's content.
        layout.addView(this);

        // Focus in touch mode lets the view keep receiving key events.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setEnabled(true);
        setClickable(true);
        setLongClickable(false);

        setWillNotCacheDrawing(false);

        buffy = new AndroidGraphics(implementation, null);

        // Set up the key code translations
        keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);

        setScrollContainer(true);

        surfaceHolder = getHolder();
        // Registering here routes surface created, changed and destroyed events to this object.
        surfaceHolder.addCallback(this);
    }


    /**
     * Posts the content switch to the UI thread, then blocks the caller until a visibility report
     * arrives.
     */
    public void showAndWaitUntilValid(){
        RMLogger.getInstance().f(getClass(),"calling showAndWait on on UiThread");
        LWUITActivity.currentActivity.runOnUiThread(new Runnable(){
            public void run()
            {
                LWUITActivity.currentActivity.setContentView(layout);
                AndroidView.this.requestFocus();
            }
        });

        // wait for surface to be valid
        synchronized(visiblelock) {
            // The wait is skipped when the view is already visible. Any exception, including
            // interruption, just ends it.
            if(visiblelock[0] == false) {
                try {
                    visiblelock.wait();
                } catch (Exception ex) {
                }
            }
        }

        synchronized (surfaceHolder) {
            // Bitmap.createBitmap rejects zero sizes, so a view not yet laid out still gets a 1x1
            // buffer.
            width = Math.max(1, getWidth());
            height = Math.max(1, getHeight());

            initBitmaps(width, height);
        }
    }

    /**
     * Replaces the bitmap and canvas and points the graphics wrapper at the new canvas; callers
     * hold the surfaceHolder lock so onDraw never sees a half-swapped buffer.
     */
    private void initBitmaps(int w, int h){
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        canvas = new Canvas(bitmap);
        buffy.setCanvas(canvas);
    }

    /**
     * Both window visibility and surface life cycle report here. The flag is written and waiters
     * are notified on every call, but the implementation hears only of real flips.
     */
    private void visibilityChangedTo(final boolean visible_){
        boolean changed = false;
        synchronized(visiblelock) {
            // Example: a VISIBLE window report followed by surfaceCreated yields one showNotify,
            // because the second call finds the flag already true.
            changed = visible_ != visiblelock[0];
            visiblelock[0] = visible_;
            visiblelock.notify();
        }

        if(implementation.getCurrentForm() != null && changed){
            if(visible_){
                implementation.showNotifyPublic();
                // A repaint is requested after showing because the surface may have lost its
                // contents while hidden.
                implementation.getCurrentForm().repaint();
            }else{
                implementation.hideNotifyPublic();
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility){
        super.onWindowVisibilityChanged(visibility);
        visibilityChangedTo(visibility == View.VISIBLE);

    }

    @Override
    protected void onSizeChanged(int w_, int h_, int oldw, int oldh){
        super.onSizeChanged(w_, h_, oldw, oldh);
        if (implementation.editInProgress()) {
            implementation.setLastSizeChangedWH(w_, h_);
        } else {
        	handleSizeChange(w_, h_);
        }
    }

    public void handleSizeChange(int w_, int h_){
    	synchronized (surfaceHolder) {
	    	// The buffer only grows; for example, going from 480x800 to 480x700 keeps the 480x800
	    	// bitmap. Width and height always record the logical size.
	    	if(width < w_ || height < h_) {
	            initBitmaps(w_, h_);
	        }

            width = w_;
            height = h_;
    	}

        // ignore the size change if there is no current form
        if(implementation.getCurrentForm() == null) {
            return;
        }
        // The platform size is forwarded to LWUIT only when a form is showing.
        Display.getInstance().sizeChanged(w_, h_);
    }


    /**
     * Holds the buffer lock so the bitmap cannot be replaced mid-copy. A canvas with a non-empty
     * clip gets the whole bitmap at the origin; otherwise the bounds are limited to the view's
     * size and only that region is copied.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	synchronized (this.surfaceHolder) {
            if (canvas.getClipBounds(bounds)) {
                 canvas.drawBitmap(bitmap, 0, 0, null);
            } else {
                 bounds.intersect(0, 0, width, height);
                 canvas.drawBitmap(bitmap, bounds, bounds, null);
            }
        }
    }
    /**
     * Copies only the given dirty rectangle to the surface. It does nothing before surfaceCreated
     * or after surfaceDestroyed, and it calls onDraw directly, which is why the lint warning is
     * suppressed.
     */
    @SuppressLint("WrongCall")
	public void flushGraphics(Rect rect) {
    	if(!created){
			return;
		}
        Canvas c = null;
        try{
	        c = surfaceHolder.lockCanvas(rect);
	        if(c != null) {
	        	onDraw(c);
	        }
        } catch(Throwable t) {
        	Log.e("LWUIT", "paint problem.", t);
        } finally {
	    	// The canvas is posted in finally only if the lock succeeded, so a painting error
	    	// never leaves the surface locked; the error is logged, not rethrown.
	    	if(c != null) {
		        surfaceHolder.unlockCanvasAndPost(c);
		    }
    	}
    }

    @SuppressLint("WrongCall")
	public void flushGraphics() {
    	if(!created){
			return;
		}
        Canvas c = null;
        try{
	        c = surfaceHolder.lockCanvas();
	        if(c != null) {
	        	onDraw(c);
	        }
        } catch(Throwable t) {
        	Log.e("LWUIT", "paint problem.", t);
        } finally {
	    	if(c != null) {
		        surfaceHolder.unlockCanvasAndPost(c);
		    }
    	}
    }

    /**
     * Multi-key events are consumed and ignored.
     */
    @Override
    public boolean onKeyMultiple (int keyCode, int repeatCount, KeyEvent event) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        onKeyUpDown(true, keyCode, event);
        return true;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        onKeyUpDown(false, keyCode, event);
        return true;
    }

    /**
     * Maps only the navigation and editing keys; every other code is returned unchanged so
     * onKeyUpDown can turn it into a character.
     */
    private final int internalKeyCodeTranslate(int keyCode){
        final int retval;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                retval = KEY_BACK;
                break;
            case KeyEvent.KEYCODE_CLEAR:
                retval = KEY_CLEAR;
                break;
            case KeyEvent.KEYCODE_DEL:
                retval = KEY_BACKSPACE;
                break;
            case KeyEvent.KEYCODE_MENU:
                retval = KEY_MENU;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                retval = KEY_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                retval = KEY_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                retval = KEY_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                retval = KEY_RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                retval = KEY_FIRE;
                break;
            default:
                retval = keyCode;
        }
        return retval;
    }

    private final void onKeyUpDown(boolean down, int keyCode, KeyEvent event) {
        // Auto-repeat events are dropped, so holding a key gives one press and one release.
        if (event.getRepeatCount() > 0){
            return;
        }

        if(implementation.getCurrentForm() == null){
            return;
        }

        final int translatedKeyCode = internalKeyCodeTranslate(keyCode);

        // handle the holding of the dpad center by skipping the subsequent up and
        // downs that are performed when holding it
        if(translatedKeyCode == KEY_FIRE){
            fireKeyDown = down;
        }else if(translatedKeyCode == KEY_DOWN
                 || translatedKeyCode == KEY_UP
                 || translatedKeyCode == KEY_RIGHT
                 || translatedKeyCode == KEY_LEFT){
            if(fireKeyDown){
                return;
            }
        }

        switch(translatedKeyCode){
            // The symbol key is swallowed in both directions.
            case KeyEvent.KEYCODE_SYM:
                return;

            // If the soft keyboard is not showing, the back key falls through and is sent as
            // KEY_BACK.
            case KEY_BACK:
            	// when the virtual keyboard is shown the back key only hides it
            	if(implementation.isVirtualKeyboardShowing()){
            		implementation.clearVirtualKeyboard();
            		return;
            	}
            case KEY_UP:
            case KEY_RIGHT:
            case KEY_LEFT:
            case KEY_DOWN:
            case KEY_FIRE:
            case KEY_MENU:
            case KEY_BACKSPACE:
            case KEY_CLEAR:
                if(down){
                    Display.getInstance().keyPressed(translatedKeyCode);
                }else{
                    Display.getInstance().keyReleased(translatedKeyCode);
                }
                break;

            // modifier keys are swallowed
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                return;

            default:
                // other keys are sent as the character they produce
                if(down){
                    // The meta state is rebuilt from shift, alt and sym only; for example, shift
                    // with the A key maps to an uppercase character.
                    int metaState = 0;
                    if(event.isShiftPressed()){
                        metaState |= KeyEvent.META_SHIFT_ON;
                    }
                    if(event.isAltPressed()){
                        metaState |= KeyEvent.META_ALT_ON;
                    }
                    if(event.isSymPressed()){
                        metaState |= KeyEvent.META_SYM_ON;
                    }
                    int nextchar = keyCharacterMap.get(translatedKeyCode, metaState);
                    // Character keys send press and release together on key down; their key up
                    // produces nothing.
                    Display.getInstance().keyPressed(nextchar);
                    Display.getInstance().keyReleased(nextchar);
                }
            }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(implementation.getCurrentForm() == null) {
            return true;
        }
        // Only primary-pointer down, up and move are forwarded, with coordinates truncated to
        // whole pixels. Other actions, such as cancel or secondary pointers, fall through. True is
        // always returned so the view keeps getting the gesture.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            implementation.pointerPressed((int)event.getX(), (int)event.getY());
            break;
        case MotionEvent.ACTION_UP:
            implementation.pointerReleased((int)event.getX(), (int)event.getY());
            break;
        case MotionEvent.ACTION_MOVE:
            implementation.pointerDragged((int)event.getX(), (int)event.getY());
            break;
        }
        return true;
    }

    public AndroidGraphics getGraphics() {
        return buffy;
    }

    public int getViewHeight() {
        return height;
    }

    public int getViewWidth() {
        return width;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // TYPE_NULL asks the soft keyboard to send plain key events rather than composed text, so
        // typing reaches onKeyDown and onKeyUp.
        editorInfo.imeOptions |= EditorInfo.IME_ACTION_NONE;
        editorInfo.inputType = EditorInfo.TYPE_NULL;
        return new BaseInputConnection(this, false);
    }
    
    @Override
    public boolean onCheckIsTextEditor(){
        return true;
    }

}
