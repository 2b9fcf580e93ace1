package com.jetbrains.toolbox.tools.model

// Applies block to every extension of type E; if there is none, block(null) may supply a new one.
// Extensions for which block returns null are dropped.
inline fun <reified E: ToolExtension> InstalledTool.withModifiedExtension(block: (E?) -> E?) =
    if (extensions.any { it is E }) {
        copy(
            extensions = extensions.mapNotNull {
                // Each duplicate of E goes to block separately, so any of them can be kept,
                // replaced or dropped.
                if (it is E) block(it) else it
            },
        )
    } else {
        copy(extensions = extensions + listOfNotNull(block(null)))
    }

/**
 * Transforms every extension of type E; when none exists, block never runs and the result has the
 * same extensions.
 */
inline fun <reified E: ToolExtension> InstalledTool.withModifiedExtensionIfExists(block: (E) -> E) =
    if (extensions.any { it is E }) {
        copy(extensions = extensions.map {
            if (it is E) {
                block(it)
            } else it
        })
    } else copy(extensions = extensions + listOfNotNull(null))

// Like withModifiedExtension, but a missing extension is always added from block(null).
inline fun <reified E: ToolExtension> InstalledTool.withExtension(block: (E?) -> E) =
    if (extensions.any { it is E }) {
        copy(
            extensions = if (extensions.any { it is E }) {
                extensions.map {
                    if (it is E) {
                        block(it)
                    } else it
                }
            } else {
                extensions + block(null)
            },
        )
    } else {
        copy(extensions = extensions + block(null))
    }

/**
 * Drops every extension of type E, including duplicates.
 */
inline fun <reified E: ToolExtension> InstalledTool.withoutExtension() =
    copy(extensions = extensions.filter { it !is E })
