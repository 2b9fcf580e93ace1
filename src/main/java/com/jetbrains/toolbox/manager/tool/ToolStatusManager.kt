package com.jetbrains.toolbox.manager.tool

/**
 * The manager-side name of [com.jetbrains.toolbox.tools.ToolStatusManager]: the status of running
 * tools by key.
 */
typealias ToolStatusManager<K, V> = com.jetbrains.toolbox.tools.ToolStatusManager<K, V>
