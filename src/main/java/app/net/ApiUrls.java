package app.net;

/**
 * Addresses of the course API.
 */
public class ApiUrls {

    /**
     * The setting for the API's address: the system property "panda.api", by default the local
     * stand-in server (stubs/courseapi). Ends with "/".
     */
    public static final String BASE = System.getProperty("panda.api", "http://127.0.0.1:8086/");

    /** Issues a token for the param "deviceCode". */
    public static final String DEVICE_TOKEN = BASE + "api/device/token";
    /** Levels with their courses and the caller's progress. */
    public static final String LEVELS = BASE + "api/course/levels";
    /** Level summaries and the current course. */
    public static final String COURSE_DETAIL = BASE + "api/course/detail";
    /** Stores "step" and "score" of "lessonId". */
    public static final String UPDATE_STEP = BASE + "api/course/step";
    /** Groups of expansion practices. */
    public static final String PRACTICE_LIST = BASE + "api/practice/list";
}
