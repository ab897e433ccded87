package app.model2;

import d.a.a.a.a_2;

public class QueryResult {

    private int rowCount;
    private int limit;
    private boolean enabled;
    private a_2 source;

    public QueryResult(int rowCount, a_2 cmd, boolean enabled, int limit) {
        this.rowCount = rowCount;
        this.enabled = enabled;
        this.source = cmd;
        this.limit = limit;
    }

    public a_2 getSource() {
        return source;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
