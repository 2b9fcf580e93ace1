package com.jetbrains.toolbox.tools.model

import okio.Path

/**
 * The tool's command-line command relative to its installation directory: its CLI command, or its
 * launch command where it has none.
 */
val InstalledTool.cliCommand: Path?
    get() = cliCommandDefault ?: launchCommandDefault
