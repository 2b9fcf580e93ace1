@file:JvmName("JetBrainsImageKeysKt")

package com.jetbrains.toolbox.platform.images.internal

import com.jetbrains.toolbox.platform.image.ImageKey

/** Returns all known image keys. */
internal fun JetBrainsImageKeys.allKeys(): List<ImageKey> = listOf(
  AiAssistant,
  Air,
  Cwm,
  JetBrains,
  TeamCity,
  Toolbox,
)
