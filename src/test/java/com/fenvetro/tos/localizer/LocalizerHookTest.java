/*
 * Checks that LocalizerHook.getString_u returns the shipped text for a known key. A missing entry,
 * an unknown bundle, a key without a dot and a null key all yield the given alternative. Switching
 * SingletonLanguageController's language changes its locale.
 */
package com.fenvetro.tos.localizer;

import com.fenvetro.util.SingletonLanguageController;
import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

class LocalizerHookTest {

    @Test
    void shippedEntryOrAlternative() {
        assertEquals("N/A", LocalizerHook.getString_u("toscommonmiscutil.qdext.DoubleFormat.NA", "alt"));
        assertEquals("alt", LocalizerHook.getString_u("toscommonmiscutil.qdext.Missing", "alt"));
        assertEquals("alt", LocalizerHook.getString_u("nosuchbundle.entry", "alt"));
        assertEquals("alt", LocalizerHook.getString_u("nodot", "alt"));
        assertEquals("alt", LocalizerHook.getString_u(null, "alt"));
    }

    @Test
    void setLanguageChangesTheLocale() {
        // US is the starting locale.
        assertEquals(Locale.US, SingletonLanguageController.getLanguage());
        try {
            SingletonLanguageController.setLanguage("de-DE");
            assertEquals(Locale.GERMANY, SingletonLanguageController.getLanguage());
            // The same key still gives "N/A" under the German locale.
            assertEquals("N/A", LocalizerHook.getString_u("toscommonmiscutil.qdext.DoubleFormat.NA", "alt"));
        } finally {
            // The language is shared state, so it is restored even if an assertion fails.
            SingletonLanguageController.setLanguage("en-US");
        }
    }
}
