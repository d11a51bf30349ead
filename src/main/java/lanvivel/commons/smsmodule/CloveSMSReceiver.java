/*
 * Handles incoming SMS broadcasts by rebuilding the full text from the PDUs in the intent and
 * posting each PDU to the event bus. The assembled text is checked only once, after the last part
 * arrives. A text wrapped in the OTP registration phrase yields an SMSOtpMessage carrying the code
 * between prefix and suffix. A comma-separated text whose first field is a fixed marker is treated
 * as a panic alert: the network service is started if it is absent, and the second field is
 * decrypted with SmsEncryptUtils and turned into a PanicMessage. Every result leaves through
 * EventBus, so subscribers decide what happens next.
 */
package lanvivel.commons.smsmodule;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import lanvivel.commons.service.CloveNetService;

import unnamed.EventBus;
import unnamed.Logger;

public class CloveSMSReceiver extends BroadcastReceiver {
    private static final String TAG = CloveSMSReceiver.class.getName();
    /**
     * Separates fields both in the outer SMS text and in the decrypted panic payload.
     */
    private static final String PANIC_SMS_DELIMETER = ",";
    /**
     * The decrypted panic payload must split into exactly this many fields; any other count is
     * rejected.
     */
    private static final int PANIC_SMS_NUMBER_OF_PARTS = 5;
    /**
     * Bundle key under which the platform SMS broadcast carries its raw PDU byte arrays.
     */
    private static final String SMS_PDU_IDENTIFIER = "pdus";

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage currentSMS = null;
        Bundle bundle = intent.getExtras();
        try {
            if (bundle != null) {
                // Each element is one byte[] PDU, and a long message arrives as several PDUs in
                // order; a missing key makes the length read below throw into the catch block.
                Object[] pdusObj = (Object[]) bundle.get(SMS_PDU_IDENTIFIER);
                StringBuilder messageBody = new StringBuilder();
                for (int i = 0; i < pdusObj.length; i++) {
                    // From API 23 the two-argument createFromPdu takes the encoding format ("3gpp"
                    // or "3gpp2") sent in the same bundle; older releases use the single-argument
                    // form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String strFormat = bundle.getString("format");
                        currentSMS = SmsMessage.createFromPdu((byte[]) pdusObj[i], strFormat);
                    } else {
                        currentSMS = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    }
                    String senderPhoneNUmber = currentSMS.getDisplayOriginatingAddress();
                    String phoneNumber = senderPhoneNUmber;
                    messageBody.append(currentSMS.getDisplayMessageBody());
                    // Each PDU is posted on its own, so a three-part message produces three
                    // CloveSmsEvents before any OTP or panic check runs.
                    forwardSmsEvent(currentSMS);
                    // Only the last PDU falls through, so the matching below sees the complete
                    // concatenated body rather than a fragment.
                    if (i < pdusObj.length - 1) {
                        continue;
                    }
                    String senderMessage = messageBody.toString();

                    // The three branches differ only in the spelling or case of the suffix's last
                    // word; the OTP is the text between prefix and suffix, so prefix + "482913" +
                    // suffix yields "482913".
                    if (senderMessage.startsWith("Use One Time Password (OTP) ")
                            && senderMessage.endsWith(" for registration with Clove")) {
                        String otp = senderMessage.substring("Use One Time Password (OTP) ".length(),
                                senderMessage.length() - " for registration with Clove".length());
                        forwardOtp(otp);

                    } else if (senderMessage.startsWith("Use One Time Password (OTP) ")
                            && senderMessage.endsWith(" for registration with Cove")) {
                        String otp = senderMessage.substring("Use One Time Password (OTP) ".length(),
                                senderMessage.length() - " for registration with Cove".length());
                        forwardOtp(otp);
                    } else if (senderMessage.startsWith("Use One Time Password (OTP) ")
                            && senderMessage.endsWith(" for registration with COVE")) {
                        String otp = senderMessage.substring("Use One Time Password (OTP) ".length(),
                                senderMessage.length() - " for registration with COVE".length());
                        forwardOtp(otp);
                    } else {
                        // A panic text has the fixed marker as its first comma field and the
                        // encrypted payload as its second; any further fields are ignored.
                        String[] smsParts = senderMessage.split(PANIC_SMS_DELIMETER);
                        if (smsParts != null && smsParts[0].equals("CLOVE_d2hhdbmluZ29mdGhpcw") && smsParts.length >1) {
                            ensureNetServiceRunning(context);
                            // The timestamp comes from the last PDU, which is the one left in
                            // currentSMS when the loop body reaches this point.
                            handlePanicSms(smsParts[1], currentSMS.getTimestampMillis());
                            // Returning skips only the sender debug log, because this is already
                            // the final PDU.
                            return;
                        }   
                    }

                    Logger.debug(TAG, "senderNum: " + phoneNumber);
                } // end for loop
            }

        } catch (Exception e) {
            // Any failure while parsing or posting, such as a PDU that is not a byte[], is logged
            // and swallowed so the receiver returns normally.
            Logger.error(TAG, "Exception smsReceiver" + e.toString());
        }
    }


    private void forwardOtp(String otp) {
        SMSOtpMessage sMSOtpMessage = new SMSOtpMessage(otp);
        EventBus.getInstance().getBus().post(sMSOtpMessage);
    }

    private void forwardSmsEvent(SmsMessage currentSMS) {
        CloveSmsEvent cloveSmsEvent = new CloveSmsEvent(currentSMS);
        EventBus.getInstance().getBus().post(cloveSmsEvent);
    }

    /**
     * Decrypts the Base64 payload, splits the plaintext on commas and posts a PanicMessage; a
     * decryption exception is dropped and leaves decryptedMessage null.
     */
    private void handlePanicSms(String message, long timestamp) {
        String decryptedMessage = null;
        try {
            decryptedMessage = SmsEncryptUtils.decrypt(message);
        }catch (Exception ex){

        }

        // A payload that does not decrypt is not a panic from Clove.
        if(decryptedMessage == null){
            Logger.error(TAG, "Clove sent an invalid message");
            return;
        }

        String[] panicMessageTokens = decryptedMessage.split(PANIC_SMS_DELIMETER);

        //needyId,needyName,latitude,longitude,panicCode
        if(panicMessageTokens.length != PANIC_SMS_NUMBER_OF_PARTS){
            Logger.error(TAG, "Clove sent an invalid message");
            return;
        }

        // Token order and constructor order differ: tokens 2, 3 and 4 become latitude, longitude
        // and panic code, and tokens 0 and 1 become needy id and name; test mode is false and the
        // picture URL is empty.
        PanicMessage panicMessage = new PanicMessage(panicMessageTokens[2], panicMessageTokens[3], panicMessageTokens[4],
                panicMessageTokens[0], panicMessageTokens[1], false, timestamp, "");
        EventBus.getInstance().getBus().post(panicMessage);
    }

    /**
     * Passing Integer.MAX_VALUE asks for the whole running-service list, so a match cannot be cut
     * off by the limit; the service is started only when no entry has CloveNetService's class
     * name.
     */
    private void ensureNetServiceRunning(Context context){
        boolean isCloveNetServiceRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CloveNetService.class.getName().equals(service.service.getClassName())) {
                isCloveNetServiceRunning = true;
            }
        }
        if (!isCloveNetServiceRunning) {
            context.startService(new Intent(context, CloveNetService.class));
            Logger.info(TAG, "Service was not running .....started");
        }
    }
}
