/*
 * Sets the target settings' account value to the string captured at construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class StringValueWriter constructor(private val value: String) : (ToolboxSettings) -> Unit {

    override fun invoke(target: ToolboxSettings) {
        target.account.setValue(value)
    }

}
