/*
 * Runs as a started service that puts itself in the foreground with a notification when it is
 * created. Then, on the worker thread for each non-null intent, it reads the device owner's
 * profile data and the phone contacts and stores both in the AppSessionHolder singleton. onCreate
 * always runs before onHandleIntent, so the notification is up before any loading starts.
 * loadProfileInfo scans profile data rows of four MIME types and keeps the first non-empty value
 * of each kind. From those values it builds one PhoneOwnerInfo.
 */
package lanvivel.commons.commonsplash;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.ArrayList;

import unnamed.AppResources;
import unnamed.AppSessionHolder;
import unnamed.AppUtils;
import unnamed.ContactItem;
import unnamed.Logger;
import unnamed.PhoneOwnerInfo;

public class CloveContactLoaderIntentService extends IntentService {

    /**
     * Fetched on first use in showForegroundNotification and kept for the life of the service.
     */
    private NotificationManager notificationManager;

    public CloveContactLoaderIntentService() {
        // The name passed to IntentService names the single worker thread on which onHandleIntent
        // runs each queued intent in turn.
        super("CloveContactLoaderIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This runs in onCreate rather than per intent, so the service is in the foreground once,
        // before the first onHandleIntent call.
        showForegroundNotification();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent skips both loads and leaves the session data as it was.
        if (intent != null) {

            // Runs synchronously, so the owner info is stored in the session before the contacts
            // list is fetched and stored.
            loadProfileInfo();
            final ArrayList<ContactItem> contacts
                    = AppUtils.getPhoneContacts(getApplicationContext());
            AppSessionHolder.getInstance().setContacts(contacts);

        }
    }


    private void showForegroundNotification() {

        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
        }

        //From Oreo on, notifications must use a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel whose id already exists does not add a second channel, so
            // repeating this on every onCreate is harmless.
            final NotificationChannel notificationChannel = new NotificationChannel(
                    "TitanWeNotificationCannel",
                    getString(AppResources.string.titan_notification_fg_msg),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationManager.createNotificationChannel(notificationChannel);
            final Notification notification = new Notification.Builder(
                    this,
                    "TitanWeNotificationCannel"
            )
                    .setContentTitle(getString(AppResources.string.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(
                            getResources(),
                            AppResources.mipmap.ic_launcher_titanwe
                    ))
                    .setContentIntent(AppUtils.createSplashPendingIntent(this))
                    .setSmallIcon(AppResources.drawable.notificat)
                    .setContentText(getString(AppResources.string.titan_notification_fg_msg))
                    .setAutoCancel(true).build();
            // Both branches use notification id 1. The return keeps the pre-Oreo builder below
            // from also running.
            this.startForeground(1, notification);
            return;
        }

        // Below Oreo the builder takes no channel id. Its title, icons, text and tap intent match
        // the Oreo branch.
        final Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(AppResources.string.app_name))
                .setContentIntent(AppUtils.createSplashPendingIntent(this))
                .setLargeIcon(BitmapFactory.decodeResource(
                        getResources(),
                        AppResources.mipmap.ic_launcher_titanwe
                ))
                .setContentText(getString(AppResources.string.titan_notification_fg_msg))
                .setSmallIcon(AppResources.drawable.notificat)
                .setAutoCancel(true).build();
        this.startForeground(1, notification);

    }



    public void loadProfileInfo() {

        String phoneNumber = null;
        String emailAddress = null;
        String familyName = null;
        String givenName = null;
        String name = null;
        Uri photo = null;

        String photoUrl = null;

        // Reads the data rows of the owner's profile contact, limited to email, structured name,
        // phone and photo rows, sorted with primary rows first. Because each kind keeps its first
        // non-empty value, a primary row wins over a later non-primary one of the same kind.
        Cursor cursor = this.getApplicationContext().getContentResolver().query(
                Uri.withAppendedPath(
                        ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY
                ),
                ProfileColumns.PROJECTION,
                "mimetype=? OR mimetype=? OR mimetype=? OR mimetype=?",
                new String[]{
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                },
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC"
        );
        // With no cursor the method returns before storing anything, so the session's owner info
        // is not replaced.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            try {
                // The getString indexes follow the order of ProfileColumns.PROJECTION, where index
                // 7 is the MIME type.
                final String mimeType = cursor.getString(7);
                if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    // Email addresses live in the generic data1 column, the same column
                    // Phone.NUMBER names, so index 0 yields the address on an email row.
                    if (emailAddress == null || emailAddress.equals("")) {
                        //Save the primary email address
                        emailAddress = cursor.getString(0).trim();
                    }
                } else if (mimeType.equals(
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    // A null name part counts as empty. A later name row can still fill name while
                    // it is empty, and name becomes "given family".
                    if (name == null || name.equals("")) {
                        //Save the primary name
                        givenName = cursor.getString(3);
                        familyName = cursor.getString(2);
                        givenName = givenName == null ? "" : givenName.trim();
                        familyName = familyName == null ? "" : familyName.trim();
                        // Example: given " Ana " and a null family name give "Ana" + " " + "",
                        // trimmed to "Ana".
                        name = (givenName + " " + familyName).trim();
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    if (phoneNumber == null || phoneNumber.equals("")) {
                        //Save the primary phone number
                        phoneNumber = cursor.getString(4).trim();
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                    if (photoUrl == null || photoUrl.equals("")) {
                        // Index 6 is the photo URI column. The string is turned into a Uri only
                        // after the loop.
                        photoUrl = cursor.getString(6).trim();
                    }
                }
            } catch (Exception e) {
                // If a row holds a null value, trim throws. The catch logs it and drops only that
                // row, and the loop goes on to the next one.
                e.printStackTrace();
            }
        }
        cursor.close();

        // A missing or empty photo string leaves photo null.
        if (photoUrl != null && !photoUrl.equals("")) photo = Uri.parse(photoUrl);

        // Any of the four values stays null when no usable row of that kind was found.
        PhoneOwnerInfo phoneOwnerInfo = new PhoneOwnerInfo(name, phoneNumber, emailAddress, photo);

        AppSessionHolder.getInstance().setOwnerInfo(phoneOwnerInfo);
        Logger.log("Devon", "Setting phone info "+phoneOwnerInfo);
    }




    /**
     * The read indexes in loadProfileInfo depend on this exact order, so reordering or inserting
     * columns changes what each getString call reads.
     */
    interface ProfileColumns {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                ContactsContract.CommonDataKinds.Photo.PHOTO_URI,
                ContactsContract.Data.MIMETYPE
        };
    }
}
