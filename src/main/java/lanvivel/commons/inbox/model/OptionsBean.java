/*
 * A serializable survey answer: its option id is submitted when it is chosen, and its value
 * becomes the button text.
 */
package lanvivel.commons.inbox.model;

import java.io.Serializable;

public class OptionsBean implements Serializable {

    private String optionId;
    private String value;

    public String getOptionId() {
        return optionId;
    }

    public String getValue() {
        return value;
    }
}
