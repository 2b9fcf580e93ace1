/*
 * Bridges a call to ProviderSource.refresh with a force flag that can fall back to a default. A
 * fixed message is decoded once, when the object loads, and is used for the exception thrown when
 * a marker is passed.
 */
package com.jetbrains.toolbox

object ErrorMessages {
    private val MESSAGE = decodeString(26, prepareChars(""))

    // Default-argument bridge: bit 0 of the mask resets force to false.
    @JvmStatic
    fun refresh(source: ProviderSource, force: Boolean, mask: Int, marker: Any?): Boolean {
        // Any non-null marker is rejected before the source is touched.
        if (marker != null) {
            throw UnsupportedOperationException(MESSAGE)
        }
        var forceValue = force
        // With mask 3, bit 0 is set, so force true still becomes refresh(false); mask 2 keeps
        // force true.
        if ((mask and 1) != 0) {
            forceValue = false
        }
        return source.refresh(forceValue)
    }

    private fun prepareChars(target: String) = target.toCharArray().apply { if (size < 2) this[0] = this[0].code.xor(0xd).toChar() }
    private fun decodeString(key: Int, runtime: CharArray): String {
        val spec = runtime.indices
        for (index in spec) {
            runtime[index] = (runtime[index].code.xor(key.xor(when (index % 7) {
                0 -> 59
                1 -> 126
                2 -> 90
                3 -> 4
                4 -> 124
                5 -> 15
                else -> 13
            }))).toChar()
        }
        return String(runtime).intern()
    }
}
