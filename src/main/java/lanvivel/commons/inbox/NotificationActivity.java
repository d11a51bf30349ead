/*
 * Turns a notification into a dialog. The title and message come from intent extras, and the
 * positive button launches the supplied navigation_intent as a new task. The activity only hosts
 * the dialog and finishes whenever the dialog is dismissed.
 */
package lanvivel.commons.inbox;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.commonsplash.SplashActivity;

import unnamed.R;

public class NotificationActivity extends CloveBaseActivity {
    @Override
    public String getScreenName() {
        return NotificationActivity.class.getSimpleName();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_show);

        String title = getIntent().getStringExtra("notification_title");
        String message = getIntent().getStringExtra("notification_message");
        // navigation_intent must be present: a missing extra returns null and the call to setFlags
        // would then throw. setFlags replaces any flags already on that intent with
        // FLAG_ACTIVITY_NEW_TASK alone.
        final Intent removeActivityIntent = getIntent().getParcelableExtra("navigation_intent");
        removeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Null extras become empty strings so that toUpperCase and equalsIgnoreCase below cannot
        // fail on null.
        title = (title != null ? title : "");
        message = (message != null ? message : "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.notification_dialog_view, null);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.title);
        titleTextView.setText(title.toUpperCase());

        // A title of "cove" in any case, such as "COVE", hides the title view; the message still
        // shows.
        if (title.equalsIgnoreCase("cove")) {
            titleTextView.setVisibility(View.GONE);
        }

        ImageView imageView = (ImageView) dialogView.findViewById(R.id.notification_logo);
        // Only the clove app type swaps in this logo; other types keep the image set in the
        // layout.
        if (SplashActivity.getAppType(getApplication()) == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
            imageView.setImageResource(R.drawable.we_notification_logo);
        }

        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
        messageTextView.setText(message);

        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.continue_btn_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NotificationActivity.this.startActivity(removeActivityIntent);
            }
        });

        // The handler is empty, but the click still dismisses the dialog, and the listener below
        // then finishes the activity.
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Runs after either button and after a back-press cancel, so the activity closes along
        // with the dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                NotificationActivity.this.finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
