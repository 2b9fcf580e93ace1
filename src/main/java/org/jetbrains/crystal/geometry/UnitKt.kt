@file:JvmName("UnitKt")
package org.jetbrains.crystal.geometry

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One unit is 8 dp. For example, 2.unit is 16.dp and 0.5.unit is 4.dp.
 */
val Int.unit: Dp get() = (this * 8).dp

val Double.unit: Dp get() = (this * 8).dp

val Float.unit: Dp get() = (this * 8).dp

/** A plain size in dp, without the unit scale. */
fun getSize(value: Float): Dp = value.dp
