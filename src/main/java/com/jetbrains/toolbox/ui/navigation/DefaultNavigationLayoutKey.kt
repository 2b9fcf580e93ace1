/*
 * Shared fallback layout key, so consecutive targets without their own layout key are grouped into
 * one navigation run.
 */
package com.jetbrains.toolbox.ui.navigation

internal object DefaultNavigationLayoutKey
