/*
 * Severities listed from most to least severe, each with a short printed label.
 */
package com.jetbrains.app.daemon.logger

enum class Level(internal val key: String) {
    ERROR("ERR"),
    WARN("WRN"),
    INFO("INF"),
    DEBUG("DBG"),
    TRACE("TRC"),
}
