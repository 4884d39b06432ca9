package com.valmenex.terminal.sessions;

import com.valmenex.terminal.listeners.TerminalOutputListener;
import com.valmenex.terminal.sessions.common.base.SessionHandle;
import com.valmenex.terminal.transport.common.sessions.ShellSession;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the terminal library (see SessionHandle): a shell session. What the shell
 * prints goes into the terminal's transcript and to its output listener; write() types into the
 * shell. A result listener hears the exit code of the next line typed, which the shell reports
 * with the "command finished" sequence (OSC 133;D).
 */
public class TerminalSession extends SessionHandle {

    public interface ResultListener {
        void onResult(String result);
    }

    private static final Pattern ESCAPES = Pattern.compile(
            "\u001b\\][^\u0007\u001b]*(\u0007|\u001b\\\\)|\u001b\\[[0-?]*[ -/]*[@-~]|\u001b[()][0-9A-Za-z]|\u001b[=>]|\r");
    private static final Pattern RESULT = Pattern.compile("\u001b\\]133;D;([^\u0007]*)\u0007");

    private final ShellSession shell;
    private final Terminal terminal = new Terminal();
    private String title;
    private volatile ResultListener resultListener;
    private volatile boolean resultRequested;

    public TerminalSession(int columns, int rows, int cellWidth, int cellHeight, ShellSession shell) {
        this.shell = shell;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setHistorySize(int historySize) {
        terminal.historySize = historySize;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * With a result listener waiting, a finished line is followed by a line that reports its
     * exit code.
     */
    public void write(String text) {
        if (resultListener != null && !resultRequested && text.endsWith("\n")) {
            resultRequested = true;
            text += " printf '\\033]133;D;%s\\007' \"$?\"\n";
        }
        try {
            shell.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            shell.getOutputStream().flush();
        } catch (IOException e) {
            getSessionLogger().log("Write failed: " + e.getMessage());
        }
    }

    @Override
    protected void open() throws Exception {
        shell.connect();
    }

    @Override
    protected void close() {
        shell.disconnect();
    }

    @Override
    protected void afterConnect() {
        char[] buffer = new char[4096];
        String pending = "";
        try (Reader reader = new InputStreamReader(shell.getInputStream(), StandardCharsets.UTF_8)) {
            for (int read; (read = reader.read(buffer)) > 0; ) {
                String text = pending + new String(buffer, 0, read);
                int escape = text.lastIndexOf('\u001b');
                boolean unfinished = escape >= 0 && !ESCAPES.matcher(text.substring(escape)).lookingAt()
                        && text.length() - escape < 64;
                pending = unfinished ? text.substring(escape) : "";
                receive(unfinished ? text.substring(0, escape) : text);
            }
        } catch (IOException e) {
            getSessionLogger().log("Read ended: " + e.getMessage());
        }
        disconnect();
    }

    private void receive(String text) {
        Matcher result = RESULT.matcher(text);
        if (result.find() && resultListener != null) {
            ResultListener listener = resultListener;
            resultListener = null;
            listener.onResult(result.group(1));
        }
        terminal.append(ESCAPES.matcher(text).replaceAll(""));
    }

    /**
     * The screen's text: the lines the shell printed, the oldest dropped past the history size.
     */
    public static class Terminal {

        private final StringBuilder transcript = new StringBuilder();
        private int historySize = 1000;
        private volatile TerminalOutputListener outputListener;
        private final java.util.List<Runnable> changeListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

        public void setOutputListener(TerminalOutputListener outputListener) {
            this.outputListener = outputListener;
        }

        /**
         * Runs, on the reading thread, after each change of the transcript.
         */
        public void addChangeListener(Runnable listener) {
            changeListeners.add(listener);
        }

        public synchronized String getTranscriptText() {
            return transcript.toString();
        }

        private void append(String text) {
            if (text.isEmpty()) {
                return;
            }
            synchronized (this) {
                transcript.append(text);
                int lines = 0;
                for (int i = transcript.length() - 1; i >= 0; i--) {
                    if (transcript.charAt(i) == '\n' && ++lines > historySize) {
                        transcript.delete(0, i + 1);
                        break;
                    }
                }
            }
            TerminalOutputListener listener = outputListener;
            if (listener != null) {
                listener.onOutput(text);
            }
            for (Runnable change : changeListeners) {
                change.run();
            }
        }
    }
}
