package fr.welmevio.solemwf;

/**
 * Wrapper for android.util.Log, silenced by the LOG constant.
 */
public class Log {

        /**
         * While false, every call does nothing; because it is a compile-time constant, the logging
         * calls are compiled out.
         */
        static final boolean LOG = false;

        public static void i(String tag, String string) {
            if (LOG) android.util.Log.i(tag, string);
        }

        public static void e(String tag, String string) {
            if (LOG) android.util.Log.e(tag, string);
        }

        public static void d(String tag, String string) {
            if (LOG) android.util.Log.d(tag, string);
        }

        public static void v(String tag, String string) {
            if (LOG) android.util.Log.v(tag, string);
        }

        public static void w(String tag, String string) {
            if (LOG) android.util.Log.w(tag, string);
        }
}
