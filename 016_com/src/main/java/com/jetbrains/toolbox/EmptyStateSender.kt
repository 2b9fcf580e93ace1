/*
 * Ignores its action argument and passes objectOf() with no arguments to the controller as the
 * result for a fixed key.
 */
package com.jetbrains.toolbox

internal class EmptyStateSender(private val controller: ToolboxController) : (String) -> Unit {
    override operator fun invoke(action: String) {
        controller.putResultFor(strings[2], objectOf())
    }

    // strings decrypted at runtime
    companion object {
        private val strings: Array<String> by obfuscatedStrings()
    }
}
