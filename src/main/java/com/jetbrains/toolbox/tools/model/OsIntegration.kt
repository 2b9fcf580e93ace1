package com.jetbrains.toolbox.tools.model

/**
 * Marks handlers and configurators that integrate a tool with the operating system (desktop files,
 * shortcuts, registration, app renaming, ...). They are skipped for tools the user does not see.
 */
interface OsIntegration
