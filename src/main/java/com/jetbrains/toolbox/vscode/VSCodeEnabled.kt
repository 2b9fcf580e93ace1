package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.settings.FeatureToggle

/**
 * Turns on the support of VS Code and the editors built on it.
 */
object VSCodeEnabled : FeatureToggle
