/*
 * Holds one collected throwable; the reporter removes batches by this class's equality.
 */
package com.jetbrains.toolbox.ea

data class ExceptionData(
    val t: Throwable,
)
