package com.valmenex.terminal.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.valmenex.terminal.sessions.TerminalSession;

/**
 * Replacement for the terminal library (see SessionHandle): shows a session's transcript and
 * types what is keyed or committed into it. In copy mode its text can be selected.
 */
public class TerminalView extends TextView {

    private TerminalSession session;

    public TerminalView(Context context) {
        this(context, null);
    }

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setTypeface(android.graphics.Typeface.MONOSPACE);
    }

    public void attachSession(TerminalSession session) {
        this.session = session;
        session.getTerminal().addChangeListener(() -> post(this::showTranscript));
        showTranscript();
    }

    private void showTranscript() {
        setText(session.getTerminal().getTranscriptText());
    }

    public void setCopyMode(boolean copyMode) {
        setTextIsSelectable(copyMode);
    }

    /**
     * Types the text into the session, as a paste does.
     */
    public void insertText(String text) {
        if (session != null && !text.isEmpty()) {
            session.write(text);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_NULL;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                insertText(text.toString());
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int character = keyCode == KeyEvent.KEYCODE_ENTER ? '\n'
                : keyCode == KeyEvent.KEYCODE_DEL ? 0x7f : event.getUnicodeChar(event.getMetaState());
        if (character == 0) {
            return super.onKeyDown(keyCode, event);
        }
        insertText(String.valueOf((char) character));
        return true;
    }
}
