package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Phone numbers in the international form the server keys users by (E.164, e.g. +919812345678).
 */
public class PhoneNumberFormatter {

    /**
     * A number without a country code is taken to be in the country of the user's own number,
     * else of the SIM, else of the phone's locale. Returns null for a number that is not valid.
     */
    public static String formatPhoneNumber(Context context, String phoneNumber) {
        return format(phoneNumber, homeRegion(context));
    }

    /** The number with the given ISD code (e.g. "91"); null when the two do not make a valid number. */
    public static String formatPhoneNumber(Context context, String isdCode, String phoneNumber) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        return format(phoneNumber, util.getRegionCodeForCountryCode(parseInt(isdCode)));
    }

    /**
     * The number reduced to what a search compares: digits and the + sign only, e.g. "+91 98-12"
     * gives "+919812". Null gives "".
     */
    public static String normalize(String phoneNumber) {
        return phoneNumber == null ? "" : phoneNumber.replaceAll("[^+0-9]", "");
    }

    private static String format(String phoneNumber, String region) {
        if (AppUtils.isNullOrEmpty(phoneNumber)) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(phoneNumber, region);
            if (!util.isValidNumber(number)) {
                return null;
            }
            return util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private static String homeRegion(Context context) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String own = PreferenceHelper.get(context, PrefKey.USER_PHONE_NO, "");
        try {
            if (own.startsWith("+")) {
                return util.getRegionCodeForNumber(util.parse(own, null));
            }
        } catch (NumberParseException ignored) {
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String sim = telephony == null ? null : telephony.getSimCountryIso();
        if (!AppUtils.isNullOrEmpty(sim)) {
            return sim.toUpperCase(Locale.US);
        }
        return Locale.getDefault().getCountry();
    }

    private static int parseInt(String isdCode) {
        try {
            return Integer.parseInt(isdCode.replace("+", "").trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
