/*
 * Holds one image key per JetBrains asset, each built by imageKey from this object's class and a
 * distinct lowercase name.
 */
package com.jetbrains.toolbox.platform.images.internal

import com.jetbrains.toolbox.platform.image.imageKey

/** Centralized image keys for JetBrains-specific assets. */
internal object JetBrainsImageKeys {
  /**
   * A key added here must also be added to allKeys, which lists them by hand.
   */
  val AiAssistant      = imageKey(JetBrainsImageKeys::class, "ai-assistant")
  val Air              = imageKey(JetBrainsImageKeys::class, "air")
  val Cwm              = imageKey(JetBrainsImageKeys::class, "cwm")
  val JetBrains        = imageKey(JetBrainsImageKeys::class, "jetbrains")
  val TeamCity         = imageKey(JetBrainsImageKeys::class, "teamcity")
  val Toolbox          = imageKey(JetBrainsImageKeys::class, "toolbox")
}
