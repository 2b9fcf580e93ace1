package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so a payload omitting either field still decodes, with no plugin
 * IDs listed.
 */
@Serializable
/**
 * This class represents the options for disabling plugins.
 * @property disabledPluginIds The list of plugin IDs that are disabled.
 * @property notDisabledPluginIds The list of plugin IDs that are not disabled.
 */
data class DisabledPluginOptionsV1(
  val disabledPluginIds: List<String> = emptyList(),
  val notDisabledPluginIds: List<String> = emptyList()
)
