// Stand-in for the TopOn ad SDK's internals (not served by any registry): the SDK's logger.
package com.anythink.core.common;

public final class Logger {
    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }
}
