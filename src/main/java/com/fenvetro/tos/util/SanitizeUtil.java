package com.fenvetro.tos.util;

import com.fenvetro.util.OsType;
import com.fenvetro.util.OsTypeProvider;
import com.veracode.annotation.FilePathCleanser;
import com.veracode.annotation.XSSCleanser;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Util for Sanitizing user provided strings.
 */
public class SanitizeUtil {
    private static final String REMOVE_ALL_SPEC_CHARS_PATTERN_START = "[^\\p{Alpha}\\p{Digit} ";
    private static final String REMOVE_ALL_SPEC_CHARS_PATTERN_END = "]+";
    private static final Pattern REMOVE_ALL_SPECIAL_CHARS_PATTERN =
        Pattern.compile("[^\\p{Alpha}\\p{Digit} ]+");

    private static final Pattern REMOVE_ONLY_HARMFUL_CHARS_PATTERN =
        Pattern.compile("[^\\p{Alpha}\\p{Digit} " +
            "\\,\\.\\=\\<\\>\\?\\!\\-\\+\\$\\~\\&\\#\\@\\_\\%\\:\\(\\)\\[\\]\\{\\}\\n\\t]+");

    private static final Pattern REMOVE_ONLY_HARMFUL_LOG_CHARS_PATTERN =
        Pattern.compile("[^\\p{Alpha}\\p{Digit} " +
            "\\`\\,\\.\\=\\<\\>\\?\\!\\-\\+\\$\\~\\&\\#\\@\\_\\%\\:\\(\\)\\[\\]\\{\\}\\|\\*\\/\\^\\'\\\"]+");

    private static final Pattern FORBIDDEN_TAGS = Pattern.compile("<(/?)(script|object|embed).*?>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static final String DEFAULT_ALLOWED_SYMBOLS = "-?.!,_";
    // Parameters allowed in thread dump
    public static final Set<String> THREAD_DUMP_ALLOWED_PARAMS = new HashSet<>(Arrays.asList(
        "user_id",
        "address",
        "build_number",
        "java_vendor",
        "java_version",
        "os_name",
        "os_arch",
        "os_vendor"
    ));

    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("\\w+(\\.\\w+)?");

    private static final Pattern JAR_FILE_NAME_PATTERN = Pattern.compile("[\\w\\-\\.]+\\.jar");

    private static final String[] INVALID_RESOURCE_BASENAMES = {
        "aux", "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8",
        "com9", "con", "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7",
        "lpt8", "lpt9", "nul", "prn"
    };

    //List of forbidden/reserved Symbols in MacOS
    private static final String[] BLACK_LIST_MACOS = {">", "<", "|", "*", "?", "\"", ":"};

    //List of forbidden/reserved Symbols in Windows
    private static final String[] BLACK_LIST_WINDOWS = {">", "<", "|", "/", "*", "?", "\"", ":"};

    //List of forbidden/reserved Symbols in Linux
    private static final String[] BLACK_LIST_LINUX = {">", "<", "|", "*", "?", "\"", ":", "\u0000"};

    /**
     * Sanitize the string by only removing the harmful characters.
     * If you have to pass the sanitized string further, use this method.
     * Otherwise, <i>use {@link #sanitize(String, char...) stronger sanitize}</i>
     * @param value value to sanitize
     * @return sanitized value
     */
    public static String sanitizeLight(String value) {
        if (value == null)
            return null;
        return REMOVE_ONLY_HARMFUL_CHARS_PATTERN
                .matcher(value).replaceAll("");
    }

    /**
     * Sanitize the string by only removing the harmful characters.
     * Maybe used before logging.
     * @param value value to sanitize
     * @return sanitized value
     */
    public static String sanitizeLog(String value) {
        if (value == null)
            return null;
        // Avoid allocation for printable ASCII strings.
        if (value.chars().anyMatch(i -> (i < 32) || (i > 126)))
            return REMOVE_ONLY_HARMFUL_LOG_CHARS_PATTERN
                    .matcher(value).replaceAll("");
        else
            return value;
    }

    /**
     * Sanitize the string by removing all characters except alphabetical, numeric symbols and provided symbols.
     * @param value value to sanitize
     * @param symbols symbols to be excluded from sanitizing
     * @return sanitized value
     */
    @XSSCleanser
    public static String sanitize(String value, char... symbols) {
        if (value == null) {
            return null;
        }
        if (symbols.length == 0)
            return REMOVE_ALL_SPECIAL_CHARS_PATTERN
                .matcher(value).replaceAll("");
        else {
            StringBuilder sb = new StringBuilder(REMOVE_ALL_SPEC_CHARS_PATTERN_START);
            for (char symbol : symbols) {
                sb.append('\\').append(symbol);
            }
            sb.append(REMOVE_ALL_SPEC_CHARS_PATTERN_END);
            return value.replaceAll(sb.toString(), "");
        }
    }

    /**
     * Only remove <script>, <object> and <embed> tags while keep all others.
     * Defends against code injection, but allows for HTML with limited functionality.
     * @param value value to sanitize
     * @return sanitized value
     */
    @XSSCleanser
    public static String sanitizeHtml(String value) {
        if (value == null) {
            return null;
        }
        return FORBIDDEN_TAGS.matcher(value).replaceAll("");
    }

    @FilePathCleanser
    public static String ensureSafeFileName(String fileName, String... permittedExtensions) {
        if (StringUtils.isBlank(fileName))
            throw new IllegalArgumentException("Please input a valid file name");
        if (!FILE_NAME_PATTERN.matcher(fileName).matches()) {
            throw new IllegalArgumentException("User may not access this file - " +
                    "Invalid characters found in the filename");
        }
        if (!isValidExtension(fileName, permittedExtensions))
            throw new IllegalArgumentException("Invalid File - Please input a file with valid extension");
        return fileName;
    }

    @FilePathCleanser
    public static void ensureSafeJarFile(String jarFileName) {
        if (StringUtils.isBlank(jarFileName))
            throw new IllegalArgumentException("Please input a valid file name");
        if (!JAR_FILE_NAME_PATTERN.matcher(jarFileName).matches()) {
            throw new IllegalArgumentException("User may not access this file, invalid characters found in the filename - " + jarFileName);
        }
    }

    private static boolean isValidExtension(String fileName, String... permittedExtensions) {
        if (permittedExtensions == null || permittedExtensions.length == 0)
            return true;

        String inputExt = FilenameUtils.getExtension(fileName);
        for (String validExt : permittedExtensions) {
            if (inputExt.equalsIgnoreCase(validExt)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isValidExtension(Path filePath, String[] permittedExtensions) {
        if (permittedExtensions == null || permittedExtensions.length == 0)
            return true;

        String inputExt = FilenameUtils.getExtension(filePath.getFileName().toString());
        for (String validExt : permittedExtensions) {
            if (inputExt.equalsIgnoreCase(validExt))
                return true;
        }
        return false;
    }

    @FilePathCleanser
    public static Path ensureSafeFilePath(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            throw new IllegalArgumentException("Invalid path - " + filePath + ", Please input a file with valid path");
        } else if (!isCleanFilePath(filePath)) {
            throw new IllegalArgumentException("Invalid file path - " + filePath + ", blacklist characters found");
        } else if (isReservedFilename(filePath)) {
            throw new IllegalArgumentException("Invalid file path - " + filePath + " is reserved, please input a valid filename");
        }
        return Paths.get(filePath).normalize();
    }

    @FilePathCleanser
    public static Path ensureSafeFilePath(String filePath, String[] permittedExtensions) {
        Path normalizedPath = ensureSafeFilePath(filePath);
        if (!isValidExtension(normalizedPath, permittedExtensions))
            throw new IllegalArgumentException("Please input a file path with a valid file extension - " + normalizedPath);
        return normalizedPath;
    }

    @FilePathCleanser
    public static Path ensureSafeFilePath(String filePath, String parentDirectory) {
        Path normalizedPath = ensureSafeFilePath(filePath);
        if (null != parentDirectory && !parentDirectory.isEmpty()) {
            Path parent = Paths.get(parentDirectory);
            if (!parent.equals(normalizedPath.getParent())) {
                throw new IllegalArgumentException(
                        "User may not access this path - " + filePath + ", file not in given parent path - " +
                                parentDirectory);
            }
            return normalizedPath;
        } else {
            throw new IllegalArgumentException("Please provide valid input parent directory");
        }
    }

    @FilePathCleanser
    public static Path ensureSafeFilePath(String filePath, String parentDirectory, String[] permittedExtensions) {
        Path normalizedPath = ensureSafeFilePath(filePath, parentDirectory);
        ensureSafeFilePath(filePath, permittedExtensions);
        return normalizedPath;
    }

    /**
     * Check whether the filepath contains forbidden
     * characters for the current OS/FS or do not.
     *
     * @param path path to check
     * @return true - there are no dangerous characters,
     *         or false - dangerous characters found.
     * @throws IllegalArgumentException in case of getting platform, which
     * is not supported directly.
     */
    public static boolean isCleanFilePath(String path) {
        if (path == null)
            throw new IllegalArgumentException("Please input a path");
        OsType osType = OsTypeProvider.INSTANCE.getCurrentOsType();
        if (osType == OsType.MAC)
            return checkInvalidCharactersMacOS(path);
        else if (osType == OsType.WINDOWS)
            return checkInvalidCharactersWindows(path);
        else if (osType == OsType.LINUX)
            return checkInvalidCharactersLinux(path);
        else
            throw new IllegalArgumentException("Unknown OS Type");
    }

    private static boolean checkInvalidCharactersWindows(String path) {
        //Mitigation for C:\ - the form of the absolute path of file in Windows
        String checkedPath = path.length() >= 3 && path.charAt(1) == ':' ? path.substring(3) : path;
        String dirtyPath = checkedPath;
        for (String item : BLACK_LIST_WINDOWS)
            dirtyPath = Pattern.compile(item, Pattern.LITERAL)
                    .matcher(dirtyPath)
                    .replaceAll(Matcher.quoteReplacement(""));
        if (!dirtyPath.equals(checkedPath)) //We found at least one invalid character
            return false;
        return true;
    }

    private static boolean checkInvalidCharactersMacOS(String path) {
        String dirtyPath = path;
        for (String item : BLACK_LIST_MACOS)
            dirtyPath = Pattern.compile(item, Pattern.LITERAL)
                    .matcher(dirtyPath)
                    .replaceAll(Matcher.quoteReplacement(""));
        if (!dirtyPath.equals(path)) //We found at least one invalid character
            return false;
        return true;
    }

    private static boolean checkInvalidCharactersLinux(String path) {
        String dirtyPath = path;
        for (String item : BLACK_LIST_LINUX)
            dirtyPath = Pattern.compile(item, Pattern.LITERAL)
                    .matcher(dirtyPath)
                    .replaceAll(Matcher.quoteReplacement(""));
        if (!dirtyPath.equals(path)) //We found at least one invalid character
            return false;
        return true;
    }

    private static boolean isReservedFilename(String path) {
        if (OsTypeProvider.INSTANCE.getCurrentOsType() != OsType.WINDOWS)
            return false;
        int dot = path.lastIndexOf('.');
        int slash = path.indexOf('\\') == -1 ? 0 :
                path.lastIndexOf('\\') + 1;
        // Base name lies between the last backslash and the extension dot, if any.
        String basename = dot < slash ? path.substring(slash)
                : path.substring(slash, dot);
        Arrays.sort(INVALID_RESOURCE_BASENAMES);
        return Arrays.binarySearch(INVALID_RESOURCE_BASENAMES,
                basename.toLowerCase()) >= 0;
    }

    private SanitizeUtil() {
    }
}
