/*
 * Models the message log answer as nested beans: the top object holds DataBean, whose list holds
 * one LogsBean per message, and each LogsBean wraps a ThinkingAboutYouMessageBean with the text,
 * names, picture and time. Apart from setLiked the beans have only getters, so their values come
 * from the JSON answer they are read from.
 */
package lanvivel.commons.thinkingaboutyou;

import java.util.ArrayList;

/**
 * Answer of GET thinkingAboutYou/log: {"status": "OK", "data": {"logs": [...]}}, oldest first.
 */
public class ThinkingAboutYouLog {
    /**
     * Null when the answer carries no data object; getData does not guard against it.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Null when data has no logs array, so callers must check before iterating.
         */
        private ArrayList<LogsBean> logs;

        public ArrayList<LogsBean> getLogs() {
            return logs;
        }

        /**
         * One message sent or received by the user.
         */
        public static class LogsBean {
            /**
             * The log entry id that SmileBackInterface.onSmileBack and onRemoveLogEntry take.
             */
            private int id;
            /**
             * Null until the receiver smiled back.
             */
            private String reaction;
            private ThinkingAboutYouMessageBean thinkingAboutYouMessage;

            public int getId() {
                return id;
            }

            public String getReaction() {
                return reaction;
            }

            public ThinkingAboutYouMessageBean getThinkingAboutYouMessage() {
                return thinkingAboutYouMessage;
            }

            public static class ThinkingAboutYouMessageBean {
                /**
                 * 0 for a message the user sent, otherwise received.
                 */
                private int type;
                /**
                 * Kept as the server's text; nothing here parses it.
                 */
                private String createdAt;
                private String messageText;
                private String location;
                private String senderName;
                private String receiverName;
                private String senderImageUrl;
                /**
                 * Set on this device once the user smiled back, so it is sent only once.
                 */
                private boolean liked;

                public int getType() {
                    return type;
                }

                public String getCreatedAt() {
                    return createdAt;
                }

                public String getMessageText() {
                    return messageText;
                }

                public String getLocation() {
                    return location;
                }

                public String getSenderName() {
                    return senderName;
                }

                public String getReceiverName() {
                    return receiverName;
                }

                public String getSenderImageUrl() {
                    return senderImageUrl;
                }

                public boolean isLiked() {
                    return liked;
                }

                /**
                 * The only setter in these beans; it changes just this object and sends nothing to
                 * the server.
                 */
                public void setLiked(boolean liked) {
                    this.liked = liked;
                }
            }
        }
    }
}
