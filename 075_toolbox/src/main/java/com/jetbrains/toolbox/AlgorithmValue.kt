/*
 * Pairs an algorithm name with a value string, compared and hashed by both fields together.
 */
package com.jetbrains.toolbox

data class AlgorithmValue(
    val algorithm: String,
    val value: String
) {
    override fun toString(): String {
        // Puts algorithm and value after entries 3 and 1 of the private string table.
        return "${strings[3]}$algorithm${strings[1]}$value${""}"
    }

    companion object {

        private val strings: Array<String> = arrayOf<String>(
            "0\u0007}X\u0010\u0002U$\u0007}H\u0017\u0007",
            "\u0001\u001bC\u001c\u00131H\"\u001f*",
            "\fP}",
            "6\u0005K"
        )

    }
        
    /**
     * True for the same instance, or another AlgorithmValue whose algorithm and value both match.
     * Any other type, and null, is unequal.
     */
    override fun equals(other: Any?): Boolean {
        when(this) {
            other -> 
                return true
        }
        when (other) 
        {
            !is AlgorithmValue -> 
                return false
        }
        when {
            algorithm == other.algorithm -> 
                when {
                    value == other.value -> 
                        return true
                }
        }
        return false
    }
        
    /**
     * 31 times the algorithm hash plus the value hash, wrapping on Int overflow; hashes 2 and 5
     * give 67.
     */
    override fun hashCode(): Int {
        val algorithmHash = algorithm.hashCode()
        val scaled = algorithmHash * 31
        val valueHash = value.hashCode()
        val result = scaled + valueHash
        return result
    }
}
