package com.valmenex.terminal.transport.local;

import com.valmenex.terminal.transport.common.sessions.ShellSession;
import com.valmenex.terminal.transport.common.types.TransportType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the terminal library (see SessionHandle): a shell process on this device. Its
 * input is a named pipe, so the initial commands are written to it as to a file; its output and
 * errors come back together.
 */
public class LocalTransport implements ShellSession {

    public interface InitialCommandWriter {
        void writeInitialCommands(FileOutputStream os);
    }

    private final String shellPath;
    private final String[] environment;
    private final List<String> args;
    private final String shellArgument;
    private final InitialCommandWriter initialCommandWriter;
    private Process process;
    private File input;
    private RandomAccessFile inputPipe;
    private FileOutputStream inputStream;

    public LocalTransport(TransportType type, String shellPath, String[] environment, ArrayList<String> args,
                          String shellArgument, InitialCommandWriter initialCommandWriter) {
        this.shellPath = shellPath;
        this.environment = environment;
        this.args = args;
        this.shellArgument = shellArgument;
        this.initialCommandWriter = initialCommandWriter;
    }

    @Override
    public void connect() throws Exception {
        input = File.createTempFile("shell", ".in");
        input.delete();
        if (new ProcessBuilder("mkfifo", input.getPath()).start().waitFor() != 0) {
            throw new IOException("Could not make the shell's input pipe");
        }
        // Opened for reading too, so opening it neither waits for the shell nor ends at its close.
        inputPipe = new RandomAccessFile(input, "rw");
        inputStream = new FileOutputStream(inputPipe.getFD());
        List<String> command = new ArrayList<>();
        command.add(shellPath);
        if (shellArgument != null && !shellArgument.isEmpty()) {
            command.add(shellArgument);
        }
        command.addAll(args);
        ProcessBuilder builder = new ProcessBuilder(command).redirectInput(input).redirectErrorStream(true);
        for (String variable : environment) {
            if (variable.contains("=")) {
                builder.environment().put(variable.substring(0, variable.indexOf('=')),
                        variable.substring(variable.indexOf('=') + 1));
            }
        }
        process = builder.start();
        if (initialCommandWriter != null) {
            initialCommandWriter.writeInitialCommands(inputStream);
        }
    }

    @Override
    public InputStream getInputStream() {
        return process.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return inputStream;
    }

    @Override
    public void disconnect() {
        if (process != null) {
            process.destroy();
        }
        try {
            if (inputPipe != null) {
                inputPipe.close();
            }
        } catch (IOException ignored) {
        }
        if (input != null) {
            input.delete();
        }
    }
}
