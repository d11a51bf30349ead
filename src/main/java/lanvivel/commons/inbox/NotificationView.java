package lanvivel.commons.inbox;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import lanvivel.commons.inbox.model.SurveyModel;

import unnamed.R;

/**
 * Shows the question from the "survey" intent extra in the custom push layout.
 */
public class NotificationView extends AppCompatActivity {
    TextView questionView, yesButton, noButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_push_notification);
        questionView = (TextView) findViewById(R.id.question);
        noButton = (TextView) findViewById(R.id.no_button);
        yesButton = (TextView) findViewById(R.id.yes_button);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Always cancels notification id 0, whatever id the survey notification was actually
        // posted with.
        notificationManager.cancel(0);
        SurveyModel surveyModel = (SurveyModel) getIntent().getSerializableExtra("survey");
        // A missing "survey" extra leaves the question text as the layout defines it.
        if(surveyModel != null) {
            questionView.setText(surveyModel.getText());
        }
    }
}
