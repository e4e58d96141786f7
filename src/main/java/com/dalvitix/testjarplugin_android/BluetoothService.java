/*
 * Manages RFCOMM connections to up to two bonded Bluetooth devices for a Unity app, using two
 * parallel slots, first and second. SearchDevice lists the bonded devices and keeps them in
 * pairDevices, which the connect methods then search by name. A successful connect stores that
 * slot's socket streams and starts a reader thread. The thread splits incoming bytes into lines on
 * '\n' and stores the latest line for each slot in the static dataDevice array. The send methods
 * write raw bytes to each slot's output stream, and errors are logged or reported to the Unity
 * object AndroidBluetoothManager.
 */
package com.dalvitix.testjarplugin_android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothService {
    
    private static final String TAG = " BluetoothService :: ";
    
    /**
     * Null when the device has no Bluetooth adapter; CheckBluetoothAvailable tests for that, and
     * the other methods dereference it without checking.
     */
    private BluetoothAdapter bluetoothAdapter;
    
    BluetoothDevice fSelectDevice;
    BluetoothDevice sSelectDevice;
    
    OutputStream fOutputStream;
    InputStream fInputStream;
    
    OutputStream sOutputStream;
    InputStream sInputStream;
    
    /**
     * Compared against each received byte; '\n' has value 10, so a byte of 10 ends a line. The
     * positions are static and so shared by every instance.
     */
    static char mCharDelimiter = '\n';
    static int fReadBufferPosition;
    static int sReadBufferPosition;
    
    /**
     * Index 0 holds the latest complete line from the first device and index 1 the latest from the
     * second; each stays null until its first delimiter arrives, and each new line replaces the
     * old one.
     */
    public static String[] dataDevice = new String[2];
    
    public BluetoothService() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean CheckBluetoothAvailable() {
    
        if (bluetoothAdapter == null) {
            Log.d(TAG, "Bluetooth is not available");
            
            return false;
        } else {
            Log.d(TAG, "Bluetooth is available");
            
            return true;
        }
    }
    
    /**
     * Filled only by SearchDevice while Bluetooth is on; the connect methods look names up here,
     * so SearchDevice must run first.
     */
    Set<BluetoothDevice> pairDevices;

    /**
     * Returns each bonded device as name/address followed by a comma, so two devices give
     * "n1/a1,n2/a2," with a trailing comma. It is empty when none are bonded and the literal
     * "Bluetooth Off" when the adapter is disabled.
     */
    public String SearchDevice() {
        Log.d(TAG, "SearchDevice");
    
        String bondedDeviceInfo = "";
    
        if (bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth On");
            
            // Discovery is started but its results are not collected; only already bonded devices
            // are listed below. Each connect cancels it first.
            bluetoothAdapter.startDiscovery();
            
            pairDevices = bluetoothAdapter.getBondedDevices();
            if (pairDevices.size() > 0) {
                for (BluetoothDevice device : pairDevices) {
                    Log.d(TAG, device.getName());
                    Log.d(TAG, device.getAddress());
                    
                    bondedDeviceInfo += device.getName() + "/";
                    bondedDeviceInfo += device.getAddress() + ",";
                }
            }
        } else {
            Log.d(TAG, "Bluetooth Off");
            bondedDeviceInfo += "Bluetooth Off";
        }

        return bondedDeviceInfo;
    }
    
    
    /**
     * Picks the last bonded device whose name equals DeviceName. With no match, fSelectDevice
     * keeps its earlier value; if that is null, the NullPointerException is caught and only
     * logged, as are connect failures.
     */
    public void ConnectedFirstDevice(String DeviceName) {
        Log.d(TAG, DeviceName);
        
        if (pairDevices != null && pairDevices.size() > 0) {
            for (BluetoothDevice device : pairDevices) {
                if(device.getName().equals(DeviceName)){
                    fSelectDevice = device;
                }
            }
        }
        
        // Fixed service-record UUID used to open the RFCOMM socket; the remote device has to offer
        // a service under it.
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        try{
            bluetoothAdapter.cancelDiscovery();
            BluetoothSocket mSocket = fSelectDevice.createRfcommSocketToServiceRecord(uuid);
            // connect() blocks the calling thread until the link is up or fails; only after it
            // succeeds are the streams stored and the reader started.
            mSocket.connect();
            
            fOutputStream = mSocket.getOutputStream();
            fInputStream = mSocket.getInputStream();
            
            ReceiveFirstData();
        }catch(Exception e){
            
            Log.d(TAG, e.toString());
        }
    }
    
    
    /**
     * Mirrors ConnectedFirstDevice for the second slot, storing sSelectDevice, sOutputStream and
     * sInputStream and starting ReceiveSecondData.
     */
    public void ConnectedSecondDevice(String DeviceName) {
        Log.d(TAG, DeviceName);
        
        if (pairDevices != null && pairDevices.size() > 0) {
            for (BluetoothDevice device : pairDevices) {
                if(device.getName().equals(DeviceName)){
                    sSelectDevice = device;
                }
            }
        }
        
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        try{
            bluetoothAdapter.cancelDiscovery();
            BluetoothSocket mSocket = sSelectDevice.createRfcommSocketToServiceRecord(uuid);
            mSocket.connect();
            
            sOutputStream = mSocket.getOutputStream();
            sInputStream = mSocket.getInputStream();
            
            ReceiveSecondData();
        }catch(Exception e){
            
            Log.d(TAG, e.toString());
        }
    }
    
    
    /**
     * Sends the bytes exactly as given in the platform default charset; no delimiter is appended.
     * Calling this before a connection succeeds finds fOutputStream null; the failure is only logged.
     */
    public void SendMessageToFirstDevice(String msg){
        try {
            fOutputStream.write(msg.getBytes());
            fOutputStream.flush();
        } catch (Exception e) {
            Log.e(TAG, "Exception during send", e);
        }
    }
    
    /**
     * Same as SendMessageToFirstDevice, but writes to the second device's stream.
     */
    public void SendMessageToSecondDevice(String msg){
        try {
            sOutputStream.write(msg.getBytes());
            sOutputStream.flush();
        } catch (Exception e) {
            Log.e(TAG, "Exception during send", e);
        }
    }
    
    ////////////////////////////   First device ///////////////////////////////////////
    
    Thread fThread;
    /**
     * Holds the bytes of the current, not yet terminated line, up to 2048 of them.
     */
    byte[] fReadBuffer = new byte[1024 * 2];
    /**
     * volatile so that a true written by MainActivity.StopThread on another thread is seen by the
     * reader loop.
     */
    volatile boolean fStopThread = false;
    
    /**
     * Each call resets the buffer, position and stop flag and starts a new reader thread.
     */
    void ReceiveFirstData() {
        
        fReadBufferPosition = 0;
        fReadBuffer = new byte[1024 * 2];
        fStopThread = false;
        
        fThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls available() instead of blocking in read(), so the loop checks the stop
                // flag and the interrupt status on every pass.
                while (!Thread.currentThread().isInterrupted() && !fStopThread) {
                    try {
                        int receiveBytes = fInputStream.available();
                        if (receiveBytes > 0) {
                            byte[] packetBytes = new byte[receiveBytes];
                            fInputStream.read(packetBytes);
                            for (int i = 0; i < receiveBytes; i++) {
                                final byte b = packetBytes[i];
                                // Example: the bytes '1','2','\n','3' store "12" in dataDevice[0],
                                // reset the position and leave '3' buffered for the next line. The
                                // first device's lines are not pushed to Unity; they are read
                                // through MainActivity.SendFirstData.
                                if (b == mCharDelimiter) {
                                    byte[] encodedBytes = new byte[fReadBufferPosition];
                                    System.arraycopy(fReadBuffer,
                                                     0,
                                                     encodedBytes,
                                                     0,
                                                     encodedBytes.length);
                                    fReadBufferPosition = 0;
                                    dataDevice[0] = new String(encodedBytes, "US-ASCII");
                                } else if (fReadBufferPosition < fReadBuffer.length) {
                                    fReadBuffer[fReadBufferPosition++] = b;
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Any read failure is sent to Unity and ends this reader; a new connect
                        // starts a fresh one.
                        UnityPlayer.UnitySendMessage("AndroidBluetoothManager", "ErrorMessage", e.toString());
                        Log.d(TAG, e.toString());
                        fStopThread = true;
                    }
                }
            }
        });
        
        fThread.start();
    }
    
    
    
    ////////////////////////////   Second device ///////////////////////////////////////
    
    Thread sThread;
    byte[] sReadBuffer = new byte[1024 * 2];
    volatile boolean sStopThread = false;
    
    /**
     * Same line splitting as ReceiveFirstData, applied to the second slot.
     */
    void ReceiveSecondData() {
        
        sReadBufferPosition = 0;
        sReadBuffer = new byte[1024 * 2];
        sStopThread = false;
        
        sThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted() && !sStopThread) {
                    try {
                        int receiveBytes = sInputStream.available();
                        if (receiveBytes > 0) {
                            byte[] packetBytes = new byte[receiveBytes];
                            sInputStream.read(packetBytes);
                            for (int i = 0; i < receiveBytes; i++) {
                                final byte b = packetBytes[i];
                                if (b == mCharDelimiter) {
                                    byte[] encodedBytes = new byte[sReadBufferPosition];
                                    System.arraycopy(sReadBuffer,
                                                     0,
                                                     encodedBytes,
                                                     0,
                                                     encodedBytes.length);
                                    sReadBufferPosition = 0;
                                    dataDevice[1] = new String(encodedBytes, "US-ASCII");
                                    // Unlike the first slot, each completed line here is also
                                    // pushed to Unity's ReceiveSecondData handler.
                                    UnityPlayer.UnitySendMessage("AndroidBluetoothManager", "ReceiveSecondData", dataDevice[1]);
                                } else if (sReadBufferPosition < sReadBuffer.length) {
                                    sReadBuffer[sReadBufferPosition++] = b;
                                }
                            }
                        }
                    } catch (IOException e) {
                        UnityPlayer.UnitySendMessage("AndroidBluetoothManager", "ErrorMessage", e.toString());
                        Log.d(TAG, e.toString());
                        sStopThread = true;
                    }
                }
            }
        });
        
        sThread.start();
    }
    
}
