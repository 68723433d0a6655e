/*
 * Maps a Locale to a short month-and-day date pattern that has no year field, for rendering
 * compact dates. A static table is filled once when the class initializes, and getPattern does an
 * exact lookup in it. There is no fallback from a language-and-country locale to its language
 * alone. A locale that is not in the table makes the lookup throw rather than return a default.
 */
package com.fenvetro.tos.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ShortestDateFormat {

    /**
     * Keys are compared with Locale.equals, so a match needs the same language, country and
     * variant. No shown code writes to this map after the static block below.
     */
    private static final Map<Locale, String> patterns = new HashMap<>();

    static {
        // Language-only and language-and-country keys are both stored because lookup is exact. For
        // example, Locale.US is found at its own entry, but an English locale for a country not
        // listed here, such as en_PH, is not found and throws.
        patterns.put(Locale.ENGLISH, "M/d");
        patterns.put(Locale.FRENCH, "dd/MM");
        patterns.put(Locale.GERMAN, "dd.MM");
        patterns.put(Locale.ITALIAN, "dd/MM");
        patterns.put(Locale.JAPANESE, "MM/dd");
        patterns.put(Locale.KOREAN, "M. d");
        // Locale.CHINESE is the bare "zh" key. The simplified and traditional constants below
        // carry a country, so each needs its own entry.
        patterns.put(Locale.CHINESE, "M-d");
        patterns.put(Locale.SIMPLIFIED_CHINESE, "M-d");
        patterns.put(Locale.TRADITIONAL_CHINESE, "M/d");
        patterns.put(Locale.FRANCE, "dd/MM");
        patterns.put(Locale.GERMANY, "dd.MM");
        patterns.put(Locale.ITALY, "dd/MM");
        patterns.put(Locale.JAPAN, "MM/dd");
        patterns.put(Locale.KOREA, "M. d");
        patterns.put(Locale.UK, "dd/MM");
        patterns.put(Locale.US, "M/d");
        // Locale.CANADA is English-Canada and gets "dd/MM", while Locale.CANADA_FRENCH on the next
        // line gets a different pattern, "MM-dd".
        patterns.put(Locale.CANADA, "dd/MM");
        patterns.put(Locale.CANADA_FRENCH, "MM-dd");
        // Locales built with new Locale(...) equal the constants and the forLanguageTag results
        // for the same language and country. For example, Locale.forLanguageTag("be-BY") finds the
        // "d.M" entry below.
        patterns.put(new Locale("be"), "d.M");
        patterns.put(new Locale("be", "BY"), "d.M");
        patterns.put(new Locale("bg"), "M-d");
        patterns.put(new Locale("bg", "BG"), "M-d");
        patterns.put(new Locale("ca"), "dd/MM");
        patterns.put(new Locale("ca", "ES"), "dd/MM");
        patterns.put(new Locale("cs"), "d.M");
        patterns.put(new Locale("cs", "CZ"), "d.M");
        patterns.put(new Locale("da"), "MM-dd");
        patterns.put(new Locale("da", "DK"), "MM-dd");
        patterns.put(new Locale("de", "AT"), "dd.MM");
        patterns.put(new Locale("de", "LU"), "dd.MM");
        patterns.put(new Locale("de", "CH"), "dd.MM");
        patterns.put(new Locale("el"), "d/M");
        patterns.put(new Locale("el", "GR"), "d/M");
        patterns.put(new Locale("en", "IE"), "dd/MM");
        patterns.put(new Locale("es"), "d/MM");
        patterns.put(new Locale("es", "ES"), "d/MM");
        patterns.put(new Locale("et"), "d.MM");
        patterns.put(new Locale("et", "EE"), "d.MM");
        patterns.put(new Locale("fi"), "d.M");
        patterns.put(new Locale("fi", "FI"), "d.M");
        patterns.put(new Locale("fr", "BE"), "d/MM");
        patterns.put(new Locale("fr", "LU"), "dd/MM");
        patterns.put(new Locale("fr", "CH"), "dd.MM");
        patterns.put(new Locale("hr"), "MM.dd");
        patterns.put(new Locale("hr", "HR"), "MM.dd");
        patterns.put(new Locale("hu"), "MM.dd");
        patterns.put(new Locale("hu", "HU"), "MM.dd");
        patterns.put(new Locale("is"), "d.M");
        patterns.put(new Locale("is", "IS"), "d.M");
        patterns.put(new Locale("it", "CH"), "dd.MM");
        patterns.put(new Locale("lt"), "M.d");
        patterns.put(new Locale("lt", "LT"), "M.d");
        patterns.put(new Locale("lv"), "d.M");
        patterns.put(new Locale("lv", "LV"), "d.M");
        patterns.put(new Locale("mk"), "d.M");
        patterns.put(new Locale("mk", "MK"), "d.M");
        patterns.put(new Locale("nl"), "d-M");
        patterns.put(new Locale("nl", "BE"), "d/MM");
        patterns.put(new Locale("nl", "NL"), "d-M");
        patterns.put(new Locale("no"), "dd.MM");
        patterns.put(new Locale("no", "NO"), "dd.MM");
        // The third argument is a variant, so this entry matches only a locale that carries that
        // variant. A plain no_NO locale uses the entry above it.
        patterns.put(new Locale("no", "NO", "NY"), "dd.MM");
        // A language entry and its country entry can differ. For example, a bare "pl" locale
        // yields "MM-dd", while pl_PL yields "dd.MM", so the result depends on whether the
        // caller's locale has a country.
        patterns.put(new Locale("pl"), "MM-dd");
        patterns.put(new Locale("pl", "PL"), "dd.MM");
        patterns.put(new Locale("pt"), "dd-MM");
        patterns.put(new Locale("pt", "PT"), "dd-MM");
        patterns.put(new Locale("ro"), "dd.MM");
        patterns.put(new Locale("ro", "RO"), "dd.MM");
        patterns.put(new Locale("ru"), "dd.MM");
        patterns.put(new Locale("ru", "RU"), "dd.MM");
        patterns.put(new Locale("sk"), "d.M");
        patterns.put(new Locale("sk", "SK"), "d.M");
        patterns.put(new Locale("sl"), "d.M");
        patterns.put(new Locale("sl", "SI"), "d.M");
        patterns.put(new Locale("sq"), "MM-dd");
        patterns.put(new Locale("sq", "AL"), "MM-dd");
        patterns.put(new Locale("sr"), "d.M.");
        patterns.put(new Locale("sr", "CS"), "d.M.");
        patterns.put(new Locale("sr", "BA"), "d.M.");
        patterns.put(new Locale("sv"), "MM-dd");
        patterns.put(new Locale("sv", "SE"), "MM-dd");
        patterns.put(new Locale("tr"), "dd.MM");
        patterns.put(new Locale("tr", "TR"), "dd.MM");
        patterns.put(new Locale("uk"), "d/M");
        patterns.put(new Locale("uk", "UA"), "d/M");
        patterns.put(new Locale("en", "AU"), "d/MM");
        patterns.put(new Locale("en", "NZ"), "d/MM");
        patterns.put(new Locale("en", "ZA"), "MM/dd");
        patterns.put(new Locale("es", "AR"), "dd/MM");
        patterns.put(new Locale("es", "BO"), "dd-MM");
        patterns.put(new Locale("es", "VE"), "dd/MM");
        patterns.put(new Locale("es", "GT"), "d/MM");
        patterns.put(new Locale("es", "HN"), "MM-dd");
        patterns.put(new Locale("es", "DO"), "MM/dd");
        patterns.put(new Locale("es", "CO"), "d/MM");
        patterns.put(new Locale("es", "CR"), "dd/MM");
        patterns.put(new Locale("es", "MX"), "d/MM");
        patterns.put(new Locale("es", "NI"), "MM-dd");
        patterns.put(new Locale("es", "PA"), "MM/dd");
        patterns.put(new Locale("es", "PY"), "dd/MM");
        patterns.put(new Locale("es", "PE"), "dd/MM");
        patterns.put(new Locale("es", "PR"), "MM-dd");
        patterns.put(new Locale("es", "SV"), "MM-dd");
        patterns.put(new Locale("es", "UY"), "dd/MM");
        patterns.put(new Locale("es", "CL"), "dd-MM");
        patterns.put(new Locale("es", "EC"), "dd/MM");
        patterns.put(new Locale("pt", "BR"), "dd/MM");
        patterns.put(new Locale("en", "IN"), "d/M");
        patterns.put(new Locale("hi", "IN"), "d/M");
        patterns.put(new Locale("th"), "d/M");
        patterns.put(new Locale("th", "TH"), "d/M");
        // This key has a variant, so it matches only a locale built with the same three arguments.
        // Plain th_TH uses the previous entry.
        patterns.put(new Locale("th", "TH", "TH"), "d/M");
        patterns.put(new Locale("vi", ""), "dd/MM");
        patterns.put(new Locale("vi", "VN"), "dd/MM");
        patterns.put(new Locale("zh", "HK"), "M'?'d'?'");
        patterns.put(new Locale("en", "SG"), "d/M");
        // These Arabic and Hebrew entries all map to the same "dd/MM" pattern. Each country still
        // needs its own key because there is no fallback to the language entry.
        patterns.put(new Locale("ar", "", ""), "dd/MM");
        patterns.put(new Locale("ar", "DZ", ""), "dd/MM");
        patterns.put(new Locale("ar", "BH", ""), "dd/MM");
        patterns.put(new Locale("ar", "EG", ""), "dd/MM");
        patterns.put(new Locale("ar", "JO", ""), "dd/MM");
        patterns.put(new Locale("ar", "IQ", ""), "dd/MM");
        patterns.put(new Locale("ar", "YE", ""), "dd/MM");
        patterns.put(new Locale("ar", "QA", ""), "dd/MM");
        patterns.put(new Locale("ar", "KW", ""), "dd/MM");
        patterns.put(new Locale("ar", "LB", ""), "dd/MM");
        patterns.put(new Locale("ar", "LY", ""), "dd/MM");
        patterns.put(new Locale("ar", "MA", ""), "dd/MM");
        patterns.put(new Locale("ar", "AE", ""), "dd/MM");
        patterns.put(new Locale("ar", "OM", ""), "dd/MM");
        patterns.put(new Locale("ar", "SA", ""), "dd/MM");
        patterns.put(new Locale("ar", "SY", ""), "dd/MM");
        patterns.put(new Locale("ar", "SD", ""), "dd/MM");
        patterns.put(new Locale("ar", "TN", ""), "dd/MM");
        patterns.put(new Locale("iw", "", ""), "dd/MM");
        patterns.put(new Locale("iw", "IL", ""), "dd/MM");
    }

    /**
     * Returns the stored pattern text unchanged for an exact key match. For example,
     * Locale.GERMANY returns "dd.MM", which a formatter would render as "05.03" for 5 March. A
     * null locale finds nothing in the HashMap and takes the throw path, with "null" in the
     * message.
     */
    public static String getPattern(Locale locale) throws PatternNotFoundException {
        String pattern = patterns.get(locale);
        if (pattern == null) {
            throw new PatternNotFoundException("Pattern not found for locale: " + locale);
        }
        return pattern;
    }

    /**
     * Private so the class is used only through its static lookup.
     */
    private ShortestDateFormat() {
        // do nothing
    }

}
