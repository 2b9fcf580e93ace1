/*
 * Serializable pair of a list of string keys and an arbitrary JSON value.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SettingEntry(  val path: List<String>,  val content: JsonElement)
