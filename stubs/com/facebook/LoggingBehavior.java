// Stand-in for the Facebook Android SDK 4.x: com.facebook.LoggingBehavior.
package com.facebook;

public enum LoggingBehavior {
    DEVELOPER_ERRORS,
    APP_EVENTS,
    CACHE,
    GRAPH_API_DEBUG_INFO,
    GRAPH_API_DEBUG_WARNING
}
