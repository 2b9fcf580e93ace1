/*
 * Stateless singleton that blanks the target settings' account value by setting an empty string.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal object ValueClearer : (ToolboxSettings) -> Unit {

    override fun invoke(target: ToolboxSettings) {
        target.account.setValue("")
    }

}
