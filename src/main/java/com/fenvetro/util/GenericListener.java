package com.fenvetro.util;

/**
 * Receives events of type T, for example MiscUtilities.extraAction for uncaught exceptions.
 */
public interface GenericListener<T> {
    void onEvent(T event);
}
