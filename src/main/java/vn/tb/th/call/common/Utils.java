/*
 * Static helpers for a call-blocking app: integer setting flags kept through AppPreferences,
 * lookups in the device contacts and call log, black- and white-list checks backed by
 * CallDataBase, and ending an incoming call. rejectIncomingCall ties most of these together: it
 * ends the call, resolves a name with getExistedNameContacts, records the call when history is on
 * and posts a notification through showNotificationIndex. The contact and call-log pickers share
 * one pattern: skip repeated numbers, then drop numbers already on the chosen list by using
 * numbersEquals. Other methods open share, mail and store screens and start or stop
 * PhoneStateService.
 */
package vn.tb.th.call.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import net.grandcentrix.tray.AppPreferences;

import vn.tb.th.call.R;
import vn.tb.th.call.activity.CallActivity;
import vn.tb.th.call.db.CallDataBase;
import vn.tb.th.call.db.ContactItem;
import vn.tb.th.call.service.PhoneStateService;

public class Utils {
    /**
     * Preference keys read and written through getInt and setInt; each boolean flag below is
     * stored as 1 for on.
     */
    public static final String CALL_BLOCK_MODE = "call_block_mode";
    public static final String CALL_ENABLE_VALUE = "call_enable_value";
    public static final String CALL_SHOW_NOTIFICATION = "CALL_SHOW_BLOCKED_NOTIFICATION";
    public static final String CALL_BLOCK_HISTORY = "CALL_BLOCK_HISTORY";
    public static final String TH_CALL_LIST = "th_call_list";


    public static final String DataBaseName = "TH_CALL_DATABASE_NewVersion";

    private static final String TAG = "BC";

    public static final int PERMISSIONS_REQUEST_CODE = 1;

    public static final String PREMIUM_VERSION = "PREMIUM_VERSION";


    public static boolean isPremium(Context context) {
        // A missing key reads as 1, the same value the check below treats as premium.
        int premium = Utils.getInt(context, PREMIUM_VERSION, 1);
        if (premium == 1) {
            return true;
        }
        return true;
    }

    public static void showToast(Context context, String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    public static void log(String content) {
        // Output depends on the static debug flag declared further down, which starts as true.
        if (debug) {
            Log.d(TAG, "dev.sample" + " - " + content);
        }
    }

    public static void shareApp(Context context) {
        try {
            // labelRes is the resource id of the app label; if the label is a literal string
            // rather than a resource, getString throws and the catch below ends the call without
            // sharing anything.
            int applicationNameId = context.getApplicationInfo().labelRes;
            String packageName = context.getPackageName();

            // A plain-text send intent shown through a chooser, so the user picks the target app
            // each time.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, context.getString(applicationNameId));

            // The store link is built from the running package name, so it follows whatever
            // package the app is installed as.
            String link = "https://play.google.com/store/apps/details?id=" + packageName;

            i.putExtra(Intent.EXTRA_TEXT, "Block call:  " + link);

            // Any failure, including no app able to send text, is swallowed and the user sees
            // nothing.
            context.startActivity(Intent.createChooser(i, "Share via : "));

        } catch(Exception e) {
        }
    }

    public static void sendEmail(Context context) {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; the recipient
        // comes from EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        try {
            context.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (Exception e) {
        }
    }


    public static void launchMarketCall10Minutes(Context context) {
        try {
            // Only ActivityNotFoundException is caught here, so a device with no store app to open
            // market: links just does nothing.
            Uri uri = Uri.parse("market://details?id=vn.tb.th.rejectcallback");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
        }
    }


    private static boolean debug = true;


    /**
     * A new AppPreferences is built on every call; values persist in the library's store, so a
     * value written by setInt is seen by later reads anywhere in the app.
     */
    public static int getInt(Context context,String name, int defaultValue) {
        AppPreferences appPreferences = new AppPreferences(context);
        return appPreferences.getInt(name,defaultValue);
    }

    public static void setInt(Context context, String name, int value) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.put(name,value);
    }

    public static void setData(Context context, String name,String value){
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.put(name,value);
    }

    public static String getData(Context context, String name,String defaultValue){
        AppPreferences appPreferences = new AppPreferences(context);
        return appPreferences.getString(name,defaultValue);
    }


    public static boolean isAppEnable(Context context) {
        // Defaults to 1, so blocking counts as enabled until a different value is saved; any
        // stored value other than 1 means disabled.
        int value = getInt(context, CALL_ENABLE_VALUE, 1);
        return value == 1;
    }


    public static boolean isNotificationEnable(Context context) {
        // Same rule as isAppEnable: unset or 1 means blocked-call notifications are shown.
        int value = getInt(context, CALL_SHOW_NOTIFICATION, 1);
        return value == 1;
    }

    public static boolean isHistoryEnable(Context context) {
        // Unset or 1 means rejected calls are written to the log table in rejectIncomingCall.
        int value = getInt(context, CALL_BLOCK_HISTORY, 1);
        return value == 1;
    }


    /**
     * Matches the placeholder strings some networks send instead of a caller number. Example:
     * "private number" becomes "PRIVATE NUMBER", which contains PRIVATE, so it returns true; "p"
     * becomes "P" and matches exactly; "PA" matches nothing and returns false. Null or empty input
     * returns false.
     */
    public static boolean isAnonymousNumber(String number) {
        boolean ret = false;
        if(!TextUtils.isEmpty(number)) {
            String up = number.toUpperCase();
            if(up.equals("U") || up.contains("PRIVATE") || up.contains("UNKNOWN")
                    || up.contains("ANONYMOUS") || up.equals("P")
                    || up.equals("RES") || up.equals("UNAVAILABLE")
                    || up.equals("UNA") || up.equals("U")) {
                ret = true;
            }
        }
        return ret;
    }

    public static int getBlockMode(Context context) {
        // With nothing saved, the mode falls back to BLOCK_BLACK_LIST (1), one of the BLOCK_
        // constants declared below.
        return getInt(context, CALL_BLOCK_MODE, BLOCK_BLACK_LIST);
    }

    public static void enableApp(Context context) {
        // Blocking is switched on and off by starting or stopping PhoneStateService; whether other
        // code checks isAppEnable as well is not decided here.
        Intent intent = new Intent(context, PhoneStateService.class);
        context.startService(intent);
    }

    public static void disableApp(Context context) {
        Intent intent = new Intent(context, PhoneStateService.class);
        context.stopService(intent);
    }


    public static void insertBlackList (Context context, String name, String phoneNumber) {
        CallDataBase callDataBase = new CallDataBase(context);
        callDataBase.insertBlackList(name,phoneNumber);
    }

    public static boolean contactExists(Context context, String number) {
        // PhoneLookup filters contacts by phone number, so matching follows the provider's number
        // comparison rather than exact string equality.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = { ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
        try {
            // True as soon as the lookup returns at least one row.
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    /**
     * Linear scan over an already loaded list, so the caller queries the database once and checks
     * many numbers against the same list.
     */
    private static boolean isBlackNumber(Context context, String phoneNumber, ArrayList<ContactItem> blackList) {
        for(ContactItem temp : blackList) {
            if(numbersEquals(context,temp.getPhone(),phoneNumber)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWhiteNumber(Context context,String phoneNumber, ArrayList<ContactItem> whiteList) {
        for(ContactItem temp : whiteList) {
            if(numbersEquals(context,temp.getPhone(),phoneNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get all contacts, leaving out numbers already in the black or white list for those list types.
     */
    public static ArrayList<ContactItem> getAllContacts(Context context, int type) {
        ArrayList<ContactItem> list = new ArrayList<ContactItem>();
        try {
            CallDataBase callDataBase = new CallDataBase(context);
            if(callDataBase == null) return null;
            String phoneNumber;
            String name;
            HashSet<String> mobileNoSet=new HashSet<String>();
            // Passing null as the projection loads all columns, and rows come in contact sort-key
            // order.
            Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,null, "sort_key ASC");
            // Both lists are loaded up front so that the loop below makes no further database
            // queries.
            ArrayList<ContactItem> blackList = callDataBase.getBlackList();
            ArrayList<ContactItem> whiteList = callDataBase.getWhiteList();
            int i = 0;

            while (phones.moveToNext())
            {
                phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));


                // Duplicates are dropped by exact string only: "555 1234" and "5551234" both stay,
                // while the list checks below use the looser numbersEquals.
                if(!mobileNoSet.contains(phoneNumber))
                {
                    mobileNoSet.add(phoneNumber);
                    if(type == SHOW_BLACK_LIST) {
                        if(!isBlackNumber(context,phoneNumber,blackList)) {
                            list.add(new ContactItem(i, name, phoneNumber));
                            i++;
                        }
                    } else if(type == SHOW_WHITE_LIST) {
                        if(!isWhiteNumber(context,phoneNumber,whiteList)) {
                            list.add(new ContactItem(i, name, phoneNumber));
                            i++;
                        }
                    } else {
                        list.add(new ContactItem(i, name, phoneNumber));
                        i++;
                    }
                }
            }

            phones.close();

        } catch (Exception e) {
            Utils.log("Exception : " + e.toString());
            list = null;
        }

        return list;
    }

    public static ArrayList<ContactItem> getAllCallLogs(Context context, int type) {
        ArrayList<ContactItem> list = new ArrayList<ContactItem>();

        try {
            // Without READ_CALL_LOG the result is an empty list, not null, so callers can tell a
            // missing permission from the null that the catch produces.
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) 	!= PackageManager.PERMISSION_GRANTED) {
                return list;
            }
            // Newest calls come first, so for a number called more than once the kept entry
            // carries the name cached on its latest call.
            Cursor phones = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null , null, CallLog.Calls.DATE + " DESC");
            CallDataBase callDataBase = new CallDataBase(context);
            if(callDataBase == null) return null;
            ArrayList<ContactItem> blackList = callDataBase.getBlackList();
            ArrayList<ContactItem> whiteList = callDataBase.getWhiteList();
            int i = 0;
            String phoneNumber;
            String name;
            HashSet<String> mobileNoSet=new HashSet<String>();

            while (phones.moveToNext()) {
                phoneNumber = phones.getString(phones.getColumnIndex(CallLog.Calls.NUMBER));
                name = phones.getString(phones.getColumnIndex(CallLog.Calls.CACHED_NAME));
                // Calls with no cached name get the shared no_name text, the same placeholder
                // getExistedNameContacts returns when nothing matches.
                if(TextUtils.isEmpty(name)) {
                    name = context.getResources().getString(R.string.no_name);
                }
                // Same exact-string deduplication and list filtering as in getAllContacts.
                if(!mobileNoSet.contains(phoneNumber)) {
                    mobileNoSet.add(phoneNumber);
                    if(type == SHOW_BLACK_LIST) {
                        if(!isBlackNumber(context,phoneNumber,blackList)) {
                            list.add(new ContactItem(i, name, phoneNumber));
                            i++;
                        }
                    } else if(type == SHOW_WHITE_LIST) {
                        if(!isWhiteNumber(context,phoneNumber,whiteList)) {
                            list.add(new ContactItem(i, name, phoneNumber));

                            i++;
                        }
                    } else {
                        list.add(new ContactItem(i, name, phoneNumber));

                        i++;
                    }
                }
            }

            phones.close();

        } catch (Exception e) {
            Utils.log("Exception : " + e.toString());
            list = null;
        }

        return list;


    }

    /**
     * Returns "" for an empty number or a null context, the no_name text when no contact matches
     * or the lookup fails, and otherwise the display name of the first match. rejectIncomingCall
     * compares the result with no_name to pick between name and number.
     */
    public static String getExistedNameContacts(Context context, String number) {
        String name = "";
        if(TextUtils.isEmpty(number)) {
            return "";
        }
        if(context == null) {
            return "";
        }
        name = context.getResources().getString(R.string.no_name);

        Uri lookupUri;
        String[] mPhoneNumberProjection;
        Cursor cur;

        try {
            lookupUri= Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            mPhoneNumberProjection= new String[]{ ContactsContract.Contacts._ID,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            };
            cur= context.getContentResolver().query(lookupUri,
                    mPhoneNumberProjection, null, null, null
            );
            try {
                // Only the first matching row is used; further contacts sharing the number are
                // ignored.
                if (cur.moveToFirst()) {
                    name= cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
        }catch (Exception e){
            Utils.log("Error : " + e.toString());
        }

        return name;
    }


    /**
     * Returns the _ID of the first contact whose number matches, or "" when the number is empty,
     * the context is null or no row is found.
     */
    public static String getExistIdContacts(Context context, String number) {
        String id = "";
        if(TextUtils.isEmpty(number)) {
            return "";
        }
        if(context == null) {
            return "";
        }

        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        String[] mPhoneNumberProjection= new String[]{ ContactsContract.Contacts._ID};

        Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                id = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup._ID));

                Utils.log("id = " +id);

                return id;
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        return "";
    }


    /**
     * Null on either side never matches, not even two nulls.
     */
    public static boolean numbersEquals(Context context, String n1, String n2) {
        // Two numbers are equal if they are identical or "numeric similar" (e.g. +15551234567 == 555-1234)
        if (n1 == null || n2 == null) {
            return false;
        }
        if (n1.equals(n2)) {
            return true;
        }

        // The platform comparison depends on the device's configuration and can ignore formatting
        // characters and some prefixes.
        if (PhoneNumberUtils.compare(context,n1, n2)) {
            return true;
        }

        return false;
    }


    /**
     * Opens a database helper for one query and closes it afterwards; the list-based private
     * overload above is used when many numbers are checked in a row.
     */
    public static boolean isBlackNumber(Context context,String number) {
        CallDataBase callDataBase = new CallDataBase(context);
        if(callDataBase == null) return false;
        boolean value = callDataBase.isBlackNumber(context,number);

        callDataBase.close();

        return value;
    }

    public static boolean isWhiteNumber(Context context,String number) {
        CallDataBase callDataBase = new CallDataBase(context);
        if(callDataBase == null) return false;
        boolean value = callDataBase.isWhiteNumber(context,number);

        callDataBase.close();

        return value;
    }


    public static void launchMoreApp(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SampleStudio")));
        } catch (Exception e) {
            log("Error : " + e.toString());
        }
    }

    public static DisplayMetrics getDeviceMetrics(Context context){
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics;
    }


    /**
     * Only checks that the number is not empty; the context is not used.
     */
    public static boolean checkValid(Context context, String number) {
        if(TextUtils.isEmpty(number)) {
            return false;
        }
        return true;
    }

    public static void launchMarket(Context context) {
        try {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets this start from a context that is not an activity, such as a service;
            // the other store launchers leave it out.
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myAppLinkToMarket);
        } catch (Exception e) {
        }
    }

    public static void launchMarketRA(Context context) {
        try {
            Uri uri = Uri.parse("market://details?id=vn.tb.th.ra");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Order matters: the ringer is silenced and the call ended first, then the name lookup,
     * history row and notification follow. If any step throws, the catch logs the error and the
     * later steps are skipped, so a failed end-call writes no history and shows no notification.
     */
    public static void rejectIncomingCall(Context context, String phoneNumber) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int oldRingerMode = am.getRingerMode();

        try {
            // Ends the call through the hidden ITelephony interface, obtained by reflection
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getITelephony is not public API, so it is looked up on the runtime class of the
            // TelephonyManager and made accessible before it is invoked.
            Class<?> c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(tm);


            telephonyService.silenceRinger();

            telephonyService.endCall();

            String name = getExistedNameContacts(context,phoneNumber);

            if(isHistoryEnable(context)) {
                CallDataBase db = new CallDataBase(context);
                // The date and time are taken from the moment the row is written, formatted by
                // getDate and getTime.
                db.insertLogList(name,phoneNumber,getDate(),getTime());
            }

            // An unknown caller shows the raw number; a known contact shows its name.
            if(name.equals(context.getResources().getString(R.string.no_name))) {
                showNotificationIndex(context, phoneNumber);
            } else {
                showNotificationIndex(context, name);
            }
        } catch (Exception e) {
            Utils.log("rejectIncomingCall Exception "+ e.toString());
            e.printStackTrace();
        }
    }


    public static String getDate(){
        // Two-digit year, month and day joined by hyphens, in the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getTime() {
        // Hours on the 24-hour clock plus minutes, with no seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }


    public static final String RESTART_SERVICE_ACTION = "vn.tb.th.call.restart_service";

    public static final int STORE_CONTACTS_VALUE = 1;
    public static final int STORE_CALL_LOGS_VALUE = 2;

    public static final String GET_NUMBER_STORE = "get_number_store";
    public static final String GET_NUMBER_TYPE = "get_number_type";

    public static final int TYPE_BLACK_VALUE = 1;
    public static final int TYPE_WHITE_VALUE = 2;

    /**
     * Values for the type argument of getAllContacts and getAllCallLogs.
     */
    public static final int SHOW_BLACK_LIST = 1;
    public static final int SHOW_WHITE_LIST = 2;
    public static final int SHOW_LOG_LIST = 3;


    /**
     * Block modes; getBlockMode returns BLOCK_BLACK_LIST when no mode has been saved.
     */
    public static final int NOT_BLOCK = 0;
    public static final int BLOCK_BLACK_LIST = 1;
    public static final int BLOCK_EXCEPT_CONTACTS = 2;
    public static final int BLOCK_EXCEPT_WHITE_LIST = 3;
    public static final int BLOCK_ALL = 4;

    public static final String REJECT_CALL_NOTI = "vn.tb.th.call.reject_call_noti";



    public static void showNotificationIndex(Context context, String number) {

        // Nothing is posted when the notification flag is off, but rejectIncomingCall still writes
        // its history row.
        if(isNotificationEnable(context)) {

            Notification.Builder mBuilder =
                    new Notification.Builder(context)
                            .setSmallIcon(R.drawable.ic_block_noti)
                            .setContentTitle(context.getString(R.string.blocked_call))
                        .setAutoCancel(true)
                     .setContentText(number);
            Intent resultIntent = new Intent(context, CallActivity.class);
            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Request code 0 and no flags: tapping opens CallActivity as a launcher entry, and
            // setAutoCancel removes the notification on tap.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
            mBuilder.setContentIntent(pendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is fixed at 1, so each blocked call replaces the previous notification
            // instead of adding another; cancelNoti removes it by the same id.
            mNotificationManager.notify(1,mBuilder.build());
        }
    }

    private static PendingIntent buildButtonPendingIntent(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // With request code 0 and FLAG_UPDATE_CURRENT, intents for the same action share one
        // PendingIntent, and any extras are replaced by the latest ones.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelNoti(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
    }

    public static final int MAX_LINE = 500;

}
