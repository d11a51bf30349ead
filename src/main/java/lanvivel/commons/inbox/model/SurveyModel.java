/*
 * A serializable survey read from an intent extra, holding the question id, the question text and
 * an ordered option list whose first two entries back the Yes and No buttons.
 */
package lanvivel.commons.inbox.model;

import java.io.Serializable;
import java.util.List;

public class SurveyModel implements Serializable {

    private String questionId;
    private String text;

    private List<OptionsBean> options;

    public String getQuestionId() {
        return questionId;
    }

    public String getText() {
        return text;
    }

    public List<OptionsBean> getOptions() {
        return options;
    }

}
