/*
 * Records policy acceptance. check reads the current values of two shared Ref holders, a boolean
 * flag and a text value, and passes them to LicenseManager.recordAcceptanceVersion. The refs are
 * read at call time, so whoever shares them must set them before check runs. The companion's
 * string table is decoded once, with the same chunk-and-length walk as the other classes in this
 * package.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class PrivacyPolicyCheck(
    private val licenseManager: LicenseManager,
    private val flagRef: Ref.BooleanRef,
    private val textRef: Ref.ObjectRef<String>
) {

    suspend fun check(scope: CoroutineScope) {
        // Reading element here picks up any write made to the shared refs after construction.
        val acceptanceFlag = flagRef.element
        val policyVersion = textRef.element
        licenseManager.recordAcceptanceVersion(acceptanceFlag, policyVersion)
    }

    companion object {
        // Encoded table: each chunk is followed by the length of the next one
        private val strings: Array<String> = run {
            val collected = arrayOfNulls<String>(2)
            var i = 0
            val encoded = ""
            val length = ""
                .length
            // The first chunk is 47 chars long ('/'). Later lengths come from the char after each
            // chunk.
            var chunkLength = '/'.code
            var delta = -1

            while (true) {
                delta++
                val substr = encoded
                    .substring(delta, delta + chunkLength)
                    .toCharArray()
                    .apply {
                        // A chunk of a single char is XORed with 0x4e before decoding.
                        if (size < 2) {
                            this[0] = (this[0].code xor 0x4e).toChar()
                        }
                    }

                collected[i++] = decode(84, substr)

                delta += chunkLength
                if (delta >= length) {
                    break
                }
                chunkLength = encoded[delta].code
            }

            collected
        } as Array<String>

        private fun decode(seed: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (true) {
                if (length <= index) {
                    return String(chars).intern()
                }

                // Despite its name, maskIndex holds the XOR key for this position, cycling every
                // seven chars. For example, index 3 gives 112, which is combined with seed 84.
                val maskIndex = when (index % 7) {
                    0 -> 6
                    1 -> 64
                    2 -> 17
                    3 -> 112
                    4 -> 50
                    5 -> 75
                    6 -> 78
                    else -> seed
                }

                chars[index] = (seed xor maskIndex xor chars[index].code).toChar()
                ++index
            }
        }
    }
}
