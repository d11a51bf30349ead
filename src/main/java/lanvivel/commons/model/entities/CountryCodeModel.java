/*
 * Holds one country's name, ISO code and country code. All three are set once in the constructor
 * and can only be read back, since there are no setters.
 */
package lanvivel.commons.model.entities;

public class CountryCodeModel {

    private String countryName;
    private String isoCode;
    private String CountryCode;

    /**
     * The arguments come in the order isoCode, countryCode, countryName, which differs from the
     * field order. All three are Strings, so passing them in the wrong order still compiles.
     */
    public CountryCodeModel(String isoCode, String countryCode, String countryName) {
        this.isoCode = isoCode;
        this.CountryCode = countryCode;
        this.countryName = countryName;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getCountryCode() {
        return CountryCode;
    }
}
