package org.jetbrains.crystal.testing

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * True when the UI runs under UI tests: components then skip timing effects (throttling,
 * delays) so tests see every state at once.
 */
val LocalTestingEnvironment: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
