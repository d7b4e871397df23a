package org.cocos2dx.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** HelperPlugin's launch data and device facts, called as the native game does after the start. */
@RunWith(RobolectricTestRunner.class)
public class HelperPluginDeviceTest {
    private static Intent link(String query) {
        // The start reads these query parameters from the launch link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/l?" + query));
    }

    private static String androidInfo() {
        // Reset, so entry 0 is this report's call.
        NativeCalls.reset();
        HelperPlugin.getInstance().getAndroidInfo();
        // The report reaches the game through the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return (String) NativeCalls.named("HelperExport.SetAndroidInfo").get(0).args[0];
    }

    @Test
    public void androidInfoSendsThirteenFieldsAndClearsOneShotValues() {
        Intent intent = link("fb_retention_id=FB1&deeplink_code=DC&deeplink_ref=DR");
        GameActivity a = Robolectric.buildActivity(GameActivity.class,
                intent.putExtra("pushcode", "PC").putExtra("pushtype", "PT")).setup().get();
        // With these tags isRooted() is true (see storageRootAndFolderRemoval), and field 6 reads
        // "true".
        ShadowBuild.setTags("test-keys");
        // SIM operator "45005": its first three digits, "450", are the country code field.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("45005");

        String info = androidInfo();
        assertTrue(info, info.endsWith("/"));
        // 13 fields, each followed by "/", give 14 entries; -1 keeps the trailing empty entry,
        // which is always last.
        String[] f = info.split("/", -1);
        assertEquals(info, 14, f.length);
        assertArrayEquals(new String[] {"35", "robolectric", "US", "en", "450", "FB1", "true"},
                java.util.Arrays.copyOfRange(f, 0, 7));
        assertArrayEquals(new String[] {"DC", "DR"}, java.util.Arrays.copyOfRange(f, 8, 10));
        assertArrayEquals(new String[] {"PC", "PT", ""}, java.util.Arrays.copyOfRange(f, 11, 14));

        // retention id and deep-link code/ref were cleared by the first report; empty fields are "."
        f = androidInfo().split("/", -1);
        assertArrayEquals(new String[] {".", "true"}, java.util.Arrays.copyOfRange(f, 5, 7));
        assertArrayEquals(new String[] {".", "."}, java.util.Arrays.copyOfRange(f, 8, 10));
        // The getter returns "" where the report writes ".".
        assertEquals("", HelperPlugin.getInstance().getFbRetentionId());
    }

    @Test
    public void launchDataIsReadAndReset() {
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class,
                link("fb_retention_id=R&deeplink_code=C&deeplink_ref=F&deeplink_gameidx=12"
                        + "&deeplink_subtype=S&deeplink_subflag=1&wpay_redeemcode=W&promotion_adflag=Y")).setup();
        HelperPlugin h = HelperPlugin.getInstance();
        // Each of these one-shot getters returns its value once, then "".
        assertEquals("R", h.getFbRetentionId());
        assertEquals("", h.getFbRetentionId());
        assertEquals("C", h.getDeepLinkCode());
        assertEquals("", h.getDeepLinkCode());
        assertEquals("F", h.getDeepLinkRef());
        assertEquals("", h.getDeepLinkRef());

        // The game index stays until it is reset explicitly.
        assertEquals("12", h.getDeepLinkGameIdx());
        assertEquals("12", h.getDeepLinkGameIdx());
        h.resetDeepLinkGameIdx();
        assertEquals("", h.getDeepLinkGameIdx());
        assertEquals("S1", h.getDeepLinkSubType() + h.getDeepLinkSubFlag());
        // Resetting the sub type clears the sub flag as well.
        h.resetDeepLinkSubType();
        assertEquals("", h.getDeepLinkSubType() + h.getDeepLinkSubFlag());
        assertEquals("Y", h.getPromotionAdflag());
        h.resetPromotionAdflag();
        assertEquals("", h.getPromotionAdflag());

        // a redeem code counts as stored only together with an e-mail (here from a later link)
        assertFalse(h.isStoredWPayRedeemCode());
        // "%40" decodes to "@".
        c.newIntent(link("wpay_email=a%40b.kr"));
        assertTrue(h.isStoredWPayRedeemCode());
        // true clears the stored value after reading it; false leaves it.
        assertEquals("W", h.getStoredWPayRedeemCode(true));
        assertFalse(h.isStoredWPayRedeemCode());
        assertEquals("", h.getStoredWPayRedeemCode(false));
        assertEquals("a@b.kr", h.getStoredWPayEmail(false));
        assertEquals("a@b.kr", h.getStoredWPayEmail(true));
        assertEquals("", h.getStoredWPayEmail(false));
    }

    @Test
    public void deviceFacts() {
        Robolectric.buildActivity(GameActivity.class).setup();
        HelperPlugin h = HelperPlugin.getInstance();
        assertEquals("1.0", h.getAppVersion());
        assertEquals(35, h.getSdkVersion());
        assertEquals("15", h.getOSVersion());
        assertEquals("robolectric", h.getModelName());
        String ip = h.getIpAddress();
        // Depends on the host: empty, or a non-loopback IPv4 address.
        assertTrue(ip, ip.isEmpty() || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));

        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            // Locale and time zone are JVM-wide, so they are restored in finally for the other
            // tests.
            Locale.setDefault(Locale.KOREA);
            assertEquals("KR", h.getCurrentCountryCode());
            assertEquals("ko", h.getCurrentLanguage());
            TimeZone.setDefault(TimeZone.getTimeZone("Australia/Darwin")); // +0930
            assertEquals("Australia/Darwin", h.getTimeZoneCity());
            // The half hour of +09:30 is dropped, giving 9.
            assertEquals(9, h.getTimeZoneValue());
            TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota")); // -0500
            assertEquals(-5, h.getTimeZoneValue());
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    private static void networks(ShadowConnectivityManager cm, NetworkInfo.State wifi, NetworkInfo.State mobile) {
        // Arguments: no detailed state, the type, subtype 0, available, then the given state.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
    }

    @Test
    public void operatorAndNetworkAsTheDeviceReports() {
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        HelperPlugin h = HelperPlugin.getInstance();
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        // With an empty SIM operator the network operator "31026" is used, giving "310"; a SIM
        // operator, once set, takes precedence.
        shadowOf(tm).setSimOperator("");
        shadowOf(tm).setNetworkOperator("31026");
        assertEquals("310", h.getMobileCountryCode());
        shadowOf(tm).setSimOperator("45005");
        assertEquals("450", h.getMobileCountryCode());

        // status: 1 wifi, 2 mobile, 0 none; type: 3 wifi, 2 mobile, 1 none
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE));
        networks(cm, NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTED);
        assertEquals("1/3", h.getNetworkStatus() + "/" + h.getNetworkType());
        // A mobile network still CONNECTING already counts as mobile.
        networks(cm, NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTING);
        assertEquals("2/2", h.getNetworkStatus() + "/" + h.getNetworkType());
        networks(cm, NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        assertEquals("0/1", h.getNetworkStatus() + "/" + h.getNetworkType());
    }

    @Test
    public void storageRootAndFolderRemoval() throws Exception {
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        HelperPlugin h = HelperPlugin.getInstance();
        long space = h.getInternalSpace();
        // Free space moves between the two reads, so up to 64 MiB of difference is allowed.
        assertTrue(space + "", Math.abs(space - a.getFilesDir().getUsableSpace()) < (64L << 20));
        // Downloading is allowed only above 20 MiB (20 << 20 = 20,971,520 bytes).
        assertEquals(space > (20L << 20), h.canDownloadInternalSpace());

        ShadowBuild.setTags("test-keys");
        assertTrue(h.isRooted());

        File dir = new File(a.getCacheDir(), "patch");
        File sub = new File(dir, "sub");
        assertTrue(sub.mkdirs());
        File kept = new File(sub, "c.bin");
        assertTrue(new File(dir, "a.bin").createNewFile() && new File(dir, "b.bin").createNewFile() && kept.createNewFile());
        h.removeFolder(kept.getPath()); // not a folder: nothing happens
        // Only files directly in the folder are removed; subfolders and their contents stay.
        h.removeFolder(dir.getPath());
        assertArrayEquals(new String[] {"sub"}, dir.list());
        assertTrue(kept.exists());
    }
}
