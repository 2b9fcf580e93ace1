/*
 * Binds a ProductDescriptor and a VersionSelector into a callback that calls runWithInstallation
 * on a BaseInstallHandler. The selector's descriptor is fetched on each invoke, not at
 * construction, so the handler always gets the descriptor the selector holds at call time.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ItemInstallationApplier(val item: ProductDescriptor, val installation: VersionSelector) : Lambda<Unit>(1), (BaseInstallHandler) -> Unit {
    override fun invoke(handler: BaseInstallHandler) {
        handler.runWithInstallation(this.item, this.installation.getDescriptor())
    }

    companion object {
        /**
         * Evaluated once at companion initialization. mask applies the one-character XOR before
         * decode uses key 98.
         */
        private val paramName = decode(98, mask(""))

        // Single-character strings get an extra XOR before decoding.
        private fun mask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x29).toChar()
            }
            return cs
        }

        // Undoes the rotating XOR encoding of the string.
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val k = when (i % 7) {
                    0 -> 28
                    1 -> 88
                    2 -> 105
                    3 -> 34
                    4 -> 76
                    5 -> 125
                    else -> 41
                }
                // XOR is its own inverse, so running the same key pattern over the output again
                // gives back the input.
                cs[i] = (cs[i].code xor (key xor k)).toChar()
            }
            return String(cs).intern()
        }
    }
}
