/*
 * Checked exception that carries only a message.
 */
package com.fenvetro.tos.util;

public class PatternNotFoundException extends Exception {
    private static final long serialVersionUID = 7024503507508127243L;

    public PatternNotFoundException(String message) {
        super(message);
    }
}
