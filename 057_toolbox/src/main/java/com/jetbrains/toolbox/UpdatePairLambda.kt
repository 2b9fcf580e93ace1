/*
 * Ignores the settings pair it receives and calls refreshState on the UpdateManager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

suspend fun UpdateManager.UpdatePairLambda(value: Pair<ToolboxSettings, ToolboxSettings>) {
   refreshState()
}
