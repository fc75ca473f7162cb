/*
 * Tracks USB devices for the app and opens camera-class devices for the barcode scanner. A lazily
 * created singleton, bound to the current LWUIT activity, registers one broadcast receiver for its
 * own permission action plus attach and detach events. A device reaches onConnect in one of two
 * ways. requestPermissionAndOpen calls it directly when permission is already held; otherwise the
 * permission broadcast calls it after the user grants access. onConnect opens the device and, if
 * it passes the camera class test, hands the connection to QRScanViewHandler. Detach removes the
 * scanner's views when an external camera surface exists.
 */
package com.quatelin.mdcclient.peripherals.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbConstants;
import android.util.Log;
import android.widget.Toast;

import com.quatelin.mdcclient.peripherals.qrcodereader.QRScanViewHandler;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UsbMonitor{
  private static UsbMonitor INSTANCE;
  private Activity mActivity;
  private UsbDeviceConnection mConnection;
  private UsbManager mUsbManager;
  private PendingIntent mPermissionIntent;
  private ExternalCameraSurface mExternalCameraSurface;
  /**
   * Suffixing the instance hash makes the action string specific to this instance, so the receiver
   * matches only replies to its own permission requests.
   */
  private final String ACTION_USB_PERMISSION = "com.quatelin.USB_PERMISSION." + hashCode();
  public final Object lock = new Object();
  
  private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Log.e("QRScanViewHandler", "Intent Action: " + intent.getAction() );
      if (ACTION_USB_PERMISSION.equals(action)) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // A denied reply calls onCancel, which does nothing; a granted reply without a device is
        // ignored.
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
          if(device != null){
            onConnect(device);
          }
        } 
        else {
          onCancel(device);
        }
      } 
      else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Attach only shows a toast; the device is not opened until requestPermissionAndOpen is
        // called.
        onAttach(device);
      }
      else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if(device != null){
          onDettach(device);
        }
      }
        
    }
  };

  private UsbMonitor(){
    Log.e("UsbMonitor", "created instance");
    mActivity = LWUITActivity.currentActivity;
    mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
    // Requests made with this PendingIntent are answered as an ACTION_USB_PERMISSION broadcast,
    // handled by mUsbReceiver.
    mPermissionIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(
        ACTION_USB_PERMISSION), 0);
    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    mActivity.registerReceiver(mUsbReceiver, filter);
    HashMap<String, UsbDevice> hm = mUsbManager.getDeviceList();
    Iterator<String> device = hm.keySet().iterator();
    String tempDevice;
    // Logs each attached device's name and vendor id; nothing is stored.
    while(device.hasNext()){
      tempDevice = device.next();
      Log.e("QRScanViewHandler", "String: " + tempDevice
                          + " device vendor id " + hm.get(tempDevice).getVendorId());
    }
  }
  
  public static UsbMonitor getInstance(){
    if(INSTANCE == null){
      INSTANCE = new UsbMonitor();
    }
    return INSTANCE;
  }
  
  /**
   * Returns false when a permission request was sent, and onConnect then runs later from the
   * broadcast; true means onConnect already ran.
   */
  public synchronized boolean requestPermissionAndOpen(UsbDevice device){
    if(mPermissionIntent != null && device != null && !mUsbManager.hasPermission(device)){
      //try to open device
      mUsbManager.requestPermission(device, mPermissionIntent);
      return false;
    }
    //we have permission use the device
    onConnect(device);
    return true;
  }
  
  public ArrayList<UsbDevice> getUVCDevices(){
    HashMap<String, UsbDevice> temp = mUsbManager.getDeviceList();
    ArrayList<UsbDevice> UVCDevices = new ArrayList<UsbDevice>();
    Iterator<String> deviceNames = temp.keySet().iterator();
    String tempStr;
    UsbDevice tempDevice;
    while(deviceNames.hasNext()){
      tempStr = deviceNames.next();
      if(temp.get(tempStr) instanceof UsbDevice){
        tempDevice = temp.get(tempStr);
        // Keeps devices of the miscellaneous device class with subclass 2; onConnect applies the
        // same test before creating a camera surface.
        if((tempDevice.getDeviceSubclass() == 2) &&
            (tempDevice.getDeviceClass() == UsbConstants.USB_CLASS_MISC)){
          UVCDevices.add(tempDevice);
        }
      }
    }
    return UVCDevices;
  }
  
  public void onAttach(UsbDevice device){
    Toast.makeText(mActivity, "USB_DEVICE_ATTACHED", Toast.LENGTH_SHORT).show();
    Log.e("UsbMonitor", "device attached");
  } 
  
  public void onConnect(UsbDevice device){
    Log.e("QRScanViewHandler", "device vendor: " + device.getVendorId()
                              + " device product: " + device.getProductId());
    // The device is opened whatever its class, and mConnection holds only the latest connection.
    mConnection = mUsbManager.openDevice(device);
    if((device.getDeviceSubclass() == 2) &&
     (device.getDeviceClass() == UsbConstants.USB_CLASS_MISC)){
    QRScanViewHandler.getInstance().addExternalCameraSurface(device, mConnection);
    }
 }
  
  public void onDisconnect(UsbDevice device){
  }
  
  public void onDettach(UsbDevice device){
    Toast.makeText(mActivity, "USB_DEVICE_DETACHED", Toast.LENGTH_SHORT).show();
    if(QRScanViewHandler.getInstance().getExternalCameraSurface() != null){
      QRScanViewHandler.getInstance().removeViews();
    }
  }
  
  public void onCancel(UsbDevice device){
    
  }
}
