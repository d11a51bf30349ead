/*
 * Provides static helpers for an Android app: lenient parsing with defaults, date and duration
 * text, circular bitmap cropping, contact photo loading, dialogs and toasts, analytics sent to
 * Firebase Analytics and Crashlytics Answers, preference-backed checks, and share, settings and
 * splash intents. Its only shared state is the panic dialog reference and one Gson instance.
 * toCircleBitmap crops images for loadContactPhotoOrDefault, isPackageInstalled picks the branch
 * of shareViaWhatsApp, and isNullOrEmpty guards preference reads in checkSoftwareUpdate and
 * getWhatsOverlayType. saveWhatsOverlayType and getWhatsOverlayType round-trip one enum as JSON
 * under one preference key.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.ShareOverlayService;
import lanvivel.commons.analytics.CloveAnalyticsApiEvenModel;
import lanvivel.commons.analytics.CloveAnalyticsClient;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsEventModel;
import lanvivel.commons.analytics.CloveAnalyticsEventModelLong;
import lanvivel.commons.analytics.CloveNewAnalyticsEventModel;
import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.model.entities.WhatsOverlayType;
import lanvivel.commons.panichandlernew.ClovePanicPersistanceManager;
import lanvivel.commons.smsmodule.PanicMessage;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * The panic dialog last created by showPanicAlert, shared by all of its callers. It is
     * dismissed before being replaced, so this field holds at most one such dialog.
     */
    public static PanicDialogFragment panicDialog;

    /**
     * Empty means null or zero length; a string of only spaces counts as non-empty.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Takes a raw list of any element type; null and size zero both count as empty.
     */
    public static boolean isListEmpty(java.util.List list) {
        return list == null || list.size() == 0;
    }

    /**
     * Null and any text that Integer.parseInt rejects give the default, for example "12a", "" or
     * "3000000000", which overflows int; "-7" parses to -7.
     */
    public static int parseIntOrDefault(String value, int defaultVal) {
        if (value == null)
            return defaultVal;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Follows the same rules as parseIntOrDefault over the long range, so "3000000000" parses but
     * "1.5" gives the default.
     */
    public static long parseLongOrDefault(String value, long defaultVal) {
        if (value == null)
            return defaultVal;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Only a null value yields the default. Any other string gives true when it equals "true"
     * ignoring case and false otherwise, so "yes" gives false.
     */
    public static java.lang.Boolean parseBooleanOrDefault(String value, java.lang.Boolean defaultVal) {
        if (value == null)
            return defaultVal;
        try {
            return java.lang.Boolean.parseBoolean(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * The one-argument Html.fromHtml is deprecated on newer platform levels, hence the
     * suppression; the text is shown as styled HTML.
     */
    @SuppressWarnings("deprecation")
    public static void setHtmlText(TextView tv, String text) {
        tv.setText(Html.fromHtml(text));
    }

    /**
     * Returns a square bitmap whose side is the smaller source dimension, with pixels outside an
     * inscribed circle left transparent. Example: a 200x100 source gives a 100x100 output with
     * radius 50. The source is drawn at its own size from the top-left corner, so the circle shows
     * the left 100x100 region.
     */
    public static Bitmap toCircleBitmap(Bitmap bi) {
        Bitmap output = null;
        if (bi.getWidth() > bi.getHeight()) {
            output = Bitmap.createBitmap(bi.getHeight(), bi.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            output = Bitmap.createBitmap(bi.getWidth(), bi.getWidth(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bi.getWidth(), bi.getHeight());
        // The division is on ints before the float assignment, so an odd side such as 101 gives
        // radius 50.
        float radius = 0;
        if (bi.getWidth() > bi.getHeight()) {
            radius = bi.getHeight() / 2;
        } else {
            radius = bi.getWidth() / 2;
        }

        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The circle is the mask. Its colour never reaches the output, because SRC_IN keeps the
        // source bitmap's colour only where the canvas already has alpha.
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bi, rect, rect, paint);

        return output;
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the library's error
     * dialog and returns false at once, without waiting. When a dialog is shown, cancelling or
     * dismissing it finishes the activity.
     */
    public static boolean checkGooglePlayServices(final Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            // Resolvable errors show the dialog directly. The other branch allows for
            // getErrorDialog returning null; in that case nothing is shown and the activity stays
            // open.
            if (googleAPI.isUserResolvableError(result)) {
                Dialog d = googleAPI.getErrorDialog(activity, result,
                        2404, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.finish();
                            }
                        });
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.finish();
                    }
                });
                d.show();
            } else {
                Dialog d = googleAPI.getErrorDialog(activity, result,
                        2404, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.finish();
                            }
                        });
                if (d != null) {
                    d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activity.finish();
                        }
                    });
                    d.show();
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Shows a themed dialog with a title, a message and a single OK button. Pressing OK dismisses
     * it and finishes the context, so the context must be an Activity or the cast throws. Tapping
     * outside is disabled, but the back key still cancels the dialog and leaves the activity open.
     */
    public static void showOkDialog(final Context context, String dialogTitle, String dialogMessage) {
        //custom dialog
        final Dialog dialog = new Dialog(context, AppResources.style.CloveDialogThemeTransparent);
        dialog.setContentView(AppResources.layout.clove_ok_dialog_layout);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawableResource(AppResources.drawable.clove_background_gradient);
        TextView dialogTitleText = (TextView) dialog.findViewById(AppResources.id.clove_dialog_title_tv);
        TextView body = (TextView) dialog.findViewById(AppResources.id.clove_dialog_message_tv);
        Button dialogOkButton = (Button) dialog.findViewById(AppResources.id.clove_dialog_ok_button);
        dialogTitleText.setText(dialogTitle);
        body.setText(dialogMessage);
        dialogOkButton.setText(context.getString(AppResources.string.ok));
        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                    ((Activity) context).finish();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Reads every phone row from the contacts provider, sorted by display name, and wraps each in
     * a ContactItem whose last argument is a running counter starting at 0. The counter advances
     * for every row, including rows then skipped as duplicates, so its values can have gaps.
     * Duplicates are found through ContactItem's equals via contains, which scans the whole list
     * once per row.
     */
    public static ArrayList<ContactItem> getPhoneContacts(final Context mContext) {
        long i = 0;
        ArrayList<ContactItem> phoneList = new ArrayList<>();
        ContentResolver cr = mContext.getContentResolver();
        Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        while (phoneCursor.moveToNext()) {
            String phoneNumberString = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String contactId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            String profileName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            ContactItem contactItem = new ContactItem(contactId, profileName, phoneNumberString,i++);
            if (!phoneList.contains(contactItem)) {
                phoneList.add(contactItem);
            }
        }
        phoneCursor.close();
        return phoneList;
    }

    /** The photo of a contact given by its URI string; a contact without one shows the placeholder. */
    public static void loadContactPhoto(Context mContext, ImageView ivProfilePic, String uri) {
        if (uri == null) {
            ivProfilePic.setImageResource(AppResources.drawable.placeholder_face);
            return;
        }
        // Both overloads share one lookup; the Uri overload sets the same placeholder again before
        // querying.
        loadContactPhoto(mContext, ivProfilePic, Uri.parse(uri));
    }

    /**
     * The placeholder is set before the query. A null cursor, no row, a null PHOTO blob or any
     * decoding failure all leave it showing; only a decoded blob replaces it. The cursor is closed
     * in finally whatever happens after the query.
     */
    public static void loadContactPhoto(Context mContext, ImageView ivProfilePic, Uri uri) {
        ivProfilePic.setImageResource(AppResources.drawable.placeholder_face);
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                // Column 0 is the only projected column, PHOTO.
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    ivProfilePic.setImageBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(data)));
                }
            }

        } catch (Exception ioe) {
            //fail silently
        } finally {
            cursor.close();
        }
    }

    /**
     * Starts from the uncropped profile icon. A photo blob is decoded and circle-cropped. No row,
     * or any exception, gives the circle-cropped profile icon; this includes a blob that decodes
     * to null, since toCircleBitmap then throws. A row with a null blob, or a null cursor, leaves
     * the uncropped icon from the first step.
     */
    public static void loadContactPhotoOrDefault(Context mContext, ImageView ivProfilePic, Uri uri) {
        ivProfilePic.setImageResource(AppResources.drawable.profile_icon);
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    ivProfilePic.setImageBitmap(toCircleBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(data))));
                }
            } else {
                Bitmap defIcon = BitmapFactory.decodeResource(mContext.getResources(), AppResources.drawable.profile_icon);
                ivProfilePic.setImageBitmap(toCircleBitmap(defIcon));
            }

        } catch (Exception ioe) {
            Bitmap defIcon = BitmapFactory.decodeResource(mContext.getResources(), AppResources.drawable.profile_icon);
            ivProfilePic.setImageBitmap(toCircleBitmap(defIcon));
        } finally {
            cursor.close();
        }
    }

    /**
     * Sends plain text through ACTION_SEND. The text is a fixed invitation followed by the share
     * URL stored in preferences, or a built-in fallback URL when none is stored.
     */
    public static void shareApp(Context context) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Please join Sample Network. "
                + PreferenceHelper.get(context, PrefKey.APP_SHARE_URL_COVE, "http://share.example/app"));
        shareIntent.setType("text/plain");
        context.startActivity(shareIntent);
    }

    /** Posts the event on the app's bus; nothing is posted when there is no event. */
    public static void postEvent(Object event) {
        if (event != null) {
            EventBus.getInstance().getBus().post(event);
        }
    }

    /** Another watch was paired: what was read from the old one no longer holds. */
    public static void onPairedDeviceChanged(Activity activity) {
        Analytics.getInstance().reset();
    }

    /**
     * Any exception while building or showing the toast is swallowed, so the caller always
     * continues.
     */
    public static void showToast(Context context, String message) {
        try {
            CloveBaseActivity.makeToast(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception ignore) {
            //fail silently
        }
    }

    /**
     * Creates a new formatter on each call, so no SimpleDateFormat instance is shared between
     * threads. The output is day, abbreviated month in the device locale, then 24-hour time.
     */
    public static String formatCurrentDateTime() {
        String date = "";
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM, HH:mm", Locale.getDefault());
        date = df.format(c.getTime());
        return date;

    }

    /**
     * Gives today as yyyy-MM-dd in the device's time zone.
     */
    public static String formatCurrentDate() {
        String date = "";
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        date = df.format(c.getTime());
        return date;

    }

    /**
     * Subtracts a fixed 24 hours of milliseconds from now, rather than one calendar day, before
     * formatting as yyyy-MM-dd.
     */
    public static String formatYesterdayDate() {
        String date = "";
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        java.util.Date dt = c.getTime();
        long oneDayInMillis = 86400000;
        dt = new Date((dt.getTime() - oneDayInMillis));
        date = df.format(dt);
        return date;

    }

    /**
     * Returns dates as yyyy-MM-dd, newest first: index 0 is today and each later index is one
     * calendar day earlier, so days = 3 gives today, yesterday and the day before. Zero or
     * negative counts are clamped to 1, so the array always holds today.
     */
    public static String[] getLastDates(int days) {
        if (days <= 0) {
            days = 1;
        }
        String date[] = new String[days];
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        date[0] = df.format(c.getTime());
        for (int i = 1; i < days; i++) {
            // Calendar.add crosses month and year boundaries, so stepping back from the first of a
            // month gives the previous month's last day.
            c.add(Calendar.DAY_OF_MONTH, -1);
            date[i] = df.format(c.getTime());
        }
        Logger.log("devlog", "No. of days: " + days + " Dates: " + Arrays.toString(date));
        return date;
    }

    /**
     * Scales by densityDpi over DENSITY_DEFAULT (160) and rounds: 10 dp at 480 dpi gives 10 * 3.0
     * = 30 px, and 10 dp at 240 dpi gives 15 px.
     */
    public static int dpToPx(Context ctx, int dp) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Shows the stored panic messages in a PanicDialogFragment, replacing any dialog held in
     * panicDialog. With no stored messages it only dismisses the current one. The activity must be
     * an AppCompatActivity to supply its support fragment manager; otherwise the cast fails inside
     * the try and the exception is only printed.
     */
    public static void showPanicAlert(Activity activity) {
        ArrayList<PanicMessage> messages = ClovePanicPersistanceManager.getInstance().getPanicMessages(activity);
        // With an empty list, whatever dialog is shown is dismissed and nothing new is created.
        if(messages.size()==0){
            try {
                if (AppUtils.panicDialog != null) {
                    AppUtils.panicDialog.dismiss();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        }
        // Any previous dialog is dismissed before a newly created one replaces the reference.
        try {
            if (AppUtils.panicDialog != null) {
                AppUtils.panicDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppUtils.panicDialog = PanicDialogFragment.newInstance(messages, null);
        try {
            AppUtils.panicDialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), PanicDialogFragment.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Estimates a whole-number calorie value from a step rate and the stored weight and height.
     * When nothing is stored, it uses the profile defaults from AppPreferences. Example: height
     * 170, weight 70 and 100 steps per minute give stride 0.413 * 170 = 70.21, weight term 0.7 *
     * 70 * 2.20462 = 108.03 and divisor 160934 / 70.21 = 2292.2. Then 100 * 108.03 / 2292.2 =
     * 4.71, which is returned as 5.
     */
    public static int calculateBodyValue(int stepsPerMinute, Context context){
        int weight;
        int height;

        try{
            weight=Integer.parseInt(PreferenceHelper.get(AppContext.getContext(), PrefKey.USER_WEIGHT, AppPreferences.getFitnessDefaultData(context).getUserProfile().getWeight()));
            height= Integer.parseInt(PreferenceHelper.get(AppContext.getContext(), PrefKey.USER_HEIGHT, AppPreferences.getFitnessDefaultData(context).getUserProfile().getHeight()));
        }catch (Exception e){
            weight=Integer.parseInt("0");
            height=Integer.parseInt("0");
        }
        double strideLength = .413 * height;
        double weightInPounds = 0.7 * weight * 2.20462;

        float calories = (float) (stepsPerMinute * weightInPounds / (160934.0 / strideLength));

        int formatCal=0;
        try {
            // The rounded value is formatted with no decimals and parsed back; if that text does
            // not parse, the result is 0.
            formatCal = Integer.parseInt(String.format("%.0f", (double) Math.round(calories)));
        } catch (NumberFormatException nex) {
            formatCal = 0;
        }
        return formatCal;
    }

    /**
     * Splits endDate minus startDate into days, hours and minutes, and starts the text at the
     * largest non-zero unit, down to minutes. Examples: 90,061,000 ms gives "1 days, 1 hours, 1
     * min", 3,720,000 ms gives "1 hours, 2 min", and anything under a minute gives "0 min".
     * Leftover seconds are not shown.
     */
    public static String formatDuration(Date startDate, Date endDate) {
        long different = endDate.getTime() - startDate.getTime();

        System.out.println("startDate : " + startDate);
        System.out.println("endDate : " + endDate);
        System.out.println("different : " + different);

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        if (elapsedDays > 0) {
            return String.format("%d days, %d hours, %d min",
                    elapsedDays,
                    elapsedHours,
                    elapsedMinutes);
        } else if (elapsedHours >0) {
            return String.format("%d hours, %d min",
                    elapsedHours,
                    elapsedMinutes);
        } else {
            return String.format("%d min",
                    elapsedMinutes);
        }
    }

    /**
     * Returns false after showing a PermissionDialogFragment when Build.MANUFACTURER matches one
     * of four listed names, ignoring case. Any other manufacturer returns true with nothing shown.
     */
    public static boolean checkAutoStartPermission(AppCompatActivity activity){
        boolean result=true;
        String manufacturer = Build.MANUFACTURER;
        if(manufacturer.equalsIgnoreCase("Xiaomi")||manufacturer.equalsIgnoreCase("HUAWEI")||manufacturer.equalsIgnoreCase("Meizu")||manufacturer.equalsIgnoreCase("OPPO")){
            PermissionDialogFragment permissionDialogFragment = new PermissionDialogFragment();
            permissionDialogFragment.show(activity.getSupportFragmentManager(), PermissionDialogFragment.class.getSimpleName());
            result=false;
        }
        return result;
    }

    /**
     * Uses the view only for its window token; flag 0 places no condition on hiding the keyboard.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sends one event under analyticsEvent's name to Firebase Analytics, with the bundle built by
     * CloveAnalyticsEventModel. The same three strings go as attributes of a Crashlytics Answers
     * custom event. Any exception is logged and swallowed, so the caller is never interrupted; if
     * the Firebase call throws, the Answers event is not sent either.
     */
    public static void logAnalyticsEvent(CloveAnalyticsEvent analyticsEvent, String description, String componentName, String componentType) {
        try {
            CloveAnalyticsClient.getInstance().getFirebaseAnalytics().logEvent(analyticsEvent.getEvent(), new CloveAnalyticsEventModel(description, componentName, componentType).getBundle());
            CustomEvent event = new CustomEvent(analyticsEvent.getEvent());
            event.putCustomAttribute("description", description);
            event.putCustomAttribute("componentName", componentName);
            event.putCustomAttribute("componentType", componentType);
            Crashlytics.getInstance().answers.logCustom(event);
        } catch (Exception ignore) {
            Logger.log("BaseActivity", "Firebase analytics failed");
        }

    }

    /**
     * Works like logAnalyticsEvent, but Firebase gets its bundle from
     * CloveAnalyticsEventModelLong. The Answers event gets one attribute per top-level key of
     * description read as JSON, each value as a string, plus componentName and componentType; for
     * example {"a":1,"b":"x"} adds a="1" and b="x". If description is not a JSON object, the parse
     * error is printed and the event is still sent with only the two component attributes.
     */
    public static void logAnalyticsEventWithJson(CloveAnalyticsEvent analyticsEvent, String description, String componentName, String componentType,boolean isJson) {
        try {
            CloveAnalyticsClient.getInstance().getFirebaseAnalytics().logEvent(analyticsEvent.getEvent(), new CloveAnalyticsEventModelLong(description, componentName, componentType).getBundle());
            CustomEvent customEvent = new CustomEvent(analyticsEvent.getEvent());
            try {
                // copy each JSON field into the event attributes
                JSONObject jObject = new JSONObject(description);
                Iterator<?> keys = jObject.keys();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    customEvent.putCustomAttribute(key, jObject.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            customEvent.putCustomAttribute("componentName", componentName);
            customEvent.putCustomAttribute("componentType", componentType);
            Crashlytics.getInstance().answers.logCustom(customEvent);
        } catch (Exception ignore) {
            Logger.log("BaseActivity", "Firebase analytics failed");
        }
    }

    /**
     * Logs an API call to Firebase Analytics and Crashlytics Answers, stripping the fixed API base
     * URL prefix from apiPath so only the relative path is recorded; an empty path is kept as is.
     * A null apiPath throws inside the try, so nothing is sent and only the failure line is
     * logged. The local log gets the same fields except errorMessage.
     */
    public static void logApiEvent(CloveAnalyticsEvent analyticsEvent, int apiVersion,
                                   String apiPath, int httpCode, int responseTime, String httpMethod, String errorMessage) {
        try {
            String apiPathString=apiPath;
            if(!apiPath.isEmpty()){
                // String.replace removes every occurrence of the prefix; a path on another host is
                // left whole.
                apiPathString  = apiPath.replace("https://api.example/", "");
            }
            CloveAnalyticsClient.getInstance().getFirebaseAnalytics().logEvent(analyticsEvent.getEvent(),
                    new CloveAnalyticsApiEvenModel(apiVersion, apiPathString, httpCode, responseTime, httpMethod, errorMessage).getBundle());
            CustomEvent event = new CustomEvent(analyticsEvent.getEvent());
            event.putCustomAttribute("apiVersion", apiVersion);
            event.putCustomAttribute("apiPath", apiPathString);
            event.putCustomAttribute("httpCode", httpCode);
            event.putCustomAttribute("responseTime", responseTime);
            event.putCustomAttribute("httpMethod", httpMethod);
            event.putCustomAttribute("errorMessage", errorMessage);
            Crashlytics.getInstance().answers.logCustom(event);
            Logger.log("analytics", "event " + analyticsEvent.getEvent() + "\n" + apiVersion + "\n" + apiPathString + "\n" + httpCode + "\n" + responseTime + "\n" + httpMethod);
        } catch (Exception ignore) {
            Logger.log("BaseActivity", "Firebase analytics failed");
        }
    }

    /**
     * Works like logApiEvent but without an error message and without the Answers event; only
     * Firebase Analytics and the local log receive the call.
     */
    public static void logApiEventSimple(CloveAnalyticsEvent analyticsEvent, int apiVersion,
                                         String apiPath, int httpCode, int responseTime, String httpMethod) {
        try {
            String apiPathString=apiPath;
            if(!apiPath.isEmpty()){
                apiPathString  = apiPath.replace("https://api.example/", "");
            }
            CloveAnalyticsClient.getInstance().getFirebaseAnalytics().logEvent(analyticsEvent.getEvent(),
                    new CloveAnalyticsApiEvenModel(apiVersion, apiPathString, httpCode, responseTime, httpMethod).getBundle());
            Logger.log("analytics", "event " + analyticsEvent.getEvent() + "\n" + apiVersion + "\n" + apiPathString + "\n" + httpCode + "\n" + responseTime + "\n" + httpMethod);
        } catch (Exception ignore) {
            Logger.log("BaseActivity", "Firebase analytics failed");
        }
    }

    /**
     * Returns the "message" field of a JSON object. It returns "" for null or empty input, for
     * text that is not a JSON object, and for an object without that key, because getString throws
     * JSONException when the key is missing. A non-string value comes back in its string form, so
     * 42 becomes "42".
     */
    public static String getJsonMessage(String json) {
        String errorMessage = "";
        try {
            if (json == null || json.isEmpty()) {
                return errorMessage;
            }
            JSONObject jsonError = new JSONObject(json);
            errorMessage = jsonError.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * Returns true only when an active network exists and is both available and connected; no
     * active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                && activeNetworkInfo.isConnected();
    }

    /**
     * Maps 0 to the current month and 1 to 5 to each earlier month. Each value is {first day, last
     * day, label}: both days are yyyy-MM-dd in the device locale and the label is "MMM yyyy" in
     * English.
     */
    public static HashMap<Integer, String[]> getLastSixMonths() {
        HashMap<Integer, String[]> monthsList = new HashMap<>();
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat formatter2 = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);

        for (int i = 0; i < 6; i++) {
            String[] dates = new String[3];
            Date lastDayOfMonth;
            Calendar aCalendar = Calendar.getInstance();
            // The lenient Calendar accepts a negative month and rolls it into the previous year,
            // so in February i = 3 gives month -2, which is November of the year before.
            aCalendar.set(aCalendar.get(Calendar.YEAR), aCalendar.get(Calendar.MONTH) - i, 1);
            int lastDate = aCalendar.getActualMaximum(Calendar.DATE);
            String startDate = formatter1.format(aCalendar.getTime()); // start date of month
            String month = formatter2.format(aCalendar.getTime()); // month in text
            dates[0] = startDate;
            // Adding the month's length minus one to day 1 lands on the last day, for example
            // adding 29 days in a 30-day month.
            aCalendar.add(Calendar.DATE, lastDate - 1);
            lastDayOfMonth = aCalendar.getTime();
            String endDate = formatter1.format(lastDayOfMonth); // last date of month
            dates[1] = endDate;
            dates[2] = month;
            monthsList.put(i, dates);
        }
        return monthsList;
    }

    /**
     * A pending SOFTWARE_UPDATE_CHECK flag gives true once and is cleared, so the next call goes
     * to the time check. That check returns true when at least 7 whole days have passed since the
     * epoch-millisecond time stored under APP_UPDATE_SHOWN_TIME: 6.9 days truncates to 6 and gives
     * false. It also returns true when no time is stored or the stored time does not parse. This
     * method reads that time but never writes it.
     */
    public static boolean checkSoftwareUpdate(Context context) {
        if (PreferenceHelper.get(context, PrefKey.SOFTWARE_UPDATE_CHECK, false)) {
            PreferenceHelper.put(context, PrefKey.SOFTWARE_UPDATE_CHECK, false);
            return true;
        } else {
            String softWhereUpdateShownTime = PreferenceHelper.get(context, PrefKey.APP_UPDATE_SHOWN_TIME, "");
            try {
                if (!isNullOrEmpty(softWhereUpdateShownTime)) {
                    Date softWhereUpdateShownDate = new Date(Long.parseLong(softWhereUpdateShownTime));
                    Date currentDate = new Date();
                    // Integer division truncates to whole days; the day length, 86,400,000, fits
                    // in an int.
                    long days = (currentDate.getTime() - softWhereUpdateShownDate.getTime()) / (1000 * 60 * 60 * 24);
                    return (days >= 7);
                }
            }catch (NumberFormatException exception){
                exception.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Builds and shows a platform AlertDialog with the given message, an OK button that only
     * dismisses it, and the low_battery_title string as its title. Tapping outside does not close
     * it. Any exception while building or showing it is printed and swallowed.
     */
    public static void showErrorDialog(Context mContext, String errorMessage){
        try {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
            dlgAlert.setMessage(errorMessage);
            dlgAlert.setPositiveButton(mContext.getString(AppResources.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dlgAlert.setTitle(mContext.getString(AppResources.string.low_battery_title));
            AlertDialog alertDialog = dlgAlert.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } catch (NullPointerException nEx) {
            nEx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One Gson instance, created when the class loads and reused by both overlay-type helpers.
     */
    private static Gson gson = new Gson();

    /**
     * Stores the enum in its Gson JSON form under WHATS_OVERLAY_TYPE, the text that
     * getWhatsOverlayType parses back.
     */
    public static void saveWhatsOverlayType(Context context, WhatsOverlayType whatsOverlayType){
        String serializedType = gson.toJson(whatsOverlayType);
        PreferenceHelper.put(context, PrefKey.WHATS_OVERLAY_TYPE, serializedType);
    }

    /**
     * Returns the stored constant, or ONBOARDING when nothing is stored or the stored text cannot
     * be parsed.
     */
    public static WhatsOverlayType getWhatsOverlayType(Context context){
        String serializedType = PreferenceHelper.get(context, PrefKey.WHATS_OVERLAY_TYPE, "");
        if(!isNullOrEmpty(serializedType)){
            try {
                return gson.fromJson(serializedType, new TypeToken<WhatsOverlayType>(){}.getType());
            }
            catch (Exception ignore){
                return WhatsOverlayType.ONBOARDING;
            }
        }
        else {
            return WhatsOverlayType.ONBOARDING;
        }
    }

    /**
     * Builds a PendingIntent that opens SplashActivity and reuses an instance already at the top
     * of its task. With request code 0 and FLAG_UPDATE_CURRENT, every call maps to the same
     * PendingIntent, updated with the newest intent's extras.
     */
    public static PendingIntent createSplashPendingIntent(Context context) {
        Intent splashIntent = new Intent(context, SplashActivity.class);
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingSplashIntent = PendingIntent.getActivity(context, 0, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingSplashIntent;
    }

    /**
     * Removes plus signs, whitespace and hyphens, then requires at least 6 remaining characters
     * that Long.parseLong accepts, which means digits only within the long range. Examples: "+1
     * 555-0100" becomes "15550100" and passes; "555 12" becomes "55512" and is too short; "(555)
     * 1234" fails on the parentheses. A null argument throws NullPointerException, which is not
     * caught.
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        try {
            if (phoneNumber.contains("+")) {
                phoneNumber = phoneNumber.replace("+", "");
            }
            if (phoneNumber.contains(" ")) {
                phoneNumber = phoneNumber.replaceAll("\\s+", "");
            }
            if (phoneNumber.contains("-")) {
                phoneNumber = phoneNumber.replaceAll("-", "");
            }
            if(phoneNumber.length()<6){
                return false;
            }
            // Only whether the parse succeeds matters; the parsed value is not kept.
            Long.parseLong(phoneNumber);
            return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Sends the model's bundle to Firebase Analytics under the event's name, then logs a second
     * bundle built by the same model. Failures are logged and swallowed.
     */
    public static void logNewAnalyticsEvent(CloveAnalyticsEvent analyticsEvent, CloveNewAnalyticsEventModel eventModel) {
        try {
            CloveAnalyticsClient.getInstance().getFirebaseAnalytics().logEvent(analyticsEvent.getEvent(),
                    eventModel.buildBundle());
            Logger.log("NewAnalytics", eventModel.buildBundle().toString());
        } catch (Exception e){
            Logger.log("BaseActivity", "Firebase analytics failed");
        }


    }

    /**
     * Starts ShareOverlayService with no extras; a call while it is already running delivers
     * another start command to the same service.
     */
    public static void createShareOverlayIntent(Context context){
        context.startService(new Intent(context, ShareOverlayService.class));
    }

    /**
     * When the messaging package is installed, it receives message as plain text. For ONBOARDING
     * the user picks the recipient; any other type also passes a "jid" extra built from phone with
     * spaces and plus signs removed, so "+44 20" becomes "4420" before the suffix is added. When
     * the package is missing, a short toast is shown and the store listing for it is opened.
     */
    public static void shareViaWhatsApp(Context context, String phone, String message, WhatsOverlayType type){
        if (isPackageInstalled(context,"com.whatsapp")){
            String replaceBlank = phone.replace(" ", "");
            String replacedNumber = replaceBlank.replace("+", "");

            switch(type) {
                case ONBOARDING:
                    Intent whatsAppShareIntent = new Intent(Intent.ACTION_SEND);
                    whatsAppShareIntent.setType("text/plain");
                    whatsAppShareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    whatsAppShareIntent.setPackage("com.whatsapp");
                    context.startActivity(whatsAppShareIntent);
                    break;
                default:
                    Intent newWhatsAppShareIntent = new Intent(Intent.ACTION_SEND);
                    newWhatsAppShareIntent.setType("text/plain");
                    newWhatsAppShareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    newWhatsAppShareIntent.putExtra("jid", replacedNumber+"@s.whatsapp.net");
                    newWhatsAppShareIntent.setPackage("com.whatsapp");
                    context.startActivity(newWhatsAppShareIntent);
            }

        }
        else{
            Uri uri = Uri.parse("market://details?id=com.whatsapp");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            Toast.makeText(context, "WhatsApp not Installed",Toast.LENGTH_SHORT).show();
            context.startActivity(goToMarket);
        }
    }

    /**
     * The package counts as installed when getPackageInfo returns without NameNotFoundException;
     * that exception means it is absent.
     */
    private static boolean isPackageInstalled(Context context,String  packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, 1);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException ignore){
        }
        return installed;
    }

    /**
     * Builds a new mutable list of the same three fixed codes on each call, so changes to one list
     * do not affect later calls.
     */
    public static List<String> getPromoCodes(){
        List<String> promoCodes = new ArrayList<>();
        promoCodes.add("90060wl01");
        promoCodes.add("90060wl02");
        promoCodes.add("90060sl01");
        return promoCodes;
    }

    /**
     * Opens the system app-details settings screen for this app's own package name.
     */
    public static void openAppSettings(Context context){
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        appSettingsIntent.setData(uri);
        context.startActivity(appSettingsIntent);
    }

    /**
     * Opens the same screen for a result, so the activity's onActivityResult receives requestCode
     * when the user returns.
     */
    public static void openAppSettingsForResult(Activity activity, int requestCode){
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        appSettingsIntent.setData(uri);
        activity.startActivityForResult(appSettingsIntent, requestCode);
    }

    /**
     * Below API 23 the check is skipped and true is returned; from API 23 the result is the
     * NotificationManager's policy-access grant.
     */
    public static boolean isNotificationPolicyGranted(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!notificationManager.isNotificationPolicyAccessGranted()){
                return false;
            }
        }


        return true;
    }

    /**
     * Maps 0 to GET, 1 to POST, 2 to PUT and 3 to DELETE; any other value, negatives included,
     * gives "".
     */
    public static String getHttpMethodName(int methodInt){
        String method ="";
        if (methodInt == 0 ){
            method = "GET";
        }else if(methodInt==1){
            method = "POST";
        }else if (methodInt == 2){
            method = "PUT";
        }else if (methodInt == 3){
            method = "DELETE";
        }
        return method;
    }

}
