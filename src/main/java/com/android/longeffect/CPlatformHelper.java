/*
 * Exposes one shared CLongEffectSound through static methods, each forwarding its arguments
 * unchanged and returning that instance's result. init builds the instance from the given context
 * and must run first; any other call before it throws a NullPointerException. Calling init again
 * replaces the instance without ending the previous one.
 */
package com.android.longeffect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class CPlatformHelper {

    private static Context sContext;
    private static CLongEffectSound mEffectInstance;

    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    
    /**
     * Created when the class loads, on that thread's Looper, and only hands messages to the base
     * Handler; the no-argument constructor throws if that thread has no Looper.
     */
    static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}   	
    	
    };
    public static void init(Context context) {
        sContext = context;
        mEffectInstance = new CLongEffectSound(context);
    }

    /**
     * Same call as end(); both names end the shared instance.
     */
    public static void LongEffectEnd()
    {
    	mEffectInstance.end();
    }

    public static void end()
    {
    	mEffectInstance.end();
    }

    /**
     * Returns whatever main volume the shared instance reports; no range is enforced here.
     */
    public static float getLongEffectMainVolume() {
		
    	return mEffectInstance.getLongEffectMainVolume();
	}
	public static boolean isLongEffectPlaying(){

		return mEffectInstance.isLongEffectPlaying();
	}
	public static void pauseAllLongEffect()
	{
		mEffectInstance.pauseAllLongEffect();
	}
	public static void pauseLongEffect(String longEffectKey)
	{
		mEffectInstance.pauseLongEffect(longEffectKey);
	}
	public static void playAllLongEffect(boolean isLoop) {
		mEffectInstance.playAllLongEffect(isLoop);
	}
	public static void playLongEffect(String longEffectKey, boolean isLoop) {
		mEffectInstance.playLongEffect(longEffectKey, isLoop);	
	}	
	public static void preloadLongEffect(String longEffectKey) {
		mEffectInstance.preloadLongEffect(longEffectKey);
 	}
	public static void resumeAllLongEffect()
	{
		mEffectInstance.resumeAllLongEffect();
	}
	public static void resumeLongEffect(final String longEffectKey)
	{
		mEffectInstance.resumeLongEffect(longEffectKey);
	
	}
	public static void setLongEffectMainVolume(float volume) {
		mEffectInstance.setLongEffectMainVolume(volume);	
	}
	public static void setLongEffectVolume(float volume, String longEffectKey) {
		mEffectInstance.setLongEffectVolume(volume, longEffectKey);
	}
	public static void stopAllLongEffect()
	{
		mEffectInstance.stopAllLongEffect();	
	}
	public static void stopLongEffect(final String longEffectKey)
	{
		mEffectInstance.stopLongEffect(longEffectKey);	
 	}
    
}
