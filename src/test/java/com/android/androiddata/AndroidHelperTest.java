package com.android.androiddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import com.securepreferences.SecurePreferences;
import com.sysavel.DoubleUCasino.GameActivity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.cocos2dx.helper.HelperPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AndroidHelper's calls as the native game makes them, after GameActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class AndroidHelperTest {
    private static GameActivity launch(Intent intent) {
        // setup runs create, start and resume, so GameActivity has set up the plugins before the
        // test calls them.
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    private static void setAndroidId(GameActivity a, String id) {
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static String storedId(GameActivity a) {
        // AndroidHelper keeps the device id in SecurePreferences under duc_device_id; "" means
        // nothing is stored.
        return new SecurePreferences(a).getString("duc_device_id", "");
    }

    @Test
    public void deviceIdIsTakenFromAndroidIdOnceAndKept() {
        GameActivity a = launch(null);
        setAndroidId(a, "a1B2.c3_d-4");
        assertEquals("a1B2.c3_d-4", AndroidHelper.getDeviceId(true));
        assertEquals("a1B2.c3_d-4", storedId(a));
        // Once an id is stored, a later ANDROID_ID change is ignored.
        setAndroidId(a, "other");
        assertEquals("a1B2.c3_d-4", AndroidHelper.getDeviceId(true));
    }

    @Test
    public void deviceIdValidationRejectsOddIdsOnlyWhenOn() {
        GameActivity a = launch(null);
        assertEquals("error", AndroidHelper.getDeviceId(true)); // no ANDROID_ID at all
        setAndroidId(a, "ab 1");
        // With validation on, "ab 1" is rejected: "error" is returned and nothing is stored.
        assertEquals("error", AndroidHelper.getDeviceId(true));
        assertEquals("", storedId(a));
        // With validation off, the same id is returned and stored.
        assertEquals("ab 1", AndroidHelper.getDeviceId(false));
        assertEquals("ab 1", storedId(a));
        // with validation on again, the invalid stored id is replaced by a valid system id
        setAndroidId(a, "good1");
        assertEquals("good1", AndroidHelper.getDeviceId(true));
        assertEquals("good1", storedId(a));
    }

    @Test
    public void launchDataIsReturnedOnceWhenCleared() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://game.example/l?sharecode=SC9&linkdata3=L3&eventcode=EV2"));
        intent.putExtra("pushcode", "P77").putExtra("pushtype", "T2");
        launch(intent);
        HelperPlugin h = HelperPlugin.getInstance();

        // Expects the OS release string of the SDK the test runs under.
        assertEquals("15", AndroidHelper.getOSVersion());
        assertEquals("P77", AndroidHelper.getPushCode());
        assertEquals("T2", AndroidHelper.getPushType());

        assertTrue(h.isStoredShareCode());
        // false reads without clearing. true reads once and clears, after which "" comes back.
        assertEquals("SC9", AndroidHelper.getStoredShareCode(false));
        assertEquals("SC9", h.getStoredShareCode(true));
        assertFalse(h.isStoredShareCode());
        assertEquals("", AndroidHelper.getStoredShareCode(true));

        // Only index 3 appeared in the launch Uri.
        assertFalse(h.isStoredLinkData(1));
        assertTrue(h.isStoredLinkData(3));
        assertEquals("L3", h.getStoredLinkData(false, 3));
        assertEquals("L3", h.getStoredLinkData(true, 3));
        assertFalse(h.isStoredLinkData(3));
        assertEquals("", AndroidHelper.getStoredLinkData(false, 3));

        assertTrue(h.isStoredEventCode());
        assertEquals("EV2", h.getStoredEventCode(false));
        assertEquals("EV2", h.getStoredEventCode(true));
        assertFalse(h.isStoredEventCode());
        assertEquals("", AndroidHelper.getStoredEventCode(true));
    }

    @Test
    public void unifiedIdRoundTripsThroughTheFile() throws Exception {
        GameActivity a = launch(null);
        HelperPlugin h = HelperPlugin.getInstance();
        assertEquals("", AndroidHelper.getUnifiedId());
        assertEquals("", h.getUnifiedId());
        AndroidHelper.setUnifiedId("U-1");
        assertEquals("U-1", h.getUnifiedId());
        h.setUnifiedId("U-2");
        assertEquals("U-2", AndroidHelper.getUnifiedId());
        // The file holds the raw UTF-8 id with no newline.
        assertEquals("U-2", new String(Files.readAllBytes(new File(a.getFilesDir(), "unified_device_id").toPath())));
    }

    @Test
    public void customLogIsStoredAsCrashlyticsKey() throws Exception {
        GameActivity a = launch(null);
        AndroidHelper.setCustomLog("lobby", "slot7");
        // Crashlytics writes the session's keys on its own worker threads
        Path root = new File(a.getFilesDir(), ".crashlytics.v3").toPath();
        String keys = "";
        // Polls for up to 200 × 50 ms = 10 s, until the keys file shows the pair.
        for (int i = 0; i < 200 && !keys.contains("\"lobby\":\"slot7\""); i++) {
            Thread.sleep(50);
            // The directory may not exist yet on the early passes.
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                Path found = files.filter(p -> p.endsWith("keys")).findFirst().orElse(null);
                keys = found == null ? "" : new String(Files.readAllBytes(found));
            }
        }
        assertTrue(keys, keys.contains("\"lobby\":\"slot7\""));
    }
}
