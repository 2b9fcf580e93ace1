/*
 * Ignores the action event it receives and calls ToolboxStateController.triggerSubscribe with the
 * captured controller.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ResetHandler(private val controller: ToolboxStateController) : Lambda<Unit>(1), Function1<ActionEvent, Unit> {
    override operator fun invoke(event: ActionEvent) {
        ToolboxStateController.triggerSubscribe(controller)
    }
}
