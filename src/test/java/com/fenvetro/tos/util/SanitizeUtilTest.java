package com.fenvetro.tos.util;

import com.fenvetro.util.OsType;
import com.fenvetro.util.OsTypeProvider;
import org.junit.jupiter.api.Test;

import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class SanitizeUtilTest {

    private static void refused(String message, Runnable call) {
        assertTrue(assertThrows(IllegalArgumentException.class, call::run).getMessage().contains(message));
    }

    @Test
    void sanitizeStrings() {
        assertEquals("abc d", SanitizeUtil.sanitize("a<b>;c d!"));
        assertEquals("a-bc d!", SanitizeUtil.sanitize("a-b?c d!", '-', '!'));
        assertNull(SanitizeUtil.sanitize(null));
        assertEquals("abc<d>\n", SanitizeUtil.sanitizeLight("a;b'c<d>\n"));
        String printable = "user 'x' | *";
        assertSame(printable, SanitizeUtil.sanitizeLog(printable));
        assertEquals("a'b", SanitizeUtil.sanitizeLog("a\n'b\u00e9"));
        assertEquals("<b>x</b>alert(1)", SanitizeUtil.sanitizeHtml("<b>x</b><script src=a>alert(1)</script>"));
        assertEquals("<b>x</b>alert(1)", SanitizeUtil.sanitizeHtml("<b>x</b><SCRIPT\nsrc=a>alert(1)</Script>"));
    }

    @Test
    void safeFileAndJarNames() {
        assertEquals("report.txt", SanitizeUtil.ensureSafeFileName("report.txt", "csv", "TXT"));
        assertEquals("report", SanitizeUtil.ensureSafeFileName("report"));
        refused("valid file name", () -> SanitizeUtil.ensureSafeFileName(" "));
        refused("Invalid characters", () -> SanitizeUtil.ensureSafeFileName("../report.txt"));
        refused("valid extension", () -> SanitizeUtil.ensureSafeFileName("report.exe", "txt"));
        SanitizeUtil.ensureSafeJarFile("lib-1.0.jar");
        refused("valid file name", () -> SanitizeUtil.ensureSafeJarFile(""));
        refused("invalid characters", () -> SanitizeUtil.ensureSafeJarFile("../lib.jar"));
        refused("invalid characters", () -> SanitizeUtil.ensureSafeJarFile(".."));
        refused("invalid characters", () -> SanitizeUtil.ensureSafeJarFile("lib.bar"));
    }

    @Test
    void safeFilePathsOnThisOs() {
        assumeTrue(OsTypeProvider.INSTANCE.getCurrentOsType() == OsType.LINUX);
        assertEquals(Paths.get("/tmp/b.txt"), SanitizeUtil.ensureSafeFilePath("/tmp/a/../b.txt"));
        refused("valid path", () -> SanitizeUtil.ensureSafeFilePath(""));
        refused("blacklist", () -> SanitizeUtil.ensureSafeFilePath("/tmp/a|b"));
        assertEquals(Paths.get("/tmp/b.txt"), SanitizeUtil.ensureSafeFilePath("/tmp/b.txt", new String[] {"txt"}));
        refused("valid file extension", () -> SanitizeUtil.ensureSafeFilePath("/tmp/b.txt", new String[] {"csv"}));
        assertEquals(Paths.get("/tmp/b.txt"), SanitizeUtil.ensureSafeFilePath("/tmp/x/../b.txt", "/tmp"));
        refused("not in given parent", () -> SanitizeUtil.ensureSafeFilePath("/etc/b.txt", "/tmp"));
        refused("valid input parent", () -> SanitizeUtil.ensureSafeFilePath("/tmp/b.txt", ""));
        refused("valid file extension", () -> SanitizeUtil.ensureSafeFilePath("/tmp/b.txt", "/tmp", new String[] {"csv"}));
        assertTrue(SanitizeUtil.isCleanFilePath("/tmp/dir/file.txt"));
        assertFalse(SanitizeUtil.isCleanFilePath("/tmp/a:b"));
        assertFalse(SanitizeUtil.isCleanFilePath("/tmp/a\u0000b"));
        refused("input a path", () -> SanitizeUtil.isCleanFilePath(null));
    }

    @Test
    void osTypeFromName() {
        assertEquals(OsType.MAC, OsTypeProvider.getOsType("mac os x"));
        assertEquals(OsType.WINDOWS, OsTypeProvider.getOsType("windows 11"));
        assertEquals(OsType.LINUX, OsTypeProvider.getOsType("linux"));
        assertEquals(OsType.UNKNOWN, OsTypeProvider.getOsType("sunos"));
    }
}
