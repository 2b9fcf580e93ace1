/*
 * Serializable inline wrapper that types installation identifiers distinctly from String.
 */
package com.jetbrains.toolbox.platform.tools.entities

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ToolInstallationId(val value: String)
