package com.fenvetro.util;

/**
 * Can be implemented by classes whose instances may contain secret data e.g. passwords.
 * For the purpose of printing, logging, UI, masked values of its properties should be used.
 */
public interface MaskableParameter {

    /**
     * Retrieves the masked set of parameters.
     *
     * @return the masked set of parameters
     */
    public String mask();
}
