package com.jetbrains.toolbox.ui.components.tools

import org.jetbrains.crystal.geometry.unit

/**
 * File-private, so changing this affects only sizes used within Tool.kt.
 */
private val AvailableToolActionSize = 2.5.unit
