/*
 * Answers a pushed survey on its own screen. It clears notification id 0 and fills the question
 * and up to two answer buttons from the SurveyModel extra. Each button submits its option id
 * through AppPreferences and then closes the screen.
 */
package lanvivel.commons.inbox;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import lanvivel.commons.inbox.model.OptionsBean;
import lanvivel.commons.inbox.model.SurveyModel;

import unnamed.AppPreferences;
import unnamed.R;

/**
 * Shows the question from the "survey" intent extra in the custom push layout; tapping an answer
 * sends it and closes the screen.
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
        // Id 0 is cancelled no matter which notification opened this screen.
        notificationManager.cancel(0);
        SurveyModel surveyModel = (SurveyModel) getIntent().getSerializableExtra("survey");
        // Without the extra, the layout stays unfilled and neither button gets a listener.
        if(surveyModel != null) {
            questionView.setText(surveyModel.getText());
            // Yes answers the first option and No the second; without a second option No is hidden.
            showOption(yesButton, surveyModel, 0);
            showOption(noButton, surveyModel, 1);
        }
    }

    private void showOption(TextView button, final SurveyModel surveyModel, int index) {
        // getOptions must not be null. Example: a survey with one option has size 1, so for index
        // 1 the check 1 <= 1 holds and the No button is hidden.
        if (surveyModel.getOptions().size() <= index) {
            button.setVisibility(View.GONE);
            return;
        }
        final OptionsBean option = surveyModel.getOptions().get(index);
        button.setText(option.getValue());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreferences.submitSurveyAnswer(getApplicationContext(), surveyModel, option.getOptionId());
                finish();
            }
        });
    }
}
