package app.suppress;

import checks.Checks;

/**
 * Adds suppressed exceptions natively when the Android runtime allows it.
 */
public abstract class ThrowableSuppressor extends platform.PlatformSupport {

    /**
     * Holder idiom: the reflective lookup runs once, when sdkInt is first read.
     */
    private static final class SdkVersionHolder {
        public static final SdkVersionHolder INSTANCE = new SdkVersionHolder();

        /**
         * May be null if not running on an Android OS
         */
        public static final Integer sdkInt;

        /**
         * Attempts to find out the current version on Android runtime.
         * It relies on the constant SDK_INT exposed from android.os.Build.VERSION
         */
        static {
            Integer sdk;

            try {
                Object versionField = Class.forName("android.os.Build$VERSION")
                        .getField("SDK_INT").get(null);
                sdk = versionField instanceof Integer ? (Integer) versionField : null;
            } catch (Throwable e) {
                sdk = null;
            }

            // A missing field, a non-Integer value and a non-positive value all end up as null.
            sdkInt = (sdk != null && sdk > 0) ? sdk : null;
        }

    }

    /**
     * An unknown SDK (null, for example when not on Android) counts as new enough.
     */
    private final boolean isSdkAtLeast(final int sdkTarget) {
        return SdkVersionHolder.sdkInt == null || SdkVersionHolder.sdkInt >= sdkTarget;
    }

    @Override
    public void addSuppressed(final Throwable cause, final Throwable exception) {
        Checks.checkNotNull(cause, "cause");
        Checks.checkNotNull(exception, "exception");

        // Throwable.addSuppressed exists on Android from API 19. Older runtimes use the superclass
        // path.
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }
}
