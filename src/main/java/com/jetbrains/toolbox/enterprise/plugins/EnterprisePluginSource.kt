/*
 * Wraps a plugin source string as a serializable inline value.
 */
package com.jetbrains.toolbox.enterprise.plugins

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class EnterprisePluginSource(val value: String) {
}
