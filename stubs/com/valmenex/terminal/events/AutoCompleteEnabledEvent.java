package com.valmenex.terminal.events;

/**
 * Replacement for the terminal library (see SessionHandle): autocomplete was turned on for new
 * sessions.
 */
public class AutoCompleteEnabledEvent {
}
