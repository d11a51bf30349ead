/*
 * Builds two plain Dialogs that report back through PanicCancelInterface. The countdown dialog
 * shows the seconds left and a slider. Sliding past 95 dismisses it and calls onSlideConfirmed,
 * and the timer running out dismisses it and calls onTimeout; both paths check isShowing, so only
 * the first to happen reports. The guardians prompt calls onSlideConfirmed from either button, and
 * its select button also opens another screen through Navigator.
 */
package com.lanvivel.android.clove.ui.paniccancel;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvaria.android.titanwe.R;

import unnamed.Logger;
import unnamed.Navigator;

public class PanicCancelDialogHelper {

    private static final int COUNT_DOWN_TIME = 30000;
    private static final int COUNT_DOWN_INTERVAL = 1000;

    /**
     * timeExpired is the milliseconds left to count down; zero or less calls onTimeout at once and
     * shows nothing.
     */
    public static void showCountdownDialog (final Context context, final long timeExpired, PanicCancelInterface panicCancelInterface) {
        if (timeExpired <= 0) {
            panicCancelInterface.onTimeout();
            return;
        }

        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.panic_cancel_dialog_layout);
        // Back and outside touches cannot close it, so it ends only by sliding or by the timer.
        dialog.setCancelable(false);

        final TextView timeoutTextView = (TextView) dialog.findViewById(R.id.panic_cancel_seconds_left_tv);
        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.panic_cancel_seekbar);

        final PanicCancelInterface finalPanicCancelInterface = panicCancelInterface;
        CountDownTimer countDownTimer = new CountDownTimer(timeExpired, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (timeoutTextView != null) {
                    // Whole seconds rounded down, e.g. 29,400 ms left shows 29.
                    timeoutTextView.setText(String.format(context.getString(R.string.sos_seconds), millisUntilFinished / 1000));
                }
            }

            @Override
            public void onFinish() {
                try {
                    // The timer is not cancelled when the slide succeeds, so this guard keeps
                    // onTimeout from firing after onSlideConfirmed.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        finalPanicCancelInterface.onTimeout();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
                // onProgressChanged keeps firing as the thumb moves past 95, e.g. at 96 then 97;
                // the isShowing check lets only the first call dismiss and confirm.
                if (progress > 95) {
                    // The slide is confirmed.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        finalPanicCancelInterface.onSlideConfirmed();
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
                // Snap back unless the slide was completed.
                if (seekbar.getProgress() <= 95) {
                    seekbar.setProgress(0);
                }
            }
        });
        Logger.debug("PanicDebug", "Showing dialog now....");
        dialog.show();
        countDownTimer.start();
    }

    /**
     * Both choices call onSlideConfirmed before dismissing, so the caller goes on the same way
     * whichever is tapped; touches outside do not close it.
     */
    public static void showConfigureGuardiansDialog(final Context context, PanicCancelInterface panicCancelInterface) {

        final Dialog configDialog = new Dialog(context, R.style.CustomDialog);
        configDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        configDialog.setContentView(R.layout.exit_panic_mock_dialog);

        Window window = configDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Unlike CancelPanicDialog, which sizes its width from the screen, this window wraps its
        // content.
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;

        window.setAttributes(layoutParams);
        configDialog.setCanceledOnTouchOutside(false);
        TextView titleTextView = (TextView) configDialog.findViewById(R.id.exit_title);
        TextView noTextView = (TextView) configDialog.findViewById(R.id.action_no);
        TextView yesTextView = (TextView) configDialog.findViewById(R.id.action_yes);

        yesTextView.setText(context.getString(R.string.select));
        noTextView.setText(context.getString(R.string.cancel));
        titleTextView.setText(context.getString(R.string.configure_guardians));


        noTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panicCancelInterface.onSlideConfirmed();
                configDialog.dismiss();
            }
        });

        yesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panicCancelInterface.onSlideConfirmed();
                Navigator.navigate((Context) context, 1, true);
                configDialog.dismiss();
            }
        });

        configDialog.show();

    }
}
