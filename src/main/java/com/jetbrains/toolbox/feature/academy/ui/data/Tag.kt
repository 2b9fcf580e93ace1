/*
 * Declares a sealed tag type whose every implementation exposes a string value.
 */
package com.jetbrains.toolbox.feature.academy.ui.data

internal sealed interface Tag {
  val value: String
}
