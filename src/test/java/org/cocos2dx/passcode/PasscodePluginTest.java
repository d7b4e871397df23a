package org.cocos2dx.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.securepreferences.SecurePreferences;
import com.sysavel.DoubleUCasino.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasscodePluginTest {
    @Test
    public void passcodeIsStoredUnderCategoryAndId() {
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        PasscodePlugin plugin = PasscodePlugin.getInstance();
        assertEquals("", plugin.readPasscode("IOSPURCHASE", "RECEIPT"));
        assertTrue(plugin.writePasscode("IOSPURCHASE", "RECEIPT", "r-1"));
        assertEquals("r-1", plugin.readPasscode("IOSPURCHASE", "RECEIPT"));
        assertEquals("", plugin.readPasscode("IOSPURCHASE", "SIGNATURE"));
        // Stored in SecurePreferences as "#" + category + "." + id; an id never written reads as
        // "".
        assertEquals("r-1", new SecurePreferences(a).getString("#IOSPURCHASE.RECEIPT", ""));
    }
}
