package org.cocos2dx.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;
import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import jdk.security.jarsigner.JarSigner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The integrity reports the game asks for, over package archives the test builds and signs. */
@RunWith(RobolectricTestRunner.class)
public class HelperIntegrityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A field initializer, so each test gets a freshly set-up activity.
     */
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

    private File zip(String name, String... entries) throws Exception {
        File file = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Each entry holds its own name as content, so "classes.dex" is 11 bytes long.
                out.write(entry.getBytes());
            }
        }
        return file;
    }

    private void usePackage(String path, byte[]... signatures) {
        // Changes the info the package manager itself hands out, so the plugin reads these
        // signatures.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signatures = Arrays.stream(signatures).map(Signature::new).toArray(Signature[]::new);
        // Both paths point at the same archive, so whichever one the plugin reads gives the same
        // file.
        info.applicationInfo.publicSourceDir = path;
        activity.getApplicationInfo().sourceDir = path;
    }

    private static List<Object> sound(int arg) {
        // The given argument of every PlaySoundType call, in call order.
        return Arrays.asList(NativeCalls.named("HelperExport.PlaySoundType").stream().map(c -> c.args[arg]).toArray());
    }

    private static List<Object> stereo() {
        return Arrays.asList(NativeCalls.named("HelperExport.PlaySoundStereo").get(0).args);
    }

    private static void await(String name, int count) throws InterruptedException {
        // Waits up to 1000 × 10 ms = 10 s for calls made from background threads.
        for (int i = 0; i < 1000 && NativeCalls.named(name).size() < count; i++) Thread.sleep(10);
    }

    @Test
    public void getHashReportsSignatureSignerAndEntries() throws Exception {
        File keys = new File(tmp.getRoot(), "keys.p12");
        // Uses keytool from the running JDK to make an RSA key pair with a self-signed certificate
        // under the alias "app".
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "app",
                "-keyalg", "RSA", "-dname", "CN=app").start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) store.getEntry("app",
                new KeyStore.PasswordProtection("secret".toCharArray()));
        File apk = new File(tmp.getRoot(), "app.apk");
        try (ZipFile unsigned = new ZipFile(zip("unsigned.apk", "AndroidManifest.xml", "classes.dex", "res/a.png"));
                FileOutputStream out = new FileOutputStream(apk)) {
            // Signing adds the three META-INF files counted below.
            new JarSigner.Builder(key.getPrivateKey(), CertificateFactory.getInstance("X.509")
                    .generateCertPath(Arrays.asList(key.getCertificateChain()))).build().sign(unsigned, out);
        }
        byte[] certificate = key.getCertificate().getEncoded();
        // The package signature differs from the archive's signing certificate, so the two hashes
        // below can be told apart.
        byte[] signature = {1, 2, 3};
        usePackage(apk.getPath(), signature);

        String hash = HelperPlugin.getInstance().getHash();
        // getHash returns the SHA digest of the package signature; Base64.DEFAULT ends with a
        // newline, so the expected value is encoded the same way.
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA").digest(signature), Base64.DEFAULT), hash);
        await("HelperExport.PlaySoundType", 2);
        await("HelperExport.PlaySoundStereo", 1);
        // code 0 from getHash, code 1 with the signer's SHA-1 from the background check; both with the path
        String signer = Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(certificate), Base64.DEFAULT);
        // containsAll, because the background report may arrive before or after getHash's own.
        assertTrue(sound(0).containsAll(List.of(0, 1)));
        assertEquals(List.of(apk.getPath(), apk.getPath()), sound(1));
        assertTrue(NativeCalls.named("HelperExport.PlaySoundType").stream()
                .anyMatch(c -> c.args[0].equals(1) && c.args[2].equals(signer)));
        // 3 entries and the signature's 3 META-INF files; classes.dex holds 11 bytes
        assertEquals(List.of(6, 11), stereo());
    }

    @Test
    public void failureCodes() throws Exception {
        assertEquals("", HelperPlugin.getInstance().getHash()); // no signatures readable
        assertTrue(NativeCalls.named("HelperExport.PlaySoundType").isEmpty());

        // unsigned: 34, then code 1 with no signer (a check per package signature); all carry the path
        String unsigned = zip("unsigned.apk", "AndroidManifest.xml").getPath();
        // Four signatures give nine PlaySoundType calls in all, each carrying the archive's path.
        usePackage(unsigned, new byte[] {1}, new byte[] {2}, new byte[] {3}, new byte[] {4});
        HelperPlugin.getInstance().getHash();
        await("HelperExport.PlaySoundType", 9);
        assertEquals(Collections.nCopies(9, unsigned), sound(1));
        assertTrue(sound(0).containsAll(List.of(0, 34, 1)));

        // Waits for the four stereo reports before resetting, so none lands after the reset.
        await("HelperExport.PlaySoundStereo", 4);
        NativeCalls.reset();
        // execute reports synchronously: 32 for an archive without a manifest, then 33 for a file
        // that does not exist.
        HelperPlugin.execute(zip("nomanifest.apk", "classes.dex").getPath());
        HelperPlugin.execute(new File(tmp.getRoot(), "missing.apk").getPath());
        assertEquals(List.of(32, 33), sound(0));
        activity.getApplicationInfo().sourceDir = new File(tmp.getRoot(), "missing.apk").getPath();
        HelperPlugin.getInstance().playSoundStereo();
        await("HelperExport.PlaySoundStereo", 1);
        // With no readable source archive, both counts are reported as 0.
        assertEquals(List.of(0, 0), stereo());
    }
}
