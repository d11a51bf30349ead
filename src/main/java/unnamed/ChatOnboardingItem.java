package unnamed;

/**
 * One step of the onboarding chat, parsed from an entry of the clove_conversation array
 * ("type|message|reply|action|actionText").
 */
public class ChatOnboardingItem {
    private final int type;
    private final String message;
    /**
     * Text put into the input field for the user's answer; empty when the step needs none.
     */
    private final String replyText;
    /**
     * What the step triggers, "NONE" for a plain message.
     */
    private final String action;
    private final String actionText;

    public ChatOnboardingItem(int type, String message, String replyText, String action, String actionText) {
        this.type = type;
        this.message = message;
        this.replyText = replyText;
        this.action = action;
        this.actionText = actionText;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getReplyText() {
        return replyText;
    }

    public String getAction() {
        return action;
    }
}
