/*
 * Holds one OBD command with a group number, a limit and an enabled flag; only the flag can change
 * after construction, through setEnabled.
 */
package app.model2;

import com.github.pires.obd.commands.ObdCommand;

public class QueryResult {

    private int group;
    private int limit;
    private boolean enabled;
    private ObdCommand source;

    /**
     * The argument order differs from the field order: the command comes second and the limit
     * last.
     */
    public QueryResult(int group, ObdCommand cmd, boolean enabled, int limit) {
        this.group = group;
        this.enabled = enabled;
        this.source = cmd;
        this.limit = limit;
    }

    public ObdCommand getSource() {
        return source;
    }

    public int getGroup() {
        return group;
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
