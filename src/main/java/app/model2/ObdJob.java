/*
 * Pairs a library OBD command with its queue id and the state of its latest run. A job starts NEW
 * with a null id; both are changed only through setId and setState.
 */
package app.model2;

import com.github.pires.obd.commands.ObdCommand;

/**
 * One command on a gateway service's queue, with the state of its last run.
 */
public class ObdJob {
    private Long id;
    private final ObdCommand command;
    private JobState state;

    public ObdJob(ObdCommand command) {
        this.command = command;
        this.state = JobState.NEW;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ObdCommand getCommand() {
        return command;
    }

    public JobState getState() {
        return state;
    }

    public void setState(JobState state) {
        this.state = state;
    }

    /**
     * Outcome of the latest run. Only NEW is set here; every other state comes through setState.
     */
    public enum JobState {
        NEW,
        RUNNING,
        FINISHED,
        EXECUTION_ERROR,
        BROKEN_PIPE,
        QUEUE_ERROR,
        NOT_SUPPORTED,
        COMMUNICATION_ERROR,
        NO_DATA
    }
}
