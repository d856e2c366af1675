/*
 * Static helpers that collect device and app details, request and release audio focus, open URLs,
 * detect tablets, and show the loading wheel through the MabActivity singleton.
 * DisplayLoadingWheel, OpenURL, OpenUpgradeURL and IsTablet check that the activity exists and do
 * nothing without it, while QuitApp and the two audio-focus methods call it directly.
 * GetSystemInformation fills a fixed-index string array in which the app version, Android ID and
 * its hash need the activity. The device identifier is the SHA-1 of the Android ID written as
 * lowercase hex.
 */
package com.galvarex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;

public class Natives {

  private static final String SHA1_ALGORITHM = "SHA-1";
  private static final String CHAR_SET = "iso-8859-1";

  // android specific
  private static AudioManager.OnAudioFocusChangeListener AudioListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {
    }
  };

  private static String[] GetSystemInformation() {
    class SystemInformation {
      public static final int SYSINFO_OS_VERSION = 0;
      public static final int SYSINFO_VERSION_INCREMENT = 1;
      public static final int SYSINFO_SDK_VERSION = 2;
      public static final int SYSINFO_DEVICE = 3;
      public static final int SYSINFO_MODEL = 4;
      public static final int SYSINFO_FINGERPRINT = 5;
      public static final int SYSINFO_COUNTRY = 6;
      public static final int SYSINFO_DATE_TIME = 7;
      public static final int SYSINFO_APP_VERSION_NAME = 8;
      public static final int SYSINFO_ODIN1 = 9;
      public static final int SYSINFO_UDID = 10;
      public static final int SYSINFO_MANUFACTURER = 11;
      public static final int SYSINFO_BRAND = 12;
      public static final int SYSINFO_HARDWARE = 13;
      public static final int SYSINFO_APP_TAGS = 14;
      public static final int SYSINFO_ADB_ATTACHED = 15;
      /* ---- */
      public static final int SYSINFO_COUNT = 16;
    }

    // Slots that are never assigned stay null. Without an activity instance, the app version, UDID
    // and ODIN1 slots are left null.
    String[] aSystemInfo = new String[SystemInformation.SYSINFO_COUNT];

    aSystemInfo[SystemInformation.SYSINFO_OS_VERSION] = System
        .getProperty("os.version");
    aSystemInfo[SystemInformation.SYSINFO_VERSION_INCREMENT] = android.os.Build.VERSION.INCREMENTAL;
    aSystemInfo[SystemInformation.SYSINFO_SDK_VERSION] = String
        .valueOf(android.os.Build.VERSION.SDK_INT);
    aSystemInfo[SystemInformation.SYSINFO_DEVICE] = android.os.Build.DEVICE;
    aSystemInfo[SystemInformation.SYSINFO_MODEL] = android.os.Build.MODEL;
    aSystemInfo[SystemInformation.SYSINFO_FINGERPRINT] = android.os.Build.FINGERPRINT;
    aSystemInfo[SystemInformation.SYSINFO_COUNTRY] = Locale.getDefault()
        .getCountry();

    // Day-month-year with a 24-hour time in the device's local time zone, to the minute.
    aSystemInfo[SystemInformation.SYSINFO_DATE_TIME] = DateFormat
        .format("dd-MM-yyyy HH:mm", new Date()).toString();

    if (MabActivity.getInstance() != null) {
      // version
      try {
        Context context = MabActivity.getInstance().getBaseContext();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(
            context.getPackageName(), 0);
        aSystemInfo[SystemInformation.SYSINFO_APP_VERSION_NAME] = packageInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        // A missing package entry is reported as version "0.0.0" instead of leaving the slot null.
        aSystemInfo[SystemInformation.SYSINFO_APP_VERSION_NAME] = "0.0.0";
      }

      // odin1 is the hashed android id; falls back to the raw id or the
      // fingerprint
      aSystemInfo[SystemInformation.SYSINFO_UDID] = Settings.Secure.getString(
          MabActivity.getInstance().getBaseContext().getContentResolver(),
          Settings.Secure.ANDROID_ID);
      aSystemInfo[SystemInformation.SYSINFO_ODIN1] = Natives
          .GetDeviceOdin1(aSystemInfo[SystemInformation.SYSINFO_UDID]);
    }

    aSystemInfo[SystemInformation.SYSINFO_MANUFACTURER] = android.os.Build.MANUFACTURER;
    aSystemInfo[SystemInformation.SYSINFO_BRAND] = android.os.Build.BRAND;
    aSystemInfo[SystemInformation.SYSINFO_HARDWARE] = android.os.Build.HARDWARE;
    aSystemInfo[SystemInformation.SYSINFO_APP_TAGS] = android.os.Build.TAGS;

    // strip surrounding whitespace from the collected values
    for (int i = 0; i < aSystemInfo.length; ++i) {
      // Null slots are skipped, so the array can be returned with nulls in it.
      if (aSystemInfo[i] != null && aSystemInfo[i] != "")
        aSystemInfo[i] = aSystemInfo[i].trim();
    }

    return aSystemInfo;
  }

  // get the default locale of the device - so we can have default languages
  private static String GetDefaultLocale() {
    return Locale.getDefault().getLanguage();
  }

  private static void QuitApp() {
    MabActivity.getInstance().quitApp();
  }

  private static void DisplayLoadingWheel(boolean enable, float delay) {
    if (MabActivity.getInstance() != null) {
      MabActivity.getInstance().displayLoadingWheel(enable, delay);
    }
  }

  /**
   * Asks for permanent focus on the music stream. The method returns true only when the request is
   * granted; a failed request returns false. It needs the activity instance to exist.
   */
  private static boolean RequestAudioFocus() {
    MabLog.msg("Requesting Audio Focus...");
    AudioManager lAudioManager = (AudioManager) MabActivity.getInstance()
        .getSystemService(Context.AUDIO_SERVICE);
    int lRequestResult = lAudioManager.requestAudioFocus(AudioListener,
        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == lRequestResult);
  }

  private static void AbandonAudioFocus() {
    MabLog.msg("Requesting Audio Focus...");
    AudioManager lAudioManager = (AudioManager) MabActivity.getInstance()
        .getSystemService(Context.AUDIO_SERVICE);
    lAudioManager.abandonAudioFocus(AudioListener);
  }

  private static void OpenURL(String url) {
    if (MabActivity.getInstance() != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      MabActivity.getInstance().startActivity(intent);
    }
  }

  private static void OpenUpgradeURL() {
    if (MabActivity.getInstance() != null && !TextUtils.isEmpty(MabActivity.upgradeURL)) {
      Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse(MabActivity.upgradeURL));
      MabActivity.getInstance().startActivity(intent);
    }
  }

  private static boolean IsTablet() {
    boolean isTablet = false;

    if (MabActivity.getInstance() != null) {
      int deviceSize = MabActivity.getInstance().getResources()
          .getConfiguration().screenLayout
          & Configuration.SCREENLAYOUT_SIZE_MASK;
      MabLog.msg("Natives::IsTablet() - deviceSize: " + deviceSize
          + " Configuration.SCREENLAYOUT_SIZE_LARGE: "
          + Configuration.SCREENLAYOUT_SIZE_LARGE);
      // The masked value counts as a tablet when the screen is LARGE or XLARGE. A SMALL or NORMAL
      // screen is never a tablet.
      isTablet = (deviceSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);

      if (isTablet) {
        DisplayMetrics metrics = MabActivity.getInstance().getResources()
            .getDisplayMetrics();
        MabLog.msg("Natives::IsTablet() - DisplayMetrics.densityDpi: "
            + metrics.densityDpi);
        // Even a large screen is rejected when its density is low-dpi. A large screen at medium
        // density or higher counts as a tablet.
        isTablet = (metrics.densityDpi > DisplayMetrics.DENSITY_LOW);
      }

      MabLog.msg("Natives::IsTablet() - isTablet: " + isTablet);
    } else {
      MabLog.msg("Natives::IsTablet() - called before MabActivity instanciated");
    }

    return isTablet;
  }

  // determine an identifier to use as an ODIN1 stand-in
  private static String GetDeviceOdin1(String androidID) {
    // try to generate an odin1 custom ID here
    if (!TextUtils.isEmpty(androidID)) {
      // Returns the SHA-1 hex of the id. A null or empty id uses the build fingerprint instead.
      return SHA1(androidID);
    }

    return android.os.Build.FINGERPRINT;
  }

  // generate an odin1 custom ID
  private static String SHA1(String text) {
    // The input is the fallback result, so any digest or encoding failure returns the unhashed
    // text.
    String result = text;

    try {
      MessageDigest md;
      md = MessageDigest.getInstance(SHA1_ALGORITHM);
      // ISO-8859-1 encodes each char as one byte, so text.length() equals the byte count passed to
      // the digest.
      md.update(text.getBytes(CHAR_SET), 0, text.length());
      byte[] sha1hash = md.digest();
      result = convertToHex(sha1hash);
    } catch (Exception e) {
      MabLog.msg("Error generating generating " + SHA1_ALGORITHM
          + e.toString());
    }
    return result;
  }

  // convert byte array to hex number
  private static String convertToHex(byte[] data) {
    // Each byte becomes two lowercase hex digits, high nibble first, so a 20-byte SHA-1 digest
    // yields 40 characters.
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < data.length; i++) {
      // The mask clears the sign-extended bits: byte 0xA5 widens to 0xFFFFFFA5, >>> 4 gives
      // 0x0FFFFFFA, and & 0x0F gives 10, which is 'a'. The low nibble 5 then gives '5', making
      // "a5".
      int halfbyte = (data[i] >>> 4) & 0x0F;
      int two_halfs = 0;
      do {
        if ((0 <= halfbyte) && (halfbyte <= 9))
          buf.append((char) ('0' + halfbyte));
        else
          buf.append((char) ('a' + (halfbyte - 10)));

        halfbyte = data[i] & 0x0F;
      } while (two_halfs++ < 1);
    }
    return buf.toString();
  }
}
