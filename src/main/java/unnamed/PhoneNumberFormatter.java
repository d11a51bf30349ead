package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;

import lanvivel.commons.model.entities.CountryCodeModel;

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

    /**
     * The number typed after the ISD code (e.g. "91" and "98123 45678") in international form
     * ("+919812345678"), whether or not it is a valid number; a number typed with its own "+" keeps
     * its own code. Throws, with the message to show, when there is no number or the country code
     * is unknown.
     */
    public static String formatPhoneNumber(Context context, String isdCode, String phoneNumber) throws ApiException2 {
        String typed = phoneNumber == null ? "" : phoneNumber.trim();
        String isd = isdCode == null ? "" : isdCode.replace("+", "").trim();
        if (typed.isEmpty()) {
            throw new ApiException2(new ApiError("EMPTY", context.getString(R.string.enter_phone_number)));
        }
        try {
            if (!typed.startsWith("+") && isd.isEmpty()) {
                throw new NumberParseException(NumberParseException.ErrorType.INVALID_COUNTRY_CODE, "No ISD code");
            }
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            String number = typed.startsWith("+") ? typed : "+" + isd + typed;
            return util.format(util.parse(number, "ZZ"), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            String message = e.getErrorType() == NumberParseException.ErrorType.INVALID_COUNTRY_CODE
                    ? String.format(context.getString(R.string.country_not_recognized), isd)
                    : String.format(context.getString(R.string.invalid_phone_number), typed);
            throw new ApiException2(new ApiError(e.getErrorType().name(), message));
        }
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

    /**
     * The countries of the country picker, in the order of the string-array country_codes, whose
     * items read "ISO code,dial code,name" (e.g. "IN,91,India").
     */
    public static ArrayList<CountryCodeModel> getCountryList(Context context) {
        ArrayList<CountryCodeModel> countries = new ArrayList<>();
        for (String item : context.getResources().getStringArray(R.array.country_codes)) {
            countries.add(new CountryCodeModel(CountryCodeParser.getCountryIsoCode(item),
                    CountryCodeParser.getCountryDialCode(item), item.split(",", 3)[2].trim()));
        }
        return countries;
    }

    /** The names of the countries with this dial code (e.g. "91"), in list order. */
    public static ArrayList<String> getCountryNames(Context context, String dialCode) {
        ArrayList<String> names = new ArrayList<>();
        for (CountryCodeModel country : countriesWithCode(context, dialCode)) {
            names.add(country.getCountryName());
        }
        return names;
    }

    /** The ISO codes (e.g. "IN") of the countries with this dial code, in list order. */
    public static ArrayList<String> getIsoCodes(Context context, String dialCode) {
        ArrayList<String> isoCodes = new ArrayList<>();
        for (CountryCodeModel country : countriesWithCode(context, dialCode)) {
            isoCodes.add(country.getIsoCode());
        }
        return isoCodes;
    }

    /** The text shown beside the flag of each country with this dial code: "+" and the code. */
    public static ArrayList<String> getFlagLabels(Context context, String dialCode) {
        ArrayList<String> labels = new ArrayList<>();
        for (CountryCodeModel country : countriesWithCode(context, dialCode)) {
            labels.add("+" + country.getCountryCode());
        }
        return labels;
    }

    /** The flag of the country with this (lowercase) ISO code; the build has one placeholder flag for all. */
    public static Drawable getFlagDrawable(Context context, String isoCode) {
        return ContextCompat.getDrawable(context, R.drawable.flag_placeholder);
    }

    private static ArrayList<CountryCodeModel> countriesWithCode(Context context, String dialCode) {
        String code = dialCode == null ? "" : dialCode.replace("+", "").trim();
        ArrayList<CountryCodeModel> found = new ArrayList<>();
        for (CountryCodeModel country : getCountryList(context)) {
            if (country.getCountryCode().equals(code)) {
                found.add(country);
            }
        }
        return found;
    }
}
