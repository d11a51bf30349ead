package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import android.widget.ImageView;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads pictures with Glide. A key, where given, marks the picture's version, so a new key loads
 * the picture again instead of taking it from the cache.
 */
public class ImageLoader {

    /** A server path is made absolute against the API base; a full URL stays as it is. */
    public static String buildImageUrl(String url) {
        if (AppUtils.isNullOrEmpty(url) || url.startsWith("http")) {
            return url;
        }
        return RequestManager.getInstance().getUrl(url);
    }

    /** The URL of a user's profile picture. */
    public static String buildProfilePicUrl(String userId) {
        return RequestManager.getInstance().getUrl("user/" + userId);
    }

    /** Pictures dropped from the cache by clear, with the time they were dropped. */
    private static final Map<String, Long> cleared = new HashMap<>();

    public static void load(Context context, String url, SimpleTarget<Bitmap> target) {
        Glide.with(context).load(url).asBitmap()
                .signature(new StringSignature(String.valueOf(cleared.get(url)))).into(target);
    }

    /** Drops the cached picture at url: the next load of it fetches it again. */
    public static void clear(String url) {
        cleared.put(url, System.currentTimeMillis());
    }

    public static void loadInto(Context context, String url, SimpleTarget<Bitmap> target) {
        load(context, url, target);
    }

    public static void loadImage(Context context, ImageView view, String url) {
        Glide.with(context).load(url).into(view);
    }

    /** The listener hears whether the picture could be shown. */
    public static void loadImage(Context context, ImageView view, String url, RequestListener listener, String key) {
        Glide.with(context).load(url).signature(new StringSignature(String.valueOf(key))).listener(listener).into(view);
    }

    public static void loadImage(Context context, SimpleTarget<Bitmap> target, String url, String key) {
        Glide.with(context).load(url).asBitmap()
                .signature(new StringSignature(String.valueOf(key))).into(target);
    }

    public static void loadWithKey(Context context, SimpleTarget<Bitmap> target, String key, String url) {
        loadImage(context, target, url, key);
    }

    /** Loads a profile picture into the view; the picture name marks its version. */
    public static void loadProfileImage(Context context, ImageView imageView, String url, String pictureName) {
        Glide.with(context).load(url).signature(new StringSignature(String.valueOf(pictureName)))
                .into(imageView);
    }

    /** The id a picture URL ends with, e.g. the user id of ".../user/42"; null for no URL. */
    public static String getImageIdFromURL(String url) {
        if (AppUtils.isNullOrEmpty(url)) {
            return null;
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** Loads the profile picture of the user with the given id. */
    public static void loadBitmap(Context context, String imageId, SimpleTarget<Bitmap> target) {
        load(context, buildProfilePicUrl(imageId), target);
    }
}
