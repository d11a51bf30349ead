/*
 * Collects a dial code and a local phone number, checks them, and hands the formatted number to
 * the hosting Activity through PhoneValidationListener.onPhoneSubmitted. onCreateView wires the
 * views and prefills the number from the device line number, the session owner's info or a
 * PhoneVerificationInfo argument. In the modify-number case it also hides the terms checkbox.
 * Tapping the flag or the country row opens CountrySelectionActivity with request code 1010; the
 * returned code goes into the dial-code field, whose watcher then refreshes the flag.
 * submitPhoneNumber checks the length and the terms box, formats the number through
 * PhoneNumberFormatter, and checks the result with isValidPhoneNumber before submitting it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.phonevalid.ui.CountrySelectionActivity;
import lanvivel.commons.phonevalid.ui.PhoneValidationActivity;
import lanvivel.commons.phonevalid.ui.TermsAndConditionsActivity;

import java.util.ArrayList;

public class PhoneEntryFragment extends BaseFragment {

    LinearLayout countryLayout;
    private final String TAG = PhoneEntryFragment.class.getSimpleName();
    private EditText phoneEditText;
    private TextView countryCodeInfo;
    private TextView countryFlag;
    private Button submitButton;
    private PhoneValidationListener listener;
    private EditText isdCodeEdit;
    private TextView termsText;
    private CheckBox termsCheckBox;
    private TextView descriptionText;

    /**
     * Filled from the "prefill-phone-number" argument in onCreateView and read only there.
     */
    private PhoneVerificationInfo prefillPhone = null;

    /**
     * When true, the terms box is checked and hidden, and the description asks the user to
     * register the new number.
     */
    private boolean isModifyScenario = false;

    public static PhoneEntryFragment newInstance(boolean modifiedScenario) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is-modify-phone-number-scenario", modifiedScenario);

        PhoneEntryFragment fragment = new PhoneEntryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Works like newInstance but also stores a PhoneVerificationInfo, whose dial code and number
     * fill the two fields.
     */
    public static PhoneEntryFragment newInstanceWithPhone(PhoneVerificationInfo info, boolean modifiedScenario) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("prefill-phone-number", info);
        bundle.putBoolean("is-modify-phone-number-scenario", modifiedScenario);

        PhoneEntryFragment fragment = new PhoneEntryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting Activity must implement PhoneValidationListener; if it doesn't,
            // attaching throws a ClassCastException that names the interface.
            listener = (PhoneValidationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement the Interface " + PhoneValidationListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_validation, container,
                false);
        submitButton = (Button) v.findViewById(R.id.phone_valid_submit);
        phoneEditText = (EditText) v.findViewById(R.id.phone_valid_editText);
        isdCodeEdit = (EditText) v.findViewById(R.id.phone_valid_isdcode);
        countryCodeInfo = (TextView) v.findViewById(R.id.phone_valid_countrycode_info);
        countryFlag = (TextView) v.findViewById(R.id.country_flag);
        countryLayout = (LinearLayout) v.findViewById(R.id.country_layout);

        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inty = new Intent(getActivity(), CountrySelectionActivity.class);
                // Request code 1010 has to match the check in onActivityResult.
                startActivityForResult(inty, 1010);
            }
        });

        termsCheckBox = (CheckBox) v.findViewById(R.id.checkbox_terms);
        termsText = (TextView) v.findViewById(R.id.terms_textview);
        // Reads the arguments without a null check; both factory methods set them.
        isModifyScenario = getArguments().getBoolean("is-modify-phone-number-scenario");

        if (isModifyScenario) {
            // Checking the box before hiding it lets submitPhoneNumber pass its terms check with
            // no input from the user.
            termsCheckBox.setChecked(true);
            termsCheckBox.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
        }
        SpannableString termsString = new SpannableString(getString(R.string.social_sign_up_terms));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP,"T&C link",
                        "C2_EnterPhone", "fragment");
                startActivity(new Intent(getActivity(), TermsAndConditionsActivity.class));
            }
        };
        // The link runs from the first "Terms" in the string to the end of the string, so the
        // string must contain "Terms" for the start index to be valid.
        termsString.setSpan(clickableSpan, getString(R.string.social_sign_up_terms).indexOf("Terms"),
                getString(R.string.social_sign_up_terms).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setText(termsString);
        // LinkMovementMethod is what lets the ClickableSpan respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        this.descriptionText = (TextView) v.findViewById(R.id.phone_valid_description);

        // The host must be a PhoneValidationActivity. Its application type picks the description
        // text, and any other type keeps the layout's text.
        if (((PhoneValidationActivity) getActivity()).getApplicationType() == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
            this.descriptionText.setText(getString(R.string.phone_valid_desc));
        } else if (((PhoneValidationActivity) getActivity()).getApplicationType() == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {
            this.descriptionText.setText(getString(R.string.phone_valid_desc_clovenet));
        }

        // Runs after the type-based text, so it replaces that text.
        if (isModifyScenario) {
            this.descriptionText.setText(getString(R.string.register_with_new_number));
        }

        countryFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inty = new Intent(getActivity(), CountrySelectionActivity.class);
                startActivityForResult(inty, 1010);
            }
        });

        try {
            // The device number, minus its first two characters, is used only when exactly 10
            // characters are left; otherwise the session owner's local number is tried. Any
            // exception in either lookup is printed and leaves the field as it was.
            String phn = getPhoneNumberFromDevice();

            if (phn != null && !phn.equals("") && phn.length() == 10)
                phoneEditText.setText(phn);
            else {
                String phzz = AppSessionHolder.getInstance().getOwnerInfo().getLocalPhoneNumber();

                if (phzz != null && !phzz.equals(""))
                    phoneEditText.setText(phzz);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isdCodeEdit.removeTextChangedListener(phoneWatcher);
        // The watcher fires on every change to the dial-code field, including the setText calls
        // from onActivityResult and from the prefill below.
        isdCodeEdit.addTextChangedListener(phoneWatcher);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(TAG, "Click of the Phone Validation Input");
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Phone_Submit",
                        "C2_EnterPhone", "fragment");
                submitPhoneNumber();
            }
        });

        if (getArguments() != null) {

            Bundle bundle = getArguments();
            // The prefill runs after the watcher is attached, so setting the dial code here also
            // updates the flag and the country label.
            if (bundle.containsKey("prefill-phone-number")) {
                prefillPhone = (PhoneVerificationInfo) bundle.getSerializable(
                        "prefill-phone-number");
                if (prefillPhone != null) {
                    isdCodeEdit.setText(prefillPhone.getIsdCode());
                    phoneEditText.setText(prefillPhone.getPhoneNumber());
                }
            }

            if (bundle.containsKey("is-modify-phone-number-scenario"))
                isModifyScenario = bundle.getBoolean("is-modify-phone-number-scenario");
            else
                isModifyScenario = false;
        }

        return v;
    }

    @Override
    public void onActivityResult(int rC, int resultCode, Intent data) {
        super.onActivityResult(rC, resultCode, data);
        if (rC == 1010) {
            // Only a result that carries a "countryCode" extra changes the field; a cancelled
            // picker leaves it as it was.
            if (data != null && data.hasExtra("countryCode")) {
                String countryCode = data.getStringExtra("countryCode");
                isdCodeEdit.setText(countryCode);
            }
        }
    }

    private TextWatcher phoneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Passes the whole current dial-code text on every edit.
            updateCountryInfo(s.toString());
        }
    };

    /**
     * The checks run in order: more than 15 characters of local-number text, then an unticked
     * terms box, then formatting and validation. Each failure shows a toast and returns before the
     * listener is called.
     */
    private void submitPhoneNumber() {
        String phoneNumber = phoneEditText.getText().toString();
        String isdCode = isdCodeEdit.getText().toString();
        if (phoneNumber.length() > 15) {
            Logger.log(TAG, "Too many digits for phone number " + phoneNumber);
            // The limit is added to the end of the resource text, so the message reads as that
            // text followed by 15.
            showToast(getString(R.string.max_didgits_allowed) + "15");
            return;
        }

        if (!termsCheckBox.isChecked()) {
            showToast(getString(R.string.please_agree_terms));
            logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                    .setScreenName2(Screen.onboarding_registration.toString())
                    .setUiElementName2(UiElement.submit_button.toString())
                    .setDescriptionKey2(Description.tc_agreement_warning.toString()));
            return;
        }

        try {
            // Formatting combines the dial code and local number into the string that is checked
            // and submitted. An ApiException2 shows its own message; any other exception is only
            // logged. Both cases clear the number field and move focus back to it.
            String p = PhoneNumberFormatter.formatPhoneNumber(getActivity(), isdCode, phoneNumber);
            if (!isValidPhoneNumber(p)) {
                showToast(String.format(getString(R.string.invalid_phone_number), p));
                phoneEditText.setText("");
                phoneEditText.requestFocus();
                return;
            }

            // The raw inputs go to the listener along with the formatted number.
            listener.onPhoneSubmitted(p, new PhoneVerificationInfo(isdCode, phoneNumber));
        } catch (ApiException2 aex) {
            showToast(aex.getErrorMessage());
            phoneEditText.setText("");
            phoneEditText.requestFocus();
        } catch (Exception e) {
            Logger.log(TAG, "Exception parsing phone number " + e.toString());
            phoneEditText.setText("");
            phoneEditText.requestFocus();
        }
    }

    /**
     * Accepts a trimmed number made of '+', a non-zero digit, then 7 to 14 more digits, so 8 to 15
     * digits in all. A number that starts with "+91" must also be "+91", then a digit from 1 to 9,
     * then exactly nine more digits. For example, "+919876543210" passes both rules, and
     * "+910123456789" fails the +91 rule.
     */
    public static boolean isValidPhoneNumber(String phone) {
        if (phone == null || phone.trim().isEmpty())
            return false;

        phone = phone.trim();

        final String INDIA_DIAL_CODE = "+91";

        if (phone.startsWith(INDIA_DIAL_CODE)) {
            if (!phone.matches("\\+91[1-9][0-9]{9}"))
                return false;
        }

        if (phone.matches("^\\+[1-9]([0-9]){6,13}[0-9]$"))
            return true;

        return false;
    }

    private void showToast(String message) {
        makeToast(message, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a country label from the matching names, joined with commas when several share the
     * code, and then hides that label. What stays visible is the flag text and drawable, which are
     * cleared when no ISO code matches.
     */
    private void updateCountryInfo(String code) {
        ArrayList<String> names = PhoneNumberFormatter.getCountryNames(getActivity(), code);
        if (names.isEmpty()) {
            countryCodeInfo.setText(String.format(getString(R.string.country_not_recognized), code.trim()));
        } else if (names.size() == 1) {
            countryCodeInfo.setText(String.format("Country code %s - %s", code, names.get(0)));
        } else {
            countryCodeInfo.setText(String.format("Country code %s - %s", code, TextUtils.join(",", names)));
        }
        countryCodeInfo.setVisibility(View.GONE);

        ArrayList<String> isoCodes = PhoneNumberFormatter.getIsoCodes(getActivity(), code);

        if (isoCodes.isEmpty()) {
            countryFlag.setText("");
            countryFlag.setCompoundDrawables(null, null, null, null);
        } else {
            Drawable d = null;
            // Any failure here, including an index past the end of either returned list, falls to
            // the catch. The catch clears the flag and sets the hidden label to the not-recognized
            // text.
            try {
                countryFlag.setText(PhoneNumberFormatter.getFlagLabels(getActivity(), code).get(0));
                // dial code "1" is shared by several countries; index 2 picks the flag shown for it
                d = PhoneNumberFormatter.getFlagDrawable(getActivity(), isoCodes.get((code.equals("1") ? 2 : 0)).toLowerCase());
                countryFlag.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            } catch (Exception ex) {
                ex.printStackTrace();
                countryFlag.setText("");
                countryFlag.setCompoundDrawables(null, null, null, null);
                countryCodeInfo.setText(String.format(getString(R.string.country_not_recognized), code.trim()));
                countryCodeInfo.setVisibility(View.GONE);
            }
        }

    }

    private String getDevicePhoneNumber() {
        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null or an empty value; getPhoneNumberFromDevice handles both.
        String phoneNumber = tMgr.getLine1Number();

        return phoneNumber;
    }

    /**
     * Drops the first two characters, so a 12-character value keeps its last 10. A value of two
     * characters or fewer, or null, gives null.
     */
    private String getPhoneNumberFromDevice() {
        String phn = getDevicePhoneNumber();
        if (phn != null && (phn.length() > 2))
            return phn.substring(2);

        return null;
    }

    @Override
    public String getScreenName() {
        return "C2_EnterPhone";
    }

}
