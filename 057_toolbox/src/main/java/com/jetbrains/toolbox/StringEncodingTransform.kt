/*
 * Passes each input string to BinaryFiles.instance.deleteRegistryKey and returns its result
 * unchanged.
 */
package com.jetbrains.toolbox

internal object StringEncodingTransform : (String) -> CharSequence {

    override fun invoke(input: String): CharSequence {
        return BinaryFiles.instance.deleteRegistryKey(input)
    }
}
