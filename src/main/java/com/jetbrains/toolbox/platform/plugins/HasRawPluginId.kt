package com.jetbrains.toolbox.platform.plugins

interface HasRawPluginId {
  val rawPluginId: String
}

/**
 * Keys must equal rawPluginId exactly, so an id that differs in case or spelling gets no alias.
 */
private val FUS_PLUGIN_ID_ALIASES: Map<String, String> = mapOf(
  "toolbox-local" to "local",
  "com.coder.toolbox" to "coder",
  "io.gitpod.flex.toolbox" to "gitpod",
  "com.redhat.devtools.toolbox" to "redhat",
)

/**
 * The plugin identifier to report in FUS.
 *
 * The FUS-facing plugin id is produced by mapping [HasRawPluginId.rawPluginId] through
 * [FUS_PLUGIN_ID_ALIASES]; ids that are not mapped are returned unchanged.
 */
val HasRawPluginId.fusId: String
  get() = FUS_PLUGIN_ID_ALIASES[rawPluginId] ?: rawPluginId
