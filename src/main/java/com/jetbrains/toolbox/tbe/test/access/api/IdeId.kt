/*
 * Wraps an identifier string; kotlinx.serialization encodes it as the bare string.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class IdeId(val id: String)
