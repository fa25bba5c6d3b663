/*
 * Runs the game's main activity on top of a GL ES 2 base activity. It gathers device details,
 * watches the drawing surface, and places a hidden edit box for soft keyboard text. It also
 * exposes public methods for keyboard, storage, ads, billing, sign-in, analytics and game-service
 * work, and reports lifecycle changes and results back through native methods such as OtherEvent,
 * PaymentEvent and OnAuthServiceConnectEvent. Work coming from other activities and services goes
 * into a static intent queue, and a full-screen request is held as pending state; both are applied
 * from OnPostRender. systemInit must build the edit box before HideSoftKeyboard or
 * ShowSoftKeyboard run, since both use it without a null check.
 */
package com.melririx.rogue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nvidia.devtech.NvGLES2Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RogueActivity extends NvGLES2Activity
  implements GestureDetector.OnGestureListener
{
  /**
   * Screen density codes. GetSystemInfo picks one from DisplayMetrics.densityDpi.
   */
  public static final int RPR_ANDROID_SCREEN_DENSITY_LOW = 0;
  public static final int RPR_ANDROID_SCREEN_DENSITY_MEDIUM = 1;
  public static final int RPR_ANDROID_SCREEN_DENSITY_HIGH = 2;
  /**
   * Sentinel for the ad methods. In CreateExternalAd it means "use the default value", and in
   * PositionExternalAd it means "leave this value unchanged".
   */
  public static final int EXTERNALAD_DEFAULT = Integer.MIN_VALUE;
  public static String m_sLogTag = "RogueActivity";
  public static String m_sPackageName = "com.melririx.rogue";
  /**
   * Both flags are reported by GetConfig. m_bPromoteTegra is overwritten from the base activity's
   * m_bTegra in OnDeviceCreated.
   */
  public static boolean m_bRequireTegra = false;
  public static boolean m_bPromoteTegra = false;
  /**
   * Gates all output from Log_d and Log_e. While it is false, both return before formatting
   * anything.
   */
  public static boolean ALLOW_OUPUT_DEBUG_STRING = false;

  public RogueActivity()
  {
    // The string is formatted here, before Log_d is called, so Log_d receives no arguments and
    // logs it unchanged.
    Log_d(String.format("ALLOW_OUPUT_DEBUG_STRING: %b", ALLOW_OUPUT_DEBUG_STRING));
  }

  /**
   * String.format runs only when arguments are given. A message with no arguments is logged as is,
   * so a literal '%' in it cannot break formatting.
   */
  public static void Log_d(String sFormat, Object... aArgs) {
    if (!ALLOW_OUPUT_DEBUG_STRING) {
      return;
    }

    if ((aArgs == null) || (aArgs.length == 0))
      Log.d(m_sLogTag, sFormat);
    else {
      Log.d(m_sLogTag, String.format(sFormat, aArgs));
    }
  }
  /**
   * Same rules as Log_d, but the throwable is attached to the error log entry.
   */
  public static void Log_e(Throwable pThrowable, String sFormat, Object... aArgs) {
    if (!ALLOW_OUPUT_DEBUG_STRING) {
      return;
    }

    if ((aArgs == null) || (aArgs.length == 0))
      Log.e(m_sLogTag, sFormat, pThrowable);
    else
      Log.e(m_sLogTag, String.format(sFormat, aArgs), pThrowable);
  }


  /**
   * Static, so it lasts beyond one activity instance for the life of the process. After
   * DeleteSplash has run once, onResume of any later instance removes the splash again.
   */
  private static boolean s_bSplashDeleted = false;
  /**
   * A concurrent queue, because QueueIntent is static and may be called from outside the thread
   * that drains the queue in ProcessQueuedIntents.
   */
  private static ConcurrentLinkedQueue<Intent> s_pIntentQueue = new ConcurrentLinkedQueue<Intent>();
  public String m_sFilesDir = "";
  public String m_sExternalFilesDir = "";
  /**
   * Set only when external storage has a path. It is then the package's files folder under that
   * root. It is where TakePicture writes the captured photo.
   */
  public String m_sPrivateExternalFilesDir = "";
  public String m_sAndroidID = "";
  public String m_sAndroidMacAddress = "";
  public String m_sAndroidBluetoothAddress = "";
  public String m_sAndroidOS = "";
  public String m_sAndroidModel = "";
  /**
   * Keeps MEDIUM unless GetSystemInfo finds exactly the low, medium or high density.
   */
  public int m_nAndroidScreenDensity = RPR_ANDROID_SCREEN_DENSITY_MEDIUM;
  public float m_fAndroidScreenDensityScale = 1.0F;
  public int m_nAndroidDisplayWidth = 0;
  public int m_nAndroidDisplayHeight = 0;
  public boolean m_bHasInAppBilling = false;
  /**
   * Relative to the external storage root. WriteSharedFile and ReadSharedFile resolve file names
   * inside it.
   */
  public static final String SHARED_DIR = "Android/data/com.melririx.shared/";
  /**
   * m_bFullScreen is the state applied to the window, and m_bNextFullScreen is the requested one.
   * UpdateFullScreen brings the first in line with the second.
   */
  private boolean m_bFullScreen = false;
  private boolean m_bNextFullScreen = false;
  private GestureDetector m_pGestureScanner = null;
  private View m_pAdView = null;
  /**
   * Increases by one each time an ad is created or re-created. Only the latest value is accepted
   * by FreeExternalAd, PositionExternalAd and SetExternalAdData.
   */
  private int m_nAdViewID = 0;
  Facebook facebook = null;
  private RoguePurchaseObserver mPurchaseObserver;
  private Handler mHandler;
  private BillingService mBillingService;
  public OurEditTextBox m_EditTextBox;
  /**
   * Raised while code changes the edit box itself, so those changes can be told apart from user
   * typing.
   */
  public boolean m_bIgnoreEditTextChanges = false;
  /**
   * Raised during SetSoftKeyboardTextSelection. A nested call made while it is set does nothing.
   */
  public boolean m_bIgnoreSelectionChanges = false;
  GoogleAnalyticsTracker m_AnalyticsTracker;

  public native boolean init();

  public native boolean render(float paramFloat, int paramInt1, int paramInt2, boolean paramBoolean);

  public native boolean inputEvent(int nAction, float fX, float fY, MotionEvent pEvent);

  public native void cleanup();

  public native boolean keyEvent(int nAction, int nKeyCode, KeyEvent pEvent);

  public native boolean ourmultitouchEvent(int nActionCode, int nPointerIndex, int nNumPoints, float[] pPoints, int nPointStride, long nEventTime);

  /**
   * Passes the event's time in place of the MotionEvent object to the native handler.
   */
  public boolean multitouchEvent(int actionCode, int pointerIndex, int numPoints, float[] points, int pointStride, MotionEvent evt) {
    return ourmultitouchEvent(actionCode, pointerIndex, numPoints, points, pointStride, evt.getEventTime());
  }

  public native void KeepApi();

  /**
   * Gives the surface's position on screen, its size, and whether a GL context exists. If the
   * surface view has already gone, every field keeps its default (zeros and false).
   */
  public WindowData GetWindowData()
  {
    WindowData r = new WindowData();

    int[] anLoc = new int[2];

    SurfaceView pSurfaceView = this.m_SurfaceViewRef.get();
    if (pSurfaceView != null) {
      pSurfaceView.getLocationOnScreen(anLoc);
      r.x = anLoc[0];
      r.y = anLoc[1];
      r.w = pSurfaceView.getWidth();
      r.h = pSurfaceView.getHeight();

      if (this.eglContext == null) {
        r.bHasGL = false;
      } else {
        r.bHasGL = true;
      }
    }
    return r;
  }
  /**
   * Finds where an asset lies inside the installed package file: the file path plus the byte
   * offset and length. Returns null if the package cannot be found or the asset cannot be opened
   * as a file descriptor; openFd throws for assets stored compressed.
   */
  public AssetData GetAssetData(String strAsset) {
    AssetData ad = new AssetData();
    try
    {
      PackageManager pm = getPackageManager();
      // Looks up the package by the static name rather than by this context's own name.
      ApplicationInfo pInfo = pm.getApplicationInfo(m_sPackageName, 0);
      ad.strPackagePath = pInfo.sourceDir;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }

    try
    {
      AssetManager am = getAssets();
      AssetFileDescriptor fd = am.openFd(strAsset);
      ad.nOffset = fd.getStartOffset();
      ad.nLength = fd.getLength();
      // Only the offset and length are kept, so the descriptor can be closed at once.
      fd.close();
    }
    catch (IOException ex) {
      ad = null;
    }
    return ad; } 
  /**
   * Copies in 64 KB chunks; the streams are closed even if a read or write throws.
   */
  public boolean CopyAssetToFilesystem(String sAsset, String sFilename) throws IOException { InputStream is = getAssets().open(sAsset);
    OutputStream os = null;
    boolean bRet = false;
    try
    {
      // If the output file cannot be created, the exception propagates and the finally block still
      // closes the input stream.
      os = new FileOutputStream(sFilename);
      byte[] buf = new byte[65536];
      while (true)
      {
        int nRead = is.read(buf);
        // read returns -1 at end of stream. A zero is also treated as the end.
        if (nRead <= 0) {
          break;
        }
        os.write(buf, 0, nRead);
      }
      bRet = true;
    }
    finally
    {
      if (is != null) {
        try {
          is.close(); } catch (Exception localException) {
        }
      }
      if (os != null) {
        try {
          os.close(); } catch (Exception localException1) {
        }
      }
    }
    return bRet;
  }

  /**
   * Fills the device-information fields once. Each string ends up non-null except the Wi-Fi MAC
   * address, which is stored as the library returns it.
   */
  private void GetSystemInfo()
  {
    File f = getFilesDir();

    try
    {
      // The canonical path resolves any symbolic links. If that fails the field is left empty and
      // an error is logged.
      this.m_sFilesDir = f.getCanonicalPath();
    }
    catch (IOException e) {
      Log_e(e, "Exception getting FilesDir");
      this.m_sFilesDir = "";
    }

    this.m_sExternalFilesDir = GetExternalStoragePath();
    if (!this.m_sExternalFilesDir.equals("")) {
      // For example, a root of "/sdcard" gives "/sdcard/Android/data/com.melririx.rogue/files/",
      // with a trailing slash.
      this.m_sPrivateExternalFilesDir = String.format("%s/Android/data/%s/files/", this.m_sExternalFilesDir, m_sPackageName);
    }
    this.m_sAndroidOS = Build.DISPLAY;
    if (this.m_sAndroidOS == null) {
      this.m_sAndroidOS = "";
    }

    // The manufacturer, product and model joined by single spaces.
    this.m_sAndroidModel = String.format("%s %s %s", Build.MANUFACTURER, Build.PRODUCT, Build.MODEL);

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // A density with no case here, for example an extra-high one, leaves m_nAndroidScreenDensity
    // as it was.
    switch (metrics.densityDpi)
    {
    case DisplayMetrics.DENSITY_LOW:
      this.m_nAndroidScreenDensity = RPR_ANDROID_SCREEN_DENSITY_LOW;
      break;
    case DisplayMetrics.DENSITY_MEDIUM:
      this.m_nAndroidScreenDensity = RPR_ANDROID_SCREEN_DENSITY_MEDIUM;
      break;
    case DisplayMetrics.DENSITY_HIGH:
      this.m_nAndroidScreenDensity = RPR_ANDROID_SCREEN_DENSITY_HIGH;
    }
    Log_d(String.format("DISPLAY: %d x %d,  DPI: %g x %g", metrics.widthPixels, metrics.heightPixels, metrics.xdpi, metrics.ydpi));

    // The scale factor against 160 dpi; for example, a 240 dpi screen gives 1.5.
    this.m_fAndroidScreenDensityScale = metrics.density;
    this.m_nAndroidDisplayWidth = metrics.widthPixels;
    this.m_nAndroidDisplayHeight = metrics.heightPixels;

    this.m_sAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    if (this.m_sAndroidID == null) {
      this.m_sAndroidID = "";
    }
    WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    if (manager != null) {
      WifiInfo wifiInfo = manager.getConnectionInfo();
      if (wifiInfo != null) {
        this.m_sAndroidMacAddress = wifiInfo.getMacAddress();
      }
    }
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Devices without Bluetooth return a null adapter, and the address then stays "".
    if (adapter != null) {
      this.m_sAndroidBluetoothAddress = adapter.getAddress();
      if (this.m_sAndroidBluetoothAddress == null)
        this.m_sAndroidBluetoothAddress = "";
    }
  }

  protected boolean systemInit()
  {
    // Runs the base initialisation first. Its result is returned unless the surface view or layout
    // turns out to be missing here.
    boolean bReturn = super.systemInit();
    // The volume keys control game audio.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    GetSystemInfo();

    SurfaceView pSurfaceView = this.m_SurfaceViewRef.get();
    if (pSurfaceView == null)
    {
      bReturn = false;
    } else {
      SurfaceHolder holder = pSurfaceView.getHolder();

      // Surface creation and destruction are passed to native code as "surfaceCreated" and
      // "surfaceDestroyed" events. Size changes are ignored.
      holder.addCallback(new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
          RogueActivity.Log_d("surfaceCreated");
          RogueActivity.this.OtherEvent("surfaceCreated");
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
          RogueActivity.Log_d("surfaceDestroyed");
          RogueActivity.this.OtherEvent("surfaceDestroyed");
        } } );
      AbsoluteLayout pAbsLayoutView = this.m_AbsLayoutViewRef.get();
      if (pAbsLayoutView == null)
      {
        bReturn = false;
      } else {
        // Creates the hidden edit box. HideSoftKeyboard right after it depends on the box
        // existing.
        CreateEditTextObject(pAbsLayoutView);
        HideSoftKeyboard();
        // The gesture detector is built only in single-touch mode. onTouchEvent skips it while it
        // is null.
        if (!this.wantsMultitouch) {
          this.m_pGestureScanner = new GestureDetector(this);
        }

        View pSplashView = pAbsLayoutView.findViewWithTag("SplashView");
        // Raised above the edit box that was just added, so the splash stays on top until
        // DeleteSplash removes it.
        if (pSplashView != null) {
          pSplashView.bringToFront();
        }
      }
    }
    return bReturn;
  }






public void onCreate(Bundle savedInstanceState)
{
  super.onCreate(savedInstanceState);

  m_AnalyticsTracker = GoogleAnalyticsTracker.getInstance();
  // The number is passed to the tracker as its automatic dispatch period, in seconds.
  m_AnalyticsTracker.startNewSession("UA-0000000-0", 20, this);

  this.mHandler = new Handler();
  this.mPurchaseObserver = new RoguePurchaseObserver(this.mHandler);
  this.mBillingService = new BillingService();
  this.mBillingService.setContext(this);

  // The observer is registered here and again in onStart, and is unregistered in onStop.
  ResponseHandler.register(this.mPurchaseObserver);
  // Cached so GetSupportedPaymentMethods can answer without asking the billing service again.
  this.m_bHasInAppBilling = this.mBillingService.checkBillingSupported();

  DisplayMetrics metrics = new DisplayMetrics();
  getWindowManager().getDefaultDisplay().getMetrics(metrics);
  // The check fails if either side is under 480 pixels. The dialog is posted through the base
  // activity's handler, so it is shown after onCreate returns.
  if ((metrics.widthPixels < 480) || (metrics.heightPixels < 480)) {
    RogueActivity activity = this;
    handler.post(new Runnable() {
      public void run() {
        // "Continue" only closes the dialog. "Close" finishes the activity.
        new AlertDialog.Builder(activity).setMessage("An 800 x 480 minimum display size is required.").setPositiveButton("Continue", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            RogueActivity.this.finish();
          }
        }).show();
      }
    });
  }
}
  public void onDestroy() {
    Log_d("onDestroy");
    super.onDestroy();
    // Unbinds from the billing service that onCreate created.
    this.mBillingService.unbind();
  }

  protected void onPause() {
    Log_d("onPause");
    super.onPause();
    OtherEvent("onPause");
  }

  /**
   * Hides the keyboard before the base resumes, so a text box left open is not carried over. If
   * the splash was deleted under an earlier instance, it is removed again here.
   */
  protected void onResume()
  {
    Log_d("onResume");
    HideSoftKeyboard();
    super.onResume();
    if (s_bSplashDeleted) {
      DeleteSplash();
    }
    OtherEvent("onResume");
  }
  protected void onStart() {
    Log_d("onStart");
    super.onStart();
    ResponseHandler.register(this.mPurchaseObserver);
  }

  protected void onStop() {
    Log_d("onStop");
    super.onStop();
    ResponseHandler.unregister(this.mPurchaseObserver);
    OtherEvent("onStop");
  }
  protected void onRestart() {
    Log_d("onRestart");
    super.onRestart();
    OtherEvent("onRestart");
  }

  public void onWindowFocusChanged(boolean bHasFocus) {
    if (bHasFocus) {
      Log_d("onWindowFocusChanged:TRUE");
      OtherEvent("onWindowFocusChanged:TRUE");
    } else {
      Log_d("onWindowFocusChanged:FALSE");
      OtherEvent("onWindowFocusChanged:FALSE");
    }
  }

  /**
   * Opens the in-app web page activity and passes it the button labels. Its result comes back to
   * onActivityResult under VIEW_WEBPAGE, where a buy result is queued. Always returns true, and
   * throws an Error if this package's context cannot be created.
   */
  public boolean LaunchBrowser(String sUrl, String sReturnToGameLabel, String sBackLabel) {
    Context context;
    try {
      context = createPackageContext(m_sPackageName, Context.CONTEXT_INCLUDE_CODE);
    } catch (PackageManager.NameNotFoundException e) {
      throw new Error("createPackageContext failed");
    }
    Intent myIntent = new Intent(context, WebKitActivity.class);
    myIntent.putExtra("url", sUrl);
    myIntent.putExtra("sReturnToGameLabel", sReturnToGameLabel);
    myIntent.putExtra("sBackLabel", sBackLabel);
    startActivityForResult(myIntent, IntentTypes.VIEW_WEBPAGE);
    return true;
  }

  public void ViewURI(String sURI) {
    try {
      // Every failure, including no activity able to handle the URI, is swallowed, so the caller
      // gets no signal.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURI));
      startActivity(intent);
    }
    catch (Throwable e)
    {
    }
  }
  /**
   * Sends plain text through the system chooser titled sTitle. Always returns true.
   */
  public boolean ShareMessage(String sSubject, String sMessage, String sTitle) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
    intent.putExtra(Intent.EXTRA_TEXT, sMessage);
    Intent chooser = Intent.createChooser(intent, sTitle);
    startActivity(chooser);
    return true;
  }
  public boolean LaunchTstore() { return true; } 
  /**
   * Turns billing callbacks into PaymentEvent calls under the "android_market" method. A
   * successful send is only logged. User cancellation becomes "PaymentCancelled". Any other
   * response code, and any remote exception, becomes "PaymentError".
   */
  private class RoguePurchaseObserver extends PurchaseObserver {
    public RoguePurchaseObserver(Handler handler) {
      super(RogueActivity.this, handler);
    }

    public void onBillingSupported(boolean supported) {
      RogueActivity.Log_d("[RoguePurchaseObserver] supported: " + supported);
    }

    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload)
    {
      RogueActivity.Log_d("[RoguePurchaseObserver] onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
    }

    public void onPurchaseStateChangeRawData(String sSignedData, String sSignature)
    {
      // The signed data and signature go to native code untouched, as a "PaymentReceived" event.
      RogueActivity.this.PaymentEvent("android_market", "PaymentReceived", sSignedData, sSignature);
    }

    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
      RogueActivity.Log_d("[RoguePurchaseObserver] " + request.mProductId + ": " + responseCode);
      if (responseCode == Consts.ResponseCode.RESULT_OK) {
        RogueActivity.Log_d("[RoguePurchaseObserver] purchase was successfully sent to server");
      }
      else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
        RogueActivity.Log_d("[RoguePurchaseObserver] user canceled purchase");

        RogueActivity.this.PaymentEvent("android_market", "PaymentCancelled", "", "");
      } else {
        RogueActivity.Log_d("[RoguePurchaseObserver] purchase failed");

        RogueActivity.this.PaymentEvent("android_market", "PaymentError", "", "");
      }
    }

    public void OnRemoteException(BillingService.RequestPurchase request) {
      RogueActivity.this.PaymentEvent("android_market", "PaymentError", "", "");
    }
  }

  /**
   * Starts a purchase described by a queued buy intent. The payload is a JSON object holding
   * UserID and Catalog, indented by 4 spaces. ProcessQueuedIntents calls this only when
   * PaymentMethod is non-null. A method other than "android_market" or "tstore" does nothing.
   */
  private void ProcessBuyItemIntent(Intent pIntent) {
    String strPaymentMethod = pIntent.getStringExtra("PaymentMethod");

    String strCatalogItemOfferName = pIntent.getStringExtra("CatalogItemOfferName");
    String strUserID = pIntent.getStringExtra("UserID");
    String strCatalogEdition = pIntent.getStringExtra("CatalogEdition");
    String strPayload;
    try
    {
      JSONObject j = new JSONObject();
      j.put("UserID", strUserID);
      j.put("Catalog", strCatalogEdition);
      strPayload = j.toString(4);
    }
    catch (JSONException e) {
      Log_e(e, "[RogueActivity.ProcessBuyItemIntent] Exception generating JSONObject for in app billing");
      return;
    }

    Log_d(String.format("[RogueActivity.ProcessBuyItemIntent] %s %s", strPaymentMethod, strCatalogItemOfferName));

    if (strPaymentMethod.equals("android_market")) {
      Log_d("[RogueActivity.ProcessBuyItemIntent] strPaymentMethod is android_market");

      // Native code hears "PaymentRequested" before the request is sent. The request's outcome
      // then arrives through RoguePurchaseObserver.
      PaymentEvent(strPaymentMethod, "PaymentRequested", "", "");
      if (mBillingService.requestPurchase(strCatalogItemOfferName, strPayload)) {
        Log_d("[RogueActivity.ProcessBuyItemIntent] requestPurchase success");
      } else {
        Log_d("[RogueActivity.ProcessBuyItemIntent] requestPurchase FAILED");
      }
    }
    if (strPaymentMethod.equals("tstore"))
      LaunchTstore();
  }

  /**
   * Request codes for startActivityForResult. onActivityResult tells results apart by these codes.
   */
  class IntentTypes
  {
    public static final int VIEW_WEBPAGE = 1;
    public static final int TAKE_PICTURE = 2;
    public static final int LAUNCH_TSTORE = 3;

    IntentTypes()
    {
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Log_d(String.format("[RogueActivity.onActivityResult] %d, %d\n", requestCode, resultCode));
    // A buy request from the web view is queued for the render thread; every result is also passed
    // to Facebook auth when it is active.
    switch (requestCode) {
    case IntentTypes.VIEW_WEBPAGE:
      Log_d("[RogueActivity.onActivityResult] VIEW_WEBPAGE");
      if (resultCode == WebKitActivity.RESULT_BUY_ITEM) {
        Log_d("[RogueActivity.onActivityResult] RESULT_BUY_ITEM");
        QueueIntent(data); } break;
    // The camera result is turned into a native event by OnTakePicture.
    case IntentTypes.TAKE_PICTURE:
      OnTakePicture(requestCode, resultCode, data);
    }
    if (this.facebook != null)
      this.facebook.authorizeCallback(requestCode, resultCode, data);
  }

  public boolean LaunchIntent(String sAction, String sCategory)
  {
    // A null category means the intent carries only the action. startActivity throws if no
    // activity can handle it, because nothing here catches that.
    Intent LaunchIntent = new Intent(sAction);
    if (sCategory != null) {
      LaunchIntent.addCategory(sCategory);
    }
    startActivity(LaunchIntent);
    return true;
  }
  /**
   * Returns false both when no network is connected and when the network-state permission is
   * missing (a SecurityException).
   */
  public boolean IsNetworkConnected() {
    boolean bConnected = false;
    try
    {
      ConnectivityManager connMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      if ((connMan.getActiveNetworkInfo() != null) && (connMan.getActiveNetworkInfo().isConnected()))
        bConnected = true;
    }
    catch (SecurityException localSecurityException)
    {
    }

    return bConnected;
  }
  /**
   * Tests the permission rather than the connection. The result of isConnected is thrown away and
   * the query is only made to see whether a SecurityException is raised. Returns true even when no
   * network is active.
   */
  public boolean HasNetworkStatePermission() {
    boolean bHasPermission = false;
    try
    {
      ConnectivityManager connMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connMan.getActiveNetworkInfo() != null) {
        connMan.getActiveNetworkInfo().isConnected();
      }
      bHasPermission = true;
    }
    catch (SecurityException localSecurityException)
    {
    }

    return bHasPermission;
  }

  /**
   * Reads fresh metrics on each call, so the value follows the display as it is now.
   */
  public float GetDisplayXDpi() {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics.xdpi; }

  public float GetDisplayYDpi() { DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics.ydpi; }

  public void InstallApk(String sApk) {
    // Asks the system installer to open the archive at the given URI, marked with the
    // package-archive MIME type.
    Intent LaunchIntent = new Intent(Intent.ACTION_VIEW);

    LaunchIntent.setDataAndType(Uri.parse(sApk), "application/vnd.android.package-archive");

    startActivity(LaunchIntent); }

  /**
   * Builds the hidden text box that receives soft keyboard input, and attaches listeners that hold
   * a reference back to this activity. It must run before HideSoftKeyboard or ShowSoftKeyboard.
   */
  protected void CreateEditTextObject(View view) {
    this.m_EditTextBox = new OurEditTextBox(this);
    this.m_EditTextBox.m_Activity = this;
    OurEditTextBoxFocusListener FocusListener = new OurEditTextBoxFocusListener();
    FocusListener.m_Activity = this;
    this.m_EditTextBox.setOnFocusChangeListener(FocusListener);
    this.m_EditTextBox.setFocusableInTouchMode(true);

    // Every colour is transparent so the box stays invisible while the game draws its own text
    // field.
    this.m_EditTextBox.setBackgroundColor(Color.TRANSPARENT);
    this.m_EditTextBox.setTextColor(Color.TRANSPARENT);
    this.m_EditTextBox.setHighlightColor(Color.TRANSPARENT);
    this.m_EditTextBox.setHintTextColor(Color.TRANSPARENT);
    this.m_EditTextBox.setLinkTextColor(Color.TRANSPARENT);

    OurEditTextBoxListener listener = new OurEditTextBoxListener();
    listener.m_Activity = this;
    this.m_EditTextBox.addTextChangedListener(listener);

    AbsoluteLayout Layout = (AbsoluteLayout)view;
    // A 50 x 50 box placed at -100, -100, off screen, until ShowSoftKeyboard moves it.
    Layout.addView(this.m_EditTextBox, new AbsoluteLayout.LayoutParams(50, 50, -100, -100));

    this.m_EditTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
          boolean bHandled = false;
          // Done or Send sends the final text and selection to native code and then closes the
          // keyboard.
          if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND))
          {
            OurEditTextBox textObj = (OurEditTextBox)textView;
            textObj.m_Activity.OtherEvent("OnSofttext:" + textObj.getText().toString());
            // The selection is sent as "start,end"; for example, a caret after the third character
            // gives "onSelectionChanged:3,3".
            textObj.m_Activity.OtherEvent("onSelectionChanged:" + textObj.getSelectionStart() + "," + textObj.getSelectionEnd());
            textObj.m_Activity.HideSoftKeyboard();
            bHandled = true;
          }
          return bHandled;
        } } );
  }

  /**
   * Clears focus, empties the box, hides it and closes the keyboard. The ignore flag is held
   * around these steps, so the text reset is marked as not typed by the user. Always returns true.
   */
  public boolean HideSoftKeyboard() {
    this.m_bIgnoreEditTextChanges = true;

    this.m_EditTextBox.clearFocus();
    this.m_EditTextBox.setText("");
    this.m_EditTextBox.setVisibility(View.INVISIBLE);
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

    imm.hideSoftInputFromWindow(this.m_EditTextBox.getWindowToken(), 0);
    this.m_bIgnoreEditTextChanges = false;
    return true;
  }

  /**
   * Opens the keyboard for a new text field. Returns false and changes nothing when the box
   * already has focus and bForce is false. Otherwise it sets the input type, the action key, the
   * length limit and the placement, fills in sPreviousText, and shows the keyboard.
   */
  public boolean ShowSoftKeyboard(String sPreviousText, String sHintText, String sDoneLabel, String sType, int nLimit, boolean bForce, int nEditY, int nEditHeight)
  {
    Log_d("ShowSoftKeyboard:" + sPreviousText + "," + sHintText + "," + sDoneLabel + "," + sType + "," + nLimit + "," + bForce);

    boolean bShown = true;
    if ((this.m_EditTextBox.hasFocus()) && (!bForce)) {
      bShown = false;
    }
    else
    {
      int nWidth;
      this.m_bIgnoreEditTextChanges = true;

      // Reset to single line on every call. Only the "MultiLine" type switches it off again below.
      this.m_EditTextBox.setSingleLine(true);
      if (sType.equals("Password"))
        this.m_EditTextBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      else if (sType.equals("Email"))
        this.m_EditTextBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      else if (sType.equals("MultiLine")) {
        this.m_EditTextBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
          | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        this.m_EditTextBox.setSingleLine(false);
      }
      else if (sType.equals("Number"))
        this.m_EditTextBox.setInputType(InputType.TYPE_CLASS_NUMBER);
      else {
        this.m_EditTextBox.setInputType(InputType.TYPE_CLASS_TEXT);
      }
      // These match the action ids checked in the editor action listener.
      if (sDoneLabel.equals("Done"))
        this.m_EditTextBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
      else if (sDoneLabel.equals("Send")) {
        this.m_EditTextBox.setImeOptions(EditorInfo.IME_ACTION_SEND);
      }
      // A limit of zero or less falls back to 4096 characters.
      if (nLimit > 0) {
        InputFilter[] filters = { new InputFilter.LengthFilter(nLimit) };
        this.m_EditTextBox.setFilters(filters);
      }
      else {
        InputFilter[] filters = { new InputFilter.LengthFilter(4096) };
        this.m_EditTextBox.setFilters(filters);
      }

      // The box is 10 pixels wide and at least 10 pixels high; for example, nEditHeight 6 becomes
      // 10.
      nWidth = 10;
      int nHeight = nEditHeight;
      if (nHeight < nWidth) {
        nHeight = nWidth;
      }

      int nPosY = nEditY;
      // A negative Y puts the box at the bottom of the surface; for example, a 480-pixel surface
      // with height 40 gives Y = 440. If the surface view is gone, the negative Y is used as
      // given.
      if (nPosY < 0) {
        SurfaceView pSurfaceView = this.m_SurfaceViewRef.get();
        if (pSurfaceView != null) {
          nPosY = pSurfaceView.getHeight() - nHeight;
        }
      }

      AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams)this.m_EditTextBox.getLayoutParams();
      p.x = 0;
      p.y = nPosY;
      p.width = nWidth;
      p.height = nHeight;
      this.m_EditTextBox.setLayoutParams(p);

      this.m_EditTextBox.setHint(sHintText);

      this.m_EditTextBox.setVisibility(View.VISIBLE);
      // Text is set after the box becomes visible and while the ignore flag is still up, so the
      // preset text is marked as not typed by the user.
      this.m_EditTextBox.setText(sPreviousText);

      this.m_EditTextBox.requestFocus();

      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

      imm.showSoftInput(this.m_EditTextBox, 0);

      this.m_bIgnoreEditTextChanges = false;
    }
    return bShown;
  }

  /**
   * Clamps both ends into the text length; for example, length 5 with (7, -2) becomes (5, 0). A
   * start greater than the end is passed to setSelection as it is.
   */
  public void SetSoftKeyboardTextSelection(int nStart, int nEnd) {
    if (!this.m_bIgnoreSelectionChanges) {
      this.m_bIgnoreSelectionChanges = true;
      int nLength = this.m_EditTextBox.getText().length();
      if (nStart > nLength) {
        nStart = nLength;
      }
      if (nStart < 0) {
        nStart = 0;
      }
      if (nEnd > nLength) {
        nEnd = nLength;
      }
      if (nEnd < 0) {
        nEnd = 0;
      }
      // For (0, 0) with text present, the caret moves to 1 and then back to 0, so the selection is
      // set again even if it was already at 0. With empty text it goes straight to 0.
      if ((nStart == 0) && (nEnd == 0))
      {
        if (this.m_EditTextBox.getText().length() > 0) {
          this.m_EditTextBox.setSelection(1);
        }
        this.m_EditTextBox.extendSelection(0);
        this.m_EditTextBox.setSelection(0);
      } else {
        this.m_EditTextBox.setSelection(nStart, nEnd);
      }
      this.m_bIgnoreSelectionChanges = false;
    }
  }

  public Object onRetainNonConfigurationInstance()
  {
    // Calls the native KeepApi on a configuration change. Returning null means no object is
    // carried to the new instance.
    KeepApi();
    return null;
  }

  public boolean onTouchEvent(MotionEvent me) {
    // The gesture detector sees the event first. The base handler runs only if the detector is
    // absent or does not consume the event.
    return ((this.m_pGestureScanner != null) && (this.m_pGestureScanner.onTouchEvent(me))) || (super.onTouchEvent(me));
  }

  public boolean onDown(MotionEvent arg0) {
    return false;
  }

  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    return false;
  }

  public void onLongPress(MotionEvent arg0)
  {
  }

  /**
   * Receives the scroll distances reported by the gesture detector in single-touch mode.
   */
  public native void OnTouchScroll(float fDistanceX, float fDistanceY);

  /**
   * Sends the scroll delta and then the current point as a move input event; returns false so the
   * gesture is not consumed.
   */
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
  {
    if (!this.wantsMultitouch)
    {
      OnTouchScroll(distanceX, distanceY);

      inputEvent(MotionEvent.ACTION_MOVE, e2.getX(), e2.getY(), e2);
    }
    return false;
  }

  public void onShowPress(MotionEvent arg0)
  {
  }

  public boolean onSingleTapUp(MotionEvent arg0)
  {
    return false;
  }

  /**
   * Shows a dialog with a single OK button and always returns true. With the exact title "Fatal
   * Error", OK throws an Error from the UI thread's click handler, which ends the app.
   */
  public boolean ShowMessageBox(String sMsg, String sTitle)
  {
    DialogInterface.OnClickListener OkListener;
    if ("Fatal Error".equals(sTitle)) {
      OkListener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          throw new Error("Finish_Please!");
        }
      };
    }
    else {
      OkListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      };
    }
    new AlertDialog.Builder(this).setTitle(sTitle).setMessage(sMsg).setPositiveButton("OK", OkListener).show();
    return true;
  }

  /**
   * Brings up the home screen and then finishes this activity.
   */
  public void Abort() {
    Intent HomeIntent = new Intent();
    HomeIntent.setAction(Intent.ACTION_MAIN);
    HomeIntent.addCategory(Intent.CATEGORY_HOME);
    startActivity(HomeIntent);
    finish();
  }
  public void EmulateBackButton() {
    onBackPressed();
  }

  /**
   * Mounted read-write gives true. Mounted read-only gives true only when bWrite is false. Any
   * other state gives false.
   */
  public boolean CheckExternalStorage(boolean bWrite) {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state) ? true : Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? !bWrite : false;
  }

  public String GetExternalStoragePath()
  {
    File fRoot = Environment.getExternalStorageDirectory();
    if (fRoot == null) {
      return null;
    }
    return fRoot.getAbsolutePath();
  }

  /**
   * Replaces a file in SHARED_DIR under external storage and creates the folder if needed. Returns
   * false if storage is not writable, the folder cannot be made, or any write or close step fails.
   */
  public boolean WriteSharedFile(String sFilename, byte[] pData)
  {
    boolean bReturn;
    if (!CheckExternalStorage(true)) {
      bReturn = false;
    } else {
      File fRoot = Environment.getExternalStorageDirectory();
      if (fRoot == null) {
        bReturn = false;
      } else {
        File fPath = new File(fRoot, SHARED_DIR);
        if ((!fPath.isDirectory()) && 
          (!fPath.mkdirs())) {
          bReturn = false;
        }
        else
        {
          File fPath1 = new File(fPath, sFilename);
          FileOutputStream os = null;
          FileLock lock = null;
          bReturn = false;
          try
          {
            // Opened for append so the file is not truncated before the exclusive lock is held.
            os = new FileOutputStream(fPath1, true);
            // Blocks until an exclusive lock on the whole file is granted, so a reader holding a
            // shared lock delays the write. Only then is the file truncated and rewritten.
            lock = os.getChannel().lock();
            os.getChannel().truncate(0L);
            os.write(pData);
            // Flushes the file contents to the device. The false argument skips forcing the
            // metadata.
            os.getChannel().force(false);
            bReturn = true;
          }
          catch (IOException localIOException)
          {
          }
          finally
          {
            // The lock is released before the stream is closed. A failure to close turns the
            // result into false.
            if ((lock != null) && (lock.isValid())) {
              try {
                lock.release(); } catch (IOException localIOException2) {
              }
            }
            if (os != null) {
              try {
                os.close(); } catch (IOException localIOException3) {
                bReturn = false;
              }
            }
          }
        }
      }
    }
    return bReturn; } 
  /**
   * Reads a whole file from SHARED_DIR under a shared lock. Returns null if storage is unreadable,
   * the folder or file is missing, the lock is never obtained, or an I/O error occurs.
   */
  public byte[] ReadSharedFile(String sFilename) { byte[] pReturnData;
    if (!CheckExternalStorage(false)) {
      pReturnData = null;
    } else {
      File fRoot = Environment.getExternalStorageDirectory();
      if (fRoot == null) {
        pReturnData = null;
      } else {
        File fPath = new File(fRoot, SHARED_DIR);
        if (!fPath.isDirectory())
          pReturnData = null;
        else {
          File fPath1 = new File(fPath, sFilename);
          FileInputStream is = null;
          FileLock lock = null;
          pReturnData = null;
          try {
            byte[] pBuf = new byte[4096];
            ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
            is = new FileInputStream(fPath1);
            // try for a shared lock a limited number of times before giving up
            int nAbort = 100;
            // 100 attempts in all, with a 1 ms sleep between them (99 sleeps). If every attempt
            // fails, the loop leaves with a null lock and the method returns null.
            for (lock = is.getChannel().tryLock(0L, Long.MAX_VALUE, true); lock == null; lock = is.getChannel().tryLock(0L, Long.MAX_VALUE, true)) {
              nAbort--; if (nAbort == 0)
                break;
              try { Thread.sleep(1L);
              } catch (InterruptedException localInterruptedException)
              {
              }
            }
            if (lock != null) {
              int nRead;
              // Reads in 4 KB chunks until read reports end of file.
              while ((nRead = is.read(pBuf)) > 0) {
                os.write(pBuf, 0, nRead);
              }
              pReturnData = os.toByteArray();
            }
          }
          catch (IOException e)
          {
            pReturnData = null;
          }
          finally
          {
            if ((lock != null) && (lock.isValid())) {
              try {
                lock.release(); } catch (IOException localIOException5) {
              }
            }
            if (is != null) {
              try {
                is.close(); } catch (IOException localIOException6) {
                pReturnData = null;
              }
            }
          }
        }
      }
    }
    return pReturnData; } 
  /**
   * Only records the request. The window changes on the next OnPostRender, through
   * UpdateFullScreen.
   */
  public void SetFullScreen(boolean bFullScreen) { if (bFullScreen != this.m_bNextFullScreen)
      this.m_bNextFullScreen = bFullScreen; } 
  /**
   * Runs from OnPostRender; only one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN is set at a
   * time.
   */
  private void UpdateFullScreen() {
    if (this.m_bNextFullScreen != this.m_bFullScreen) {
      this.m_bFullScreen = this.m_bNextFullScreen;
      if (this.m_bFullScreen) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      }
      else {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
      SurfaceView pSurfaceView = this.m_SurfaceViewRef.get();
      // Asks the surface for a new layout, so it picks up the size the window has after the flag
      // change.
      if (pSurfaceView != null)
        pSurfaceView.requestLayout();
    }
  }

  /**
   * Sends "OnDeviceCreated" to native code and copies the base flag into m_bPromoteTegra for
   * GetConfig. The logo view is shown only while the splash has not been deleted.
   */
  public void OnDeviceCreated()
  {
    Log_d("[RogueActivity] OnDeviceCreated");
    OtherEvent("OnDeviceCreated");
    m_bPromoteTegra = this.m_bTegra;
    if ((!s_bSplashDeleted) && 
      (this.m_bTegra)) {
      AbsoluteLayout pAbsLayoutView = this.m_AbsLayoutViewRef.get();
      if (pAbsLayoutView != null) {
        View pSplashNvidiaLogo = pAbsLayoutView.findViewWithTag("SplashNvidiaLogo");
        if (pSplashNvidiaLogo != null)
          pSplashNvidiaLogo.setVisibility(View.VISIBLE);
      }
    }
  }

  public void OnDeviceLost()
  {
    Log_d("[RogueActivity] OnDeviceLost");
    OtherEvent("OnDeviceLost");
  }
  /**
   * Runs the pending full-screen change first and then drains the intent queue. Both pieces of
   * deferred work are applied here.
   */
  public void OnPostRender() {
    UpdateFullScreen();
    ProcessQueuedIntents();
  }

  /**
   * Holds at most one ad view. When one exists, the call repositions it and returns a new, higher
   * ID. For example, the first call returns 1 and a second returns 2, after which ID 1 no longer
   * matches. Without an existing view, it creates one with defaults filled in and adds it to the
   * layout.
   */
  public int CreateExternalAd(int nVisibility, int x, int y, int w, int h, String sKey) {
    int nAdViewID;
    if (this.m_pAdView != null)
    {
      this.m_nAdViewID += 1;
      PositionExternalAd(this.m_nAdViewID, nVisibility, x, y, w, h);
      nAdViewID = this.m_nAdViewID;
    }
    else {
      // EXTERNALAD_DEFAULT means "use the default": visible, at 0,0, sized 320 x 52.
      if (nVisibility == EXTERNALAD_DEFAULT)
        nVisibility = 1;
      if (x == EXTERNALAD_DEFAULT)
        x = 0;
      if (y == EXTERNALAD_DEFAULT)
        y = 0;
      if (w == EXTERNALAD_DEFAULT)
        w = 320;
      if (h == EXTERNALAD_DEFAULT)
        h = 52;
      this.m_pAdView = new AdWhirlLayout(this, sKey);
      // Visibility 0 creates the view as GONE. Any other value leaves it visible.
      if (nVisibility == 0) {
        this.m_pAdView.setVisibility(View.GONE);
      }
      AbsoluteLayout pAbsLayoutView = this.m_AbsLayoutViewRef.get();
      if (pAbsLayoutView == null) {
        // Returns 0 when the layout is gone; the unattached ad view is not kept, so a later call
        // creates it again.
        this.m_pAdView = null;
        nAdViewID = 0;
      }
      else {
        AbsoluteLayout.LayoutParams adWhirlLayoutParams = new AbsoluteLayout.LayoutParams(w, h, x, y);
        pAbsLayoutView.addView(this.m_pAdView, adWhirlLayoutParams);
        pAbsLayoutView.invalidate();
        this.m_nAdViewID += 1;
        nAdViewID = this.m_nAdViewID;
      }
    }
    return nAdViewID;
  }
  public void FreeExternalAd(int nID) {
    // A stale or unknown ID is ignored. If the layout is gone, the view reference is kept, so a
    // later call can still free it.
    if ((nID != this.m_nAdViewID) || (this.m_pAdView == null))
      return;
    AbsoluteLayout pAbsLayoutView = this.m_AbsLayoutViewRef.get();
    if (pAbsLayoutView != null)
    {
      pAbsLayoutView.removeView(this.m_pAdView);
      this.m_pAdView = null;
    }
  }

  public void PositionExternalAd(int nID, int nVisibility, int x, int y, int w, int h) {
    if ((nID != this.m_nAdViewID) || (this.m_pAdView == null))
      return;
    AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams)this.m_pAdView.getLayoutParams();
    // EXTERNALAD_DEFAULT leaves the corresponding layout value unchanged; visibility 0 hides the ad
    // (GONE), 1 shows it, and any other value leaves it as is.
    if (x != EXTERNALAD_DEFAULT)
      p.x = x;
    if (y != EXTERNALAD_DEFAULT)
      p.y = y;
    if (w != EXTERNALAD_DEFAULT)
      p.width = w;
    if (h != EXTERNALAD_DEFAULT)
      p.height = h;
    this.m_pAdView.setLayoutParams(p);
    if (nVisibility == 0)
      this.m_pAdView.setVisibility(View.GONE);
    else if (nVisibility == 1)
      this.m_pAdView.setVisibility(View.VISIBLE);
  }

  /**
   * Applies optional targeting keys from a JSON object to the ad library's global settings. A
   * malformed object, or a key of the wrong type, is logged, and the remaining keys are skipped.
   */
  public void SetExternalAdData(int nID, String sJsonParameters)
  {
    if ((nID != this.m_nAdViewID) || (this.m_pAdView == null))
      return;
    try {
      JSONObject j = new JSONObject(sJsonParameters);
      if (j.has("Age")) {
        AdWhirlTargeting.setAge(j.getInt("Age"));
      }
      // The birth date is set only if all three of BirthYear, BirthMonth and BirthDay are present.
      // A missing one throws, is caught here, and skips just the date.
      try {
        int nYear = j.getInt("BirthYear");
        int nMonth = j.getInt("BirthMonth");
        int nDay = j.getInt("BirthDay");
        GregorianCalendar g = new GregorianCalendar(nYear, nMonth, nDay);
        AdWhirlTargeting.setBirthDate(g);
      }
      catch (JSONException localJSONException) {
      }
      if (j.has("Gender")) {
        // "F" or "Female", in any case, selects FEMALE. Every other value selects MALE.
        AdWhirlTargeting.Gender g = AdWhirlTargeting.Gender.MALE;
        String sGender = j.getString("Gender");
        if ((sGender.equalsIgnoreCase("F")) || (sGender.equalsIgnoreCase("Female")))
        {
          g = AdWhirlTargeting.Gender.FEMALE;
        }
        AdWhirlTargeting.setGender(g);
      }
      if (j.has("PostalCode")) {
        AdWhirlTargeting.setPostalCode(j.getString("PostalCode"));
      }
      if (j.has("KeyWords")) {
        AdWhirlTargeting.setKeywords(j.getString("KeyWords"));
      }
      if (j.has("TestMode")) {
        AdWhirlTargeting.setTestMode(j.getBoolean("TestMode"));
      }

      if (j.has("GoogleAdSenseAppName")) {
        AdWhirlAdapter.setGoogleAdSenseAppName(j.getString("GoogleAdSenseAppName"));
      }
      if (j.has("GoogleAdSenseCompanyName")) {
        AdWhirlAdapter.setGoogleAdSenseCompanyName(j.getString("GoogleAdSenseCompanyName"));
      }
      if (j.has("GoogleAdSenseChannel")) {
        AdWhirlAdapter.setGoogleAdSenseChannel(j.getString("GoogleAdSenseChannel"));
      }
      if (j.has("GoogleAdSenseExpandDirection")) {
        AdWhirlAdapter.setGoogleAdSenseExpandDirection(j.getString("GoogleAdSenseExpandDirection"));
      }
    }
    catch (JSONException e) {
      Log_e(e, "Exception parsing JSONObject");
    }
  }

  /**
   * Sets the static flag before touching the view, so a later instance's onResume deletes the
   * splash too, even when no layout exists now.
   */
  public void DeleteSplash() {
    Log_d("DeleteSplash");
    s_bSplashDeleted = true;
    AbsoluteLayout pAbsLayoutView = this.m_AbsLayoutViewRef.get();
    if (pAbsLayoutView != null) {
      View pSplashView = pAbsLayoutView.findViewWithTag("SplashView");
      if (pSplashView != null) {
        pAbsLayoutView.removeView(pSplashView);
        Log_d("DeleteSplash - SplashView removed");
      }
    }
  }

  /**
   * Starts the camera app, which writes to NewCameraPicture.jpg in the private external files
   * folder. Returns false without a camera or when the folder cannot be created. The result
   * reaches native code through OnTakePicture.
   */
  public boolean TakePicture() {
    boolean bReturn;
    if (!HasCamera())
    {
      bReturn = false;
    } else {
      File fPath = new File(this.m_sPrivateExternalFilesDir);
      if ((!fPath.isDirectory()) && 
        (!fPath.mkdirs()))
      {
        bReturn = false;
      } else {
        File fPath1 = new File(this.m_sPrivateExternalFilesDir, "NewCameraPicture.jpg");
        if (fPath1 == null)
        {
          bReturn = false;
        } else {
          Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fPath1));
          startActivityForResult(intent, IntentTypes.TAKE_PICTURE);
          Log_d("[RogueActivity.TakePicture] Intent sent\n");
          bReturn = true;
        }
      }
    }

    return bReturn; } 
  /**
   * Reports only success or failure as an event. The picture itself stays in the file named by
   * TakePicture.
   */
  protected void OnTakePicture(int requestCode, int resultCode, Intent data) {
    Log_d(String.format("[RogueActivity.OnTakePicture] %d\n", resultCode));
    if (resultCode == RESULT_OK)
    {
      OtherEvent("OnTakePictureOk");
    }
    else
      OtherEvent("OnTakePictureFailed");
  }

  /**
   * Only "facebook" is supported. Any other service is reported as a failure at once through
   * OnAuthServiceConnectEvent. The client is kept in the facebook field so that onActivityResult
   * can pass results to it.
   */
  public void BeginAuthServiceConnect(String sService, String sAppID, String sPermissions)
  {
    Log_d(String.format("[RogueActivity.BeginAuthServiceConnect Service: %s  AppID: %s  Permissions: %s]\n", sService, sAppID, sPermissions));
    if (sService.equals("facebook"))
    {
      this.facebook = new Facebook(sAppID);
      // The permissions arrive as one comma-separated string; for example, "a,b" becomes ["a",
      // "b"].
      String[] slPermissions = sPermissions.split(",");
      this.facebook.authorize(this, slPermissions, new Facebook.DialogListener() {
        public void onComplete(Bundle values) {
          String s = RogueActivity.this.facebook.getAccessToken();
          RogueActivity.Log_d("[RogueActivity.BeginAuthServiceConnect] onComplete");
          // On success, native code receives the access token. Every failure path passes an empty
          // token together with the error message, or "cancelled".
          RogueActivity.this.OnAuthServiceConnectEvent(true, "", "facebook", s);
        }

        public void onFacebookError(FacebookError error) {
          RogueActivity.Log_d(String.format("[RogueActivity.BeginAuthServiceConnect] onFacebookError: %s\n", error.getMessage()));
          RogueActivity.this.OnAuthServiceConnectEvent(false, error.getMessage(), "facebook", "");
        }

        public void onError(DialogError e) {
          RogueActivity.Log_d(String.format("[RogueActivity.BeginAuthServiceConnect] onError: %s\n", e.getMessage()));
          RogueActivity.this.OnAuthServiceConnectEvent(false, e.getMessage(), "facebook", "");
        }

        public void onCancel() {
          RogueActivity.Log_d("[RogueActivity.BeginAuthServiceConnect] onCancel.\n");
          RogueActivity.this.OnAuthServiceConnectEvent(false, "cancelled", "facebook", "");
        } } );
    }
    else {
      OnAuthServiceConnectEvent(false, String.format("unknown auth service requested: %s", sService), sService, "");
    }
  }

  public String GetLanguageCode()
  {
    // Three-letter ISO language code of the default locale, such as "eng".
    return Locale.getDefault().getISO3Language();
  }

  public String GetCountryCode()
  {
    // Three-letter ISO country code of the default locale, such as "USA".
    return Locale.getDefault().getISO3Country();
  }

  public boolean HasCamera() {
    return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
  }

  /**
   * Returns device settings as JSON indented by 4 spaces, or null if building it fails. Three
   * named models get shadow and hardware overrides. Otherwise an exact renderer match gets shadow
   * and 512-pixel texture overrides, and all other devices get only the three base keys.
   */
  public String GetConfig()
  {
    try {
      JSONObject j = new JSONObject();
      j.put("AndroidRequireTegra", m_bRequireTegra);
      j.put("AndroidPromoteTegra", m_bPromoteTegra);
      j.put("AndroidHasCamera", HasCamera());

      String sModel = Build.MODEL;

      if ((sModel.equals("Droid")) || (sModel.equals("Milestone")) || (sModel.equals("SPH-M900")))
      {
        j.put("ShadowsOffScreen", false);
        j.put("Force32BitHardware", false);
      }
      else if (this.m_sGL_RENDERER.equals("PowerVR SGX 540")) {
        j.put("ShadowsOffScreen", false);
        j.put("CardTextureSize", 512);
        j.put("GameTextureSize", 512);
      }

      return j.toString(4);
    }
    catch (JSONException e) {
      Log_e(e, "[RogueActivity.GetConfig] Exception generating JSONObject");
      return null;
    }
  }

  public native void PaymentEvent(String sMethod, String sEvent, String sData, String sSignature);

  public native void RequestNonce(String sMethod, String sNotifyID);

  /**
   * Expects JSON with a numeric "nonce" and a "notify_id". It passes both to the billing service
   * as a purchase-information request. Null or unparsable data is logged and dropped.
   */
  public void OnNonceReceived(String sNonceData) {
    if (sNonceData == null) {
      Log_d("[RogueActivity.OnNonceReceived] NonceData is null\n");
    }
    else {
      Log_d(String.format("[RogueActivity.OnNonceReceived] NonceData:\n%s\n", sNonceData));

      long nNonce;
      String sNotifyID;
      try
      {
        JSONObject j = new JSONObject(sNonceData);
        nNonce = j.getLong("nonce");
        sNotifyID = j.getString("notify_id");
      } catch (JSONException e) {
        Log_e(e, "[RogueActivity.OnNonceReceived] Exception parsing nonce data");
        return;
      }

      Intent pIntent = new Intent("com.melririx.rogue.GET_PURCHASE_INFORMATION");
      pIntent.setClass(this, BillingService.class);
      pIntent.putExtra("notification_id", sNotifyID);
      pIntent.putExtra("nonce", nNonce);
      startService(pIntent);
    }
  }

  /**
   * Collects every order's "notificationId" and confirms them all with one service intent. For
   * example, orders with IDs "a" and "b" are sent as ["a", "b"]. A response other than "ok", a
   * missing orders list, or any order without an ID means nothing is sent.
   */
  public void ConfirmPurchases(String sPurchaseData) {
    Log_d(String.format("[RogueActivity.ConfirmPurchases] PurchaseData:\n%s\n", sPurchaseData));
    try
    {
      JSONObject j = new JSONObject(sPurchaseData);
      if (!j.getString("response").equals("ok"))
        Log_d("[RogueActivity.ConfirmPurchases] ERROR response from Server");
      else if (!j.has("orders"))
        Log_d("[RogueActivity.ConfirmPurchases] ERROR response from Server (response ok, but no orders)");
      else {
        ArrayList<String> pNotificationList = new ArrayList<String>();
        JSONArray pOrders = j.getJSONArray("orders");
        for (int nIndex = 0; nIndex < pOrders.length(); nIndex++) {
          String strNotificationID = pOrders.getJSONObject(nIndex).getString("notificationId");

          pNotificationList.add(strNotificationID);
        }
        String[] pNotificationArray = pNotificationList.toArray(new String[pNotificationList.size()]);
        Intent intent = new Intent("com.melririx.rogue.CONFIRM_NOTIFICATION");

        intent.setClass(this, BillingService.class);
        intent.putExtra("notification_id", pNotificationArray);

        startService(intent);
      }
    }
    catch (JSONException e) {
      Log_e(e, "[RogueActivity.ConfirmPurchases] Exception parsing JSONObject");
      return;
    }
  }

  /**
   * Joins the items with the separator between them; for example, ["a", "b", "c"] with "," gives
   * "a,b,c". An empty list gives "".
   */
  public static String JoinStringArrayList(ArrayList<String> pList, String sGlue)
  {
    String s;
    if (pList.size() == 0)
    {
      s = "";
    }
    else
    {
      int nSize = pList.size();

      StringBuilder out = new StringBuilder();
      out.append(pList.get(0));
      for (int nItem = 1; nItem < nSize; nItem++)
      {
        out.append(sGlue).append(pList.get(nItem));
      }
      s = out.toString();
    }
    return s;
  }
  /**
   * Gives "android_market" when in-app billing was found in onCreate, and "" otherwise.
   */
  public String GetSupportedPaymentMethods() {
    ArrayList<String> pList = new ArrayList<String>();

    if (this.m_bHasInAppBilling) {
      pList.add("android_market");
    }
    String r = JoinStringArrayList(pList, ",");
    Log_d("[GetSupportedPaymentMethods] %s", r);

    return r;  }

  /**
   * Game service calls are handed straight to GameServicePlugin. Only setup passes this activity
   * and the package name.
   */
  public void SetupGameService(String sGameServiceInfo) {
    GameServicePlugin.SetupGameService(this, m_sPackageName, sGameServiceInfo); } 
  public void PurchaseGame(String sMethod, String sName, String sDescription, float fPrice) {
  
    GameServicePlugin.PurchaseGame(sMethod, sName, sDescription, fPrice); } 





  public void AwardAchievement(String sInternalName, String sDisplayName, String sPartnerId) { GameServicePlugin.AwardAchievement(sInternalName, sDisplayName, sPartnerId); } 
  public void OpenGameServiceDashboard(String sPage, String sExtra) { GameServicePlugin.OpenGameServiceDashboard(sPage, sExtra); } 
  public void PostScoreToGameService(String sLeaderboardId, int nScore) { GameServicePlugin.PostScoreToGameService(sLeaderboardId, nScore); } 
  public native void OnAwardAchievementSuccess(String sInternalName);

  public native void OnAwardAchievementFailure(String sInternalName);

  public native void OnGameServiceUserChanged(String sUser);

  /**
   * Static, so callers without a reference to the activity can hand it work. The intent is handled
   * on a later OnPostRender, not at once.
   */
  public static void QueueIntent(Intent pIntent) { s_pIntentQueue.add(pIntent); } 
  /**
   * Drains the queue until it is empty. A billing notification asks native code for a nonce and
   * carries the notification ID. An intent with a PaymentMethod starts a purchase. Any other
   * intent is logged and dropped.
   */
  private void ProcessQueuedIntents() {
    while (s_pIntentQueue.size() > 0) {
      Intent pIntent = s_pIntentQueue.remove();

      Log_d("[RogueActivity.ProcessQueuedIntents] Intent: " + pIntent.toUri(0));
      String sAction = pIntent.getAction();
      if ((sAction != null) && (sAction.equals("com.android.vending.billing.IN_APP_NOTIFY"))) {
        String sNotifyID = pIntent.getStringExtra("notification_id");
        RequestNonce("android_market", sNotifyID);
      }
      else
      {
        String strPaymentMethod = pIntent.getStringExtra("PaymentMethod");
        if (strPaymentMethod == null) {
          Log_d("[RogueActivity.ProcessQueuedIntents] Mystery intent");
        }
        else
          ProcessBuyItemIntent(pIntent);
      }
    }
  }

  public void AnalyticsSetVars(String sApp, String sConfig, String sBuild, String sPartner)
  {
    // Fills custom variable slots 1 to 4, all with scope 1.
    int nScope = 1;
    this.m_AnalyticsTracker.setCustomVar(1, "App", sApp, nScope);
    this.m_AnalyticsTracker.setCustomVar(2, "Config", sConfig, nScope);
    this.m_AnalyticsTracker.setCustomVar(3, "Build", sBuild, nScope);
    this.m_AnalyticsTracker.setCustomVar(4, "Partner", sPartner, nScope);
  }

  public void AnalyticsTrackView(String sViewUrl, boolean bDispatch)
  {
    // The page view is queued. It is sent at once only when bDispatch is true, and otherwise waits
    // for the tracker's next dispatch.
    this.m_AnalyticsTracker.trackPageView(sViewUrl);

    if (bDispatch)
    {
      this.m_AnalyticsTracker.dispatch();
    }
  }
  /**
   * Lifecycle, surface, focus, keyboard and camera outcomes all reach native code through this one
   * call, as event names such as "onPause" or "OnSofttext:" followed by the text.
   */
  public native void OtherEvent(String sEvent);

  public native void OnAuthServiceConnectEvent(boolean bSuccess, String sError, String sService, String sToken);

  public static native void RenderAudio(short[] pBuffer);

  /**
   * Filled by GetWindowData. Position is in screen coordinates, and size is in pixels.
   */
  public class WindowData
  {
    int x;
    int y;
    int w;
    int h;
    boolean bHasGL;

    public WindowData()
    {
    }
  }

  /**
   * Filled by GetAssetData: the package file path, plus the asset's byte offset and length inside
   * it.
   */
  public class AssetData
  {
    String strPackagePath;
    long nOffset;
    long nLength;

    public AssetData()
    {
    }
  }
}
