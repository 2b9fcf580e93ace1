/*
 * Derives a ToolUpdate's total download size.
 */
package com.jetbrains.toolbox.tools.model

/**
 * Patches sums every patch's size, so an empty patch list yields 0.
 */
val ToolUpdate.downloadSize: Long
    get() = when (this) {
        is ToolUpdate.Full -> build.build.downloadSize
        is ToolUpdate.Patches -> patches.patches.sumOf { it.downloadSize }
    }
