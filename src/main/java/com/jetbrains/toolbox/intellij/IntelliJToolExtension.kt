package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Intellij's specific model class that is deserializable from vendor tool extension section.
 */
@Serializable
@SerialName("intellij")
data class IntelliJToolExtension(
    val defaultConfigDirectories: DefaultConfigDirectories?,
    val defaultXmx: String = "",
    val productCode: IntelliJProductCode? = null,
) : ToolExtension
