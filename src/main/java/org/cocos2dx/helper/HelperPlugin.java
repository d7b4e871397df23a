/*
 * A single shared helper connects the Cocos2d-x game to Android services. It gathers device and
 * app details, opens web, store and share intents, takes a gallery or camera image through
 * cropping to JPEG bytes, schedules local-push alarms and shows dialogs. Most results go back
 * through static HelperExport calls rather than return values. UI work is posted with
 * runOnUiThread, each post preceded by a Crashlytics custom key naming the caller. getHash also
 * starts two background threads that read the installed APK file and report numeric codes, the APK
 * path and a certificate digest through HelperExport. Those reports share the static s_SoundPath
 * and s_SoundCheck, so getHash sets the path before any thread starts.
 */
package org.cocos2dx.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.R;
import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.LocalPushReceiver;
import com.sysavel.DoubleUCasino.Logger;
import com.sysavel.platform.AndroidKeyUtils;
import com.google.android.play.core.review.ReviewInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.securepreferences.SecurePreferences;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.weblog.WeblogPlugin;

@SuppressLint("InlinedApi")
public class HelperPlugin {
    private final static String TAG = "HelperPlugin";
    private final static int tt_crc32 = R.bool.abc_config_actionMenuItemAllCaps;
    private final static int tt_md5 = com.sysavel.DoubleUCasino.R.bool.enable_system_foreground_service_default;

    /**
     * Codes returned by getNetworkStatus. They are a separate numbering from the ConnectionType
     * fields below, where 0 means unknown rather than no network.
     */
    private static final int NETWORK_NOT_AVAILABLE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_MOBILE = 2;

    private SecurePreferences securePrefs_ = null;

    /**
     * Created on the first getInstance call, with no locking, and kept for the life of the
     * process.
     */
    private static HelperPlugin instance_ = null;

    /**
     * Path of the installed APK, set by getHash from getSoundPath. It stays "" until then, and
     * every PlaySoundType report passes it as the second argument.
     */
    private static String s_SoundPath;
    /**
     * Base64 SHA-1 of the certificate that signed the APK manifest, written by the preloadSound
     * thread. It is "" until that thread finishes or when the check returns null.
     */
    private static String s_SoundCheck;

    //Local Push
    private PendingIntent m_DailyPendingIntent = null;
    /**
     * Together with m_DailyPendingIntent, one alarm intent per local-push type 1 to 6, held so
     * setLocalPush and clearLocalPush can cancel them. Each type uses a fixed request code, so
     * setting a type again replaces its alarm in AlarmManager even when the field here is null.
     */
    private PendingIntent m_SpecialBonusIntent = null;
    private PendingIntent m_DailySinglePendingIntent = null;
    private PendingIntent m_SpecialSingleBonusIntent = null;
    private PendingIntent m_MysteryBoxIntent = null;
    private PendingIntent m_MagicHatIntent = null;

	/**
	 * Captured once in the constructor from the Cocos2dx context, so every later call works on
	 * that same activity.
	 */
	Activity activity_ = null;
    private FirebaseCrashlytics mCrashlytics;
	/**
	 * Request codes passed to startActivityForResult and matched again in _handlerActivityResult.
	 * The gallery flow and the camera flow both finish under PICK_FROM_CROP.
	 */
	private static final int PICK_FROM_GALLERY = 1379001;
	private static final int PICK_FROM_CAMERA = 1379002;
	private static final int PICK_FROM_CROP = 1379003;
	/**
	 * Holds the camera output URI while the camera runs. On API 24 and later, cropImage replaces
	 * it with the crop output URI, which the crop result handler then reads.
	 */
	private Uri mImageCaptureUri = null;
	/**
	 * Remembers which flow, gallery or camera, launched last. The crop result carries only
	 * PICK_FROM_CROP, so the handler checks this to choose how to read the image.
	 */
	private static int IMAGE_FROM_TYPE;
	
	/**
	 * Held so closeAskQuitDialog can dismiss the quit prompt from any of its buttons or from
	 * cancel.
	 */
	AlertDialog askQuitDialog = null;

	/**
	 * Cached versionName. It stays null until a lookup succeeds.
	 */
	String appVersion_ = null;
	/**
	 * Read and written only inside UI-thread runnables, so show and hide requests take effect in
	 * the order they were posted.
	 */
	ProgressDialog progress_ = null;

	/**
	 * Codes returned by getNetworkType. None is the default when neither Wi-Fi nor mobile is up,
	 * and Unknown is returned only when an exception is thrown.
	 */
	private final int ConnectionTypeUnknown = 0;
	private final int ConnectionTypeNone = 1;
	private final int ConnectionType3G = 2;
	private final int ConnectionTypeWiFi = 3;
	
	// Facebook 앱 실행 상태
	private static int FB_APP_STATUS;

	/**
	 * Needs Cocos2dxActivity.getContext to already hold the game activity, so getInstance must not
	 * run before the Cocos2dx activity is created. Both shared report strings are reset to ""
	 * here.
	 */
	private HelperPlugin() {
		activity_ = (Activity) Cocos2dxActivity.getContext();

		securePrefs_ = new SecurePreferences(activity_);

		s_SoundPath = "";
		s_SoundCheck = "";

        // Crashlytics custom key, so a crash report shows which helper call last ran.
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("runOnUiThread", "HelperPlugin_init");
	}

	/**
	 * Ends the whole process with System.exit when status is 0 and the given package name matches
	 * this exact package id. compareTo returning 0 means the strings are equal.
	 */
	private void CheckAbuseApk(int status, String packageName) {
		if (status == 0 && "com.sysavel.DoubleUCasino".compareTo(packageName) == 0) {
			System.exit(0);
		}
	}

	// 동영상 중지할 때
	public void StopVideo(){
		((GameActivity) GameActivity.mContext).StopVideo();
	}
	
	// 동영상 완료될 때
	public void OnCompletePlayVideo(){
		HelperExport.OnCompletePlayVideo();
	}
	
	
	// 동영상 플레이될 때 
	public void PlayVideo(String strPath, boolean isAutoStart){
		System.out.println("Play Video"+ strPath);
		
		((GameActivity) GameActivity.mContext).PlayVideo(strPath,isAutoStart);
	}

	// hash값 구하기
	public String getHash() {
		PackageInfo packageInfo;
		String hashKey = "";

		// GET_SIGNATURES fills packageInfo.signatures. When there are several signatures, the
		// value returned is the digest of the last one.
		try {
			packageInfo = activity_.getPackageManager().getPackageInfo(
					activity_.getPackageName(), PackageManager.GET_SIGNATURES);

			// The package path is taken before the background checks start, so their reports
			// carry it too.
			s_SoundPath = getSoundPath( activity_ );
			if(s_SoundPath == null)
				s_SoundPath = "";
			// Both background threads start once for each signature, so an APK with two signatures
			// runs the APK checks and the entry count twice.
			for (Signature signature : packageInfo.signatures) {

				// "SHA" selects SHA-1, a 20-byte digest. Base64.DEFAULT turns it into 28
				// characters plus a trailing newline, and that newline stays in the returned
				// value.
				MessageDigest messageDigest = MessageDigest.getInstance("SHA");
				messageDigest.update(signature.toByteArray());
				hashKey = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);

				preloadSound();
				playSoundStereo();
			}
			// Sends code 0 with the package path.
			HelperExport.PlaySoundType( 0, s_SoundPath, s_SoundCheck);
		} catch (Exception e) {
			Log.e(TAG, "HelperPlugin getHash - error Exception");
		}

		if (hashKey == null) {
			hashKey = "";
		}

		return hashKey;
	}

	/**
	 * Opens the APK as a jar and takes the certificates of AndroidManifest.xml. It then compares
	 * every other signed entry against the first of those certificates and returns that
	 * certificate's Base64 SHA-1. It returns null after reporting 32 when there is no manifest, 34
	 * when there are no certificates or encoding fails, and 33 on an IOException.
	 */
	public static String execute(String filePath) {
		JarFile jarFile;
		try {
			jarFile = new JarFile(filePath);
			JarEntry jarEntry = jarFile.getJarEntry("AndroidManifest.xml");
			if (jarEntry == null) {
				HelperExport.PlaySoundType(32, s_SoundPath, s_SoundCheck);
				return null;
			}

			Certificate[] certificateEntries = loadCertificates(jarFile, jarEntry);
			if (certificateEntries == null || certificateEntries.length == 0) {
				HelperExport.PlaySoundType(34, s_SoundPath, s_SoundCheck);
				return null;
			}

			Certificate certificate =  certificateEntries[0];

			// Mismatches found here are only reported as codes. They never change the returned
			// value, which is always the digest of the manifest's first certificate.
			verifCertificates(jarFile, certificate);
			String res = null;
			try {
				res = certToSHA1(certificate);
			} catch (CertificateEncodingException e) {
				e.printStackTrace();
				HelperExport.PlaySoundType(34, s_SoundPath, s_SoundCheck);
				return null;
			}
			return res;

		} catch (IOException e) {
			HelperExport.PlaySoundType(33, s_SoundPath, s_SoundCheck);
		}

		return null;
	}

	/**
	 * Hashes the certificate's encoded form with SHA-1 and Base64-encodes it with flag 0, the same
	 * as DEFAULT, so the result also ends in a newline. It returns "" when SHA-1 is unavailable
	 * and lets a CertificateEncodingException from getEncoded reach the caller.
	 */
	private static String certToSHA1(Certificate certificateEntry) throws CertificateEncodingException {
		byte[] hashData = null;
		String res = "";
		byte[] data = certificateEntry.getEncoded();
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			sha1.update(data);
			hashData = sha1.digest();
			res  = Base64.encodeToString(hashData, 0);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}

		return res;
	}


	/**
	 * JarEntry.getCertificates is filled only after the entry's stream has been read to its end,
	 * so the loop drains it 1024 bytes at a time. It returns null when either argument is null or
	 * reading fails.
	 */
	private static Certificate[] loadCertificates(JarFile jarFile, JarEntry jarEntry) {
		Certificate[] certificateEntries = null;

		if (jarEntry != null && jarFile != null) {
			try {
				byte[] buffer = new byte[1024];

				InputStream inputStream = jarFile.getInputStream(jarEntry);
				do // si on lit une seule fois le flux on risque de ne pas lire tout le contenu de l'entry et donc de ne pas correctement récupérer les certificates
				{
					// Reset on each pass so a SecurityException cannot leave a stale count behind.
					int numBytesRead = -1;
					try {
						// A SecurityException here means the jar verifier rejected the entry's
						// content. The code reports 35 and stops reading, so getCertificates below
						// may return null for that entry.
						numBytesRead = inputStream.read(buffer, 0, buffer.length);
					} catch (java.lang.SecurityException secEx) {
						HelperExport.PlaySoundType(35, s_SoundPath, s_SoundCheck);
						break;
					}
					if (numBytesRead == -1) {
						break;
					}
				} while (true);

				inputStream.close();
				certificateEntries = jarEntry.getCertificates();
			} catch (IOException e) {
				certificateEntries = null;
			}

		}

		return certificateEntries;
	}

	/**
	 * Walks every jar entry and reports 34 or 35 through HelperExport for entries whose first
	 * signer differs from the reference certificate. It returns nothing, and it keeps going after
	 * each report.
	 */
	private static void verifCertificates(JarFile jarFile, Certificate certificateEntry) {
		Enumeration<JarEntry> entries = jarFile.entries();
		JarEntry jarEntry;
		while (entries.hasMoreElements()) {
			jarEntry = entries.nextElement();
			// Directories and META-INF files are skipped because signature files are not
			// themselves signed. Entries named with .DS_Store are skipped too.
			if (jarEntry.isDirectory() || 
					jarEntry.getName().startsWith("META-INF/") || jarEntry.getName().contains(".DS_Store")) {
				// skip directories and signature metadata
				continue;
			}

			Certificate[] entryCertificates = loadCertificates(jarFile, jarEntry);
			if (entryCertificates == null || entryCertificates.length == 0) {
				HelperExport.PlaySoundType(34, s_SoundPath, s_SoundCheck);
			}

			Certificate entryCertificate = entryCertificates[0];

			if ( entryCertificate == null)
			{
				try {
					jarFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				HelperExport.PlaySoundType(35, s_SoundPath, s_SoundCheck);
				continue;
			}
			// Certificate.equals compares the encoded certificates, so only a byte-identical
			// signer counts as a match.
			if (!certificateEntry.equals(entryCertificate)) {
				try {
					jarFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				HelperExport.PlaySoundType(35, s_SoundPath, s_SoundCheck);
				continue;
			}
		}
	}

	/**
	 * Returns publicSourceDir of the app's own package, which is the path of the installed APK
	 * file. It returns null if the lookup throws anything.
	 */
	public static String getSoundPath( Context paramContext )
	{

		String apkPath =null;
		String package_name = paramContext.getPackageName();
		PackageManager pm = paramContext.getPackageManager();

		try {
			ApplicationInfo ai = pm.getApplicationInfo( package_name, 0);
			apkPath = ai.publicSourceDir;
		} catch(Throwable t) {
			return null;
		}
		return apkPath;
	}

	public long getInternalSpace() {

		long availableDisk = 0;
		// API 9 and later read File.getUsableSpace of the app files directory. Older releases fall
		// back to StatFs block counts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			availableDisk = getUsableSpace();
		} else {
			availableDisk = getSpaceApi8();
		}
		Log.i(TAG, "availableDisk size : " + availableDisk);
		return availableDisk;
	}

	@TargetApi(9)
	private long getUsableSpace() {
		File filesDir = activity_.getFilesDir();
		return filesDir.getUsableSpace();
	}

	/**
	 * The block counts are held as long before multiplying, so large volumes do not overflow int.
	 * For example, 4096 bytes times 1,000,000 blocks gives 4,096,000,000.
	 */
	private long getSpaceApi8() {
		File path = activity_.getFilesDir();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

    /**
     * Lazy creation. The first call must come after the Cocos2dx activity exists, because the
     * constructor reads its context.
     */
    static public HelperPlugin getInstance() {
    	if (instance_ == null) {
    		instance_ = new HelperPlugin();
    	}

    	return instance_;
    }

	/**
	 * Only 1 selects sensor portrait. Any other value, including 0, selects sensor landscape.
	 */
	public void SetOrientation (int type)  {
		if ( 1 == type )
		{
			activity_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		else
		{
			activity_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
    }
	
	public void GetImageInPhotoAlbum() {
		Logger.d(TAG, "GetImageInPhotoAlbum()");

		if (activity_ != null) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/image");
			try {
				// Set before the launch, so the later crop result knows the image came from the
				// gallery.
				IMAGE_FROM_TYPE = PICK_FROM_GALLERY;
				activity_.startActivityForResult(intent, IMAGE_FROM_TYPE);
			} catch (ActivityNotFoundException e) {
				Logger.d(TAG, "GetImageInPhotoAlbum() / Error.");
			}
		}
	}

	public void GetImageInCamera() {
		Logger.d(TAG, "GetImageInCamera()");
		GameActivity gameActivity = (GameActivity) GameActivity.mContext;
		// When the permission check fails the method returns quietly, and the game gets no image
		// and no error callback.
		if(!gameActivity.checkPermissions())
		{
			return;
		}
		if (activity_ != null) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// If no camera app resolves, or the temp file cannot be created, nothing launches and
			// no alert is shown.
			if (intent.resolveActivity(activity_.getPackageManager()) != null) {

				File photoFile = null;
				try {

					photoFile = createImageFile();

				} catch (IOException ex) {
					String err = ex.getMessage();
					Log.e("ImageCapture", err);
					// Error occurred while creating the File
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					IMAGE_FROM_TYPE = PICK_FROM_CAMERA;

					// FileProvider gives the camera app a content URI for the private file. The
					// authority string must match a provider declared for this app, or
					// getUriForFile throws.
					mImageCaptureUri = FileProvider.getUriForFile(activity_,
							"com.sysavel.DoubleUCasino.provider", photoFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
					try {
						activity_.startActivityForResult(intent,
								IMAGE_FROM_TYPE);
					} catch (ActivityNotFoundException e) {
						Logger.d(TAG, "GetImageInCamera() / Error.");
					}

				}

			}
		}
	}

	/**
	 * Anything other than Activity.RESULT_OK counts as failure. Only camera and gallery
	 * failures show an alert, and a cancelled crop is silent.
	 */
	public void _handlerActivityResult(int requestCode, int resultCode,
			Intent data) {

		if(resultCode != Activity.RESULT_OK){
			Logger.d(TAG, "_handlerActivityResult() / requestCode : " +requestCode +" / not ok.");

			if (requestCode == PICK_FROM_CAMERA)
				ErrorCamera();
			else if (requestCode == PICK_FROM_GALLERY)
				ErrorPhotoAlbum();

			return;
		}

		// Both sources are routed into a crop step that reports back as PICK_FROM_CROP. Only that
		// step turns the image into JPEG bytes for HelperExport.OnReceivedImage.
		switch (requestCode) {

			// The Crop library writes a square crop to the file "cropped" in the cache directory,
			// replacing any earlier one.
			case PICK_FROM_GALLERY:
				Uri destination = Uri.fromFile(new File(activity_.getCacheDir(),
						"cropped"));
				Crop.of(data.getData(), destination).asSquare().start(activity_, PICK_FROM_CROP);
				break;

			case PICK_FROM_CAMERA:

				// On API 24 and later the system crop activity is used through cropImage. Earlier
				// releases use the Crop library on the camera file.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					cropImage();

					// This runs after cropImage has already replaced mImageCaptureUri, so the path
					// scanned is the one taken from the crop output URI.
					MediaScannerConnection.scanFile(activity_,
							new String[] { mImageCaptureUri.getPath() }, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
								}
							});
				} else {
					Uri destination2 = Uri.fromFile(new File(
							activity_.getCacheDir(), "cropped"));
					Crop.of(mImageCaptureUri, destination2).asSquare()
							.start(activity_, PICK_FROM_CROP);
				}
				break;

			case PICK_FROM_CROP:
				// Camera images on API 24 and later come from the system crop's output file in
				// mImageCaptureUri. All other crops are read from the Crop library's output URI in
				// the result intent.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N 
						&& IMAGE_FROM_TYPE == PICK_FROM_CAMERA) {
					try {
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(
								activity_.getContentResolver(), mImageCaptureUri);
						// extractThumbnail scales and center-crops to exactly 128 by 128. For
						// example, a 400 by 300 crop loses its left and right edges.
						bitmap = ThumbnailUtils.extractThumbnail(bitmap, 128,
								128);

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

						byte[] byteArray = stream.toByteArray();
						int length = stream.size();

						Log.e(TAG, "_handlerActivityResult() / requestCode length : " +length +" / data length : " +byteArray.length);

						HelperExport.OnReceivedImage(byteArray, length);
					} catch (Exception e) {
						String err = e.getMessage();
						Log.e("ERROR", err);
						Logger.d(TAG,
								"_handlerActivityResult() / requestCode ERROR: "
										+ err);
					}
				} else {
					try {
						Logger.d(TAG,
								"_handlerActivityResult() / requestCode phase_3");
						// decodeUri downsamples while decoding, so a large crop is never loaded at
						// full size. The JPEG is written at quality 100, and length equals
						// byteArray.length.
						Bitmap bitmap = decodeUri(Crop.getOutput(data));
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

						byte[] byteArray = stream.toByteArray();
						int length = stream.size();

						Log.e(TAG, "_handlerActivityResult() / length : " +length +" / data length : " +byteArray.length);

						HelperExport.OnReceivedImage(byteArray, length);
					} catch (Exception e) {
						Logger.d(TAG,
								"_handlerActivityResult() / requestCode phase_4");
					}
				}
				break;
		}
	}

	/**
	 * Makes two passes over the URI. The first reads only the bounds, and the second decodes with
	 * a power-of-two sample size. A new stream is opened for each pass because a decoded stream
	 * cannot be rewound.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (InputStream in = activity_.getContentResolver().openInputStream(selectedImage)) {
			BitmapFactory.decodeStream(in, null, o);
		}

		// Halving stops as soon as either side would fall below 90. For example, 1000 by 800
		// becomes 500 by 400, then 250 by 200, then 125 by 100 with scale 8, so the decoded bitmap
		// is about 125 by 100.
		final int REQUIRED_SIZE = 90;

		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;

		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE
					|| height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// If the bounds pass failed, outWidth and outHeight are -1, the loop breaks at once, and
		// the image decodes at scale 1.
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		try (InputStream in = activity_.getContentResolver().openInputStream(selectedImage)) {
			return BitmapFactory.decodeStream(in, null, o2);
		}
	}

	/**
	 * The resolve check uses the SMS intent (ACTION_VIEW with the SMS type). The actual SMS launch
	 * can still fail, and that is handled by the catch.
	 */
	public void SendSms() {
		if (activity_ != null) {
			PackageManager pm = activity_.getPackageManager();
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setType("vnd.android-dir/mms-sms");
			List<ResolveInfo> infos = pm.queryIntentActivities(sendIntent, 0);
			// Shows the same "Ooops!" alert whether no activity matches the SMS type or the launch
			// throws.
			if (infos.size() > 0) {
				try {
					sendIntent.putExtra( "sms_body", createInviteMessage());
					activity_.startActivity(sendIntent);
				} catch (ActivityNotFoundException e) {
                    mCrashlytics = FirebaseCrashlytics.getInstance();
                    mCrashlytics.setCustomKey("runOnUiThread", "SendSmsAlert");
					activity_.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity_);

							builder.setTitle("Ooops!");
							builder.setMessage("Your device doesn't support SMS.");

							builder.setPositiveButton("OK", null);

							AlertDialog alertDialog = builder.create();
							alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// DO nothing
								}
							});
							alertDialog.show();
						}
					});

				}
			}
			else {
                mCrashlytics = FirebaseCrashlytics.getInstance();
                mCrashlytics.setCustomKey("runOnUiThread", "SendSmsAlert");
				activity_.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity_);

						builder.setTitle("Ooops!");
						builder.setMessage("Your device doesn't support SMS.");

						builder.setPositiveButton("OK", null);

						AlertDialog alertDialog = builder.create();
						alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// DO nothing
							}
						});
						alertDialog.show();
					}
				});
			}
		}
	}

	public void SendMail() {
		if (activity_ != null) {

			PackageManager pm = activity_.getPackageManager();
			// setType is applied only after this query, so the query runs on an ACTION_SEND intent
			// without a type.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			List<ResolveInfo> infos = pm.queryIntentActivities(sendIntent, 0);

			try {
				Logger.d(TAG, "SENDING MAILS ");
				// The message is the same store invite text that SendSms uses, shown through a
				// system chooser titled "Send Email".
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
				sendIntent.putExtra(Intent.EXTRA_TEXT, createInviteMessage());
				activity_.startActivity(Intent.createChooser(sendIntent, "Send Email"));
			} catch (ActivityNotFoundException e) {
				Logger.d(TAG, "SENDING MAILS ERROR " + e.getMessage());
                mCrashlytics = FirebaseCrashlytics.getInstance();
                mCrashlytics.setCustomKey("runOnUiThread", "SendMailAlert");
				activity_.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity_);

						builder.setTitle("Ooops!");
						builder.setMessage("Your device doesn't support or not configured for sending mails.");

						builder.setPositiveButton("OK", null);

						AlertDialog alertDialog = builder.create();
						alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// DO nothing
							}
						});
						alertDialog.show();
					}
				});
			}

		}

	}

	/**
	 * The prefix is the local time as HHmmss, for example "IP143005_" at 14:30:05. createTempFile
	 * adds a unique part before ".jpg", so two calls in the same second still get different files.
	 * The file is created empty on disk.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String currentTimeStamp = new SimpleDateFormat("HHmmss")
				.format(new Date());
		String imageFileName = "IP" + currentTimeStamp+"_";

		File externalfilestoragefolder = activity_.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (!externalfilestoragefolder.exists()) {
			externalfilestoragefolder.mkdirs();
		}

		// Called here only so the file already exists when its URI is handed to another app.
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				externalfilestoragefolder /* directory */
		);

		return image;
	}

	/**
	 * Opens the system crop activity on the camera image and writes a 4:3 crop to a new file,
	 * whose URI replaces mImageCaptureUri. Read and write grants go to the camera package and to
	 * the crop handler that will run.
	 */
	public void cropImage() {

		activity_
				.grantUriPermission(
						"com.android.camera",
						mImageCaptureUri,
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION
								| Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(mImageCaptureUri, "image/*");

		List<ResolveInfo> list = activity_.getPackageManager()
				.queryIntentActivities(cropIntent, 0);

		int size = list.size();

		// With no crop handler installed it shows a short "Cancelled" toast and returns. No
		// activity result follows, so the game receives no image.
		if (size == 0) {
            mCrashlytics = FirebaseCrashlytics.getInstance();
            mCrashlytics.setCustomKey("runOnUiThread", "cropImage");
			activity_.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity_, "Cancelled", Toast.LENGTH_SHORT)
							.show();

				}
			});
			return;
		} else {
			activity_
					.grantUriPermission(
							list.get(0).activityInfo.packageName,
							mImageCaptureUri,
							Intent.FLAG_GRANT_WRITE_URI_PERMISSION
									| Intent.FLAG_GRANT_READ_URI_PERMISSION);

			cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			// These extras are read only by crop activities that support them. "return-data" false
			// asks for output to the EXTRA_OUTPUT file instead of a bitmap in the result.
			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("aspectX", 4);
			cropIntent.putExtra("aspectY", 3);
			cropIntent.putExtra("scale", true);

			File photoFile = null;
			try {
				// If creating the file fails, photoFile stays null and the getName call below
				// throws.
				photoFile = createImageFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

            File externalfilestoragefolder = activity_.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Builds the same pictures-folder path that createImageFile already created. The crop
            // output therefore goes into an existing empty file.
            File destination = new File(externalfilestoragefolder.toString(),photoFile.getName());
			mImageCaptureUri = FileProvider.getUriForFile(activity_,
	                "com.sysavel.DoubleUCasino.provider",
					destination);

			cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			cropIntent.putExtra("return-data", false);
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			cropIntent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());

			final Intent i = new Intent(cropIntent);
			ResolveInfo res = list.get(0);

			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity_.grantUriPermission(res.activityInfo.packageName,
					mImageCaptureUri,
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// Naming the component directly sends the intent to the first resolved handler, which
			// is the package that was granted access to the URI.
			i.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));

			activity_.startActivityForResult(i, PICK_FROM_CROP);

		}
	}

	/**
	 * Shown when the camera flow ends with any result other than RESULT_OK.
	 */
	public void ErrorCamera() {
		mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("runOnUiThread", "ErrorCamera");
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity_);

				builder.setTitle("Ooops!");
				builder.setMessage("Your device doesn't have a camera, or the camera is not available for use.");

				builder.setPositiveButton("OK", null);

				AlertDialog alertDialog = builder.create();
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {}
				});
				alertDialog.show();
			}
		});
	}

	private void ErrorPhotoAlbum() {
		mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("runOnUiThread", "ErrorPhotoAlbum");
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity_);

				builder.setTitle("Ooops!");
				builder.setMessage("Sorry! Your device doesn't have any photo album.");

				builder.setPositiveButton("OK", null);

				AlertDialog alertDialog = builder.create();
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {}
				});
				alertDialog.show();
			}
		});
	}

	/**
	 * Returns the first non-loopback IPv4 address in the order the system lists its interfaces.
	 * IPv6 addresses are skipped. It returns "" when there is none or when enumeration throws.
	 */
	public String getIpAddress() {
		String ip = "";
		try {
			Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			while (enumNetworkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = enumNetworkInterfaces
						.nextElement();
				Enumeration<InetAddress> enumInetAddress = networkInterface
						.getInetAddresses();
				while (enumInetAddress.hasMoreElements()) {
					InetAddress inetAddress = enumInetAddress.nextElement();

					if (inetAddress.isLoopbackAddress()) {
						continue;
					}
					if (inetAddress instanceof Inet4Address) {
						ip = inetAddress.getHostAddress();
						return ip;
					}
				}
			}
		} catch (Exception e) {
			String msg = e.toString();
			Logger.e(TAG, "getLocalIpAddress() / error message : " + msg);
		}
		return ip;
	}

	/**
	 * The link points to the store page for this app's own package name.
	 */
	private String createInviteMessage() {
		return "Hey! Let's hit some slots with me at DUC! It's so much fun! "
				+ "http://play.google.com/store/apps/details?id=" + activity_.getPackageName();
	}

	/**
	 * Makes a blocking HTTP GET on the calling thread before opening the URL, so it must run off
	 * the main thread, where Android forbids network calls. URLs that URLUtil.isValidUrl rejects,
	 * such as an app-scheme link, skip the check and open directly.
	 */
	public void openUrl(String from, String url) {
		boolean canOpen = true;

		if( URLUtil.isValidUrl(url) ) {
			HttpURLConnection connection = null;
			int responseCode = 0;
			try {
				URL urlObject = new URL(url);
				connection = (HttpURLConnection) urlObject.openConnection();
				connection.setRequestMethod("GET");
				connection.connect();

				responseCode = connection.getResponseCode();
				Logger.d(TAG, "openUrl: ResponseCode: " + responseCode);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			// Only a 200 response counts. A redirect or error code fails, and so does the 0 left
			// by an IOException. On failure it logs the URL with both coin values, shows a "CLOSE"
			// alert and opens nothing.
			canOpen = responseCode == HttpURLConnection.HTTP_OK;
			if( !canOpen ) {
				WeblogPlugin.getInstance().sendUrlErrorActionLog(from, url, Long.toString(HelperExport.GetUserCoin()), Long.toString( HelperExport.GetUserNetworkCoin() ));
				showAlertModBtn("Something went wrong", "This site can't be reached.", "CLOSE");
			}
		}

		if( canOpen ) {
			// Initialize mCrashlytics
			mCrashlytics = FirebaseCrashlytics.getInstance();

			mCrashlytics.setCustomKey("runOnUiThread", "openUrl_" + url);
			// The view intent is started on the UI thread. A missing handler is caught so it can
			// retry once through showLikeBtn.
			activity_.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						activity_.startActivity(intent);
					} catch (ActivityNotFoundException e) {	// link could not be opened: fall back to another fan page link
						// Adding 100 marks that the fallback was already tried once. showLikeBtn
						// then picks a web link, and a second failure will not loop. It runs off
						// the UI thread, because openUrl fetches the web link first.
						if (FB_APP_STATUS < 100) {
							FB_APP_STATUS = FB_APP_STATUS + 100;
							new Thread(new Runnable() {
								public void run() {
									showLikeBtn(FB_APP_STATUS);
								}
							}).start();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public void showLikeBtn(int linkType) {
		String likeUrl = "";
		String nativeLikeUrl = "https://www.facebook.com/sampleslots.freechip";
		String webLikeUrl = "https://www.facebook.com/sampleslots.en";

		// FB_APP_STATUS over 100 means a fallback already ran. For example, showLikeBtn(2) with
		// status 0 picks an app-scheme link and stores status 2. If that link fails, openUrl sets
		// status 102, and showLikeBtn(102) then picks the plain native page URL. Status stays 102,
		// so later calls of 1 or 2 also go to that web URL.
		if ((linkType <= 2) && (FB_APP_STATUS <= 100)) {
			try {
				PackageInfo pi = activity_.getPackageManager().getPackageInfo("com.facebook.katana", 0);
				// Whether the social app is installed, and its versionCode, decide between a
				// facewebmodal link wrapping the web URL and a profile link. When the package is
				// missing, the plain web URL is used.
				if (pi.versionCode >= 3002850) {

					if (linkType == 1) {
						likeUrl = "fb://facewebmodal/f?href=" + webLikeUrl;
					} else if (linkType == 2) {
						likeUrl = "fb://facewebmodal/f?href=" + nativeLikeUrl;
					}
				} else {
					if (linkType == 1) {
						likeUrl = "fb://profile/100000000000001";
					} else if (linkType == 2) {
						likeUrl = "fb://profile/100000000000002";
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				if (linkType == 1) {
					likeUrl = webLikeUrl;
				} else if (linkType == 2) {
					likeUrl = nativeLikeUrl;
				}
			}
		} else if (linkType == 3) {
			likeUrl = webLikeUrl;
		} else if (FB_APP_STATUS == 101) {
			likeUrl = webLikeUrl;
		} else if ((linkType == 4) || (FB_APP_STATUS == 102)) {
			likeUrl = nativeLikeUrl;
		}

		// Records the first link type chosen. Once a fallback has pushed the status to 100 or more
		// it is no longer overwritten, so the web choice lasts for the rest of the process.
		if (FB_APP_STATUS < 100) {
			FB_APP_STATUS = linkType;
		}

		openUrl("fanpage", likeUrl);

	}

	/**
	 * Tries the market: scheme first and falls back to the https store page. If both fail, it
	 * shows an alert that does not block the UI runnable.
	 */
	public void openGooglePlay() {
        // Tries the market scheme first and the plain store web page second. Each step is marked
        // in a Crashlytics key so a crash shows how far it got.
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("runOnUiThread", "openGooglePlay");

        mCrashlytics.setCustomKey("openGooglePlay", "init");

		// Both launches run in the UI runnable. The final alert is posted as another UI runnable
		// rather than shown inline.
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				String pkgName = activity_.getPackageName();

                mCrashlytics = FirebaseCrashlytics.getInstance();

				try {
                    mCrashlytics.setCustomKey("openGooglePlay", "run_startActivity");
					activity_.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + pkgName)));
				} catch (Exception exception) {
					try {
	                    mCrashlytics.setCustomKey("openGooglePlay", "run_startActivity");
						activity_
								.startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id="
												+ pkgName)));
					} catch (Exception exception2) {
	                    mCrashlytics.setCustomKey("openGooglePlay", "run_showAlert");
						showAlertModBtn("Error", "Can't start the activity", "OK");
					}
				}
			}
		});
	}

	/**
	 * Wi-Fi that is CONNECTED or CONNECTING takes priority over mobile. If either NetworkInfo that
	 * gets checked is null, the NullPointerException is caught and 0 is returned. For example, a
	 * device without mobile data and with Wi-Fi off reports 0.
	 */
	public int getNetworkStatus() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity_
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
					|| connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
							.getState() == NetworkInfo.State.CONNECTING) {
				return NETWORK_WIFI;
			} else if (connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
					|| connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
							.getState() == NetworkInfo.State.CONNECTING) {
				return NETWORK_MOBILE;
			} else
				return NETWORK_NOT_AVAILABLE;
		} catch (NullPointerException e) {
			return NETWORK_NOT_AVAILABLE;
		}
	}

	public int getNetworkType() {
		int networkType = ConnectionTypeNone;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity_
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// The same check as getNetworkStatus but in the ConnectionType numbering. Here a null
			// NetworkInfo lands in the catch and returns Unknown (0), not None (1).
			if (connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != null
					&& (connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.getState() == NetworkInfo.State.CONNECTED
						|| connectivityManager
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
								.getState() == NetworkInfo.State.CONNECTING)) {
				networkType = ConnectionTypeWiFi;
			} else if (connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != null) {
				if (connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
						.getState() == NetworkInfo.State.CONNECTED
						|| connectivityManager
								.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
								.getState() == NetworkInfo.State.CONNECTING) {
					networkType = ConnectionType3G;
				}
			}

			return networkType;
		} catch (Exception e) {
			return ConnectionTypeUnknown;
		}
	}

	/**
	 * Posts the push code and type to HelperExport on the UI thread, so the call returns before
	 * they are delivered.
	 */
	public void SetPushInfo(final String pushCode, final String pushType) {
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("runOnUiThread", "SetPushInfo");
		activity_.runOnUiThread(new Runnable() {
		public void run() {
			HelperExport.SetPushInfo(pushCode, pushType);
		}
		});
	}
	
	public void checkPushInfo() {
		GameActivity.checkPushInfo();
	}

	/**
	 * Returns the default locale's region code, for example "US", or "" when the locale has no
	 * region.
	 */
	public String getCurrentCountryCode() {
		if (Locale.getDefault().getCountry() == null)
			return "";
		return Locale.getDefault().getCountry();
	}

	// Facebook Retention Campaign Id
	public String getFbRetentionId() {
		// Reads and then resets the stored value, so a second call returns whatever
		// initFbRetentionId leaves behind. getDeepLinkCode and getDeepLinkRef follow the same
		// read-then-reset rule.
		String fbRetentionId = GameActivity.getFbRetentionId();
		GameActivity.initFbRetentionId();
		return fbRetentionId;
	}
	
	/**
	 * An operator string starts with the three-digit mobile country code, so "310260" gives "310".
	 * The SIM operator is preferred. The network operator is used only when the SIM value is
	 * empty, and if that is empty too it is returned unchanged.
	 */
	public String getMobileCountryCode() {
		String strMobileCountryCode = "";

		TelephonyManager mTM = (TelephonyManager)activity_.getSystemService(Context.TELEPHONY_SERVICE);
		String strNetworkOperatorMCC = mTM.getNetworkOperator();
		String strSimCardOperatorMCC = mTM.getSimOperator();

		if(mTM.getSimOperator() == null || mTM.getSimOperator().isEmpty())
			strMobileCountryCode = strNetworkOperatorMCC != null && !strNetworkOperatorMCC.isEmpty() ? strNetworkOperatorMCC.substring(0, 3) : strNetworkOperatorMCC;
		else
			strMobileCountryCode = strSimCardOperatorMCC.substring(0, 3);

		return strMobileCountryCode;
	}
	
	public String getDeepLinkCode() {
		String deepCode = GameActivity.getDeepLinkCode();
		GameActivity.initDeepLinkCode();
		return deepCode;
	}

	public String getDeepLinkRef() {
		String deepRef = GameActivity.getDeepLinkRef();
		GameActivity.initDeepLinkRef();
		return deepRef;
	}

	public String getAppVersion() {

		if (appVersion_ != null) {
			return appVersion_;
		}

		PackageInfo packageInfo = null;
		try {
			packageInfo = activity_.getPackageManager().getPackageInfo(activity_.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A failed lookup returns the literal string "null" and caches nothing, so the next call
		// tries again.
		if (packageInfo == null) {
			return "null";
		}

		appVersion_ = packageInfo.versionName;
		return appVersion_;
	}

	/**
	 * Builds a slash-terminated list of 13 fields and sends it to HelperExport.SetAndroidInfo. An
	 * empty field becomes ".", giving strings like
	 * "33/M1/US/en/450/./false/<hash>\n/././<uid>/././". Because fields 5, 8 and 9 reset their
	 * sources, a second call reports them as cleared. Field 7 calls getHash, which also starts the
	 * background APK checks.
	 */
	public void getAndroidInfo() {
		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("runOnUiThread", "getAndroidInfo");
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				String str= "";
		        // Must match the number of cases below. A value with no case would leave tmp null,
		        // and tmp.length() would then throw.
		        int apiCount = 13; 
		        
				for(int i=0;i<apiCount; ++i)
				{
					String tmp = null;
					switch(i)
					{
						case 0:
							tmp = Integer.toString(Build.VERSION.SDK_INT);
							break;
						case 1:
							tmp = Build.MODEL;
							if(tmp == null)
								tmp = "";
							break;
						case 2:
							tmp = getCurrentCountryCode();
							break;
						case 3:
							tmp = getCurrentLanguage();
							break;
						case 4:
							tmp = getMobileCountryCode();
							break;
						case 5:
							tmp = getFbRetentionId();
							break;	
						case 6:
							tmp = String.valueOf(isRooted());
							break;	
						case 7:
							tmp = getHash();
							break;
						case 8:
							tmp = getDeepLinkCode();
							break;
						case 9:
							tmp = getDeepLinkRef();
							break;
						case 10:
							tmp = getAppsFlyerUid();
							break;
						case 11:
							tmp = GameActivity.getPushCode();
							break;
						case 12:
							tmp = GameActivity.getPushType();
							break;
					}
					
					// An empty value is replaced with "." so the field positions between slashes
					// stay fixed.
					if(tmp.length()<1)
						tmp = ".";
					
					str+=tmp+ "/";
				}
				HelperExport.SetAndroidInfo(str);
			}
		});
    }

	/**
	 * The login calls cast GameActivity.mContext to GameActivity, so they require that context to
	 * be the game activity.
	 */
	public void GoogleSignIn() {

		((GameActivity) GameActivity.mContext).GoogleSignIn();
	}
	public void GoogleSignOut() {

		((GameActivity) GameActivity.mContext).GoogleSignOut();
	}
	public void CheckGoogleLogin() {

		((GameActivity) GameActivity.mContext).CheckGoogleLogin();
	}
	
	public void SetGoogleLoginInfo(String id, String name, String email, String idToken, String photoUrl) {
		HelperExport.SetGoogleInfo(id, name, email, idToken, photoUrl);
	}
	
	public void FindSession() {
		HelperExport.FindSession();
	}
	
	public void FailGoogleLogin() {
		HelperExport.FailGoogleLogin();
	}
	
	public void SucessGoogleLogin() {
		HelperExport.SucessGoogleLogin();
	}
	

	/**
	 * Durations are in milliseconds and capped at 3000, so 5000 vibrates for 3000. Zero or
	 * negative values do nothing.
	 */
	public void doVibrate(int time) {
		int MAX_VIBRATE_DURATION = 3000;
		if(time > MAX_VIBRATE_DURATION) {
			time = MAX_VIBRATE_DURATION;
		}
		if(time > 0) {
			Vibrator vibrator = (Vibrator) activity_.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(time);
		}
	}

	public String getCurrentLanguage() {
		if (Locale.getDefault().getLanguage() == null)
			return "";
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Dismisses and forgets any progress dialog on the UI thread. It is harmless when none is
	 * showing.
	 */
	public void hideIndicator() {
		final Activity activity = (Activity) Cocos2dxActivity
				.getContext();

		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("runOnUiThread", "hideIndicator");
		activity.runOnUiThread(new Runnable() {

			public void run() {

				if( progress_!=null && progress_.isShowing() ) {
					progress_.dismiss();
				}
				progress_ = null;
			}
		});
    }

    /**
     * Any previous dialog is dismissed first, so only one is ever tracked. The dialog cannot be
     * cancelled by back or outside taps, so only hideIndicator or another showIndicator removes
     * it.
     */
    public void showIndicator() {
		final Activity activity = (Activity) Cocos2dxActivity
				.getContext();

		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("runOnUiThread", "showIndicator");
		activity.runOnUiThread(new Runnable() {

			public void run() {

				if( progress_!=null && progress_.isShowing() ) {
					progress_.dismiss();
				}
				progress_ = null;
				progress_ = new ProgressDialog(activity);

				progress_.setMessage("Please Wait...");
				progress_.setCancelable(false);
				progress_.setCanceledOnTouchOutside(false);
				progress_.show();

			}
		});
	}

    /**
     * Blocks the calling thread until the alert is dismissed, using sync for the wait and notify.
     * Call it only off the UI thread: on the UI thread the wait below would stop the dialog from
     * ever being dismissed.
     */
    public void showAlert(final String title, final String message) {
		final Object sync = new Object();

		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("runOnUiThread", "showAlert_"+title);

        activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
				String noti = "OK";

				if (title != null) {
					builder.setTitle(title);
				}

				if (message != null) {
					builder.setMessage(message);
				}

				builder.setPositiveButton(noti, null);

				AlertDialog alertDialog = builder.create();
				alertDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								synchronized (sync) {
									sync.notify();
								}
							}
						});
				alertDialog.show();
			}
		});

		// 막힘
		synchronized (sync) {
			// The dismiss listener's notify wakes this wait. An interrupt ends the wait early and
			// is only printed.
			try {
				sync.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the same kind of alert as showAlert but returns at once and uses a caller-chosen
	 * button label.
	 */
	public void showAlertModBtn(final String title, final String message,
			final String btnName) {
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("runOnUiThread", "showAlertModBtn");

		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity_);

				if (title != null) {
					builder.setTitle(title);
				}

				if (message != null) {
					builder.setMessage(message);
				}

				builder.setPositiveButton(btnName, null);

				AlertDialog alertDialog = builder.create();
				alertDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// DO nothing
							}
						});
				alertDialog.show();
			}
		});
	}
	
	/**
	 * The threshold is 20971520 bytes, which is 20 × 1024 × 1024, or 20 MiB. Exactly 20 MiB free
	 * returns false.
	 */
	public boolean canDownloadInternalSpace(){
		if(getInternalSpace() > 20971520)
			return true;
		else
			return false;
	}
	
	// Purpose : Facebook 공유를 제공할 수 있는지 여부 반환
	public boolean canPresentFbShare(){
		// Returns true unconditionally, without checking for any installed app.
		return true;
	}

	// Purpose : appsflyer uid
	public String getAppsFlyerUid() {

        // Asks the attribution library twice and maps a null UID to "".
        if( AppsFlyerLib.getInstance().getAppsFlyerUID(activity_.getApplicationContext()) == null)
        {
        	return "";
        }
        else
			return AppsFlyerLib.getInstance().getAppsFlyerUID(activity_.getApplicationContext());
	}
	
	// Purpose : appsflyer event
	public void sendAppTrackingVariousEvent(int value)
	{
		// Maps each known code to one attribution event name. Codes above 30000 become "af_update"
		// with af_level set to the code minus 30000, so 30015 sends level 15. Any other value, for
		// example 5, logs nothing, and all the fixed events send a null value map.
		Logger.d(TAG, "sendAppTrackingVariousEvent() / value : " + value);
		
		String eventName="";
		int level=0;
		
		Map<String, Object> eventValue = new HashMap<String, Object>();
		
		if(value ==  -10) eventName = "af_login";
		else if(value ==  -20) eventName = "af_play_achv_lv1";
		else if(value ==  -30) eventName = "af_play_achv_lv2";
		else if(value ==  -40)  eventName = "af_purchase_in7d";
		else if(value ==  -50)  eventName = "af_purchase_first";
		else if(value == 0) eventName = "af_tutorial_completion";
		else if(value == 7000) eventName = "af_play_Spin_7k";
		else if(value == 10010) eventName = "af_purchase_over_10";
		else if(value == 10100) eventName = "af_purchase_over_100";
		else if(value == 10400) eventName = "af_purchase_over_400";
		else if(value == 11000) eventName = "af_purchase_over_1000";
		else if(value == 15000) eventName = "af_play_Spin_15k";
		else if(value == 20001) eventName = "af_play_achv_lv3";
		else if(value == 20002) eventName = "af_play_achv_lv4";
		else if(value == 20003) eventName = "af_play_achv_lv5";
		else if(value == 20004) eventName = "af_play_achv_lv6";
		else if(value == 20005) eventName = "af_play_achv_lv7";
		else if(value == 20006) eventName = "af_play_achv_lv8";
		else if(value == 20007) eventName = "af_play_achv_lv9";
		else if(value == 20008) eventName = "af_play_achv_lv10";
		else if(value == 20009) eventName = "af_play_achv_lv11";
		else if(value == 20010) eventName = "af_play_achv_lv12";
		else if(value == 20011) eventName = "af_play_achv_lv13";
		else if(value > 30000) {
			eventName = "af_update";
			
			level = value-30000;
		}
		
		// An empty name means no mapping matched, so nothing is logged.
		if(eventName.length()<1)
		{
			return;
		} else if(value > 30000) {
			eventValue.put("af_level", level);
		} else {
			eventValue = null;
		}

        AppsFlyerLib.getInstance().logEvent(activity_.getApplicationContext(), eventName, eventValue);
	}
	
	
	// Purpose : appsflyer event
	public void sendAppTrackingPurchaseEvent(String type, String variantIdx, String strInputRevenue)
	{
		// Revenue is sent as the caller's string, together with variantIdx as af_param_1, under
		// the fixed event "af_purchase".
		Logger.d(TAG, "sendAppTrackingPurchaseEvent() / value : " +strInputRevenue);

		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_revenue", strInputRevenue);
		eventValue.put("af_param_1", variantIdx);
		AppsFlyerLib.getInstance().logEvent(activity_.getApplicationContext(), "af_purchase", eventValue);
	}
	
	// Local Push
	public void setLocalPush(int type, int time) {
		// Replaces the alarm for one push type with a new one firing time seconds from now, using
		// RTC_WAKEUP. For example, time 3600 fires about an hour later; on API 19 and later set()
		// is inexact. Types other than 1 to 6 get an empty message and nothing is scheduled.
		if(activity_ == null) return;
		AlarmManager alarm_manager = (AlarmManager)activity_.getSystemService(Context.ALARM_SERVICE);
		if(alarm_manager == null) return;
		
		// Cancels the earlier alarm of this type first, if this instance holds one, so a type
		// never has two pending alarms from here.
		if(type == 1 && m_DailyPendingIntent != null) {
			alarm_manager.cancel(m_DailyPendingIntent);
			m_DailyPendingIntent = null;
		}
		else if(type == 2 && m_SpecialBonusIntent != null) {
			alarm_manager.cancel(m_SpecialBonusIntent);
			m_SpecialBonusIntent = null;
		}
		else if(type == 3 && m_DailySinglePendingIntent != null) {
			alarm_manager.cancel(m_DailySinglePendingIntent);
			m_DailySinglePendingIntent = null;
		}
		else if(type == 4 && m_SpecialSingleBonusIntent != null) {
			alarm_manager.cancel(m_SpecialSingleBonusIntent);
			m_SpecialSingleBonusIntent = null;
		}
		else if(type == 5 && m_MysteryBoxIntent != null) {
			alarm_manager.cancel(m_MysteryBoxIntent);
			m_MysteryBoxIntent = null;
		}
		else if(type == 6 && m_MagicHatIntent != null) {
			alarm_manager.cancel(m_MagicHatIntent);
			m_MagicHatIntent = null;
		}
		
		// The receiver gets the type and the message as extras and builds the notification from
		// them.
		Intent local_push_intent = new Intent(activity_, LocalPushReceiver.class);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, time);
		
		String strPreloadedMessage = "";
		
		// Picks one of three message sets with equal chance, since Math.random() times 3 truncates
		// to 0, 1 or 2. Types 1 and 3 share texts, and so do types 2 and 4.
		int nMessageIndex = (int)(Math.random()*3);
		if (nMessageIndex == 0)
		{
			switch( type ) {
				case 1: strPreloadedMessage = "\uD83D\uDD25 NEWS ALERT \uD83D\uDD25 Your Daily Stamp has reset. Go get it! \uD83D\uDCB0"; break;
				case 2: strPreloadedMessage = "\uD83C\uDFC1 Get ready... get set... GO spin your Lucky Wheel! \uD83C\uDFC1"; break;
				case 3: strPreloadedMessage = "\uD83D\uDD25 NEWS ALERT \uD83D\uDD25 Your Daily Stamp has reset. Go get it! \uD83D\uDCB0"; break;
				case 4: strPreloadedMessage = "\uD83C\uDFC1 Get ready... get set... GO spin your Lucky Wheel! \uD83C\uDFC1"; break;
				case 5: strPreloadedMessage = "\uD83C\uDF81 Open a Mystery Box and collect free coins! Click now! \uD83D\uDC46"; break;
			}
		}
		else if (nMessageIndex == 1)
		{
			switch( type ) {
				case 1: strPreloadedMessage = "\uD83D\uDCB0 Your Daily Stamp is ready. Go get it before it's gone! \uD83D\uDCB0"; break;
				case 2: strPreloadedMessage = "\uD83D\uDCB0 Time to spin your Lucky Wheel! How many chips will you get? \uD83D\uDCB8"; break;
				case 3: strPreloadedMessage = "\uD83D\uDCB0 Your Daily Stamp is ready. Go get it before it's gone! \uD83D\uDCB0"; break;
				case 4: strPreloadedMessage = "\uD83D\uDCB0 Time to spin your Lucky Wheel! How many chips will you get? \uD83D\uDCB8"; break;
				case 5: strPreloadedMessage = "Mystery Boxes are ready! Pick a box out of 3 and get your bonus!\uD83C\uDF81"; break;
			}
		}
		else
		{
			switch( type ) {
				case 1: strPreloadedMessage = "\u231B The wait is over. Collect your Daily Stamp bonus! \uD83C\uDF86"; break;
				case 2: strPreloadedMessage = "\u23F0 Time to spin your Lucky Wheel! \u2728"; break;
				case 3: strPreloadedMessage = "\u231B The wait is over. Collect your Daily Stamp bonus! \uD83C\uDF86"; break;
				case 4: strPreloadedMessage = "\u23F0 Time to spin your Lucky Wheel! \u2728"; break;
				case 5: strPreloadedMessage = "Wonder which Mystery Box contains more coins?\uD83C\uDF81 Click Go check it now!\uD83D\uDC46"; break;
			}
		}
		// Type 6 ignores the draw above and picks one of four texts of its own.
		if (type == 6) {
			int k = (int)(Math.random()*4);
			if (k==0) {
				strPreloadedMessage = "Ta-da\uD83C\uDF1F Time to open your Magic Hat!";
			} else if (k==1) {
				strPreloadedMessage = "Your Magic Hat Is Ready\uD83D\uDC4D Open Sesame!";
			} else if (k==2) {
				strPreloadedMessage = "Abracadabra! Your MAGIC HAT is waiting\uD83C\uDFA9";
			} else {
				strPreloadedMessage = "Where are you at? Tap and claim your Magic Hat\uD83D\uDC46";
			}
		}
		if( TextUtils.isEmpty(strPreloadedMessage) == false )
		{
			local_push_intent.putExtra("type", type);
			local_push_intent.putExtra("message", strPreloadedMessage);
			
			int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
			// API 31 and later require an explicit mutability flag; UPDATE_CURRENT stays so a
			// replaced alarm carries the new message.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				pendingFlag |= PendingIntent.FLAG_IMMUTABLE;
			
			// Request codes 1000 to 1005 give each type its own PendingIntent, so alarms of
			// different types never replace one another.
			if(type == 1) {
				m_DailyPendingIntent = PendingIntent.getBroadcast(activity_, 1000, local_push_intent, pendingFlag);
				alarm_manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), m_DailyPendingIntent);
			}
			else if(type == 2) {
				m_SpecialBonusIntent = PendingIntent.getBroadcast(activity_, 1001, local_push_intent, pendingFlag);
				alarm_manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), m_SpecialBonusIntent);
			}
			else if(type == 3) {
				m_DailySinglePendingIntent = PendingIntent.getBroadcast(activity_, 1002, local_push_intent, pendingFlag);
				alarm_manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), m_DailySinglePendingIntent);
			}
			else if(type == 4) {
				m_SpecialSingleBonusIntent = PendingIntent.getBroadcast(activity_, 1003, local_push_intent, pendingFlag);
				alarm_manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), m_SpecialSingleBonusIntent);
			}
			else if(type == 5) {
				m_MysteryBoxIntent = PendingIntent.getBroadcast(activity_, 1004, local_push_intent, pendingFlag);
				alarm_manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), m_MysteryBoxIntent);
			}
			else if(type == 6) {
				m_MagicHatIntent = PendingIntent.getBroadcast(activity_, 1005, local_push_intent, pendingFlag);
				alarm_manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), m_MagicHatIntent);
			}
		}
	}
	
	// Local Push
	public void clearLocalPush(int type) {
		// Cancels only alarms whose PendingIntent this instance still holds, and clears those
		// fields. Values outside 0 to 6 cancel nothing.
		AlarmManager alarm_manager = (AlarmManager)activity_.getSystemService(Context.ALARM_SERVICE);
		if(alarm_manager == null) return;
		
		boolean daily = false;
		boolean special = false;
		boolean dailySingle = false;
		boolean specialSingle = false;
		boolean mysteryBox = false;
		boolean magic = false;
		
		if(type == 1)
			daily = true;
		else if(type == 2)
			special = true;
		else if(type == 3)
			dailySingle = true;
		else if(type == 4)
			specialSingle = true;
		else if(type == 5)
			mysteryBox = true;
		else if(type == 6)
			magic = true;
		
		// type 0 clears everything except the special single bonus push
		if(type == 0) {
			daily = true;
			special = true;
			dailySingle = true;
			mysteryBox = true;
			magic = true;
		}
		
		// Each flag is applied on its own, so for type 0 every held intent except the special
		// single bonus is cancelled in one call.
		if(daily == true && m_DailyPendingIntent != null) {
			alarm_manager.cancel(m_DailyPendingIntent);
			m_DailyPendingIntent = null;
		}
		if(special == true && m_SpecialBonusIntent != null) {
			alarm_manager.cancel(m_SpecialBonusIntent);
			m_SpecialBonusIntent = null;
		}
		if(dailySingle == true && m_DailySinglePendingIntent != null) {
			alarm_manager.cancel(m_DailySinglePendingIntent);
			m_DailySinglePendingIntent = null;
		}
		if(specialSingle == true && m_SpecialSingleBonusIntent != null) {
			alarm_manager.cancel(m_SpecialSingleBonusIntent);
			m_SpecialSingleBonusIntent = null;
		}
		if(mysteryBox == true && m_MysteryBoxIntent != null) {
			alarm_manager.cancel(m_MysteryBoxIntent);
			m_MysteryBoxIntent = null;
		}
		if(magic == true && m_MagicHatIntent != null) {
			alarm_manager.cancel(m_MagicHatIntent);
			m_MagicHatIntent = null;
		}
		
	}
	
	// 안드로이드 루팅상태 여부 파악해서 리턴
	public boolean isRooted() {
		// Returns true on the first hit: build tags containing "test-keys", any listed file or
		// folder that exists, or an "su" process that starts. Cheap checks run before the process
		// launch.
		Log.i(TAG, "isRooted::Run");

		String[] paths = { "/sbin/su", "/system/su",
				"/system/bin/su", "/system/sbin/su",
				"/system/xbin/su", "/system/xbin/mu",
				"/system/bin/.ext/.su",
				"/system/usr/su-backup",
				"/data/data/com.noshufou.android.su",
				"/system/app/Superuser.apk",
				"/system/app/su.apk", "/system/bin/.ext",
				"/system/xbin/.ext",
				"/data/local/xbin/su",
				"/data/local/bin/su",
				"/system/sd/xbin/su",
				"/system/bin/failsafe/su",
				"/data/local/su", "/su/bin/su" };

		String binaryPathBuildTags = Build.TAGS;
		if (binaryPathBuildTags != null
				&& binaryPathBuildTags.contains("test-keys"))
			return true;

		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}

		// Any exception, typically because no su binary is found, is treated as not rooted.
		try {
			Runtime.getRuntime().exec("su");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True as soon as one non-null entry exists and is a regular file. Folders do not count, and
	 * an empty array gives false.
	 */
	private boolean checkRootingFiles(File... files) {
		boolean found = false;
		for (File file : files) {
			if (file != null && file.exists() && file.isFile()) {
				Log.d(TAG, "is Rooted find : " + file.getAbsolutePath());
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Turns each path string into a File in the same order, for use with checkRootingFiles.
	 */
	private File[] createFiles(String[] paths) {
		File[] files = new File[paths.length];
		for (int i = 0; i < paths.length; ++i) {
			files[i] = new File(paths[i]);
		}
		return files;
	}

	
	// Removes all files in the specified folder.
	public void removeFolder( String path )
	{
		// Deletes only regular files directly inside the folder. Subfolders and their contents
		// stay. A path that is not a directory is only logged.
		File folder = new File( path );

		if (!folder.isDirectory()) {
			Logger.d(TAG, "removeFolder: no folder");
			return;
		}

		for (File file : folder.listFiles()) {

			if( file.isFile() )
			{
				if (!file.delete()) {
					Logger.d(TAG, "removeFolder: can't delete the file: " + file.getAbsolutePath());
				}
				Logger.d(TAG, "removeFolder: deleted: " + file.getAbsolutePath());
			}
		}
    }

    /**
     * Logs the back-key action with both coin values, then asks whether to quit. Quit clears the
     * saved bonus data and ends the process with System.exit.
     */
    public void askQuit() {
		final Activity activity = (Activity) Cocos2dxActivity.getContext();

        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("runOnUiThread", "askQuit");

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WeblogPlugin.getInstance().sendBackkeyActionLog(Long.toString( HelperExport.GetUserCoin() ), Long.toString( HelperExport.GetUserNetworkCoin() ));
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				String cancel = "Cancel";
				String ok = "Quit";

				builder.setTitle(com.sysavel.DoubleUCasino.R.string.app_name);
				builder.setMessage("Exit?");

				// Dismissal happens before System.exit, since the process ends right after.
				builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 재화 저장 된 데이터 삭제
						HelperExport.ClearBonusSave();
						
						closeAskQuitDialog();
						System.exit(0);
					}

				});
				builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						closeAskQuitDialog();
						WeblogPlugin.getInstance().sendBackkeyCancelActionLog(Long.toString( HelperExport.GetUserCoin() ), Long.toString( HelperExport.GetUserNetworkCoin() ) );
					}
				});

				// The back key or an outside tap cancels the dialog. That path logs the same
				// cancel action as the Cancel button, so each way out logs once.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						closeAskQuitDialog();
						WeblogPlugin.getInstance().sendBackkeyCancelActionLog(Long.toString( HelperExport.GetUserCoin() ), Long.toString( HelperExport.GetUserNetworkCoin() ) );
					}
				});

				askQuitDialog = builder.create();
				askQuitDialog.show();
			}
		});
	}
    
    /**
     * Safe to call when no dialog is open. It clears the reference so a later call does nothing.
     */
    public void closeAskQuitDialog() {
    	if( askQuitDialog != null ) {
    		askQuitDialog.dismiss();
    		askQuitDialog = null;
    	}
    }

    /**
     * Unlike getDeepLinkCode, these getters do not clear the value, and the separate reset methods
     * must be called.
     */
    public String getDeepLinkGameIdx()
	{
		return GameActivity.getDeepLinkGameIdx();
	}


	public void resetDeepLinkGameIdx()
	{
		GameActivity.resetDeepLinkGameIdx();
	}


	public String getDeepLinkSubType()
	{
		return GameActivity.getDeepLinkSubType();
	}

	public String getDeepLinkSubFlag()
	{
		return GameActivity.getDeepLinkSubFlag();
	}

	public void resetDeepLinkSubType()
	{
		GameActivity.resetDeepLinkSubType();
	}

    public int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public String getOSVersion()
    {
        String retval = Build.VERSION.RELEASE;
        if(retval == null)
            retval = "";
        return retval;
    }

    public String getModelName()
    {
        String retval = Build.MODEL;
        if(retval == null)
            retval = "";
        return retval;
    }

	/**
	 * On a background thread, counts the non-directory entries in the installed APK and reads the
	 * uncompressed size of the entry named by GameActivity.getSoundFormat. Both numbers go to
	 * HelperExport.PlaySoundStereo.
	 */
	public void playSoundStereo() {
		new Thread(new Runnable() {
			public void run() {
				int leftVolume = 0, rightVolume = 0;
				try {
					Context v = ((GameActivity) GameActivity.mContext).getApplicationContext();
					ZipFile zFile = new ZipFile(v.getApplicationInfo().sourceDir);
					final Enumeration<? extends ZipEntry> en = zFile.entries();
					while (en.hasMoreElements()) {
						if (!en.nextElement().isDirectory()) {
							leftVolume++;
						}
					}
					Logger.d(TAG, "soundStereo leftVolume: " + leftVolume);
					// A missing entry makes getEntry return null and throw here. Because the
					// exception is swallowed, the report still sends the count with 0 as the size.
					// getSize gives -1 when the size is unknown.
					rightVolume = (int)zFile.getEntry(GameActivity.getSoundFormat()).getSize();
					try{
						Logger.d(TAG, "soundStereo rightVolume: " + rightVolume);
						zFile.close();
					} catch (Exception e) {
					}
				} catch (Exception e) {
				}
				HelperExport.PlaySoundStereo(leftVolume, rightVolume);
			}
		}).start();
	}

	/**
	 * Runs execute on a background thread because it reads every entry of the APK. It stores the
	 * returned digest in s_SoundCheck and reports code 1. One run can send several codes, for
	 * example a 35 from a mismatching entry before the final 1.
	 */
	public void preloadSound() {
		new Thread(new Runnable() {
			public void run() {
				try {
					String resources = HelperPlugin.execute(HelperPlugin.getSoundPath(activity_));
					s_SoundCheck = resources;
					if(s_SoundCheck == null)
						s_SoundCheck = "";
					HelperExport.PlaySoundType(1, s_SoundPath, s_SoundCheck );
				} catch (Exception e) {
					HelperExport.PlaySoundType(33, s_SoundPath, s_SoundCheck);
				}
			}
		}).start();
	}

	/**
	 * Returns "" when AndroidKeyUtils has no stored id.
	 */
	public String getUnifiedId() {

		String unifiedID = AndroidKeyUtils.getInstance().readUnifiedDeviceIdFile();
		if(unifiedID != null)
			return unifiedID;
		else
			return "";
	}

	public void setUnifiedId(String id) {
		AndroidKeyUtils.getInstance().writeUnifiedDeviceIdFile(id);
	}

    public void shareTimelineWithUrl( String url )
    {
        final GameActivity gameActivity_= (GameActivity) GameActivity.mContext;

        gameActivity_.OnShare(url);
    }

    /**
     * Empty or missing codes come back as "". The stored value is cleared only when bClear is
     * true.
     */
    public String getStoredWPayRedeemCode(boolean bClear)
	{
		String wpayRedeemCode = GameActivity.getWPayRedeemCode();
		if( wpayRedeemCode == null || wpayRedeemCode.length() <= 0 )
		{
			wpayRedeemCode = "";
		}

		if( bClear )
			GameActivity.initWPayRedeemCode();

		return wpayRedeemCode;
	}

	public String getStoredWPayEmail(boolean bClear)
	{
		String wpayEmail = GameActivity.getWPayEmail();
		if( wpayEmail == null || wpayEmail.length() <= 0 )
		{
			wpayEmail = "";
		}
		if( bClear )
			GameActivity.initWPayEmail();
		return wpayEmail;
	}

	/**
	 * True only when both the redeem code and the email are non-null and non-empty.
	 */
	public boolean isStoredWPayRedeemCode()
	{
		String redeemCode = GameActivity.getWPayRedeemCode();
		String mail = GameActivity.getWPayEmail();

		Log.d("jdo","jdo android redeemCode stored : "+(redeemCode != null) + "-------" + (mail != null));

		if( redeemCode == null || redeemCode.equals("") || mail == null || mail.equals(""))
			return false;

		return true;
	}

	public String getPromotionAdflag()
	{
		return GameActivity.getPromotionAdflag();
	}

	public void resetPromotionAdflag()
	{
		GameActivity.resetPromotionAdflag();
	}

	/**
	 * True only for a non-empty stored event code. getStoredEventCode below returns it and clears
	 * it only on request.
	 */
	public boolean isStoredEventCode()
	{
		String eventCode = GameActivity.getEventCode();
		if( eventCode == null || eventCode.equals("") )
			return false;

		return true;
	}

	public String getStoredEventCode(boolean bClear)
	{
		String eventCode = GameActivity.getEventCode();
		if( eventCode == null || eventCode.length() <= 0 )
		{
			eventCode = "";
		}

		if( bClear )
			GameActivity.initEventCode();

		return eventCode;
	}

	/**
	 * Each nType has its own stored link data. An empty string counts as not stored.
	 */
	public boolean isStoredLinkData(int nType)
	{
		String linkData = GameActivity.getLinkData(nType);
		if( linkData == null || linkData.equals("") )
			return false;

		return true;
	}

	/**
	 * The clear runs after the read, so the value returned is the one stored before clearing.
	 */
	public String getStoredLinkData(boolean bClear, int nType)
	{
		String linkData = GameActivity.getLinkData(nType);

		if( bClear )
			GameActivity.initLinkData(nType);

		if( linkData == null )
			return "";

		return linkData;
	}

	public boolean isStoredShareCode()
	{
		String shareCode = GameActivity.getShareCode();
		if( shareCode == null || shareCode.equals("") )
			return false;

		return true;
	}

	public String getStoredShareCode(boolean bClear)
	{
		String shareCode = GameActivity.getShareCode();

		if( bClear )
			GameActivity.initShareCode();

		if( shareCode == null )
			return "";

		return shareCode;
	}

	/**
	 * Returns the default time zone ID, for example "Asia/Seoul".
	 */
	public String getTimeZoneCity()
	{
		if(TimeZone.getDefault().getID() == null)
			return  "";

		return TimeZone.getDefault().getID();
	}

	/**
	 * Returns the device's current UTC offset in whole hours, including daylight saving, with
	 * minutes dropped. For example, "+0900" gives 9, "-0500" gives -5, and "+0530" gives 5.
	 */
	public int getTimeZoneValue()
	{
		// SimpleDateFormat uses the default time zone, so the GMT calendar only supplies the
		// current instant. The "Z" text is the device's offset, not GMT's.
		Calendar mCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		CharSequence mTime = new SimpleDateFormat("Z").format(mCal.getTime());
		String mTimeZone = mTime.toString().substring(0, 1);

		// A leading "+" is skipped because parseInt would reject it on older runtimes. "-05" keeps
		// its sign and parses to -5.
		if(mTimeZone.equals("+"))
			return Integer.parseInt(mTime.toString().substring(1, 3));
		else
			return Integer.parseInt(mTime.toString().substring(0, 3));
	}

	// Open Google Inapp Review
	public void openGoogleInappReview() {

		// Asks the review manager for a review flow on the UI thread and launches it only when the
		// request succeeds. Every outcome is just logged.
		activity_.runOnUiThread(new Runnable() {
			public void run() {

				final ReviewManager manager = ReviewManagerFactory.create(activity_.getApplicationContext());
				Task<ReviewInfo> request = manager.requestReviewFlow();
				Logger.d(TAG, "ReviewStart");
				// Completion of the launched flow does not tell whether a review card was actually
				// shown, so the code logs it and continues.
				request.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						Logger.d(TAG, "ReviewSuccessful");
						ReviewInfo reviewInfo = task.getResult();
						Task<Void> flow = manager.launchReviewFlow(activity_, reviewInfo);
						flow.addOnCompleteListener(result -> {
							Logger.d(TAG, "ReviewSuccessful2");
						});
						flow.addOnFailureListener(result -> {
							Logger.d(TAG, "ReviewFail2");
						});
					}
					else {
						Logger.d(TAG, "ReviewFail");
					}
				});
			}
		});

	}
}
