/*
 * Fetches an encrypted JSON config over HTTP on a background thread, caches it in shared
 * preferences with its Last-Modified value, and applies three sections to this device: a
 * hardware-encoding black list, an exposure compensation value, and a hardware-encoding white list
 * with per-resolution bitrate thresholds. init must run before fetchServerConfig, since the fetch
 * reads the cached text and the preferences editor that init sets up. Results live in fields that
 * callers read through getters, isHardwareSupported and isInHWWhite, and the white-list fields are
 * written and read under the instance lock. The black-list and exposure parsers send a broadcast
 * once they have applied their section.
 */
package com.tencent.rtmp.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.tencent.rtmp.TXLog;
import com.tencent.rtmp.TXRtmpApi;
import com.tencent.rtmp.video.SurfaceH264Encoder;
import com.tencent.rtmp.video.CameraManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerConfig
{
  // where the config is fetched from
  static String mServerConfigUrl = "http://config-host.example/serverConfig";
  /**
   * Set when a fetch thread starts; the failure path in doFetch clears it by posting resetFetching
   * to the main-thread handler.
   */
  private static boolean fetching = false;
  /**
   * Static and set by the first init only; later init calls keep this context and skip reloading
   * preferences.
   */
  private static Context mCtx = null;
  // true when hardware encoding is disabled for this device by the black list
  private static boolean mHwBlackListed = false;
  protected static ServerConfig mInstance;
  SharedPreferences prefs;
  /**
   * Both start empty. doFetch sends If-Modified-Since only when both are non-empty, so a cached
   * body without a date, or a date without a body, leads to a full download.
   */
  String lastModify = "";
  String localConfig = "";
  private Handler mHandler = null;
  /**
   * Keyed by resolution text such as "1280_720", which matches the width_height key that
   * isInHWWhite builds from CameraManager.
   */
  private HashMap<String, BitrateConfig> mHwWhite_Config = new HashMap<>();
  /**
   * These hold until the first white-list parse. parseHwWhiteConfig resets them to its own
   * defaults before reading, so a threshold left out of a later config falls back to a default
   * instead of keeping the old value.
   */
  private int mHwWhite_CpuMax = 80;
  private int mHwWhite_CpuThreshold = 60;
  private int mHwWhite_FpsMin = 50;
  private int mHwWhite_FpsThreshold = 70;
  private boolean mHwWhite_GetHWWhite = false;
  private int mHwWhite_API = 17;
  private int mHwWhite_CheckCount = 10;
  private String mHwWhite_SDKVer = "000.000.000.00000";
  private int mHwWhite_DefaultHW = 0;
  private int mHwWhite_SpeedTestWaitTime = 25;
  /**
   * Stays 0 until a config lists this device; the exposure parser also sets it back to 0 when the
   * section is absent or fails to parse.
   */
  private int mExposureCompensation = 0;
  SharedPreferences.Editor prefsEditor;
  
  private ServerConfig() {}
  
  public final void init(Context context)
  {
    // Only the first call loads the cached date and config body. A value stored under either key
    // with another type throws ClassCastException, and then the whole store is wiped.
    if (mCtx == null)
    {
      mCtx = context;
      this.prefs = context.getSharedPreferences("serverconfig", 0);
      this.prefsEditor = this.prefs.edit();
      if (this.prefs != null) {
        try
        {
          this.lastModify = this.prefs.getString("last_modify", "");
          this.localConfig = this.prefs.getString("local_config", "");
        }
        catch (ClassCastException exception)
        {
          this.prefsEditor.clear();
          this.prefsEditor.commit();
          TXLog.d("ServerConfig", "local config is invalid " + exception);
        }
      }
    }
    // The handler uses the context's main looper, so the reset after a failed fetch runs on the
    // main thread.
    if (this.mHandler == null) {
      this.mHandler = new Handler(context.getMainLooper());
    }
  }
  
  public static ServerConfig getInstance()
  {
    // Checked again inside the lock, so two threads racing past the first check still create only
    // one instance.
    if (mInstance == null) {
      synchronized (ServerConfig.class)
      {
        if (mInstance == null) {
          mInstance = new ServerConfig();
        }
      }
    }
    return mInstance;
  }
  
  public final void fetchServerConfig()
  {
    // A call made while a fetch is already marked in progress starts no second thread.
    if (!fetching)
    {
      fetching = true;
      new Thread()
      {
        @Override
        public final void run()
        {
          ServerConfig.doFetch(ServerConfig.this);
        }
      }.start();
    }
  }
  
  public final int getExposureCompensation()
  {
    return this.mExposureCompensation;
  }
  
  /**
   * Sets mHwBlackListed for this device. Below the minimum API level (16 unless HWMiniSupportAPI
   * is given) the device is black-listed at once. Otherwise the first InfoList entry whose
   * manufacturer and model match case-insensitively sets the flag, and that entry's exclusions may
   * clear it again. With no match the flag keeps its previous value. A missing section or a bad
   * entry lands in the catch, and then no broadcast is sent.
   */
  private static void parseHwBlackConfig(String configText)
  {
    try
    {
      JSONObject blackConfig = new JSONObject(configText).getJSONObject("HWBlackConfig");
      int minSupportApi = 16;
      if (blackConfig.has("HWMiniSupportAPI")) {
        minSupportApi = blackConfig.getInt("HWMiniSupportAPI");
      }
      if (Build.VERSION.SDK_INT < minSupportApi)
      {
        mHwBlackListed = true;
        return;
      }
      JSONArray infoList = blackConfig.getJSONArray("InfoList");
      int i = 0;
      while (i < infoList.length())
      {
        JSONObject info = infoList.getJSONObject(i);
        if ((!info.getString("Manufacture").equalsIgnoreCase(Build.MANUFACTURER)) || (!info.getString("Model").equalsIgnoreCase(Build.MODEL)))
        {
          i += 1;
          continue;
        }
        mHwBlackListed = true;
        boolean hasExcludeApi = false;
        boolean hasExcludeSdk = false;
        boolean apiExcluded = false;
        boolean sdkExcluded = false;
        if (info.has("ExcludeAPI"))
        {
          hasExcludeApi = true;
          // The comparison is strict: with ExcludeAPI 23 the exclusion applies on API 24 and
          // above, not on 23.
          if (Build.VERSION.SDK_INT > info.getInt("ExcludeAPI")) {
            apiExcluded = true;
          }
        }
        if (info.has("ExcludeSDK2"))
        {
          hasExcludeSdk = true;
          // The version is zero-padded to fixed widths so that text comparison follows numeric
          // order; {1,2,3,45} becomes "001.002.003.000045".
          String sdkVersionText = "000.000.000.000000";
          int[] sdkVersion = TXRtmpApi.getSDKVersion();
          if ((sdkVersion != null) && (sdkVersion.length >= 4)) {
            sdkVersionText = String.format("%03d.%03d.%03d.%06d", Integer.valueOf(sdkVersion[0]), Integer.valueOf(sdkVersion[1]), Integer.valueOf(sdkVersion[2]), Integer.valueOf(sdkVersion[3]));
          } else {
            TXLog.e("ServerConfig", "TXRtmpApi.getSDKVersion failed (1");
          }
          // Strictly greater: an SDK equal to the listed version is not excluded.
          if (sdkVersionText.compareToIgnoreCase(info.getString("ExcludeSDK2")) > 0) {
            sdkExcluded = true;
          }
        }
        else if (info.has("ExcludeSDK"))
        {
          hasExcludeSdk = true;
          // The older key builds unpadded text from parts 0, 1 and 3 of the version, skipping part
          // 2, so {2,1,0,7} gives "2.1.7", and it is compared as text.
          String sdkVersionText = "0.0.0";
          int[] sdkVersion = TXRtmpApi.getSDKVersion();
          if ((sdkVersion != null) && (sdkVersion.length >= 4)) {
            sdkVersionText = String.format("%d.%d.%d", Integer.valueOf(sdkVersion[0]), Integer.valueOf(sdkVersion[1]), Integer.valueOf(sdkVersion[3]));
          } else {
            TXLog.e("ServerConfig", "TXRtmpApi.getSDKVersion failed (2");
          }
          if (sdkVersionText.compareToIgnoreCase(info.getString("ExcludeSDK")) > 0) {
            sdkExcluded = true;
          }
        }
        // the device leaves the black list only if every given exclusion applies
        if (hasExcludeApi)
        {
          // Example: an entry with both keys, on API 26 against ExcludeAPI 25 but with the SDK not
          // above the listed version, keeps the device listed.
          if (hasExcludeSdk)
          {
            if ((apiExcluded) && (sdkExcluded)) {
              mHwBlackListed = false;
            }
          }
          else if (apiExcluded) {
            mHwBlackListed = false;
          }
        }
        else if ((hasExcludeSdk) && (sdkExcluded)) {
          mHwBlackListed = false;
        }
        // Only the first matching entry counts; later duplicates are never read.
        break;
      }
      if (mCtx != null) {
        mCtx.sendBroadcast(new Intent("com.tencent.rtmp.net.serverconfig.get"));
      }
      return;
    }
    catch (Exception exception)
    {
      TXLog.e("ServerConfig", "comment config catch exception " + exception);
    }
  }
  
  /**
   * Takes ExposureCompensation from the first InfoList entry that matches this manufacturer and
   * model case-insensitively. When the section exists but no entry matches, the field keeps its
   * previous value.
   */
  private void parseExposureConfig(String configText)
  {
    try
    {
      JSONObject config = new JSONObject(configText);
      if (!config.has("ExposureWhiteConfig"))
      {
        TXLog.w("ServerConfig", "serverconfig has not exposure config");
        this.mExposureCompensation = 0;
        return;
      }
      JSONArray infoList = config.getJSONObject("ExposureWhiteConfig").getJSONArray("InfoList");
      int i = 0;
      while (i < infoList.length())
      {
        JSONObject info = infoList.getJSONObject(i);
        if ((info.getString("Manufacture").equalsIgnoreCase(Build.MANUFACTURER)) && (info.getString("Model").equalsIgnoreCase(Build.MODEL)))
        {
          this.mExposureCompensation = info.getInt("ExposureCompensation");
          TXLog.w("ServerConfig", "serverconfig has exposure config: " + this.mExposureCompensation);
          break;
        }
        i += 1;
      }
      if (mCtx != null) {
        mCtx.sendBroadcast(new Intent("com.tencent.rtmp.net.serverconfig.get"));
      }
      return;
    }
    catch (Exception exception)
    {
      this.mExposureCompensation = 0;
      TXLog.e("ServerConfig", "comment config catch exception " + exception);
    }
  }
  
  /**
   * Rebuilds all white-list state from its defaults on each call. It is synchronized together with
   * isInHWWhite, so a check never sees a table that is only partly filled. Without an HWWhiteList
   * section, or without an entry for this device, mHwWhite_GetHWWhite stays false.
   */
  private synchronized void parseHwWhiteConfig(String configText)
  {
    try
    {
      this.mHwWhite_CpuThreshold = 60;
      this.mHwWhite_FpsThreshold = 70;
      this.mHwWhite_CpuMax = 80;
      this.mHwWhite_FpsMin = 50;
      this.mHwWhite_SpeedTestWaitTime = 25;
      this.mHwWhite_CheckCount = 10;
      this.mHwWhite_GetHWWhite = false;
      this.mHwWhite_API = 18;
      this.mHwWhite_SDKVer = "000.000.000.000000";
      this.mHwWhite_DefaultHW = 0;
      this.mHwWhite_Config.clear();
      JSONObject config = new JSONObject(configText);
      if (!config.has("HWWhiteList"))
      {
        TXLog.w("ServerConfig", "@HWWhite@ serverconfig has not HWWhiteList");
        return;
      }
      JSONObject whiteList = config.getJSONObject("HWWhiteList");
      if (whiteList.has("SWToHWThreshold"))
      {
        TXLog.e("ServerConfig", "@HWWhite@ get SWToHWThreshold");
        JSONObject threshold = whiteList.getJSONObject("SWToHWThreshold");
        if (threshold.has("CPU"))
        {
          this.mHwWhite_CpuThreshold = threshold.getInt("CPU");
          TXLog.e("ServerConfig", "@HWWhite@ get SWToHWThreshold.CPU:" + this.mHwWhite_CpuThreshold);
        }
        if (threshold.has("FPS"))
        {
          this.mHwWhite_FpsThreshold = threshold.getInt("FPS");
          TXLog.e("ServerConfig", "@HWWhite@ get SWToHWThreshold.FPS:" + this.mHwWhite_FpsThreshold);
        }
        if (threshold.has("CPU_MAX"))
        {
          this.mHwWhite_CpuMax = threshold.getInt("CPU_MAX");
          TXLog.e("ServerConfig", "@HWWhite@ get SWToHWThreshold.CPU:" + this.mHwWhite_CpuMax);
        }
        if (threshold.has("FPS_MIN"))
        {
          this.mHwWhite_FpsMin = threshold.getInt("FPS_MIN");
          TXLog.e("ServerConfig", "@HWWhite@ get SWToHWThreshold.FPS:" + this.mHwWhite_FpsMin);
        }
        if (threshold.has("CheckCount"))
        {
          this.mHwWhite_CheckCount = threshold.getInt("CheckCount");
          TXLog.e("ServerConfig", "@HWWhite@ get SWToHWThreshold.CheckCount:" + this.mHwWhite_CheckCount);
        }
        if (threshold.has("SpeedTestWaitTime"))
        {
          this.mHwWhite_SpeedTestWaitTime = threshold.getInt("SpeedTestWaitTime");
          TXLog.e("ServerConfig", "@HWWhite@ get SWToHWThreshold.SpeedTestWaitTime:" + this.mHwWhite_SpeedTestWaitTime);
        }
      }
      JSONObject deviceConfig;
      // The device key is MANUFACTURER_MODEL matched exactly, case and spaces included, unlike the
      // case-insensitive black list; "unknown_unknown" serves as a catch-all entry.
      if (whiteList.has(Build.MANUFACTURER + "_" + Build.MODEL))
      {
        deviceConfig = whiteList.getJSONObject(Build.MANUFACTURER + "_" + Build.MODEL);
        TXLog.e("ServerConfig", "@HWWhite@ get manuFacturerModel:" + Build.MANUFACTURER + "_" + Build.MODEL);
      }
      else if (whiteList.has("unknown_unknown"))
      {
        deviceConfig = whiteList.getJSONObject("unknown_unknown");
        TXLog.e("ServerConfig", "@HWWhite@ get manuFacturerModel:unknown_unknown");
      }
      else
      {
        TXLog.e("ServerConfig", "@HWWhite@ can not find manuFacturerModel info!!!");
        return;
      }
      // This is set before the optional fields are read, so a device entry with none of them still
      // counts as listed, using the reset API, SDK and DefaultHW values.
      this.mHwWhite_GetHWWhite = true;
      if (deviceConfig.has("APILevel"))
      {
        this.mHwWhite_API = deviceConfig.getInt("APILevel");
        TXLog.e("ServerConfig", "@HWWhite@ get API:" + this.mHwWhite_API);
      }
      else
      {
        TXLog.e("ServerConfig", "@HWWhite@ can not get API");
      }
      if (deviceConfig.has("SDKVer"))
      {
        this.mHwWhite_SDKVer = deviceConfig.getString("SDKVer");
        TXLog.e("ServerConfig", "@HWWhite@ get SDKVer:" + this.mHwWhite_SDKVer);
      }
      else
      {
        TXLog.e("ServerConfig", "@HWWhite@ can not get SDKVer");
      }
      if (deviceConfig.has("DefaultHW"))
      {
        this.mHwWhite_DefaultHW = deviceConfig.getInt("DefaultHW");
        TXLog.e("ServerConfig", "@HWWhite@ get DefaultHW:" + this.mHwWhite_DefaultHW);
      }
      else
      {
        TXLog.e("ServerConfig", "@HWWhite@ can not get DefaultHW");
      }
      if (deviceConfig.has("Configs"))
      {
        JSONArray configs = deviceConfig.getJSONArray("Configs");
        int i = 0;
        while (i < configs.length())
        {
          JSONObject item = configs.getJSONObject(i);
          // An item missing any of the three keys is logged and skipped while later items still
          // load; a repeated Resolution overwrites the earlier row.
          if ((!item.has("Resolution")) || (!item.has("Bitrate")) || (!item.has("BitrateBFrame")))
          {
            TXLog.e("ServerConfig", "@HWWhite@ \"Resolution & Bitrate & BitrateBFrame\" can not find one, Configs[" + i + "] :" + item.toString());
          }
          else
          {
            BitrateConfig bitrateConfig = new BitrateConfig(item.getInt("Bitrate"), item.getInt("BitrateBFrame"));
            String resolution = item.getString("Resolution");
            this.mHwWhite_Config.put(resolution, bitrateConfig);
            TXLog.e("ServerConfig", "@HWWhite@ get Config Resolution:" + resolution + " Bitrate:" + bitrateConfig.mBitrate + " BitrateBFrame:" + bitrateConfig.mBitrateBFrame);
          }
          i += 1;
        }
        return;
      }
      TXLog.e("ServerConfig", "@HWWhite@ can not get Configs");
      return;
    }
    catch (Exception exception)
    {
      // On a parse error the device counts as not white-listed, while thresholds read before the
      // error keep their new values.
      this.mHwWhite_GetHWWhite = false;
      this.mHwWhite_Config.clear();
      TXLog.e("ServerConfig", "@HWWhite@ comment config catch exception " + exception);
    }
  }
  
  /**
   * Returns the opposite of the black-list flag, which stays false until a fetched black list
   * matches this device.
   */
  public static boolean isHardwareSupported()
  {
    if (!mHwBlackListed) {
      return true;
    }
    return false;
  }
  
  /**
   * Checks, in order, that the device is listed, that the API level is at least mHwWhite_API, that
   * the SDK version is at least SDKVer, and then the per-resolution bitrates. With no table, or no
   * row for this resolution, DefaultHW decides. Example: a row 1280_720 with Bitrate 1200 and
   * BitrateBFrame 900; bitrate 1300 returns true, bitrate 1000 with B-frames enabled returns
   * whether the encoder reports the AVC profile, and 800 returns false.
   */
  public final synchronized boolean isInHWWhite(int resolution, int bitrate, boolean enableBFrame)
  {
    if (!this.mHwWhite_GetHWWhite)
    {
      TXLog.e("ServerConfig", "@HWWhite@ isInHWWhite FALSE -- mHwWhite_GetHWWhite:" + this.mHwWhite_GetHWWhite);
      return false;
    }
    if (Build.VERSION.SDK_INT < this.mHwWhite_API)
    {
      TXLog.e("ServerConfig", "@HWWhite@ isInHWWhite FALSE -- mHwWhite_API:" + this.mHwWhite_API + " Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
      return false;
    }
    int[] sdkVersion = TXRtmpApi.getSDKVersion();
    String sdkVersionText = "000.000.000.000000";
    if ((sdkVersion != null) && (sdkVersion.length >= 4)) {
      sdkVersionText = String.format("%03d.%03d.%03d.%06d", Integer.valueOf(sdkVersion[0]), Integer.valueOf(sdkVersion[1]), Integer.valueOf(sdkVersion[2]), Integer.valueOf(sdkVersion[3]));
    }
    if (sdkVersionText.compareToIgnoreCase(this.mHwWhite_SDKVer) < 0)
    {
      TXLog.e("ServerConfig", "@HWWhite@ isInHWWhite FALSE -- mHwWhite_SDKVer:" + this.mHwWhite_SDKVer + " SDK.VERSION:" + sdkVersionText);
      return false;
    }
    if (this.mHwWhite_Config.isEmpty())
    {
      TXLog.e("ServerConfig", "@HWWhite@ isInHWWhite " + (this.mHwWhite_DefaultHW != 0) + "  -- mHwWhite_Config.isEmpty");
      if (this.mHwWhite_DefaultHW != 0) {
        return true;
      }
      return false;
    }
    int width = CameraManager.getWidth(resolution);
    int height = CameraManager.getHeight(resolution);
    String resolutionKey = width + "_" + height;
    if (!this.mHwWhite_Config.containsKey(resolutionKey))
    {
      TXLog.e("ServerConfig", "@HWWhite@ isInHWWhite " + (this.mHwWhite_DefaultHW != 0) + "  -- mHwWhite_Config.containsKey(" + resolutionKey + ") == false");
      if (this.mHwWhite_DefaultHW != 0) {
        return true;
      }
      return false;
    }
    BitrateConfig bitrateConfig = this.mHwWhite_Config.get(resolutionKey);
    // A bitrate at or above the row's Bitrate qualifies without B-frames.
    if (bitrate >= bitrateConfig.mBitrate)
    {
      TXLog.e("ServerConfig", "@HWWhite@ isInHWWhite TRUE -- bitrate:" + bitrate + " config.mBitrate:" + bitrateConfig.mBitrate);
      return true;
    }
    if ((bitrate >= bitrateConfig.mBitrateBFrame) && (enableBFrame))
    {
      boolean supportBFrame = SurfaceH264Encoder.hasAvcProfile();
      TXLog.e("ServerConfig", "@HWWhite@ isInHWWhite bSupportBFrame:" + supportBFrame + " bitrate:" + bitrate + " config.mBitrate:" + bitrateConfig.mBitrate);
      return supportBFrame;
    }
    TXLog.e("ServerConfig", "@HWWhite@ isInHWWhite FALSE -- bitrate:" + bitrate + " config.mBitrateBFrame:" + bitrateConfig.mBitrateBFrame + " enableBFrame:" + enableBFrame);
    return false;
  }
  
  public final int getHwWhiteCpuThreshold()
  {
    return this.mHwWhite_CpuThreshold;
  }
  
  public final int getHwWhiteFpsThreshold()
  {
    return this.mHwWhite_FpsThreshold;
  }
  
  public final int getHwWhiteCpuMax()
  {
    return this.mHwWhite_CpuMax;
  }
  
  public final int getHwWhiteFpsMin()
  {
    return this.mHwWhite_FpsMin;
  }
  
  public final int getHwWhiteCheckCount()
  {
    return this.mHwWhite_CheckCount;
  }
  
  public final int getHwWhiteSpeedTestWaitTime()
  {
    return this.mHwWhite_SpeedTestWaitTime;
  }
  
  /**
   * Runs on the fetch thread. A 200 stores the new Last-Modified and the decoded body and then
   * parses them; a 304 reparses the cached body; any other code parses nothing. The parse order is
   * black list, exposure, then white list, and each parser catches its own exceptions, so a bad
   * section does not stop the others.
   */
  static void doFetch(ServerConfig config)
  {
    String encodedText = "";
    String configText = "";
    try
    {
      HttpURLConnection connection = (HttpURLConnection)new URL(mServerConfigUrl).openConnection();
      if ((!config.localConfig.isEmpty()) && (!config.lastModify.isEmpty())) {
        connection.addRequestProperty("If-Modified-Since", config.lastModify);
      }
      String lastModified = connection.getHeaderField("Last-Modified");
      int responseCode = connection.getResponseCode();
      if (responseCode == 200)
      {
        if ((lastModified != null) && (!lastModified.isEmpty()))
        {
          config.lastModify = lastModified;
          config.prefsEditor.putString("last_modify", config.lastModify);
        }
        InputStream inputStream = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = reader.readLine()) != null) {
          encodedText = encodedText + line;
        }
        // The body is Base64 text, with flag 2 meaning NO_WRAP, and its lines are joined without
        // breaks. It is decrypted by ConfigCrypto and read as UTF-8.
        configText = new String(ConfigCrypto.decrypt(Base64.decode(encodedText, 2)), "UTF-8");
        config.localConfig = configText;
        config.prefsEditor.putString("local_config", config.localConfig);
        // The decoded body is committed before parsing, so a later 304 response can reparse the
        // same text.
        config.prefsEditor.commit();
        parseHwBlackConfig(configText);
        config.parseExposureConfig(configText);
        config.parseHwWhiteConfig(configText);
      }
      else if (responseCode == 304)
      {
        // not modified: apply the cached config
        configText = config.localConfig;
        parseHwBlackConfig(configText);
        config.parseExposureConfig(configText);
        config.parseHwWhiteConfig(configText);
      }
      TXLog.d("ServerConfig", "serverconfig is " + configText);
      return;
    }
    catch (Exception exception)
    {
      TXLog.e("ServerConfig", "fetchconfig catch exception " + exception);
      // Clearing the flag lets a later fetchServerConfig call start a new attempt.
      if (config.mHandler != null) {
        config.mHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            ServerConfig.resetFetching();
          }
        });
      }
    }
  }
  
  static boolean resetFetching()
  {
    fetching = false;
    return false;
  }
  
  public static final class ConfigCrypto
  {
    /**
     * Parsed once from the embedded X.509 text on first use, then reused by every later call.
     */
    private static Key publicKey = null;
    
    // the config is encrypted with the private key; decrypt it block by block with the embedded public key
    public static byte[] decrypt(byte[] data)
      throws Exception
    {
      Cipher cipher = Cipher.getInstance("RSA");
      if (publicKey == null)
      {
        byte[] keyBytes = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA52RxxBUDDKSZ6I+HCGwEjdNhSvMbXlm+SSJfZB/gFJNFtQ0iEiiHWFS53oIdeby5RBiHwJKzhmga7GyPSu+NxaFOaQsHTsAH4zmGQBV1Hc+PpWQVq1AiTJd1eXXbMMLzNA3QFWgvaQGBmgdE0tKUwi16E7IkWGcCjy4rj5YDuwrs2gLW5ovN5/HrJyYcpurovPqC3IUQEC+Nq4/zs7kJkodKrGhexlCx6FJ9TxxzHpnwz24ugPbJ0FDxdHEJIwfFrdJlNjhf8XtjQonkaIh6VQk2UTceJ0az7pkjJ1BSbr7pQ3hh5BIFkUdYL3HqRQAIWq/7p5lTrMvE9RZ2tqJ0kwIDAQAB".getBytes("UTF-8"), 2);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
      }
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, publicKey);
      int length = data.length;
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // The input is cut into getBlockSize() chunks and each chunk gets its own doFinal. With a
      // block size of 256, 512 bytes take two calls, and the outputs are joined in order.
      for (int offset = 0; length - offset > 0; offset += cipher.getBlockSize())
      {
        byte[] block;
        if (length - offset >= cipher.getBlockSize()) {
          block = cipher.doFinal(data, offset, cipher.getBlockSize());
        } else {
          block = cipher.doFinal(data, offset, length - offset);
        }
        outputStream.write(block);
      }
      byte[] result = outputStream.toByteArray();
      outputStream.close();
      return result;
    }
  }
  
  /**
   * Minimum bitrates for one resolution row: mBitrate applies without B-frames, and mBitrateBFrame
   * applies when B-frames are enabled and the encoder supports them.
   */
  private static final class BitrateConfig
  {
    public int mBitrate = 0;
    public int mBitrateBFrame = 0;
    
    public BitrateConfig(int bitrate, int bitrateBFrame)
    {
      this.mBitrate = bitrate;
      this.mBitrateBFrame = bitrateBFrame;
    }
  }
}
