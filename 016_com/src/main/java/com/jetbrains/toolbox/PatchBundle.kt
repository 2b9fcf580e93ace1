/*
 * Holds a header and a list of entries, sums a long value across the entries, and compares bundles
 * by both fields.
 */
package com.jetbrains.toolbox

class PatchBundle(val header: EnvUtils, val entries: List<AppSettingsKeys>) {
    fun totalSize(): Long {
        // Adds up getLastCheck from each entry; an empty list gives 0.
        return entries.stream().mapToLong(AppSettingsKeys::getLastCheck).sum()
    }

    override fun toString(): String {
        return strings[1] + header + strings[2] + entries
    }

    override fun hashCode(): Int {
        // Mixes the header hash with multiplier 31 and the entries hash, so bundles that are equal
        // also hash equally.
        return 31 * header.hashCode() + entries.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is PatchBundle) {
            return false
        } else {
            return header == other.header && entries == other.entries
        }
    }

    companion object {
        private var strings = arrayOf("w{az_\u000Cg`\u000FM&ZY\u001DP\t[\\U<P(M\n\bG+\u0006S;;\u001F", "Cts}v9{\u000Cp7gw|\tx\u0011\u007F7ky\u0007d", "B0R\n^jH\u001F]wQXqN\u0000Fc\u0014?F%Y[J\te*b9RL[uo^]~", "\u0001=R,o0W8S.:")
    }
}
