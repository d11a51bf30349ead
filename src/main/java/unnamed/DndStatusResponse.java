package unnamed;

/**
 * Answer of GET telephone/dnd/{phone}/status: {"status": "OK", "data": {"status": "WHITELIST"}}.
 * Any data status other than WHITELIST means the number is on the do-not-disturb register.
 */
public class DndStatusResponse {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
