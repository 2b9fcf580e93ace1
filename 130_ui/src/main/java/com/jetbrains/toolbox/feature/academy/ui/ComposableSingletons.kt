/*
 * Holds reusable composable lambdas for the academy UI: a menu icon drawn at the default icon and
 * container sizes, and an Enroll label translated at composition time.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.DefaultIconContainerSize as defaultIconContainerSize
import org.jetbrains.crystal.DefaultIconSize as defaultIconSize

/**
 * Stored as a top-level value, so callers pass one shared lambda instance rather than creating a
 * new one per call.
 */
internal val menuIconLambda: @Composable () -> Unit = { Icon(GenericImageKeys.more, "Menu", defaultIconSize, containerSize = defaultIconContainerSize) }

/**
 * The label is looked up through LocalI18n at composition time.
 */
internal val enrollLambda: @Composable () -> Unit = { Text(LocalI18n.current.tr("Enroll")) }
