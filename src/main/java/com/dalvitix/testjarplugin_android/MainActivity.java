/*
 * Unity-facing activity whose public methods forward calls to one static BluetoothService and one
 * static SHA3Service. BluetoothInit must run before the connect, send and StopThread methods, and
 * CryptogramInit before SendCryptogram, because those methods dereference the services without
 * null checks.
 */
package com.dalvitix.testjarplugin_android;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

	private static final String TAG = "BluetoothActivity :: ";

	private static BluetoothService bluetoothService = null;
	private static SHA3Service sha3Service = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


	public void BluetoothInit(){
		Log.d(TAG, "BluetoothInit");

		// Creates the service only once; later calls do nothing, so the device list reaches
		// Unity's SearchDevice handler only on the first call.
		if (bluetoothService == null) {
            bluetoothService = new BluetoothService();

			if (!bluetoothService.CheckBluetoothAvailable()) {
				
				UnityPlayer.UnitySendMessage("AndroidBluetoothManager", "ErrorMessage", "Bluetooth is not available");
			} else {
				
				UnityPlayer.UnitySendMessage("AndroidBluetoothManager", "SearchDevice", bluetoothService.SearchDevice());
			}
		}

	}
	
	
	public void ConnectedFirstDevice(String deviceName){
        bluetoothService.ConnectedFirstDevice(deviceName);
	}
	
	public void ConnectedSecondDevice(String deviceName){
        bluetoothService.ConnectedSecondDevice(deviceName);
	}
	
	/**
	 * Sets both volatile stop flags, and each reader loop ends on its next pass.
	 */
	public void StopThread(){
		bluetoothService.fStopThread = true;
		bluetoothService.sStopThread = true;
	}

    /**
     * Returns the latest completed line from the first device, or null before one has arrived.
     */
    public String SendFirstData(){

        return BluetoothService.dataDevice[0];
    }

    public String SendSecondData(){

        return BluetoothService.dataDevice[1];
    }

	public void SendMessageToFirstDeivce(String msg){
        bluetoothService.SendMessageToFirstDevice(msg);
	}
    
    public void SendMessageToSecondDeivce(String msg){
        bluetoothService.SendMessageToSecondDevice(msg);
    }
    
    
    public void CryptogramInit(){
    	if (sha3Service == null) {
            sha3Service = new SHA3Service();
    	}
    }
    
    public String SendCryptogram(String message){
        return sha3Service.CryptogramString(message);
	}

}
