/*
 * Writes the constructor's string into the account value of each ToolboxSettings passed in.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class ValueWriter constructor(private val value: String) : (ToolboxSettings) -> Unit {

    override operator fun invoke(target: ToolboxSettings) {
        target.account.setValue(value)
    }

}
