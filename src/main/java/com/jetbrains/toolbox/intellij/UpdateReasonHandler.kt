/*
 * Triggers the update callback for every model update reason, whatever its value.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ModelUpdateReason

internal class UpdateReasonHandler(private val fireUpdate: suspend () -> Unit) {
    suspend fun handle(reason: ModelUpdateReason) {
        fireUpdate()
    }
}
