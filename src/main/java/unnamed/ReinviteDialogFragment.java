/*
 * Dialog offering two ways to resend an invitation reminder, SMS or WhatsApp. The caller must call
 * setReminderDetails before the user taps an option, because both paths read recipientNumber,
 * messageText and overlayType from those fields. SMS is sent straight from the device through
 * SmsManager, while WhatsApp sharing and its overlay are handled by AppUtils. Each tap dismisses
 * the dialog after its action.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import lanvivel.commons.model.entities.WhatsOverlayType;

public class ReinviteDialogFragment extends DialogFragment implements View.OnClickListener{

    private static final String TAG = "am";

    private ImageView smsButton;
    private ImageView whatsappButton;

    private String recipientNumber;
    private String messageText;

    public static ReinviteDialogFragment newInstance() {
        return new ReinviteDialogFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // setStyle must run before the dialog is built, which happens after onCreate.
        setStyle(STYLE_NORMAL, AppResources.style.CustomDialog);
        super.onCreate(savedInstanceState);
    }

    private WhatsOverlayType overlayType;

    /**
     * Values are kept only in fields, not in the argument bundle, so a fragment recreated by the
     * system starts with all three null.
     */
    public void setReminderDetails(String recipientNumber, String messageText, WhatsOverlayType type){

        this.recipientNumber = recipientNumber ;
        this.messageText = messageText ;
        this.overlayType = type;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        Window dialog = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = dialog.getAttributes();
        // Sized from the same dimension resources as the profile photo dialog, passed through
        // AppUtils.dpToPx and applied to the window before inflating.
        layoutParams.width = AppUtils.dpToPx(getActivity(), (int)getResources().getDimension(AppResources.dimen.profile_dialog_width));
        layoutParams.height = AppUtils.dpToPx(getActivity(), (int)getResources().getDimension(AppResources.dimen.profile_dialog_height));
        dialog.setAttributes(layoutParams);

        return inflater.inflate(AppResources.layout.reinvite_selection_dialog, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setCancelable(true);
        smsButton     = (ImageView) view.findViewById(AppResources.id.select_sms);
        whatsappButton = (ImageView) view.findViewById(AppResources.id.select_whatsapp);

        smsButton.setOnClickListener(this);
        whatsappButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == AppResources.id.select_sms) {
            sendReminderSms();

            getDialog().dismiss();

        } else if (id == AppResources.id.select_whatsapp) {

            // Three AppUtils steps run in this order: store overlayType, share the message through
            // WhatsApp to the recipient, then create the share overlay intent.
            AppUtils.saveWhatsOverlayType(getContext(), overlayType);

            AppUtils.shareViaWhatsApp(getContext(), recipientNumber, messageText, overlayType);

            AppUtils.createShareOverlayIntent(getContext());

            getDialog().dismiss();
        }
    }


    private void sendReminderSms() {
        sendSms(recipientNumber, messageText);
    }

    private void sendSms(String number, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        // Sends one text message with null sent and delivery PendingIntents, so the outcome is not
        // reported back here; the app needs the SEND_SMS permission.
        smsManager.sendTextMessage(number, null, message, null, null);

        // The toast follows the hand-off to SmsManager, not a confirmed send.
        AppUtils.showToast(getActivity(), "Buddy Reminder Message sent !");
    }
}
