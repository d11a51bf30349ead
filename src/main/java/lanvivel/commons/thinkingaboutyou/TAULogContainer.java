package lanvivel.commons.thinkingaboutyou;

import java.util.ArrayList;

/**
 * Bus event posted after the message log was fetched and saved.
 */
public class TAULogContainer {
    private final ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> logs;

    public TAULogContainer(ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> logs) {
        this.logs = logs;
    }

    public ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> getLogs() {
        return logs;
    }
}
