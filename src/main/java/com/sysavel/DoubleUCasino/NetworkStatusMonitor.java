/*
 * Watches connectivity broadcasts and reports network status codes to one listener after a
 * 3-second delay. start registers the receiver and ignores broadcasts for its first 2 seconds.
 * resume and pause switch handling on and off while the receiver stays registered, and destroy
 * unregisters it and drops any pending report. Each handled broadcast maps the active NetworkInfo
 * to a code and, unless it is a connecting state, schedules a report, cancelling any earlier one
 * so only the latest status in a burst is delivered.
 */
package com.sysavel.DoubleUCasino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NetworkStatusMonitor extends BroadcastReceiver 
{
	private static final String TAG = NetworkStatusMonitor.class.getSimpleName();

	private INetworkStatusListener statusListener_ = null;
	private boolean isActive_ = false;
	private boolean isRegister = false; 
	private boolean mRegisterReceiverDelay = true;
	/**
	 * Bound to the constructing thread's Looper, where both delayed runnables run.
	 */
	private Handler mHandler = new Handler(); 
	/**
	 * Written by onReceive and read by the runnable when it fires, so a report carries the status
	 * current at delivery time.
	 */
	private int mNetworkStatus = NETWORK_NOT_AVAILABLE;
	private static final int NETWORK_NOT_AVAILABLE = 0;
	private static final int NETWORK_WIFI_CONNECTED = 1;
	private static final int NETWORK_MOBILE_CONNECTED = 2;
	private static final int NETWORK_WIFI_CONNECTING = 3;
	private static final int NETWORK_MOBILE_CONNECTING = 4;
	
	private FirebaseCrashlytics mCrashlytics;
	
	private Runnable mNetworkChangeProcessingRunnable = new Runnable() {
		
		@Override
		public void run() {
			getStatusListener().onNetworkStatusChanged(mNetworkStatus);
		}
	};

	/**
	 * unregisterReceiver throws IllegalArgumentException if start has not registered this
	 * receiver.
	 */
	public void destroy(Context context) 
	{
		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("NetworkStatusMonitor", "destroy");
		 
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.unregisterReceiver(this);
		mHandler.removeCallbacks(mNetworkChangeProcessingRunnable);
	}

	/**
	 * A null networkInfo throws inside the try and maps to 0. Any type other than Wi-Fi counts as
	 * mobile. States other than CONNECTED or CONNECTING, such as DISCONNECTED, fall through to 0;
	 * a Wi-Fi network in CONNECTING gives 3.
	 */
	public int getNetworkStatus(NetworkInfo networkInfo) 
	{		
		try {
		    NetworkInfo.State state = networkInfo.getState();
		    
		    if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
		    	if(state == NetworkInfo.State.CONNECTED){
		    		return NETWORK_WIFI_CONNECTED;
		    	}else if(state == NetworkInfo.State.CONNECTING) {
		    		return NETWORK_WIFI_CONNECTING;
		    	}
		    	
		    	
		    }else{
		    	if(state == NetworkInfo.State.CONNECTED) {
		    		return NETWORK_MOBILE_CONNECTED;
		    	}else if(state == NetworkInfo.State.CONNECTING) {
		    		return NETWORK_MOBILE_CONNECTING;
		    	}
		    }
		} 
		catch (NullPointerException e) {
		    //there is no active network connection.
		    return NETWORK_NOT_AVAILABLE;
		}
		
		return NETWORK_NOT_AVAILABLE;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("NetworkStatusMonitor", "onReceive");
		// Cancelling first means that even an ignored broadcast, for example one while paused,
		// drops a report already pending.
		mHandler.removeCallbacks(mNetworkChangeProcessingRunnable);
		
		// 액티비티가 Pause 된 상태면 처리하지 않음.
		if (isActive_ == false)
		{
			return;
		}
		
		// 전송될 객체가 null인채로는 전송할 필요 없음.
		if (statusListener_ == null)
		{
			return;
		}
		
		Logger.d(TAG, "onReceive() / intent action : " + intent.getAction());
		
		if(mRegisterReceiverDelay == true)
		{
			Logger.d(TAG, "onReceive() / delay... so, return.");
			return;
		}

	    ConnectivityManager cm = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    		        
	    int status = getNetworkStatus(networkInfo);
	    
	    mNetworkStatus = status;
	    
	    // Connecting states post nothing, and the cancel above has already removed any pending
	    // report, so the listener hears nothing until the network connects or is lost.
	    if(mNetworkStatus == NETWORK_WIFI_CONNECTING || mNetworkStatus == NETWORK_MOBILE_CONNECTING)
	    {
	    	Logger.e(TAG, "onReceive() / connecting / status : " + mNetworkStatus);
	    }
	    else
	    {
	    	Logger.e(TAG, "onReceive() / post delay status : " + mNetworkStatus);
	    	// Example: a loss at 0 s posts a report for 3 s. A Wi-Fi connect at 1 s cancels it and
	    	// posts again, so the listener gets one call with status 1 at 4 s.
	    	mHandler.postDelayed(mNetworkChangeProcessingRunnable, 3000);
	    }
	}

	/**
	 * Only clears the flag; a report already posted still fires.
	 */
	public void pause() {
		
		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("NetworkStatusMonitor", "pause");
		
		// 중복 호출 시 처리하지 않음.
		if (isActive_ == false)
		{
			return;
		}
		
		// 현재 처리 중 상태 해제.
		isActive_ = false;
	}

	/** 수신 처리 활성화. */
	public void resume() 
	{
		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("NetworkStatusMonitor", "resume");
		
		// 이미 Resume 된 상태면 처리하지 않음.
		if (isActive_ == true)
		{
			Logger.e(TAG, "already started.");
			return;
		}
		
		// 현재 처리 중 상태로 변경.
		isActive_ = true;
	}

	/** Broad Cast 처리 등록. */
	public void start(Context context) 
	{	
		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("NetworkStatusMonitor", "start");
		
		// 이미 등록된 상태면 처리하지 않음.
		if (isRegister == true)
		{
			Logger.e(TAG, "already started.");
			return;
		}
		
		// Set before registering, so any broadcast delivered during registration is ignored.
		mRegisterReceiverDelay = true;
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(this, intentFilter);
		
		isRegister = true;
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mRegisterReceiverDelay = false;
			}
		}, 2000);
	}

	/** 콜백 객체 반환. */
	public INetworkStatusListener getStatusListener() 
	{
		return statusListener_;
	}

	/** 콜백 객체 설정. */
	public void setStatusListener(INetworkStatusListener statusListener) 
	{
		statusListener_ = statusListener;
	}
}
