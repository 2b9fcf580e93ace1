/*
 * Names the origin of license info, such as "feed", as a wrapped string.
 */
package com.jetbrains.toolbox.licensing

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class LicenseSource(
  private val value: String,
)
