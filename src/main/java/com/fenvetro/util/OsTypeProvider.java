/*
 * Maps an operating system name to an OsType by checking whether it contains a constant's
 * lowercased name, falling back to UNKNOWN.
 */
package com.fenvetro.util;

public class OsTypeProvider {

    public static final OsTypeProvider INSTANCE = new OsTypeProvider();

    public OsType getCurrentOsType() {
        String os = System.getProperty("os.name").toLowerCase();
        return getOsType(os);
    }

    public static OsType getOsType(String osName) {
        for (OsType type : OsType.values()) {
            // The input must already be lowercased: "Mac OS X" as given contains no "mac" and
            // yields UNKNOWN.
            if (osName.contains(type.toString().toLowerCase())) {
                return type;
            }
        }
        return OsType.UNKNOWN;
    }
}
