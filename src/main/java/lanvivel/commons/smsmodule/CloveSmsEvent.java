/*
 * Event wrapper that carries one received SmsMessage PDU across the event bus.
 */
package lanvivel.commons.smsmodule;

import android.telephony.SmsMessage;

public class CloveSmsEvent {

    SmsMessage smsMessage;

    public CloveSmsEvent(SmsMessage smsMessage) {
        this.smsMessage = smsMessage;
    }

    public SmsMessage getSmsMessage() {
        return smsMessage;
    }
}
