package com.valmenex.termius.libtermius.wrappers.arch;

/**
 * A command to run on a host, and once it ended, what it printed and its exit code.
 */
public class ExecCommand {

    private final String command;
    private volatile String output;
    private volatile int exitCode = -1;

    public ExecCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public String getOutput() {
        return output;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setResult(String output, int exitCode) {
        this.output = output;
        this.exitCode = exitCode;
    }
}
