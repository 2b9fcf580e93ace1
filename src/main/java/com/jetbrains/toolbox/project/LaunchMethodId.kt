/*
 * Wraps a launch method's string id, which is serialized as a bare string.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class LaunchMethodId(val id: String)
