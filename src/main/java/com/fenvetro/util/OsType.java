/*
 * Operating system families; UNKNOWN is the fallback when no name matches.
 */
package com.fenvetro.util;

public enum OsType {

    WINDOWS,
    MAC,
    LINUX,
    UNKNOWN
}
