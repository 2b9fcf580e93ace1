package com.jetbrains.toolbox.platform.plugins

import org.tinylog.kotlin.Logger

/**
 * Resolves the appropriate [PluginLoader] for a given request or already-loaded plugin from an
 * ordered list of loaders; the first loader in that order whose [PluginLoader.supports] returns
 * `true` wins.
 *
 * Overlap policy: when more than one loader claims a request/plugin, the lookup logs a warning that
 * lists every matching candidate and still uses the first by declared order.
 */
public class PluginLoaders(
    /**
     * Loaders in priority order; the first loader in the order whose `supports(...)` returns
     * `true` wins.
     */
    private val ordered: List<PluginLoader>,
) {
    /** Return the first loader that supports [request], or null when none does. */
    public fun loaderFor(request: PluginLoadRequest): PluginLoader? {
        val what = "request $request"
        // Every loader's supports() runs, even after a match, so that all overlapping loaders can
        // be listed in the warning.
        val matches = ordered.filter { it.supports(request) }
        if (matches.size > 1) {
            Logger.warn { "Multiple plugin loaders match $what: ${matches.map { it::class.simpleName }}; using the first by declared order" }
        }
        // Null when no loader matches, including when the ordered list is empty. Overlaps still
        // resolve to the earliest loader.
        return matches.firstOrNull()
    }

    /** Return the first loader that supports [plugin], or null when none does. */
    public fun loaderFor(plugin: InstalledPlugin): PluginLoader? {
        val what = "plugin ${plugin.readable}"
        // Same full scan as for requests, using the overload that decides unload support.
        val matches = ordered.filter { it.supports(plugin) }
        if (matches.size > 1) {
            Logger.warn { "Multiple plugin loaders match $what: ${matches.map { it::class.simpleName }}; using the first by declared order" }
        }
        return matches.firstOrNull()
    }
}
