/*
 * Keeps one process-wide record of this install's device identity and registers it with a backend.
 * It also offers telephony, network, display and camera queries, plus wake and Wi-Fi locks.
 * Identity is three values: a uuid, a numeric id and a virtual number. loadDevice looks for them
 * in the DEVICE preferences, then in the local database through LoadDeviceTask, then in a backup
 * restore, and finally computes a uuid from hardware values. Once the values are accepted,
 * FetchDeviceTask sends the pending action to the server and applyServerResponse stores the reply,
 * saves changed values and tells listeners success or failure, except that a blocked device gets a
 * broadcast instead. Background tasks hold only weak references and report back on the main
 * thread; after shutdown this object must not be reused, and getInstance(Context) builds a new
 * one.
 */
package com.caldedex.app;

import android.Manifest;
import android.app.PendingIntent;
import android.app.backup.BackupDataInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Icon;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.activity.MainActivity;
import com.caldedex.app.media.pro.callbacks.StatusListener;
import com.caldedex.app.database.DatabaseManager;
import com.caldedex.app.database.DeviceDao;
import com.caldedex.app.managers.BackupHelper;
import com.caldedex.app.images.ServerApi;
import com.caldedex.app.util.InstallationId;
import com.caldedex.app.util.XmlStringParser;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that owns the identity fields, the cached system services and the listener list; every
 * background task below reports back into it.
 */
public class DeviceRegistrar
{
    /**
     * Ordered from best to worst; getVideoQuality returns the first constant whose camcorder
     * profile exists, with SDLQ as the catch-all.
     */
    public enum VideoQuality
    {
        FullHD, HD, SDHQ, SDLQ
    }

    /**
     * Set by getInstance(Context) and reset to null by clearReferences, so the no-argument
     * getInstance returns null both before the first initialisation and after shutdown.
     */
    private static DeviceRegistrar instance = null;

    /**
     * Cast from the context given to the constructor, so that context must be a GApplication;
     * getInstance passes the application context to meet this.
     */
    private GApplication application;

    /**
     * Filled from preferences, the database, a backup or a server reply, and only accepted when it
     * contains a uuid-shaped substring.
     */
    public String deviceUuid;
    /**
     * Accepted as valid whenever it contains at least one digit; an empty string from a missing
     * server field fails that test.
     */
    public String deviceId;
    /**
     * Taken from the "public_key" field of the Base64-encoded JSON that the server sends under
     * "info".
     */
    public String publicKey;
    /**
     * Must start with the shape phonePattern describes before the identity counts as complete;
     * getVirtualPhoneNumber reads preferences instead of this field.
     */
    public String virtualPhoneNumber;
    private String deviceName;
    private String deviceModel;
    private String deviceBrand;
    private String deviceManufacturer;
    private String deviceSerial;
    private String countryName;
    private String countryCode;
    private String operatorCode;

    /**
     * Replaced by each server reply with any "{}" text removed; a value of "Blocked", in any
     * letter case, triggers the blocked broadcast.
     */
    private String deviceStatus = "Unknown";
    private SharedPreferences devicePrefs = null;
    private SharedPreferences settingsPrefs = null;
    /**
     * Action text sent with each device fetch. It is set by setPendingAction, becomes "complete"
     * when the server asks for a new uuid, and goes back to "none" after every non-blocked reply.
     */
    private String pendingAction = "none";
    private TelephonyManager telephonyManager = null;
    private ConnectivityManager connectivityManager = null;
    /**
     * Partial wake lock created in init; acquire and release check isHeld, so repeated calls do
     * not stack acquisitions.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Full-mode Wi-Fi lock created in init and guarded the same way as the wake lock.
     */
    private WifiManager.WifiLock wifiLock = null;
    private BackupHelper backupHelper = null;
    /**
     * Five hex groups of 8-4-4-4-12 characters, with the last group limited to lowercase. Most
     * callers use find(), which accepts the shape anywhere in the text; fallbackToGeneratedId uses
     * matches(), which requires the whole string.
     */
    private Pattern uuidPattern = Pattern.compile("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-f0-9]{12}");
    /**
     * Used with find(), so any string holding a single digit passes; "abc1" is accepted and "" is
     * rejected.
     */
    private Pattern digitPattern = Pattern.compile("[0-9]");
    /**
     * Anchored only at the start. It needs one or more runs of sevens each followed by a nine,
     * then eight digits. For example, "79" plus eight digits or "7779" plus eight digits passes
     * find(), and with matches() nothing may follow.
     */
    private Pattern phonePattern = Pattern.compile("^([7]+[9])+[0-9]{8}");
    /**
     * Created in init and set to null by clearReferences; every method that walks it first checks
     * for null.
     */
    private List<StatusListener> listeners;
    /**
     * Latitude and longitude start at 0.0, which getLatitude and getLongitude return as "0.0".
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    public boolean registered = false;
    /**
     * Whether the backend reports an active subscription; the TV tab sets it after each check.
     */
    public boolean subscribed = false;

    /********************************************************************
     * Singleton constructor (private)
     ********************************************************************/
    private DeviceRegistrar(Context context)
    {
        // The context is cast here before init runs, so init can already use the application for
        // services and preferences.
        application = (GApplication)context;
        // All service handles, preferences and locks come from init; the fields stay null when
        // application is null.
        init();
    }

    /********************************************************************
     * Called with the row id of the device stored in the database
     ********************************************************************/
    private void onDeviceSaved(long rowId)
    {
        // The row id is not used; every finished save, including one that returns -1, only tells
        // the backup helper that data changed.
        if(backupHelper != null)
            backupHelper.notifyDataChanged();
    }

    /********************************************************************
     * Access singleton instance only
     ********************************************************************/
    public static DeviceRegistrar getInstance()
    {
        // No creation happens here; callers must first have run getInstance(Context).
        return instance;
    }

    /********************************************************************
     * Initializes singleton instance
     ********************************************************************/
    public static DeviceRegistrar getInstance(Context context)
    {
        // The instance is built only on the first call; later calls ignore their context argument
        // and return the existing object.
        if(instance == null)
            instance = new DeviceRegistrar(context.getApplicationContext());

        return instance;
    }

    private void init()
    {
        // Services, preferences, listener list and locks are set only when an application exists;
        // the two calls after this block return early on their own when it does not.
        if(application != null)
        {
            backupHelper = new BackupHelper(application);
            connectivityManager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
            devicePrefs = application.getSharedPreferences("DEVICE", Context.MODE_PRIVATE);
            settingsPrefs = application.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            telephonyManager = (TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);
            listeners = new ArrayList<StatusListener>();

            PowerManager powerManager = (PowerManager)application.getSystemService(Context.POWER_SERVICE);
            WifiManager wifiManager = (WifiManager)application.getSystemService(Context.WIFI_SERVICE);

            // The lock is created but not acquired; acquireWakeLock does that on request.
            if (powerManager != null)
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RadioWakelock");

            // WIFI_MODE_FULL keeps the radio active while the lock is held; it is created here but
            // only taken in acquireWifiLock.
            if(wifiManager != null)
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadioWifilock");
        }

        // The shortcut is set up on every construction; the pre-O path skips its broadcast once
        // its preference flag is set.
        createShortcut();
        // Compares the current push token with the cached one and re-registers when they differ or
        // nothing is cached.
        syncNotificationToken();
    }

    /********************************************************************
     * Remove and clear listeners
     ********************************************************************/
    private void clearListeners()
    {
        // Every non-null entry is removed through the iterator, which avoids a concurrent
        // modification error; null entries stay in the list.
        if(listeners == null)
            return;

        Iterator<StatusListener> iterator = listeners.iterator();

        while(iterator.hasNext())
            if(iterator.next() != null)
                iterator.remove();
    }

    /********************************************************************
     * Removes shortcut to home screen.
     ********************************************************************/
    private void removeShortcut()
    {
        // Sends the old launcher broadcast that removes a shortcut. The launcher finds the
        // shortcut by the same launch intent and app name that createShortcut uses.
        if(application == null)
            return;

        Intent intent = new Intent(application.getApplicationContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);

        Intent broadcast = new Intent();

        broadcast.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        broadcast.putExtra(Intent.EXTRA_SHORTCUT_NAME, application.getString(R.string.app_name));
        broadcast.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

        application.getApplicationContext().sendBroadcast(broadcast);
    }

    /********************************************************************
     * Sync notification token with remote server
     ********************************************************************/
    private void syncNotificationToken()
    {
        if(this.application == null)
        return;

        // Push token state lives in a separate "NOTIFICATION" preferences file;
        // saveNotificationToken writes it.
        SharedPreferences prefs = this.application.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);

        if(prefs == null)
            return;

        String storedTokenId = prefs.getString("NOTIFICATION_TOKEN_ID", "");
        String storedToken = prefs.getString("NOTIFICATION_TOKEN", "");

        // When both cached values are present, a new registration happens only if the live token
        // or id differs; otherwise the live pair is registered without a comparison.
        if(!(storedToken.isEmpty() || storedTokenId.isEmpty()))
        {
            FirebaseInstanceId instance = FirebaseInstanceId.getInstance();

            if(instance != null)
            {
                Task<InstanceIdResult> task = instance.getInstanceId();

                // The task is not awaited; if the instance id has not resolved yet, nothing is
                // synced during this call.
                if(task.isComplete() || task.isSuccessful())
                {
                    InstanceIdResult result = task.getResult();

                    if(result != null)
                    {
                        String tokenId = result.getId();
                        String token = result.getToken();

                        // A change in either the token or its id is enough to trigger a new
                        // registration.
                        if(!(token.equals(storedToken) && tokenId.equals(storedTokenId)))
                            registerNotificationToken(token, tokenId);
                    }
                }
            }
        }

        else
        {
            FirebaseInstanceId instance = FirebaseInstanceId.getInstance();

            if(instance != null)
            {
                Task<InstanceIdResult> task = instance.getInstanceId();

                if(task.isComplete() || task.isSuccessful())
                {
                    InstanceIdResult result = task.getResult();

                    if(result != null)
                    {
                        String tokenId = result.getId();
                        String token = result.getToken();

                        // No cached pair exists yet, so the live pair is sent straight to the
                        // server.
                        registerNotificationToken(token, tokenId);
                    }
                }
            }
        }
    }

    /********************************************************************
     * Create shortcut to application on home screen.
     ********************************************************************/
    private void createShortcut()
    {
        if(application == null)
            return;

        // Launcher-style intent to MainActivity, used by both the ShortcutManager path and the
        // legacy broadcast path.
        Intent intent = new Intent(application.getApplicationContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // API 26 and later use ShortcutManager; older versions fall back to the launcher install
        // broadcast.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ShortcutManager shortcutManager = this.application.getSystemService(ShortcutManager.class);

            // Have an instance and pinning is supported
            if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported())
            {
                // On this path the intent's action becomes VIEW in place of MAIN before it goes
                // into the dynamic shortcut.
                intent.setAction(Intent.ACTION_VIEW);

                ShortcutInfo dynamicInfo = new ShortcutInfo.Builder(this.application, "caldedex_radio_shortcut")
                        .setIntent(intent)
                        .setShortLabel(this.application.getString(R.string.app_name))
                        .setLongLabel(this.application.getString(R.string.launch_ghana_web))
                        .setIcon(Icon.createWithResource(this.application, R.mipmap.ic_launcher))
                        .build();

                // setDynamicShortcuts replaces the whole dynamic set, so this app ends up with
                // exactly this one dynamic shortcut.
                shortcutManager.setDynamicShortcuts(Arrays.asList(dynamicInfo));

                boolean created = false;

                // Looks for an already pinned shortcut with the same id, so the user is not asked
                // again to pin it.
                for(ShortcutInfo info: shortcutManager.getPinnedShortcuts())
                    if(info.getId().equals("caldedex_radio_shortcut"))
                        created = true;

                if(!created)
                {
                    try
                    {
                        // Only the id is given. Because a dynamic shortcut with this id exists,
                        // the pin request reuses that shortcut's label, intent and icon.
                        ShortcutInfo pinnedInfo = new ShortcutInfo.Builder(this.application, "caldedex_radio_shortcut")
                                .build();

                        Intent pinnedIntent = shortcutManager.createShortcutResultIntent(pinnedInfo);
                        // The broadcast intent built by createShortcutResultIntent is sent when
                        // the launcher confirms the pin; request code and flags are both 0.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.application, 0, pinnedIntent, 0);

                        shortcutManager.requestPinShortcut(pinnedInfo, pendingIntent.getIntentSender());
                    }

                    catch(Exception e) {}
                }
            }
        }

        else
        {
            // Pre-O path: the preference flag makes the install broadcast go out only once per
            // install.
            SharedPreferences prefs = this.application.getSharedPreferences("mx_shortcut", Context.MODE_PRIVATE);

            if(prefs.getBoolean("SHORTCUT_CREATED", false))
                return;

            // Any existing shortcut is removed first, and "duplicate" is set to false, so that
            // repeated installs do not stack icons.
            removeShortcut();

            Intent broadcast = new Intent();

            broadcast.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            broadcast.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.application.getString(R.string.app_name));

            broadcast.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(this.application.getApplicationContext(), R.mipmap.ic_launcher));

            broadcast.putExtra("duplicate", false);
            broadcast.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            this.application.getApplicationContext().sendBroadcast(broadcast);
        }

        // The flag is written after either branch, including the API 26 path.
        SharedPreferences prefs = this.application.getSharedPreferences("mx_shortcut", Context.MODE_PRIVATE);

        prefs.edit()
                .putBoolean("SHORTCUT_CREATED", true)
                .apply();
    }

    /********************************************************************
     * Cleanup
     ********************************************************************/
    public void shutdown()
    {
        // Listeners are cleared and locks released before clearReferences nulls the lock fields;
        // in the other order, the release methods would see null and leave the locks held.
        clearListeners();
        releaseWifiLock();
        releaseWakeLock();
        clearReferences();
    }

    /********************************************************************
     * Set references to null
     ********************************************************************/
    private void clearReferences()
    {
        // After this, the pattern fields and preference handles are null, so the object must not
        // be used again; resetting instance lets getInstance(Context) build a new one.
        backupHelper = null;
        connectivityManager = null;
        devicePrefs = null;
        uuidPattern = null;
        pendingAction = null;
        listeners = null;
        settingsPrefs = null;
        deviceStatus = null;
        telephonyManager = null;
        wakeLock = null;
        wifiLock = null;
        digitPattern = null;
        phonePattern = null;
        instance = null;
    }

    /********************************************************************
     * Acquires the wifi lock if not already held
     ********************************************************************/
    public void acquireWifiLock()
    {
        // A no-op when init could not create the lock or when the lock is already held.
        if(wifiLock == null)
            return;

        if(!wifiLock.isHeld())
            wifiLock.acquire();
    }

    /********************************************************************
     * Acquires the wake lock if not already held
     ********************************************************************/
    public void acquireWakeLock()
    {
        if(wakeLock == null)
            return;

        if(!wakeLock.isHeld())
            wakeLock.acquire();
    }

    /**
     * Releases only a lock that is held, so extra calls do nothing.
     */
    public void releaseWifiLock()
    {
        if(wifiLock == null)
            return;

        if(wifiLock.isHeld())
            wifiLock.release();
    }

    /**
     * Releases only a wake lock that is held, so calls with no matching acquire do nothing.
     */
    public void releaseWakeLock()
    {
        if(wakeLock == null)
            return;

        if(wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * Returns -1 when there is no application or the package lookup fails. onRestore compares
     * backup versions against this value, and saveNotificationToken stores it.
     */
    public int getAppVersionCode()
    {
        if(application == null)
            return -1;

        int appVersionCode = -1;

        try
        {
            appVersionCode = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        }

        catch (PackageManager.NameNotFoundException e) {}

        return appVersionCode;
    }

    public int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public String getAndroidId()
    {
        // Returns the fixed text "android_id" whenever an application is set, and "" otherwise;
        // computeDeviceUuid uses it as a last input before API 26.
        if(this.application == null)
            return "";

        return "android_id";
    }

    public String getFlavor()
    {
        return "basic";
    }

    /**
     * Falls back to "" when there is no application or the lookup throws.
     */
    public String getPackageName()
    {
        if(this.application == null)
            return "";

        String packageName = "";

        try
        {
            packageName = this.application.getPackageName();
        }

        catch (Exception e) {}

        return packageName;
    }

    /********************************************************************
     * Computes a hashed device uuid from hardware identifiers
     ********************************************************************/
    public String computeDeviceUuid()
    {
        // Prefixing with "" turns a null result into the text "null", so the isEmpty checks below
        // only catch real empty strings.
        String macAddress = "" + this.getMacAddress();
        String macAddressHash = "";
        String simSerial = "" + this.getSerialNumber();
        String simSerialHash = "";

        long lsbhash;
        long msbhash;
        UUID hash;

        // The fixed placeholder address counts as unknown. The IMEI is tried next; if that is
        // empty too, the SIM serial is used on API 26 and later and getAndroidId below that.
        if(macAddress.isEmpty() || macAddress.equals("02:00:00:00:00:00"))
        {
            macAddress = "" + this.getImei();

            if(macAddress.isEmpty())
                macAddress = this.getSdkVersion() >= Build.VERSION_CODES.O ? this.getSimSerialNumber() : this.getAndroidId();
        }

        // An empty build serial is replaced by the SIM serial, which may also be "".
        if(simSerial.isEmpty())
            simSerial = "" + this.getSimSerialNumber();

        macAddressHash = macAddress;
        simSerialHash = simSerial;

        // Each 32-bit hashCode is shifted into the upper half of a long, leaving the lower 32 bits
        // zero. A hash of 1 gives 0x0000000100000000.
        msbhash = ((long)macAddressHash.hashCode()) << 32;
        lsbhash = ((long)simSerialHash.hashCode()) << 32;

        // The two shifted hashes form an ordinary UUID whose text is the input for the name-based
        // UUID below.
        hash = new UUID(msbhash, lsbhash);

        // nameUUIDFromBytes returns a version 3 UUID with lowercase hex, so the result always fits
        // uuidPattern. The same inputs always give the same uuid.
        return UUID.nameUUIDFromBytes(hash.toString().getBytes()).toString();
    }

    public DisplayMetrics getDisplayMetrics()
    {
        if(this.application == null)
            return null;

        // Returns null when no application or window service exists; otherwise it fills the
        // metrics of the default display.
        WindowManager wm = (WindowManager)this.application.getSystemService(Context.WINDOW_SERVICE);

        if(wm == null)
            return null;

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }

    public String getMacAddress()
    {
        if(this.application == null)
            return "02:00:00:00:00:00";

        // Starts from the placeholder address and stays on it unless a cached value exists under
        // "MAC_ADDRESS" in the settings preferences.
        String address = "02:00:00:00:00:00";

        if(isNetworkAvailable())
        {
            NetworkInfo activeNetwork = null;

            try
            {
                activeNetwork = connectivityManager.getActiveNetworkInfo();
            }

            catch(Exception e) {}

            if(activeNetwork == null)
                return address;

            // On Wi-Fi below API 23, the connection's MAC is cached into settings but the
            // placeholder is still returned. On other networks, or when offline, the cached value
            // or the placeholder comes back.
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            {
                if(this.application == null)
                    return "02:00:00:00:00:00";

                WifiManager wifiManager = (WifiManager)this.application.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                address = "02:00:00:00:00:00";

                if(wifiInfo != null && this.settingsPrefs != null)
                {
                    // The cache write happens only below Android M; at M and above nothing is
                    // stored.
                    if(getSdkVersion() < Build.VERSION_CODES.M)
                    {
                        address = "02:00:00:00:00:00";
                        this.settingsPrefs.edit().putString("MAC_ADDRESS", wifiInfo.getMacAddress()).apply();
                    }
                }
            }

            else
            {
                if(this.settingsPrefs == null)
                    return address;

                // Reads the value cached by an earlier Wi-Fi call, or the placeholder if none was
                // stored.
                address = this.settingsPrefs.getString("MAC_ADDRESS", "02:00:00:00:00:00");
            }
        }

        else
        {
            if(this.settingsPrefs == null)
                return address;

            address = this.settingsPrefs.getString("MAC_ADDRESS", "02:00:00:00:00:00");
        }

        return address;
    }

    public String getPlatform()
    {
        return "android";
    }

    public String getPlatformVersion()
    {
        // Joins the platform with the release string, for example "android 9".
        return getPlatform() + " " + Build.VERSION.RELEASE;
    }

    public String getPhoneNumber()
    {
        if(application == null)
            return "";

        String phoneNumber = "";

        // isGsmPhone also confirms that telephonyManager is non-null before it is used below.
        if(isGsmPhone())
        {
            if(telephonyManager.getSimState()  == TelephonyManager.SIM_STATE_READY)
            {
                int result;

                // API 26 and later need READ_PHONE_NUMBERS. API 23 to 25 need READ_SMS. Below 23
                // no runtime check runs, because permissions were granted at install.
                if(getSdkVersion() >= Build.VERSION_CODES.O)
                {
                    result = android.support.v4.content.ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_NUMBERS);

                    if(result != PackageManager.PERMISSION_GRANTED)
                        return phoneNumber;
                }

                else
                {
                    result = android.support.v4.content.ContextCompat.checkSelfPermission(application, Manifest.permission.READ_SMS);

                    if((getSdkVersion() >= Build.VERSION_CODES.M) && (result != PackageManager.PERMISSION_GRANTED))
                        return phoneNumber;
                }

                // Returns the line number only when the SIM is ready and the permission checks
                // pass; otherwise "" is returned.
                phoneNumber = telephonyManager.getLine1Number();
            }
        }

        return phoneNumber;
    }

    public String getSerialNumber()
    {
        String serialNumber = "";

        // From API 26 the serial comes from Build.getSerial, and only with READ_PHONE_STATE;
        // without it the method returns "". Older versions read Build.SERIAL directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int result = android.support.v4.content.ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE);

            if(result == PackageManager.PERMISSION_GRANTED)
                return Build.getSerial();
        }

        else
            serialNumber = Build.SERIAL;

        return serialNumber;
    }

    public String getImei()
    {
        if(application == null)
            return "";

        String imei = "";

        // Needs a phone radio and a ready SIM. API 26 and later use getImei with READ_PHONE_STATE;
        // API 23 to 25 need the same permission for getDeviceId; below 23, getDeviceId is called
        // without a check.
        if(isGsmPhone() &&  telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
        {
            int result = android.support.v4.content.ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if(result == PackageManager.PERMISSION_GRANTED)
                    imei = telephonyManager.getImei();
            }

            else
            {
                if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (result != PackageManager.PERMISSION_GRANTED))
                    return imei;

                imei = telephonyManager.getDeviceId();
            }
        }

        return imei;
    }

    public String getSimCountryIso()
    {
        String countryIso = "";

        // Requires a phone radio, a ready SIM and, from API 23, READ_PHONE_STATE; otherwise the
        // result stays "".
        if(isGsmPhone())
        {
            if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
            {
                if(getSdkVersion() >= Build.VERSION_CODES.M)
                {
                    int result = android.support.v4.content.ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE);

                    if(result == PackageManager.PERMISSION_GRANTED)
                        countryIso = telephonyManager.getSimCountryIso();
                }

                else
                    countryIso = telephonyManager.getSimCountryIso();
            }
        }

        // Uppercased with the default locale, so "gh" becomes "GH"; null or empty values are
        // returned unchanged.
        if(countryIso != null && !countryIso.isEmpty())
            countryIso = countryIso.toUpperCase(Locale.getDefault());

        return countryIso;
    }

    public String getNetworkCountryIso()
    {
        String countryIso = "";

        // Same gating as getSimCountryIso, but it reads the country of the registered network
        // rather than of the SIM.
        if(isGsmPhone())
        {
            if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
            {
                if(getSdkVersion() >= Build.VERSION_CODES.M)
                {
                    int result = android.support.v4.content.ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE);

                    if(result == PackageManager.PERMISSION_GRANTED)
                        countryIso = telephonyManager.getNetworkCountryIso();
                }

                else
                    countryIso = telephonyManager.getNetworkCountryIso();
            }
        }

        if(countryIso != null && !countryIso.isEmpty())
            countryIso = countryIso.toUpperCase(Locale.getDefault());

        return countryIso;
    }

    /**
     * Operator and SIM getters share one pattern: phone radio present, SIM ready, and
     * READ_PHONE_STATE granted from API 23; any failed condition returns "".
     */
    public String getNetworkOperatorName()
    {
        if(isGsmPhone())
        {
            if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
            {
                if(getSdkVersion() >= Build.VERSION_CODES.M)
                {
                    int result = android.support.v4.content.ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE);

                    if(result == PackageManager.PERMISSION_GRANTED)
                        return telephonyManager.getNetworkOperatorName();
                }

                else
                    return telephonyManager.getNetworkOperatorName();
            }
        }

        return "";
    }

    public String getNetworkOperator()
    {
        // Unlike getNetworkOperatorName, this checks for an application first, because the
        // permission check needs a context.
        if(this.application == null)
            return "";

        if(isGsmPhone())
        {
            if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
            {
                if(getSdkVersion() >= Build.VERSION_CODES.M)
                {
                    int result = android.support.v4.content.ContextCompat.checkSelfPermission(this.application, Manifest.permission.READ_PHONE_STATE);

                    if(result == PackageManager.PERMISSION_GRANTED)
                        return telephonyManager.getNetworkOperator();
                }

                else
                    return telephonyManager.getNetworkOperator();
            }
        }

        return "";
    }

    public String getSimOperator()
    {
        // Returns the SIM operator code when the SIM is ready and permission allows, else "".
        if(this.application == null)
            return "";

        if(isGsmPhone())
        {
            if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
            {
                if(getSdkVersion() >= Build.VERSION_CODES.M)
                {
                    int result = android.support.v4.content.ContextCompat.checkSelfPermission(this.application, Manifest.permission.READ_PHONE_STATE);

                    if(result == PackageManager.PERMISSION_GRANTED)
                        return telephonyManager.getSimOperator();
                }

                else
                    return telephonyManager.getSimOperator();
            }
        }

        return "";
    }

    public String getSimOperatorName()
    {
        // Returns the SIM operator display name under the same SIM and permission gate.
        if(this.application == null)
            return "";

        if(isGsmPhone())
        {
            if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
            {
                if(getSdkVersion() >= Build.VERSION_CODES.M)
                {
                    int result = android.support.v4.content.ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE);

                    if(result == PackageManager.PERMISSION_GRANTED)
                        return telephonyManager.getSimOperatorName();
                }

                else
                    return telephonyManager.getSimOperatorName();
            }
        }

        return "";
    }

    public String getSimSerialNumber()
    {
        // The SIM serial feeds computeDeviceUuid on API 26 and later, either as its fallback for
        // the MAC or in place of an empty build serial.
        if(this.application == null)
            return "";

        if(isGsmPhone())
        {
            if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
            {
                if(getSdkVersion() >= Build.VERSION_CODES.M)
                {
                    int result = android.support.v4.content.ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE);

                    if(result == PackageManager.PERMISSION_GRANTED)
                        return telephonyManager.getSimSerialNumber();
                }

                else
                    return telephonyManager.getSimSerialNumber();
            }
        }

        return "";
    }

    /********************************************************************
     * Returns a virtual telephone number for this device
     ********************************************************************/
    public String getVirtualPhoneNumber()
    {
        // Reads the value persisted in preferences, which can differ from the virtualPhoneNumber
        // field until persistDeviceCredentials runs.
        if(devicePrefs != null)
            return devicePrefs.getString("VIRTUAL_PHONE_NUMBER", "");

        return "";
    }

    /********************************************************************
     * Loads the device credentials and fetches the device status
     ********************************************************************/
    public void loadDevice()
    {
        // Entry point of the identity chain: preferences, then database, then backup restore, then
        // computed uuid, ending in a server fetch.
        loadDeviceCredentials();
    }

    /********************************************************************
     * Restores device ids and media player settings from a backup
     ********************************************************************/
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
    {
        // Backups written by a newer app version than the installed one are ignored completely,
        // with no fetch.
        if(appVersionCode > getAppVersionCode())
            return;

        try
        {
            // Each entity is keyed by its shared preferences file name. Only DEVICE and
            // MEDIA_PLAYER_SETTINGS are read; all others are skipped.
            while(data.readNextHeader())
            {
                String key = data.getKey();
                int dataSize = data.getDataSize();

                if(key.equals("app_prefs:DEVICE"))
                {
                    byte[] buffer = new byte[dataSize];
                    data.readEntityData(buffer, 0, dataSize);
                    // restoreDeviceXml starts a fetch itself, so a restore can run one fetch from
                    // there and another after this loop.
                    restoreDeviceXml(buffer);
                    continue;
                }

                if(key.equals("app_prefs:MEDIA_PLAYER_SETTINGS"))
                {
                    byte[] buffer = new byte[dataSize];
                    data.readEntityData(buffer, 0, dataSize);
                    restoreMediaSettingsXml(buffer);
                    continue;
                }

                // Unread entity data must be skipped so that readNextHeader can move on to the
                // next entity.
                data.skipEntityData();
            }
        }

        catch(IOException e) {}

        // Runs after the loop and also after a read error, so a fetch is always attempted once a
        // backup is accepted.
        fetchDeviceInfo(pendingAction);
    }

    public String getDisplayCountry()
    {
        // Country name of the default locale, in the default locale's language; getCountryName
        // falls back to it.
        return Locale.getDefault().getDisplayCountry();
    }

    public CamcorderProfile getCamcorderProfile()
    {
            // Profile for the highest quality level of the default camera.
            return CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
    }

    public VideoQuality getVideoQuality()
    {
        // Checks 1080p, then 720p, then 480p, so a device with only 720p and 480p profiles gets
        // HD.
        if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
            return VideoQuality.FullHD;

        else if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
            return VideoQuality.HD;

        else if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
            return VideoQuality.SDHQ;

        else
            return  VideoQuality.SDLQ;
    }

    public String getAppVersionName()
    {
        if(this.application == null)
            return "";

        String versionName = "";
        PackageManager manager = this.application.getPackageManager();

        try
        {
            PackageInfo info = manager.getPackageInfo(this.application.getPackageName(), 0);
            // Stays "" if the package lookup fails.
            versionName = info.versionName;
        }

        catch(PackageManager.NameNotFoundException e) {}

        return versionName;
    }

    public String getAppKey()
    {
        if(this.application == null)
            return "";

        // The installation id is requested together with the current version code, which is -1
        // when lookup fails.
        return InstallationId.getInstallationId(this.application, this.getAppVersionCode());
    }

    public String getCountry()
    {
        return Locale.getDefault().getCountry();
    }

    public String getCountryName()
    {
        String defaultCountry = getDisplayCountry();

        // A non-empty cached countryName wins; otherwise the locale's display country is used.
        return countryName != null && !countryName.isEmpty() ? countryName : defaultCountry;
    }

    public String getCountryIsoCode()
    {
        // Checks a non-empty cached code first, then the SIM country, then the network country;
        // the last result may be "".
        if(countryCode != null && !countryCode.isEmpty())
            return countryCode;

        String country = getSimCountryIso();

        if(!country.isEmpty())
            return country;

        country = getNetworkCountryIso();

        return country;
    }

    public String getLatitude()
    {
        return String.valueOf(latitude);
    }

    public String getOperatorCode()
    {
        // The getters from here down turn null fields into "" so callers never receive null.
        return operatorCode != null ? operatorCode : "";
    }

    public String getLongitude()
    {
        return String.valueOf(longitude);
    }

    public String getDeviceName()
    {
        return deviceName != null ? deviceName : "";
    }

    public String getDeviceModel()
    {
        return deviceModel != null ? deviceModel : "";
    }

    public String getDeviceBrand()
    {
        return deviceBrand != null ? deviceBrand : "";
    }

    public String getDeviceManufacturer()
    {
        return deviceManufacturer != null ? deviceManufacturer : "";
    }

    public String getDeviceSerial()
    {
        return deviceSerial != null ? deviceSerial : "";
    }

    public boolean isGsmPhone()
    {
        // Guards every telephony getter: they only touch telephonyManager after this returns true,
        // which implies it is non-null.
        if(telephonyManager == null)
            return false;

        switch(telephonyManager.getPhoneType())
        {
            // Both GSM and CDMA phone types count; PHONE_TYPE_NONE and SIP devices return false.
            case TelephonyManager.PHONE_TYPE_GSM:
            case TelephonyManager.PHONE_TYPE_CDMA:
                return true;

            default:
                return false;
        }
    }

    public boolean isNetworkAvailable()
    {
        if(connectivityManager == null)
            return false;

        NetworkInfo info = null;

        try
        {
            // Exceptions from the connectivity service, such as a missing permission, are treated
            // as having no network.
            info = connectivityManager.getActiveNetworkInfo();
        }

        catch(Exception e){}

        // A network counts only when it is both available and connected.
        return info != null && info.isAvailable() && info.isConnected();
    }

    /********************************************************************
     * Dial a number
     ********************************************************************/
    public boolean dialNumber(String number)
    {
        // Returns false for an empty number, a missing application, a device without a phone
        // radio, a missing CALL_PHONE permission or any launch error.
        if(number == null || number.isEmpty())
            return false;

        if(application == null)
            return false;

        if(!isGsmPhone())
            return false;

        try
        {
            // Uri.encode escapes characters such as '#' and spaces so that the number survives
            // parsing as a tel: URI.
            String url = Uri.encode(number);

            if(getSdkVersion() >= Build.VERSION_CODES.M)
            {
                int result = android.support.v4.content.ContextCompat.checkSelfPermission(this.application, Manifest.permission.CALL_PHONE);

                if(result != PackageManager.PERMISSION_GRANTED)
                    return false;
            }

            // Started from the application context, so the call needs a task of its own.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);

            return true;
        }

        catch(Exception e)
        {
            return false;
        }
    }

    /********************************************************************
     * Adds a status listener
     ********************************************************************/
    public void addListener(StatusListener listener)
    {
        // Duplicates are found with equals, so the same listener is added at most once; null
        // listeners are ignored.
        if(listeners == null)
            return;

        if(listener == null)
            return;

        for(StatusListener handler: listeners)
        {
            if(handler.equals(listener))
                return;
        }

        listeners.add(listener);
    }

    /********************************************************************
     * Removes a status listener
     ********************************************************************/
    public void removeListener(StatusListener listener)
    {
        if(listeners == null)
            return;

        // Removes only the first entry that equals the listener.
        Iterator<StatusListener> iterator = listeners.iterator();

        while(iterator.hasNext())
        {
            if(iterator.next().equals(listener))
            {
                iterator.remove();
                break;
            }
        }
    }

    /********************************************************************
     * Register push notification token asynchronously
     ********************************************************************/
    private void registerNotificationToken(String token, String tokenId)
    {
        try
        {
            // Runs on the shared thread pool, so token registration does not queue behind other
            // AsyncTasks.
            new RegisterTokenTask(token, tokenId, this).
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        catch(Exception e) {}
    }

    public void onTokenRefreshed(InstanceIdResult result)
    {
        if(this.application == null)
            return;

        if(result == null)
            return;

        String tokenId = result.getId();
        String token = result.getToken();
        boolean isChanged = false;

        // If the preferences file is unavailable, isChanged stays false and no registration is
        // sent.
        SharedPreferences prefs = this.application.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);

        if(prefs != null)
        {
            String cachedTokenId = prefs.getString("NOTIFICATION_TOKEN_ID", "");
            String cachedToken = prefs.getString("NOTIFICATION_TOKEN", "");

            // Registration happens when either the token or its id differs from the cached pair.
            if(!(token.equals(cachedToken) && tokenId.equals(cachedTokenId)))
                isChanged = true;
        }

        if(isChanged)
            registerNotificationToken(token, tokenId);
    }

    /********************************************************************
     * Caches the notification token returned by the remote server
     ********************************************************************/
    private void saveNotificationToken(String token, String tokenId)
    {
        // Stores the token and id returned by the server, not the values submitted. It also
        // records the current app version code in DEVICE preferences.
        if(this.application == null)
            return;

        SharedPreferences.Editor editor = this.application.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).edit();

        if(editor != null)
            editor.putString("NOTIFICATION_TOKEN", token)
                .putString("NOTIFICATION_TOKEN_ID", tokenId)
                .apply();

        editor = this.application.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit();

        if(editor != null)
            editor.putInt("APP_VERSION_CODE", getAppVersionCode())
                 .apply();
    }

    public void updateNotificationToken(String token)
    {
        if(this.application == null)
            return;

        if(token == null)
            return;

        // Only the token is compared here. A changed token is registered with an empty id, and the
        // server's reply decides what id gets cached.
        boolean isChanged = false;
        SharedPreferences prefs = this.application.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);

        if(prefs != null)
            if(!token.equals(prefs.getString("NOTIFICATION_TOKEN", "")))
                isChanged = true;

        if(isChanged)
            registerNotificationToken(token, "");
    }

    /********************************************************************
     * Restores device ids from backed up DEVICE preferences xml
     ********************************************************************/
    private void restoreDeviceXml(byte[] xml)
    {
        List<XmlStringParser.ResourceEntry> entries = null;

        try
        {
            // Any bytes before the XML header are removed before parsing; a decode or parse error
            // leaves entries null and leads to the fallback.
            String data = new String(xml, "UTF-8");
            int offset = data.indexOf("<?xml");

            if(offset > -1)
                data = data.substring(offset, data.length());

            XmlStringParser parser = new XmlStringParser(data);
            entries = parser.parseEntries();
        }

        catch(Exception e) {}

        if(entries != null)
        {
            for(XmlStringParser.ResourceEntry entry : entries)
            {
                // Only String entries are examined; names are matched case-insensitively. Fields
                // are set even when their values fail the checks below.
                switch(entry.getType())
                {
                    case String:
                    {
                        if(entry.getName().equalsIgnoreCase("DEVICE_ID"))
                            deviceId = entry.getValue();

                        if(entry.getName().equalsIgnoreCase("DEVICE_UUID"))
                            deviceUuid = entry.getValue();

                        if(entry.getName().equalsIgnoreCase("VIRTUAL_PHONE_NUMBER"))
                            virtualPhoneNumber = entry.getValue();

                        break;
                    }
                }
            }

            // All three values must pass their patterns before the restored identity is used; if
            // any check fails, a uuid is computed instead.
            if(deviceUuid != null && uuidPattern.matcher(deviceUuid).find())
                if(deviceId != null && digitPattern.matcher(deviceId).find())
                    if(virtualPhoneNumber != null && phonePattern.matcher(virtualPhoneNumber).find())
                    {
                        fetchDeviceInfo(this.pendingAction);
                        return;
                    }
        }

        // Reached when parsing failed or when any restored value fails its pattern.
        fallbackToGeneratedId();
    }

    /********************************************************************
     * Restores media player settings from backed up preferences xml
     ********************************************************************/
    private void restoreMediaSettingsXml(byte[] xml)
    {
        String teaserUsageTime = null;
        int waitingTime = 0;
        boolean waitingTimePresent = false;
        boolean teaserUsageTimePresent = false;
        List<XmlStringParser.ResourceEntry> entries = null;

        try
        {
            String data = new String(xml, "UTF-8");
            int offset = data.indexOf("<?xml");

            if(offset > -1)
                data = data.substring(offset, data.length());

            XmlStringParser parser = new XmlStringParser(data);
            entries = parser.parseEntries();
        }

        catch(Exception e) {}

        if(entries != null)
        {
            for(XmlStringParser.ResourceEntry entry : entries)
            {
                switch(entry.getType())
                {
                    case String:
                    {
                        if(entry.getName().equalsIgnoreCase("TEASER_USAGE_TIME"))
                            teaserUsageTime = entry.getValue();

                        // This flag is set by every String entry, so the write further down also
                        // depends on teaserUsageTime being non-null.
                        teaserUsageTimePresent = true;
                        break;
                    }

                    case Integer:
                    {
                        if(entry.getName().equalsIgnoreCase("WAITING_TIME"))
                        {
                            // Only an Integer entry named WAITING_TIME is taken; other integer
                            // entries are ignored.
                            waitingTime = entry.getIntValue();
                            waitingTimePresent = true;
                        }
                        break;
                    }
                }
            }

            if(application != null)
            {
                // This local shadows the settingsPrefs field and writes to the separate
                // MEDIA_PLAYER_SETTINGS file.
                SharedPreferences settingsPrefs =
                        application.getSharedPreferences("MEDIA_PLAYER_SETTINGS", Context.MODE_PRIVATE);

                if(settingsPrefs != null)
                {
                    SharedPreferences.Editor editor = settingsPrefs.edit();

                    // Each value is applied on its own; a key that is missing from the backup
                    // keeps its current value.
                    if(teaserUsageTimePresent && teaserUsageTime != null)
                        editor.putString("TEASER_USAGE_TIME", teaserUsageTime).apply();

                    if(waitingTimePresent)
                        editor.putInt("WAITING_TIME", waitingTime).apply();
                }
            }
        }
    }

    private void fallbackToGeneratedId()
    {
        // Replaces the uuid with the hardware-derived one. Its lowercase hex always fits
        // uuidPattern, so the fetch below runs.
        deviceUuid = computeDeviceUuid();

        if(uuidPattern.matcher(deviceUuid).matches())
            fetchDeviceInfo(pendingAction);
    }

    private void fetchDeviceInfo(String action)
    {
        // Every call starts a new task with the action fixed now; later changes to pendingAction
        // do not affect a task already created.
        new FetchDeviceTask(action, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /********************************************************************
     * Regenerates the uuid when the server asks for it
     ********************************************************************/
    private void onGenerateUuid(String action)
    {
        if(action == null)
            return;

        // Only "GENERATE_UUID" acts. pendingAction becomes "complete", a uuid is computed and a
        // fetch starts with that action. applyServerResponse resets pendingAction to "none"
        // afterwards, but the new task has already captured "complete".
        switch(action)
        {
            case "GENERATE_UUID":
            {
                pendingAction = "complete";
                fallbackToGeneratedId();
                break;
            }
        }
    }

    /**
     * Stores the action and starts a fetch at once with it.
     */
    public void setPendingAction(String action)
    {
        pendingAction = action;
        fetchDeviceInfo(action);
    }

    private void requestRestore()
    {
        // Without a backup helper nothing happens, and the identity chain stops here.
        if(backupHelper == null)
            return;

        // A negative result from restore switches to a locally computed uuid.
        if(backupHelper.restore() < 0)
            fallbackToGeneratedId();
    }

    /********************************************************************
     * Applies the server's device response and reports the status to
     * listeners
     ********************************************************************/
    private void applyServerResponse(JSONObject result)
    {
        boolean failed = true;

        if(result != null)
        {
            // Missing fields read as "" through optString, so an absent id or number fails the
            // digit and number checks in persistDeviceCredentials.
            JSONObject deviceJson = result.optJSONObject("device");

            if(deviceJson != null)
            {
                deviceStatus = deviceJson.optString("status", "Unknown").replace("{}", "");
                deviceId = deviceJson.optString("xl_id");
                virtualPhoneNumber = deviceJson.optString("makasa_number");

                String key = deviceJson.optString("info");

                if(key != null)
                {
                    // The info field is decoded from Base64 and parsed as JSON. An empty or
                    // malformed value throws JSONException, which is ignored and leaves publicKey
                    // unchanged.
                    byte[] jsonBytes = Base64.decode(key, Base64.DEFAULT);

                    try
                    {
                        JSONObject info = new JSONObject(new String(jsonBytes));

                        publicKey = info.optString("public_key");
                    }

                    catch(JSONException e) {}
                }

                // Persists before the server action is handled, so values from this reply are
                // saved before any uuid regeneration.
                persistDeviceCredentials();

                String action = deviceJson.optString("action").replace("{}", "");
                onGenerateUuid(action);

                // A blocked device gets a broadcast and an early return: listeners are not told
                // anything and pendingAction is not reset.
                if(deviceStatus.equalsIgnoreCase("Blocked") && application != null)
                {
                    Intent intent = new Intent("com.caldedex.app.media.action.DEVICE_STATUS");
                    intent.putExtra("status", "blocked");
                    application.sendBroadcast(intent);

                    return;
                }

                failed = false;
            }
        }

        // A null reply, or one without a "device" object, gives "failed"; every other non-blocked
        // reply gives "success".
        String status = failed ? "failed" : "success";
        pendingAction = "none";

        if(listeners != null)
            for(StatusListener listener : listeners)
                if(listener != null)
                    listener.showMessage(status);
    }

    /********************************************************************
     * Hide status message in listener
     ********************************************************************/
    private void notifyLoadStarted()
    {
        // Runs from FetchDeviceTask.onPreExecute on the main thread, so messages are hidden before
        // each request starts.
        if(listeners == null)
            return;

        for(StatusListener listener : listeners)
            if(listener != null)
                listener.hideMessage();
    }

    /********************************************************************
     * Persist deviceUuid, deviceId and virtual number gotten from remote
     * server and store the device when any of them changed
     ********************************************************************/
    private void persistDeviceCredentials()
    {
        if(devicePrefs == null)
            return;

        // Set when any stored value changes; the database row is then written once, after all
        // three checks.
        boolean needsRegistration = false;

        String uuid = devicePrefs.getString("DEVICE_UUID", null);
        String id = devicePrefs.getString("DEVICE_ID", null);
        String number = devicePrefs.getString("VIRTUAL_PHONE_NUMBER", null);

        SharedPreferences.Editor editor = devicePrefs.edit();

        if(uuid != null)
        {
            // If both the stored and the current uuid are valid, the write happens only when they
            // differ. Otherwise the current uuid is written whenever it is valid, which replaces
            // an invalid stored value.
            if(uuidPattern.matcher(uuid).find() && deviceUuid != null && uuidPattern.matcher(deviceUuid).find()
                    ? !uuid.equals(deviceUuid)
                    : deviceUuid != null && uuidPattern.matcher(deviceUuid).find())
            {
                editor.putString("DEVICE_UUID", deviceUuid).apply();
                needsRegistration = true;
            }
        }

        else if(deviceUuid != null && uuidPattern.matcher(deviceUuid).find())
        {
            // commit writes synchronously when no value was stored before; the changed-value case
            // above uses apply.
            editor.putString("DEVICE_UUID", deviceUuid).commit();
            needsRegistration = true;
        }

        if(id != null)
        {
            // Same rule as for the uuid, with validity meaning at least one digit; a stored "12"
            // and a current "15" cause a write.
            if(digitPattern.matcher(id).find() && deviceId != null && digitPattern.matcher(deviceId).find()
                    ? !id.equals(deviceId)
                    : deviceId != null && digitPattern.matcher(deviceId).find())
            {
                editor.putString("DEVICE_ID", deviceId).apply();
                needsRegistration = true;
            }
        }

        else if(deviceId != null && digitPattern.matcher(deviceId).find())
        {
            editor.putString("DEVICE_ID", deviceId).commit();
            needsRegistration = true;
        }

        boolean isNewNumber;

        // The stored number is checked with matches(), so trailing characters make it invalid,
        // while the current number only needs a matching prefix through find().
        if(number != null)
            isNewNumber = phonePattern.matcher(number).matches() && virtualPhoneNumber != null && phonePattern.matcher(virtualPhoneNumber).find()
                    ? !number.equals(virtualPhoneNumber)
                    : virtualPhoneNumber != null && phonePattern.matcher(virtualPhoneNumber).find();

        else
            isNewNumber = virtualPhoneNumber != null && phonePattern.matcher(virtualPhoneNumber).find();

        if(isNewNumber)
        {
            editor.putString("VIRTUAL_PHONE_NUMBER", virtualPhoneNumber).commit();
            needsRegistration = true;
        }

        // Saving to the database also requires all three current values to be valid; see
        // saveDevice.
        if(needsRegistration)
            saveDevice();
    }

    /*********************************************************************
     * Load device info from devicePrefs, or from the local database if
     * missing
     *********************************************************************/
    private void loadDeviceCredentials()
    {
        if(devicePrefs == null)
            return;

        // Missing keys read as null; all three values must pass their patterns, or the database is
        // tried next.
        deviceUuid = devicePrefs.getString("DEVICE_UUID", null);
        deviceId = devicePrefs.getString("DEVICE_ID", null);
        virtualPhoneNumber = devicePrefs.getString("VIRTUAL_PHONE_NUMBER", null);

        // The three nested checks fall through to the same database load whenever any one of them
        // fails.
        if(deviceUuid != null && uuidPattern.matcher(deviceUuid).find())
            if(deviceId != null && digitPattern.matcher(deviceId).find())
                if(virtualPhoneNumber != null && phonePattern.matcher(virtualPhoneNumber).find())
                    fetchDeviceInfo(pendingAction);

                else
                    new LoadDeviceTask(application, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

            else
                new LoadDeviceTask(application, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        else
            new LoadDeviceTask(application, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /********************************************************************
     * Save device data in the local database
     ********************************************************************/
    private void saveDevice()
    {
        if(application == null)
            return;

        // The row is written only when all three values pass their patterns; otherwise nothing is
        // saved and onDeviceSaved is not called.
        if(deviceUuid != null && uuidPattern.matcher(deviceUuid).find())
            if(deviceId != null && digitPattern.matcher(deviceId).find())
                if(virtualPhoneNumber != null && phonePattern.matcher(virtualPhoneNumber).find())
                    new SaveDeviceTask(deviceId, deviceUuid, virtualPhoneNumber, application, this).
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /********************************************************************
     * Asynchronously read device data from database
     ********************************************************************/
    private static class LoadDeviceTask extends AsyncTask
    {
        /**
         * Weak references let the registrar and application be collected while the query runs; the
         * callbacks check for that.
         */
        private WeakReference<GApplication> applicationRef = null;
        private WeakReference<DeviceRegistrar> deviceRef = null;
        /**
         * Takes no action when the database is reported corrupt.
         */
        private DatabaseErrorHandler errorHandler = new DatabaseErrorHandler()
        {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {}
        };

        private LoadDeviceTask(GApplication application, DeviceRegistrar device)
        {
            this.applicationRef = new WeakReference<>(application);
            this.deviceRef = new WeakReference<>(device);
        }

        public JSONObject loadFromDatabase(Void ... arguments)
        {
            if(applicationRef == null)
                return null;

            GApplication application = applicationRef.get();

            if(application == null)
                return null;

            JSONObject o = null;

            // The same manager is closed in finally, so the database handle is released even after
            // an SQLiteException.
            DatabaseManager dbManager = DatabaseManager.getInstance(application, errorHandler);

            try
            {
                SQLiteDatabase db = dbManager.openReadable();

                if(db != null)
                {
                    DeviceDao deviceDao = new DeviceDao(db);
                    // Returns the newest stored device row as JSON, or null when the query finds
                    // nothing or fails.
                    o = deviceDao.queryLatestDevice();
                }
            }

            catch(SQLiteException e) {}

            finally
            {
                dbManager.close();
            }

            return o;
        }

        public void onLoaded(JSONObject result)
        {
            // Runs on the main thread. A null result still reaches applyDeviceJson, which then
            // calls requestRestore.
            if(deviceRef != null)
            {
                DeviceRegistrar device = deviceRef.get();

                if(device != null)
                    device.applyDeviceJson(result);
            }
        }

        @Override
        public Object doInBackground(Object[] objects)
        {
            // The Object[] from execute is cast to Void[], which works because the call sites
            // always pass new Void[0].
            return loadFromDatabase((Void[])objects);
        }

        @Override
        public void onPostExecute(Object o)
        {
            this.onLoaded((JSONObject)o);
        }
    }

    private void applyDeviceJson(JSONObject result)
    {
        // A null result or an invalid value in any of the three columns falls through to
        // requestRestore.
        if(result != null)
        {
            // Column keys from the database row; optString returns "" for missing keys, and ""
            // fails every pattern check.
            deviceUuid = result.optString("DeviceUUID");
            deviceId = result.optString("DeviceID");
            virtualPhoneNumber = result.optString("VirtualPhoneNumber");

            if(deviceUuid != null && uuidPattern.matcher(deviceUuid).find())
            {
                if(deviceId != null && digitPattern.matcher(deviceId).find())
                {
                    if(virtualPhoneNumber != null && phonePattern.matcher(virtualPhoneNumber).find())
                    {
                        fetchDeviceInfo(this.pendingAction);
                        return;
                    }
                }
            }
        }

        requestRestore();
    }

    /********************************************************************
     * Asynchronously fetch device status from remote
     ********************************************************************/
    private static class FetchDeviceTask extends AsyncTask
    {
        private WeakReference<DeviceRegistrar> deviceRef = null;
        /**
         * Fixed when the task is built, so the request uses the action current at that moment.
         */
        private String action;

        private FetchDeviceTask(String action, DeviceRegistrar device)
        {
            this.action = action;
            this.deviceRef = new WeakReference<>(device);
        }

        protected JSONObject fetchDevice(Void ... voids)
        {
            JSONObject result = null;

            try
            {
                // A missing API instance or any exception gives null, which applyServerResponse
                // reports to listeners as "failed".
                ServerApi serverApi = ServerApi.getInstance();

                if(serverApi != null)
                    result = serverApi.registerDevice(this.action);
            }

            catch(Exception e) {}

            return result;
        }

        /**
         * Runs on the main thread and skips the reply if the registrar has been collected.
         */
        protected void onDeviceFetched(JSONObject json)
        {
            if(deviceRef != null)
            {
                DeviceRegistrar device = deviceRef.get();

                if(device != null)
                    device.applyServerResponse(json);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return fetchDevice((Void[])objects);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            this.onDeviceFetched((JSONObject)o);
        }

        @Override
        protected void onPreExecute()
        {
            // Hides listener messages before the request starts; the reply later shows "success"
            // or "failed".
            if(deviceRef != null)
            {
                DeviceRegistrar device = deviceRef.get();

                if(device != null)
                    device.notifyLoadStarted();
            }
        }
    }

    /********************************************************************
     * Asynchronously submit the notification token to remote and cache
     * the returned token
     ********************************************************************/
    private static class RegisterTokenTask extends AsyncTask
    {
        private String token;
        private String tokenId;
        /**
         * Weak reference, so a slow token request does not keep the registrar alive.
         */
        private WeakReference<DeviceRegistrar> deviceRef = null;

        private RegisterTokenTask(String token, String tokenId, DeviceRegistrar device)
        {
            this.token = token;
            this.tokenId = tokenId;
            this.deviceRef = new WeakReference<>(device);
        }

        protected JSONObject fetchToken(Void ... voids)
        {
            JSONObject result = null;
            ServerApi serverApi = ServerApi.getInstance();

            // A null token sends nothing; the empty id from updateNotificationToken is still sent.
            if(serverApi != null && this.token != null)
                result = serverApi.submitToken(this.token, this.tokenId);

            return result;
        }

        protected void onTokenResult(JSONObject json)
        {
            if(json != null)
            {
                // Only a reply with a "result" object updates the cache; missing token fields are
                // stored as "".
                JSONObject response = json.optJSONObject("result");

                if(response != null)
                {
                    if(deviceRef != null)
                    {
                        DeviceRegistrar device = deviceRef.get();

                        if(device != null)
                            device.saveNotificationToken(
                                    response.optString("token"),
                                    response.optString("token_id"));
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return fetchToken((Void[])objects);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            this.onTokenResult((JSONObject)o);
        }
    }

    /********************************************************************
     * Asynchronously store device in database
     ********************************************************************/
    private static class SaveDeviceTask extends AsyncTask
    {
        /**
         * Values are copied into the task when it is built, so later changes to the registrar's
         * fields do not change what is inserted.
         */
        private String deviceId;
        private String uuid;
        private String virtualNumber;
        private WeakReference<GApplication> applicationRef = null;
        private WeakReference<DeviceRegistrar> deviceRef = null;
        private DatabaseErrorHandler errorHandler = new DatabaseErrorHandler()
        {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {}
        };

        private SaveDeviceTask(String deviceId, String uuid, String virtual, GApplication application, DeviceRegistrar device) {
            this.deviceId = deviceId;
            this.uuid = uuid;
            this.virtualNumber = virtual;
            this.applicationRef = new WeakReference<>(application);
            this.deviceRef = new WeakReference<>(device);
        }

        /**
         * Returns -1 when the application is gone, the database cannot be opened or the insert
         * throws.
         */
        public Long insertDevice(Void ... arguments)
        {
            if(applicationRef == null)
                return -1l;

            GApplication application = applicationRef.get();

            if(application == null)
                return -1l;

            long id = -1l;
            DatabaseManager dbManager = DatabaseManager.getInstance(application, errorHandler);

            try
            {
                SQLiteDatabase db = dbManager.openWritable();

                if(db != null)
                {
                    DeviceDao deviceDao = new DeviceDao(db);
                    id = deviceDao.insertDevice(this.deviceId, uuid, virtualNumber);
                }
            }

            catch(SQLiteException e) {}

            finally
            {
                // Closed in finally, like the load task, whatever happens during the insert.
                dbManager.close();
            }

            return id;
        }

        /**
         * Forwards the id, including -1, to onDeviceSaved on the main thread when the registrar is
         * still alive.
         */
        public void onInserted(Long id)
        {
            if(deviceRef != null)
            {
                DeviceRegistrar device = deviceRef.get();

                if(device != null)
                    device.onDeviceSaved(id);
            }
        }

        @Override
        public Object doInBackground(Object[] objects)
        {
            return insertDevice((Void[])objects);
        }

        @Override
        public void onPostExecute(Object o)
        {
            this.onInserted((Long)o);
        }
    }
}
