/*
 * Moves billing requests onto the Android main thread through one shared instance. Each request
 * method posts a Runnable to the main looper that calls the same IabWrapperImpl, so the work runs
 * after the method returns and in the order the calls were posted. __handleActivityResult and
 * __dispose are not posted; they run directly on the caller's thread.
 */
package org.cocos2dx.google.iab;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class ThreadSafeIabWrapperImpl implements IIabWrapper {

    private static ThreadSafeIabWrapperImpl instance_ = null;
    public static ThreadSafeIabWrapperImpl getInstance() {
        // Created on the first call; after that all callers share this instance, and with it one
        // impl_ and one helper.
        if(instance_ == null) { instance_ = new ThreadSafeIabWrapperImpl(); }
        return instance_;
    }

    /**
     * Created together with this instance, so the Cocos2dx context is read at that moment.
     */
    IabWrapperImpl impl_ = new IabWrapperImpl();

    // move call to main thread
    Handler mainThread_ = new Handler(Looper.getMainLooper());
    public void startSetup(final String rsa) {
        mainThread_.post(new Runnable() {
            @Override
            public void run() {
                impl_.startSetup(rsa);
            }
        });
    }
    public void getPurchases() {
        mainThread_.post(new Runnable() {
            @Override
            public void run() {
                impl_.getPurchases();
            }
        });
    }
    /**
     * The list reference is captured and read only when the Runnable runs, so changes the caller
     * makes before then are seen.
     */
    public void getSkuDetails(final List<String> more_item_skus) {
        mainThread_.post(new Runnable() {
            @Override
            public void run() {
                impl_.getSkuDetails(more_item_skus);
            }
        });
    }
    public void purchase(final String productId) {
        mainThread_.post(new Runnable() {
            @Override
            public void run() {
                impl_.purchase(productId);
            }
        });
    }
    public void consume(final String productId) {
        mainThread_.post(new Runnable() {
            @Override
            public void run() {
                impl_.consume(productId);
            }
        });
    }
    public void __handleActivityResult(int requestCode, int resultCode, Intent data) { impl_.__handleActivityResult(requestCode, resultCode, data); }
    public void __dispose() { impl_.__dispose(); }
}
