/*
 * Shows the outcome of a security answer check in a dialog. It compares the "security_answer"
 * argument with the correct_answer string resource and, based on that, colours the answer text and
 * sets the icon, the description and the close button's label. Closing always dismisses the
 * dialog. When the button carries the OK label, closing also finishes the hosting activity.
 */
package com.lanvivel.android.clove.ui.paniccancel;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvaria.android.titanwe.R;

import unnamed.AppUtils;

public class SecurityAnswerDialog extends DialogFragment {

    /**
     * Read from the arguments in onCreate and compared in onViewCreated. The caller must put a
     * non-null "security_answer" string into the arguments, because a null here throws at the
     * equals call.
     */
    private String securityAnswer;

    public static SecurityAnswerDialog newInstance() {
        SecurityAnswerDialog guardianDetailPopup = new SecurityAnswerDialog();
        return guardianDetailPopup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style has to be set before the dialog is built, so it comes ahead of super.onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.NotificationDialog);
        securityAnswer = getArguments().getString("security_answer");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Dialog width is the screen width in pixels minus the dialog_margin dimension after
        // AppUtils.dpToPx. For example, on a 1080 px wide screen where the converted margin is 60,
        // the width becomes 1020 px.
        layoutParams.width = this.getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(getActivity(), (int) this.getResources().getDimension(R.dimen.dialog_margin));
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        // Inflated with no parent and without attaching, because the DialogFragment places the
        // returned view in its own window.
        return inflater.inflate(R.layout.security_answer_dialog, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView answerText = (TextView) view.findViewById(R.id.security_answer);
        final ImageView resultIv = (ImageView)view.findViewById(R.id.result_iv);
        final TextView closeButton = (TextView)view.findViewById(R.id.close_btn);
        final TextView descText = (TextView)view.findViewById(R.id.security_desc);

        // Only an exact, case-sensitive match with the correct_answer text counts as correct.
        // Anything else takes the wrong-answer branch.
        if (securityAnswer.equals(getString(R.string.correct_answer))) {
            answerText.setText(getString(R.string.correct_answer));
            answerText.setTextColor(getResources().getColor(R.color.panic_green_color));
            resultIv.setImageResource(R.drawable.green_tick);
            closeButton.setText(getString(R.string.ok_button));
            descText.setText(getString(R.string.safety_mode_deactivated));

        } else {
            answerText.setText(getString(R.string.wrong_answer));
            resultIv.setImageResource(R.drawable.red_cross);
            answerText.setTextColor(getResources().getColor(R.color.panic_red_color));
            closeButton.setText(getString(R.string.go_back_button));
            // Only the wrong-answer branch replaces the button background. The correct branch
            // keeps the layout's default.
            closeButton.setBackgroundResource(R.drawable.semi_circle_no);
            descText.setText(getString(R.string.safety_mode_active));
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The decision uses the button's current label, and only the correct branch sets
                // it to ok_button. A correct answer therefore closes the activity too, while a
                // wrong answer returns to it.
                if (closeButton.getText().toString().equals(getString(R.string.ok_button))) {
                    // The fragment may already be detached after dismiss, in which case there is
                    // no activity to finish.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
