/*
 * Gson reads an app-update response into this model: an outer status and a DataBean. DataBean has
 * a status, a message and an updateInfo block. It also has a second group of fields:
 * performAction, textMessage, app and firmware. Only getters exist, so Gson fills the fields by
 * reflection. Any key missing from the JSON leaves its field null.
 */
package lanvivel.commons.model.server;

import com.google.gson.annotations.SerializedName;

public class AppUpdateApiResponse {

    /**
     * This field is null when the response has no "data" key. Check getData() before reading the
     * nested beans.
     */
    @SerializedName("data")
    private DataBean data;
    /**
     * This is the outer response status, not DataBean's status. This class has no getter for it.
     */
    @SerializedName("status")
    private String status;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        @SerializedName("performAction")
        private String performAction;
        @SerializedName("htmlMessageUrl")
        private String htmlMessageUrl;
        @SerializedName("app")
        private AppBean app;

        @SerializedName("textMessage")
        private String textMessage;

        /**
         * This field is filled from the "firmware" key. FirmwareBean uses the same four keys as
         * AppBean but is a separate class.
         */
        @SerializedName("firmware")
        private FirmwareBean firmware;

        /** "BLOCK" or "NOTIFY" ask for an update; anything else does not. */
        @SerializedName("status")
        private String status;
        @SerializedName("message")
        private String message;
        @SerializedName("updateInfo")
        private UpdateInfoBean updateInfo;

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public UpdateInfoBean getUpdateInfo() {
            return updateInfo;
        }

        /**
         * How the update is offered: type "ENFORCE" or "OPTIONAL", the url to update from and the
         * app's share links.
         */
        public static class UpdateInfoBean {
            @SerializedName("type")
            private String type;
            @SerializedName("url")
            private String url;
            @SerializedName("shareLinks")
            private ShareLinksBean shareLinks;

            public String getType() {
                return type;
            }

            public String getUrl() {
                return url;
            }

            public ShareLinksBean getShareLinks() {
                return shareLinks;
            }

            /**
             * Holds two links read from "shareUrl" and "shareUrlCove". The annotation fixes the
             * JSON key, so renaming the Java field does not change what is read, but editing the
             * annotation does.
             */
            public static class ShareLinksBean {
                @SerializedName("shareUrl")
                private String shareUrl;
                @SerializedName("shareUrlCove")
                private String shareUrlCove;

                public String getShareUrl() {
                    return shareUrl;
                }

                public String getShareUrlCove() {
                    return shareUrlCove;
                }
            }
        }

        public String getPerformAction() {
            return performAction;
        }

        public AppBean getApp() {
            return app;
        }

        public String getTextMessage() {
            return textMessage;
        }

        /**
         * Holds the app's update URL, update version, latest version, update status and share
         * URLs. Only updateStatus, updateUrl and shareUrls have getters.
         */
        public static class AppBean {

            @SerializedName("updateUrl")
            private String updateUrl;
            @SerializedName("updateVersion")
            private String updateVersion;
            @SerializedName("latestVersion")
            private String latestVersion;
            @SerializedName("updateStatus")
            private String updateStatus;
            @SerializedName("shareUrls")
            private ShareUrlsBean shareUrls;

            public String getUpdateStatus() {
                return updateStatus;
            }

            public String getUpdateUrl() {
                return updateUrl;
            }

            public ShareUrlsBean getShareUrls() {
                return shareUrls;
            }

            /**
             * Holds links read from the keys "clove" and "cloveNet". This class is separate from
             * UpdateInfoBean.ShareLinksBean, which reads "shareUrl" and "shareUrlCove".
             */
            public static class ShareUrlsBean {

                @SerializedName("clove")
                private String clove;
                @SerializedName("cloveNet")
                private String cloveNet;

                public String getClove() {
                    return clove;
                }

                public String getCloveNet() {
                    return cloveNet;
                }
            }
        }

        /**
         * Reads the same four keys as AppBean, without shareUrls. Its private fields have no
         * accessors in this class.
         */
        public static class FirmwareBean {
            @SerializedName("updateUrl")
            private String updateUrl;
            @SerializedName("updateVersion")
            private String updateVersion;
            @SerializedName("latestVersion")
            private String latestVersion;
            @SerializedName("updateStatus")
            private String updateStatus;
        }
    }
}
