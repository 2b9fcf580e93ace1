/*
 * Stateless settings callback that turns the experiments section off by calling setEnabled(false)
 * on whatever settings it is given.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal object DisableOptionAction : kotlin.jvm.functions.Function1<ToolboxSettings, kotlin.Unit> {
    override fun invoke(settings: ToolboxSettings): kotlin.Unit {
        settings.getExperiments().setEnabled(false)
        return kotlin.Unit.INSTANCE
    }
}
