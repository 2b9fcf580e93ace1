/*
 * A function object that removes one fixed system property through a VmOptionsEditor.
 */
package com.jetbrains.toolbox

private object RemoveUserVmOption : (VmOptionsEditor) -> Unit {
    private val decodedStrings = arrayOf("fJA2q;", "^g&rpw")
    override fun invoke(editor: VmOptionsEditor) {
        editor.removeSystemProperty(decodedStrings[1])
    }
}
