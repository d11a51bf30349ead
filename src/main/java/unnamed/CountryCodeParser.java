package unnamed;

import java.util.Locale;

/**
 * Parses comma-separated strings, splitting on the first comma. For example "US,1" gives "US" for
 * getCountryIsoCode.
 */
public class CountryCodeParser {

    public static String getCountryDisplayName(String countryCodeModel) {
        // The input is split on commas; without a comma the whole string is field 0.
        // Field 0, the ISO code, is used as the region for the display name.
        String countryCode = countryCodeModel.split(",")[0].trim();
        String countryName = new Locale("", countryCode)
                .getDisplayCountry();
        return countryName;
    }

    public static String getCountryCode(String countryCodeModel) {
        String countryCode = countryCodeModel.split(",")[1].trim();
        return countryCode;
    }

    public static String getCountryDialCode(String countryCodeModel) {
        String countryDialCode = countryCodeModel.split(",")[1].trim();
        return countryDialCode;
    }

    public static String getCountryIsoCode(String countryCodeModel) {
        String countryISOCode = countryCodeModel.split(",")[0].trim();
        return countryISOCode;
    }
}
