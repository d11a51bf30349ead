/*
 * Provides three static helpers. One logs a Base64 SHA-1 hash of each app signing certificate.
 * Another picks a fixed scratch image file on external storage, and the last decodes an image file
 * at reduced size so its larger side lands near 400 pixels.
 */
package lanvivel.commons.social;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unnamed.AppInstance;
import unnamed.Logger;

public class SocialUtils {

    private static final String TAG = "SocialUtils";

    public static void printKeyHash() {
        try {
            PackageInfo info = AppInstance.getInstance().getContext().getPackageManager().getPackageInfo(
                    AppInstance.getInstance().getContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // The "SHA" algorithm name resolves to SHA-1 in the standard providers; each
                // certificate gets its own hash and its own log line.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Logger.info("FB Hash", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("FB Hash", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Logger.error("FB Hash", e.toString());
        }
    }

    public static File getImageTempFile(Context context) {
        // The folder is named after the package at the external storage root, and mkdir creates
        // only that one level; every call returns the same image.tmp path, so a later caller
        // overwrites an earlier file.
        File outDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        if (!outDir.exists()) {
            outDir.mkdir();
        }
        File f = new File(outDir, "image.tmp");
        return f;
    }

    public static Bitmap decodeSampledBitmap(File f) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the dimensions without allocating pixels; an unreadable
            // file leaves them at -1, which gives scale 1 and a null bitmap from the second pass.
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            if (o.outHeight > 400 || o.outWidth > 400) {
                // The scale is 2 raised to the rounded log2 of maxSide/400: 1600 gives 2^2 = 4,
                // 1000 gives round(1.32) = 1 and so 2, and 401 gives 2^0 = 1.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(400 / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(fis, null, o2);
            try {
                fis.close();
            } catch (IOException e) {
                // the bitmap is already decoded, a failed close is ignored
            }
            return b;
        } catch (IOException e) {
            // Returns null when either stream fails to open or read.
            return null;
        }
    }
}
