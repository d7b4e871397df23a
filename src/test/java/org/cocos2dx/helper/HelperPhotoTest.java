package org.cocos2dx.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.GameActivityTest;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Photo album and camera, called as the native game calls them; results come back through GameActivity. */
@RunWith(RobolectricTestRunner.class)
public class HelperPhotoTest {
    /**
     * Field initializers run for each test, so each one starts with a fresh activity.
     */
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);
    private final HelperPlugin helper = HelperPlugin.getInstance();

    public HelperPhotoTest() {
        // The start asks for the notification permission; answering it keeps that request out of
        // the results read below.
        GameActivityTest.answerNotificationRequest(activity);
    }

    private ShadowActivity.IntentForResult next() {
        // Idles first, so work posted to the main thread has started its activity before the next
        // one is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return shadow.getNextStartedActivityForResult();
    }

    private ComponentName install(String app, String action, String type) throws Exception {
        ComponentName name = new ComponentName(app, app + ".Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents only resolve to filters with the DEFAULT category; a null type leaves
        // the filter without a data type.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        packages.addIntentFilterForActivity(name, filter);
        return name;
    }

    private static String alertMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void albumPickIsCroppedAndSentAsJpeg() throws Exception {
        helper.GetImageInPhotoAlbum();
        ShadowActivity.IntentForResult pick = next();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 1000 × 800 JPEG in the app's cache.
            Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = next();
        assertEquals(1379003, crop.requestCode);
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.intent.getComponent().getClassName());
        assertEquals(1, crop.intent.getIntExtra("aspect_y", 0)); // square
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop writes its result into the app's cache directory as "cropped".
        assertEquals(Uri.fromFile(new File(activity.getCacheDir(), "cropped")), output);

        // the crop activity writes its output (here: the picked image uncropped)
        picked.renameTo(new File(output.getPath()));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        Object[] sent = NativeCalls.named("HelperExport.OnReceivedImage").get(0).args;
        byte[] jpeg = (byte[]) sent[0];
        // The second argument is the byte length of the JPEG.
        assertEquals(jpeg.length, sent[1]);
        // 1000 × 800 down-sampled by 8 gives 125 × 100.
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(125, image.getWidth()); // down-sampled by 8
        assertEquals(100, image.getHeight());

        helper.GetImageInPhotoAlbum();
        // A cancelled pick shows the no-album alert.
        shadow.receiveResult(next().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Sorry! Your device doesn't have any photo album.", alertMessage());
    }

    @Test
    public void cameraNeedsPermissionThenCapturesAndCrops() throws Exception {
        helper.GetImageInCamera();
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // Without the camera permission only the request is started and no capture follows.
        next(); // the permission request itself
        assertNull(next());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera app is installed after the grant, so the capture intent resolves to it.
        install("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        helper.GetImageInCamera();
        ShadowActivity.IntentForResult capture = next();
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture writes to a content URI under the app's provider authority, not to a file
        // URI.
        assertEquals("com.sysavel.DoubleUCasino.provider", photo.getAuthority());
        // no crop app on the device
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(next());

        // A crop app matching the CROP action for images; from here on the capture is followed by
        // a crop.
        ComponentName cropper = install("com.example.gallery", "com.android.camera.action.CROP", "image/*");
        helper.GetImageInCamera();
        capture = next();
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = next();
        assertEquals(cropper, crop.intent.getComponent());
        assertEquals(1379003, crop.requestCode);
        // The crop takes the capture's output URI as its data.
        assertEquals(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());

        helper.GetImageInCamera();
        // A cancelled capture shows the no-camera alert.
        shadow.receiveResult(next().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Your device doesn't have a camera, or the camera is not available for use.", alertMessage());
    }
}
