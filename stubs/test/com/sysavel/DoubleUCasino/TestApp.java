package com.sysavel.DoubleUCasino;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import org.robolectric.Robolectric;

/**
 * Stand-in for the device's start of the app process, which Robolectric lacks: creates the
 * manifest's content providers before Application.onCreate (the libraries' auto-init), sets the
 * process name, grants the install-time permissions, and gives each test a fresh process's state
 * (library and plugin singletons, launch data, the native side's record). Selected in
 * robolectric.properties: application=com.sysavel.DoubleUCasino.TestApp
 */
public class TestApp extends DoubleUCasinoApplication {
    /** Stand-in for the handler Android's RuntimeInit installs in every app process. */
    static final Thread.UncaughtExceptionHandler DEVICE_DEFAULT_HANDLER = (thread, e) ->
            System.err.println("uncaught in " + thread.getName() + ": " + e);

    @Override
    public void onCreate() {
        // Crashlytics chains to the default handler and calls System.exit(1) if there is none.
        Thread.setDefaultUncaughtExceptionHandler(DEVICE_DEFAULT_HANDLER);
        // Robolectric leaves processName null; WorkManager would then never run work.
        if (getApplicationInfo().processName == null) {
            getApplicationInfo().processName = getPackageName();
        }
        org.robolectric.Shadows.shadowOf(this).grantPermissions(
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.WAKE_LOCK,
                android.Manifest.permission.VIBRATE);
        try {
            resetProcessState();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        installManifestProviders();
        super.onCreate();
    }

    /** Robolectric reuses one class loader for all tests; a device starts each app in a new process. */
    private static void resetProcessState() throws ReflectiveOperationException {
        NativeCalls.reset();
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        androidx.work.impl.WorkManagerImpl old = (androidx.work.impl.WorkManagerImpl)
                field(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance").get(null);
        if (old != null) {
            old.getWorkDatabase().close();
        }
        field(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance").set(null, null);
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        field(androidx.startup.AppInitializer.class, "sInstance").set(null, null);
        ((java.util.concurrent.atomic.AtomicBoolean) field(com.facebook.FacebookSdk.class, "sdkInitialized")
                .get(null)).set(false);

        for (Class<?> plugin : new Class<?>[] {org.cocos2dx.helper.HelperPlugin.class,
                org.cocos2dx.google.iab.IabPlugin.class, org.cocos2dx.passcode.PasscodePlugin.class,
                org.cocos2dx.google.network.NetworkPlugin.class, org.cocos2dx.google.push.PushPlugin.class,
                org.cocos2dx.weblog.WeblogPlugin.class, com.sysavel.platform.AndroidKeyUtils.class}) {
            field(plugin, "instance_").set(null, null);
        }
        field(org.cocos2dx.facebook.FacebookPlugin.class, "s_Instance").set(null, null);
        field(org.cocos2dx.weblog.WeblogPlugin.class, "mLastestJsonData").set(null, null);
        for (Field f : GameActivity.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            // Unlike a new process, which runs every static initializer again, statics are reset
            // only by type here: non-final strings to "", booleans to false, maps cleared; other
            // statics keep the last test's values.
            if (f.getType() == String.class && !Modifier.isFinal(f.getModifiers())) {
                f.set(null, "");
            } else if (f.getType() == boolean.class) {
                f.set(null, false);
            } else if (Map.class.isAssignableFrom(f.getType())) {
                ((Map<?, ?>) f.get(null)).clear();
            }
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void installManifestProviders() {
        try {
            PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            if (pkg.providers == null) return;
            ProviderInfo[] providers = pkg.providers.clone();
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo info : providers) {
                Class<? extends ContentProvider> cls = (Class) Class.forName(info.name);
                Robolectric.buildContentProvider(cls).create(info);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
