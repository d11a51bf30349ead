/*
 * Shows a title-less dialog over NewPanicHandlerActivity that explains calling the police and lets
 * the user place the call with a slide gesture. The info text gets a clickable "Share Location"
 * span that opens the activity's panic share screen. The seek bar listener dials once per drag
 * when progress passes 95, then reports CALLED_POLICE back to the activity. The Context passed in
 * must be that activity, because it is cast directly.
 */
package lanvivel.commons.panichandlernew;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import unnamed.AppResources;
import unnamed.Logger;

public class CallPoliceInfoDialog {

    public static void show(Context ctx) {
        final NewPanicHandlerActivity activity = (NewPanicHandlerActivity)ctx;
        final Context context = ctx;
        Dialog dialog = new Dialog(context, AppResources.style.CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.call_police_dialog_layout);

        final TextView infoText = (TextView) dialog.findViewById(AppResources.id.panic_cancel_seconds_left_tv);
        final String allText = context.getString(AppResources.string.call_police_info);
        final String shareLocation = "Share Location";
        // The string resource must contain the exact phrase "Share Location". Otherwise indexOf
        // returns -1 and setSpan below throws.
        final int start = allText.indexOf(shareLocation);
        // end is exclusive. For example, if the phrase starts at index 20, its 14 characters give
        // a span from 20 to 34.
        final int end = start + shareLocation.length();
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                activity.openPanicShare();
            }
        };
        final Spannable spannableString = new SpannableString(allText);
        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        infoText.setText(spannableString);
        // LinkMovementMethod is what routes taps to the ClickableSpan. Without it the span is
        // drawn but never fires.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());

        final SeekBar panicCancelSeekbar = (SeekBar) dialog.findViewById(AppResources.id.panic_cancel_seekbar);
        // A one-element array lets the anonymous listener change the flag, since captured locals
        // must be effectively final.
        final boolean[] callPlaced = {false};

        // Sliding the bar almost to the end places the call; otherwise it snaps back
        panicCancelSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                int i = arg0.getProgress();
                // Releasing at 95 or below snaps the bar back to 0. Above 95, onProgressChanged
                // has already placed the call and reset the bar.
                if (i <= 95) {
                    arg0.setProgress(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                // Each new drag clears the flag, so one call is allowed per drag.
                callPlaced[0] = false;
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress,
                                          boolean arg2) {
                // Fires as soon as the drag passes 95. It places a direct ACTION_CALL to 100,
                // which needs the CALL_PHONE permission. It then reports CALLED_POLICE and resets
                // the bar; later changes in the same drag do not call again.
                if (progress > 95 && !callPlaced[0]) {
                    callPlaced[0] = true;
                    Uri number = Uri.parse("tel://100");
                    Intent callIntent = new Intent(Intent.ACTION_CALL, number);
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    context.startActivity(callIntent);
                    activity.postGuardianAction(GuardianAction.CALLED_POLICE);
                    panicCancelSeekbar.setProgress(0);

                }
            }
        });
        Logger.log("PanicDebug11", "Showing dialog now....");
        dialog.show();
    }
}
