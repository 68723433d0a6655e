/*
 * Keeps one process-wide Locale read from the "ui.dialogs.locale" system property, defaulting to
 * "en-US". getLanguage builds it lazily with double-checked locking on a volatile field, while
 * setLanguage writes the property and then rereads it under the same lock.
 */
package com.fenvetro.util;

import java.util.Locale;

import org.jetbrains.annotations.NonNls;

/**
 * Singleton holder for the locale declared in system properties.
 */
public class SingletonLanguageController {
	
	private static final Object LOCK = new Object();

	/**
	 * Current locale, lazily read from the system property.
	 */
	
	private static volatile Locale language;
	
	@NonNls
	private static final String LANGUAGE_PROP = "ui.dialogs.locale";
	
    @NonNls
	private static final String DEFAULT_LOCALE_TAG = "en-US";
	
	private SingletonLanguageController() {}

	public static Locale getLanguage() {
		if (language == null) {
			synchronized (LOCK) {
				// A thread that waited on the lock rechecks here, so it won't rebuild a locale
				// that another thread just set.
				if (language == null) {
					language = Locale.forLanguageTag(System.getProperty(LANGUAGE_PROP, DEFAULT_LOCALE_TAG));
				}
			}
		}
		return language;
	}
	
	public static void updateLocale() {
		synchronized (LOCK) {
			language = Locale.forLanguageTag(System.getProperty(LANGUAGE_PROP, DEFAULT_LOCALE_TAG));
		}
	}
	
	public static void setLanguage(String localeTag) {
		synchronized (LOCK) {
			System.setProperty(LANGUAGE_PROP, localeTag);
			// updateLocale takes LOCK again, which does not block because Java monitors are
			// reentrant.
			updateLocale();
		}
	}

}
