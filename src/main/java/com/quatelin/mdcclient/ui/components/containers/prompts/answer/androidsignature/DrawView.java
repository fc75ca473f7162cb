/*
 * Captures a finger-drawn signature and saves it as two PNG files. Touch events add points to the
 * current stroke, and each finger lift moves that stroke into the list of finished strokes. onDraw
 * replays every stroke as a path onto both the screen and an off-screen white bitmap sized to the
 * display target. If the launching intent names a previous full-size signature file, that image is
 * drawn first. getSignature and getSignatureFull write the off-screen bitmap once per drawing,
 * scaled to the image target size and at full size, and return the file paths.
 */
package com.quatelin.mdcclient.ui.components.containers.prompts.answer.androidsignature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.debug.RMLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DrawView extends View {
	
		/**
		 * Points of the stroke in progress; handed to totalPoints and replaced by a new list when
		 * the finger lifts.
		 */
		List<Point> points = new ArrayList<Point>(1000);
		/**
		 * Finished strokes, each a list of points in touch order.
		 */
		List<List<Point>> totalPoints = new ArrayList<List<Point>>(20);
		Paint paint = new Paint();
		private static final float STROKE_WIDTH = 3;
		Matrix identityMatrix = new Matrix();
		Path pathToDraw = new Path();
		private boolean isFirstPoint = false;
		/**
		 * Set by the first touch after a redraw and cleared once onDraw has replayed the strokes;
		 * while false, onDraw only copies canvasBitmap to the screen.
		 */
		private boolean captureAreaChanged = false;
		private String compressedImage = "";
		private String fullImage = "";
		/**
		 * True once files exist for the current drawing; onDraw resets it whenever it replays
		 * strokes, so the next getter call writes new files.
		 */
		private boolean prepared = false;
		Bitmap signatureBitmap;
		private Canvas drawCanvas;
		/**
		 * Off-screen copy of everything drawn, and the source of both saved PNGs.
		 */
		private Bitmap canvasBitmap;
		private Config config = Config.ARGB_8888;
		Draw context;
		private int imageTargetWidth;
		private int imageTargetHeight;
		private int displayTargetWidth;
		private int displayTargetHeight;

		public DrawView(Context context, int imageTargetWidth, int imageTargetHeight, int displayTargetWidth, int displayTargetHeight) {
			super(context);
			this.imageTargetWidth = imageTargetWidth;
			this.imageTargetHeight = imageTargetHeight;
			// The context must be a Draw activity; any other Context throws ClassCastException
			// here.
			this.context = (Draw)context;
			setFocusable(true); 
			setFocusableInTouchMode(true);
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(STROKE_WIDTH);
			paint.setColor(Color.BLACK);
			
			// If decoding the previous file fails, BitmapFactory returns null and the view behaves
			// as if no previous signature existed.
			if(this.context.getIntent().hasExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer.previousSignatureFull")){
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
					RMLogger.getInstance().log(this, "A previous signature exists, opening it.", RMLogger.DEBUG_CAT_INFO);
				}
				String stringOfFile = this.context.getIntent().getStringExtra("com.quatelin.mdcclient.ui.components.containers.prompts.answer.SignatureAnswer.previousSignatureFull");
				signatureBitmap = BitmapFactory.decodeFile(stringOfFile);
			} else {
				if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
					RMLogger.getInstance().log(this, "A previous signature does not exist.", RMLogger.DEBUG_CAT_INFO);
				}
			}
			this.displayTargetHeight = displayTargetHeight;
			this.displayTargetWidth = displayTargetWidth;
			this.setDrawingCacheEnabled(true);
			// Sized to the display target rather than the view's measured size; erased to white so
			// untouched areas save as white.
			canvasBitmap = Bitmap.createBitmap(displayTargetWidth, displayTargetHeight, config);
			canvasBitmap.eraseColor(Color.WHITE);
			drawCanvas = new Canvas(canvasBitmap);
		}
	    /**
	     * Draws the previous signature and the captured strokes onto the view and the backing bitmap.
	     */
		@Override
		public void onDraw(Canvas canvas) {
			// The previous signature is drawn unscaled at the top-left on every frame, into both
			// targets, so new strokes land on top of it.
			if(signatureBitmap != null){
				canvas.drawBitmap(signatureBitmap, identityMatrix, paint);
				drawCanvas.drawBitmap(signatureBitmap, identityMatrix, paint);
			}
			if(captureAreaChanged){
				prepared=false;
				// Each finished stroke is rebuilt from scratch: moveTo for its first point, lineTo
				// for every later one.
				for (List<Point> pointList : totalPoints){
					isFirstPoint = true;
					pathToDraw.reset();
					for (Point point : pointList) {
						if (isFirstPoint) {
							isFirstPoint=false;
							pathToDraw.moveTo(point.x, point.y);	
						}
						else{
							pathToDraw.lineTo(point.x, point.y);
						}
					}
					drawCanvas.drawPath(pathToDraw, paint);
					canvas.drawPath(pathToDraw, paint);
				}
		 		// The in-progress stroke is drawn last, in the same way, so it appears on screen
		 		// before the finger lifts.
		 		pathToDraw.reset();
		 		isFirstPoint = true;
				for (Point point : points) {
					if (isFirstPoint) {
						isFirstPoint=false;
						pathToDraw.moveTo(point.x, point.y);	
					}
					else{
						pathToDraw.lineTo(point.x, point.y);
					}
				}
				drawCanvas.drawPath(pathToDraw, paint);
				canvas.drawPath(pathToDraw, paint);
				captureAreaChanged=false;
			} else {
				// canvasBitmap already holds the replayed strokes and the previous image, so
				// copying it is enough when nothing new was touched.
				canvas.drawBitmap(canvasBitmap, identityMatrix, paint);
			}
		}

	    /**
	     * On Touch event, save all the points where the touch input go.
	     */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Because onDraw clears the flag, enableSubmit runs on the first touch after each
			// redraw, not only once.
			if(!captureAreaChanged){
				captureAreaChanged=true;
				context.enableSubmit();
			}
			// Any action other than ACTION_UP, including down and move, adds a point taken from
			// the highest-index pointer, then requests a redraw.
			if(event.getAction() != MotionEvent.ACTION_UP) {
				Point point = new Point();
				point.x = event.getX(event.getPointerCount()-1);
				point.y = event.getY(event.getPointerCount()-1);
				points.add(point);
				invalidate();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// The list itself is stored and replaced, not cleared, so the finished stroke
				// keeps its points.
				totalPoints.add(points);
				points = new ArrayList<Point>();
			}
			return true;
		}

		/**
		 * Returns an empty string until one preparation has succeeded.
		 */
		public String getSignature() {
			prepareSignatureFiles();
			return compressedImage;
		}
		
		public String getSignatureFull() {
			prepareSignatureFiles();
			return fullImage;
		}
		
		/**
		 * -1 as an int pixel is 0xFFFFFFFF, opaque white, so this returns true for a bitmap with
		 * no marks; a zero-sized bitmap also returns true.
		 */
		public boolean isEverythingNegativeOne (Bitmap bmp){
			boolean everything = true;
			for (int i = 0; i < bmp.getHeight(); i++){
				for (int j = 0; j < bmp.getWidth(); j++){
					if (bmp.getPixel(j, i) != -1) {
						everything = false;
						break;
					}
				}
			}
			return everything;
		}
		
		private void prepareSignatureFiles() {
			
			// Nothing is written when the view is empty or files for this drawing already exist;
			// the getters then return the earlier paths or empty strings.
			if(!isEmpty() && prepared == false){
				try {
				   	// Works on a copy, so compressing does not touch the live backing bitmap.
				   	Bitmap bmp = canvasBitmap.copy(config, true);
				   	// Scaled without filtering and without keeping the aspect ratio; for example,
				   	// a 600x300 display target and a 300x150 image target halve each side.
				   	Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, imageTargetWidth, imageTargetHeight, false);
					File scaledPngImageFile;
					File fullPngImageFile;
					String logDir = null;
										
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			            System.out.println("log files are stored in the external storage");

			            logDir = MainAnchorPoint.getExternalLogDir();

			            if(!(new File(logDir)).exists()) {
			                System.out.println("creating directory as it doesn't exist");
			                (new File(logDir)).mkdir();
			            }
			        } else {
			            System.out.println("log files are stored in the local files directory");

			            logDir = "" + RMMobile.getInstance().getAndroidActivity().getApplicationContext().getFilesDir();
			        }
					
					// Time-stamped names give each preparation new files; the two calls may read
					// different milliseconds.
					scaledPngImageFile = new File(logDir, "tempSignature-" + Calendar.getInstance().getTimeInMillis() + ".png");
					fullPngImageFile = new File(logDir, "tempSignatureFull-" + Calendar.getInstance().getTimeInMillis() + ".png");
					
					if(scaledPngImageFile.exists()){
						scaledPngImageFile.delete();
						scaledPngImageFile.createNewFile();
					} else {
						scaledPngImageFile.createNewFile();
					}
					if(fullPngImageFile.exists()){
						fullPngImageFile.delete();
						fullPngImageFile.createNewFile();
					} else {
						fullPngImageFile.createNewFile();
					}
					// Each stream is closed in finally even if compress throws.
					FileOutputStream scaledOut = new FileOutputStream(scaledPngImageFile);
					try {
						scaledBmp.compress(CompressFormat.PNG, 100, scaledOut);
					} finally {
						scaledOut.close();
					}
					FileOutputStream fullOut = new FileOutputStream(fullPngImageFile);
					try {
						bmp.compress(CompressFormat.PNG, 100, fullOut);
					} finally {
						fullOut.close();
					}
					// Paths and prepared are set only after both writes succeed; on an exception
					// they keep their earlier values.
					compressedImage = scaledPngImageFile.getPath();
					fullImage = fullPngImageFile.getPath();
					prepared = true;
				} catch (FileNotFoundException e) {
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
						RMLogger.getInstance().log(this, "File not found exception while attempting to write the png during signature saving.", RMLogger.DEBUG_CAT_ERROR);
					}
				} catch (IOException e) {
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
						RMLogger.getInstance().log(this, "IO Exception while creating the new file that will store our signature png", RMLogger.DEBUG_CAT_ERROR);
					}
				}
			}
			// The drawing cache is torn down on every call, even when nothing was written.
			this.destroyDrawingCache();
			this.setDrawingCacheEnabled(false);
		}
		
		public void setSignature() {}

		/**
		 * Counts the stroke in progress, finished strokes and any previous image.
		 */
		public boolean isEmpty() {
			if(points.size() == 0 && totalPoints.size() == 0 && signatureBitmap == null){
				return true;
			}
			return false;
		}
		
		public void clear()
		{
			points.clear();
			totalPoints.clear();
		    // A new white bitmap and canvas replace the old ones, and the previous signature is
		    // dropped so onDraw stops painting it.
		    canvasBitmap = Bitmap.createBitmap(displayTargetWidth, displayTargetHeight, config);
		    canvasBitmap.eraseColor(Color.WHITE);
		    drawCanvas = new Canvas(canvasBitmap);
			if(signatureBitmap != null){
				signatureBitmap = null;
			}
			invalidate();
		}
}
