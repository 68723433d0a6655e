package com.fenvetro.tos.localizer;

import com.fenvetro.util.SingletonLanguageController;

import java.util.ResourceBundle;

public class LocalizerHook {

	private LocalizerHook() {}

	/**
	 * Looks up a key of the form "bundle.entry" in the named resource bundle
	 * for the current language, falling back to {@code alt} on any failure.
	 */
	static public String getString_u(String key, String alt) {
		try {
			// A key without a dot, a null key, or a missing bundle or entry all throw and return
			// alt.
			return ResourceBundle.getBundle(key.substring(0, key.indexOf('.')),
				SingletonLanguageController.getLanguage())
				.getString(key.substring(key.indexOf('.') + 1));
		} catch (Exception e) {
			return alt;
		}
	}

}
