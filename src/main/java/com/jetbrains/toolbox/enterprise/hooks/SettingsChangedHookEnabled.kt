/*
 * A feature toggle singleton that adds no members of its own.
 */
package com.jetbrains.toolbox.enterprise.hooks

import com.jetbrains.toolbox.settings.FeatureToggle

object SettingsChangedHookEnabled : FeatureToggle
