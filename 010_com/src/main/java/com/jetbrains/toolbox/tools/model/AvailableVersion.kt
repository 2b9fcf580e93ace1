/*
 * Serializable value describing one offered version: its name, quality, major version, and an
 * optional icon and what's-new entry.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every key; icon and whatsNew may be null.
 */
@Serializable
data class AvailableVersion(
  val name: String,
  val quality: ApplicationQuality,
  val majorVersion: ApplicationMajorVersion,
  val icon: ImageData?,
  val whatsNew: WhatsNew?,
) {
  object Factory
}
