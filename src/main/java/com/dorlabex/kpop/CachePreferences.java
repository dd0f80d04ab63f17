package com.dorlabex.kpop;

/**
 * The offline-copy settings: caching is allowed and enabled, downloads start only when asked.
 */
final class CachePreferences {

    static boolean isAllowed() {
        return true;
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownload() {
        // Fixed to false, so a copy downloads only on request.
        return false;
    }
}
