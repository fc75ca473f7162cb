/*
 * Runs a signature pad that returns its outcome to the launching activity through setResult.
 * onCreate reads the requested image height from the launching intent and sets the shared static
 * output size. It then sizes the drawing surface from the screen's dpi, capped at 80% of the
 * display, builds Clear, Cancel and OK buttons, and picks up the paths of any earlier signature.
 * onClick then settles the outcome. Clear wipes the pad. OK deletes the earlier files and returns
 * either "not supplied" or the two strings from DrawView, which SignatureAnswer opens as files.
 * Cancel hands back the earlier paths if there were any.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quatelin.mdcclient.debug.RMLogger;
import com.sun.lwuit.Display;

import java.io.File;

/**
 * Activity that captures a signature for the mdc.
 */
@SuppressWarnings("deprecation")
public class Draw extends Activity implements View.OnClickListener
{
    /**
     * Width-to-height ratio of 4:1, used both for the saved image size and when a clamped surface
     * has one side recomputed.
     */
    private static final float TARGET_IMAGE_ASPECT_RATIO = 4.0f;
    
    /**
     * Physical surface size, itself 4:1, turned into pixels with the per-axis dpi in onCreate.
     */
    private static final float WIDTH_IN_INCHES = 7.0f;
    private static final float HEIGHT_IN_INCHES = 1.75f;
    
    /**
     * Static and shared by every Draw instance; every branch of the height check in onCreate
     * overwrites both before DrawView reads them.
     */
    private static float TARGET_IMAGE_WIDTH = 600;
    private static float TARGET_IMAGE_HEIGHT = 150;
    
    /**
     * Null unless the caller passed the matching extra; used to answer a Cancel and deleted on OK.
     */
    private String previousSignature = null;
    private String previousSignatureFull = null;
    
    DrawView drawView;
    
    Button submit;
    Button clear;
    Button cancel;
    
    @Override
    @SuppressLint("ResourceType")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Screen size in pixels as reported by LWUIT, the base for the 80% caps below.
        int totalWidth = Display.getInstance().getDisplayWidth();
        int totalHeight = Display.getInstance().getDisplayHeight();
        
        // Don't allow to cover the entire screen so that we can use the back key to move between questions,
        // and let's not let the user go outside of the div that the question is told to reside in.
        int maximumHeight = (int)((double)totalHeight * 0.80);
        // For example, an 800 x 480 screen gives caps of 640 x 384.
        int maximumWidth = (int)((double)totalWidth * 0.80);
        
        // Inches for the display and some pixel sizes. But this doesn't account for ldpi, mdpi, hdpi, etc. that really should be done.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float xPixelsPerInch = displayMetrics.xdpi;
        float yPixelsPerInch = displayMetrics.ydpi;
                
        // The size in inches times the dpi of each axis. At 160 dpi this gives 1120 x 280 pixels.
        int targetDisplayWidth = (int)(WIDTH_IN_INCHES * xPixelsPerInch);
        // At 240 dpi this gives 1680 x 420 pixels.
        int targetDisplayHeight = (int)(HEIGHT_IN_INCHES * yPixelsPerInch);
        
        int passedInHeight = 0;
        if(this.getIntent().hasExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer.signatureHeight"))
        {
            // Reached only when the extra exists; the 50 is returned only if the stored value is
            // not an int.
            passedInHeight = this.getIntent().getIntExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer.signatureHeight", 50);
        } // if the passed in height is set
        
        // SignatureAnswer sends -1 for "*", -2 when no height was given, or the parsed pixel
        // height. For example, 100 gives a 400 x 100 image. A missing extra leaves 0, which takes
        // the last branch.
        if(passedInHeight == -1)
        {
            // Use the target display size for the image.
            TARGET_IMAGE_HEIGHT = targetDisplayHeight;
            TARGET_IMAGE_WIDTH = targetDisplayWidth;
        }
        else if(passedInHeight == -2)
        {
            TARGET_IMAGE_HEIGHT = 50;
            TARGET_IMAGE_WIDTH = TARGET_IMAGE_HEIGHT * TARGET_IMAGE_ASPECT_RATIO;
        }
        else
        {
            TARGET_IMAGE_HEIGHT = passedInHeight;
            TARGET_IMAGE_WIDTH = TARGET_IMAGE_HEIGHT * TARGET_IMAGE_ASPECT_RATIO;
        } // else
        
        // This will keep the surface at the proper aspect ratio, regardless of the result being scaled to something smaller.
        if(targetDisplayHeight > maximumHeight)
        {
            // Clamping the height restores the 4:1 ratio even if xdpi and ydpi differ; an
            // unclamped surface keeps the raw per-axis sizes.
            targetDisplayHeight = maximumHeight;
            targetDisplayWidth = (int)(targetDisplayHeight * TARGET_IMAGE_ASPECT_RATIO);
        } // if
        if(targetDisplayWidth > maximumWidth)
        {
            targetDisplayWidth = maximumWidth;
            // For example, 1680 x 420 on a 1280-wide screen: 420 is under a 640 cap, but 1680
            // exceeds 1024, so the surface becomes 1024 x 256.
            targetDisplayHeight = (int)((float)targetDisplayWidth / TARGET_IMAGE_ASPECT_RATIO);
        } // if
        
        // Window features must be requested before setContentView, which runs further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        
        // Will be within the aspect ratio. Just scale to a smaller signature if the screen is too narrow.
        LinearLayout.LayoutParams drawingParams = new LinearLayout.LayoutParams(targetDisplayWidth, targetDisplayHeight);
        
        linearLayout.setLayoutParams(drawingParams);
        
        // DrawView gets the saved image size first and the on-screen surface size second.
        drawView = new DrawView(this, (int)TARGET_IMAGE_WIDTH, (int)TARGET_IMAGE_HEIGHT, targetDisplayWidth, targetDisplayHeight);
        
        drawView.setBackgroundColor(Color.WHITE);
        linearLayout.addView(drawView, drawingParams);
        
        LinearLayout.LayoutParams buttonPanelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                         LinearLayout.LayoutParams.WRAP_CONTENT);
        // This one params object, with 5-pixel margins, is shared by both button side panels,
        // Clear, and Cancel's setLayoutParams call.
        params.bottomMargin += 5;
        params.topMargin += 5;
        params.leftMargin += 5;
        params.rightMargin += 5;
        
        // This is the left side.
        LinearLayout buttonLayoutLeftSide = new LinearLayout(this);
        buttonLayoutLeftSide.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayoutLeftSide.setLayoutParams(params);
        
        // This is the right side.
        RelativeLayout buttonLayoutRightSide = new RelativeLayout(this);
        buttonLayoutRightSide.setLayoutParams(params);
        
        cancel = new Button(this);
        cancel.setText("Cancel");
        clear = new Button(this);
        clear.setText("Clear");
        submit = new Button(this);
        submit.setText("OK");

        clear.setLayoutParams(params);
        // The ids 2001 to 2003 let the RelativeLayout rules below refer to OK by id.
        clear.setId(2002);
        // Clear and OK start disabled; they turn on through enableSubmit, a Clear click, or an
        // earlier signature.
        clear.setEnabled(false);
        clear.setOnClickListener(this);
        clear.setTextSize(24);
        buttonLayoutLeftSide.addView(clear, params);
        
        RelativeLayout.LayoutParams paramsRelativeSubmit = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																							 LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// OK sits at the right edge of the right-hand panel, and Cancel is positioned against it.
		paramsRelativeSubmit.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		paramsRelativeSubmit.bottomMargin += 5;
        paramsRelativeSubmit.topMargin += 5;
        paramsRelativeSubmit.leftMargin += 5;
        paramsRelativeSubmit.rightMargin += 5;
		submit.setLayoutParams(paramsRelativeSubmit);
        
        submit.setId(2003);
        submit.setEnabled(false);
        submit.setOnClickListener(this);
        submit.setTextSize(24);
        buttonLayoutRightSide.addView(submit, paramsRelativeSubmit);
        
        RelativeLayout.LayoutParams paramsRelativeCancel = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																							 LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Cancel sits just left of OK with the bottoms aligned; this rule needs OK's id set first.
		paramsRelativeCancel.addRule(RelativeLayout.ALIGN_BOTTOM, 2003);
		paramsRelativeCancel.addRule(RelativeLayout.LEFT_OF, 2003);

		paramsRelativeCancel.topMargin += 5;
        paramsRelativeCancel.leftMargin += 5;
        paramsRelativeCancel.rightMargin += 5;
        // The addView call below passes paramsRelativeCancel, which replaces these params.
        cancel.setLayoutParams(params);
		
		cancel.setId(2001);
		
		cancel.setOnClickListener(this);
		cancel.setTextSize(24);
		buttonLayoutRightSide.addView(cancel, paramsRelativeCancel);
        
        // The left and right panels with buttons take half the width each.
        LinearLayout.LayoutParams paramsOuterButtonArea = new LinearLayout.LayoutParams(targetDisplayWidth / 2,
                                                                                        LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout buttonPanel = new LinearLayout(this);
        buttonPanel.setOrientation(LinearLayout.HORIZONTAL);
        
        buttonPanel.addView(buttonLayoutLeftSide, paramsOuterButtonArea);
        buttonPanel.addView(buttonLayoutRightSide, paramsOuterButtonArea);
        
        linearLayout.addView(buttonPanel, buttonPanelParams);
        
        setContentView(linearLayout);
        
        // With an earlier signature, Clear is on and OK is off, so the user must clear before
        // submitting new strokes; Cancel returns the earlier one.
        if(this.getIntent().hasExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer.previousSignature"))
        {
            previousSignature = this.getIntent().getStringExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer.previousSignature");
            
            clear.setEnabled(true);
            submit.setEnabled(false);
        } // if
        
        if(this.getIntent().hasExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer.previousSignatureFull"))
        {
            previousSignatureFull = this.getIntent().getStringExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer.previousSignatureFull");
            System.out.println(previousSignatureFull);
            clear.setEnabled(true);
            submit.setEnabled(false);
        } // if
        
        // Each button gets a fifth of the surface width, for example 204 pixels on a 1024-wide
        // surface.
        int largestButtonWidth = targetDisplayWidth / 5;
        submit.setWidth(largestButtonWidth);
        submit.setMinimumWidth(largestButtonWidth);
        clear.setWidth(largestButtonWidth);
        clear.setMinimumWidth(largestButtonWidth);
        cancel.setWidth(largestButtonWidth);
        cancel.setMinimumWidth(largestButtonWidth);
		
        // Nothing is laid out yet in onCreate (every height is 0): the buttons are measured for theirs.
        cancel.measure(0, 0);
        clear.measure(0, 0);
        submit.measure(0, 0);
        // All three buttons take the tallest measured height so they line up.
        int largetButtonHeight = Math.max(Math.max(cancel.getMeasuredHeight(), clear.getMeasuredHeight()), submit.getMeasuredHeight());
        submit.setHeight(largetButtonHeight);
        submit.setMinimumHeight(largetButtonHeight);
        clear.setHeight(largetButtonHeight);
        clear.setMinimumHeight(largetButtonHeight);
        cancel.setHeight(largetButtonHeight);
        cancel.setMinimumHeight(largetButtonHeight);
    } // onCreate
    
    /**
     * Turns on OK and Clear together.
     */
    public void enableSubmit()
    {
        submit.setEnabled(true);
        clear.setEnabled(true);
    } // enableSubmit  
    
    @Override
    public void onClick(View view)
    {
        // After Clear, OK is enabled even on an empty pad, so submitting then returns "not
        // supplied".
        if(view.equals(clear))
        {
            drawView.clear();
            submit.setEnabled(true);
            clear.setEnabled(false);
        } // if
        else
        {
			Intent resultIntent = new Intent();
			
            if(view.equals(submit))
            {
                // Earlier files are deleted before the check below, so OK on an empty pad drops
                // the earlier signature too.
                deletePreviousSignatures();
				// Save
                if (drawView.isEmpty())
                {
                    if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
                    {
                        RMLogger.getInstance().log(this, "Nothing drawn, so no signature", RMLogger.DEBUG_CAT_FLOW);
                    }
                    resultIntent.putExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature.draw.signatureSupplied", false);
                }
                else
                {
                    if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
                    {
                        RMLogger.getInstance().log(this, "Signature supplied.", RMLogger.DEBUG_CAT_FLOW);
                    }
                    String compressedSignature = drawView.getSignature();
                    String fullSignature = drawView.getSignatureFull();
                    
                    // Runs only after both signature strings have been taken from the view.
                    drawView.destroyDrawingCache();
                    
                    resultIntent.putExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature.draw.signatureSupplied", true);
                    // These keys match the names SignatureAnswer builds from its package-name
                    // prefix.
                    resultIntent.putExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature.draw.signature", compressedSignature);
                    resultIntent.putExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature.draw.signatureFull", fullSignature);
				} // else
              
                setResult(Activity.RESULT_OK, resultIntent);
            }
            else
            {
                // previousSignatureFull can still be null here if only the small path was passed
                // in.
                if(previousSignature != null)
                {
                    // If they clicked cancel, they still may have had a previous signature that we should return.
                    resultIntent.putExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature.draw.signatureSupplied", true);
                    resultIntent.putExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature.draw.signature", previousSignature);
                    resultIntent.putExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature.draw.signatureFull", previousSignatureFull);
                } // if
                else
                {
                    resultIntent.putExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature.draw.signatureSupplied", false);
                } // else
                
                // SignatureAnswer.receive does not check the result code, so a cancelled result
                // with an earlier signature still counts as signed.
                setResult(Activity.RESULT_CANCELED, resultIntent);
            } // else
			
            // Closing the activity delivers the result to the caller, which matches it against the
            // request code it registered.
            finish();
        } // else
    } // onClick
    
    private void deletePreviousSignatures()
    {
		// The boolean results of delete are ignored, so a file that cannot be removed is left
		// behind.
		if (previousSignature != null) {
			File prevSmall = new File(previousSignature);
			prevSmall.delete();
		}
		if (previousSignatureFull != null) {
			File prevLarge = new File(previousSignatureFull);
			prevLarge.delete();
		}
    } // deletePreviousSignatures
    
} // Draw
