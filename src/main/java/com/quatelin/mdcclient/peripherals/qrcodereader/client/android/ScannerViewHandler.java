/*
 * Decodes camera preview frames into barcodes with ZXing and shows each hit in a dismissable
 * dialog. The constructor fixes the accepted formats on one MultiFormatReader. After that, decode
 * receives raw frames, builds a luminance bitmap and tries to read it. The isDecoding flag gates
 * the whole path. Frames that arrive while it is set are dropped. A miss clears it at once, and a
 * hit keeps it set until the result dialog is dismissed, so only one result is shown at a time.
 */
package com.quatelin.mdcclient.peripherals.qrcodereader.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.quatelin.mdcclient.R;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.ui.android.AndroidDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class ScannerViewHandler {
  private Result rawResult;
  private PlanarYUVLuminanceSource source;
  private BinaryBitmap bitmap;
  private MultiFormatReader multiFormatReader;
  private final Map<DecodeHintType,Object> hints;
  private Collection<BarcodeFormat> decodeFormats;
  private boolean isDecoding;
  private Activity mActivity;
  private View mView;
  private Dialog mDialog;
  public ScannerViewHandler(Activity activity){
    mActivity = activity;
    multiFormatReader = new MultiFormatReader();
    hints = new EnumMap<DecodeHintType,Object>(DecodeHintType.class);
    if (decodeFormats == null || decodeFormats.isEmpty()) {
      decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
      // Union of the format groups from DecodeFormatManager; the EnumSet keeps a single copy of
      // any format listed in more than one group.
      decodeFormats.addAll(DecodeFormatManager.PRODUCT_FORMATS);
      decodeFormats.addAll(DecodeFormatManager.INDUSTRIAL_FORMATS);
      decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
      decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
      decodeFormats.addAll(DecodeFormatManager.AZTEC_FORMATS);
      decodeFormats.addAll(DecodeFormatManager.PDF417_FORMATS);
    }
    
    // Hints are set once here, so decodeWithState reuses them on every frame instead of receiving
    // them per call.
    hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
    multiFormatReader.setHints(hints);
  }
  //callback handler from the camera preview
  public void decode(byte[] data, int width, int height) {
    if(!isDecoding){
      isDecoding = true;
      long start = System.currentTimeMillis();
      // Uses the whole frame as the crop rectangle and reads luminance from its first width*height
      // bytes, without mirroring.
      source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
          width, height, false);
      if (source != null){
        bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
          rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException re) {
          // continue
        } finally {
          // Reset after every attempt, hit or miss, so reader state from this frame does not carry
          // into the next.
          multiFormatReader.reset();
        }
      }
      
      // On a miss rawResult is null here, since every earlier exit path cleared it before this
      // call.
      if(rawResult != null){
        long end = System.currentTimeMillis();
        Log.d("ScannerViewHandler", "Found barcode in " + (end - start) + " ms");
        RMLogger.getInstance().f(this, "calling on on UiThread");
        // Dialog work must run on the UI thread, while decode is called from worker threads
        // started by PreviewCallback.
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mDialog = new Dialog(mActivity, R.style.CustomDialog);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mView = AndroidDialog.getStandardDialogView(rawResult.getBarcodeFormat().toString(), rawResult.getText());
            mDialog.setContentView(mView);
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(true);
            ((Button) mView.findViewById(R.id.button1)).setText("Dismiss");
            mView.findViewById(R.id.button1).setVisibility(View.VISIBLE);
            ((Button) mView.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                mDialog.cancel();
              }
            });
            mDialog.show();
            // Clearing these fields re-enables decode; the button's cancel, back and a touch
            // outside all end in this dismiss.
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                isDecoding = false;
                mDialog = null;
                rawResult = null;
                source = null;
                bitmap = null;
              }
            });
          }
        });
      } else {
        // No barcode: release the frame objects and accept the next frame right away.
        isDecoding = false;
        rawResult = null;
        source = null;
        bitmap = null;
      }
    }
  }

  
}
