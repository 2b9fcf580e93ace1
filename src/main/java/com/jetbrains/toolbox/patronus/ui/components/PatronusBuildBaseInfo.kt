/*
 * Holds one composable lambda that draws the external link icon.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.ExternalLinkIcon

/**
 * A top-level value, so every use shares one lambda instance.
 */
private val externalLinkIconLambda: @Composable () -> Unit = {
  ExternalLinkIcon()
}
