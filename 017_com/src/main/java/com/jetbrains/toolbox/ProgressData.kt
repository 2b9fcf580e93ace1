/*
 * Holds a snapshot of one action's progress, with child actions nested in `subprogress`, so one
 * value can describe a whole tree. toString, hashCode and equals are written out by hand over the
 * same ten fields, which keeps equal objects hashing alike. Nested children take part through
 * List's own toString, hashCode and equals, which call the same methods on each child in turn. The
 * text labels come from a string table that the companion object fills once when the class is
 * first used.
 */
package com.jetbrains.toolbox

data class ProgressData(val actionId: String, val name: String, val currentStep: Long, val totalSteps: Long, val estimated: Long,
                        val progressType: ActionProgress.ProgressType, val inferiorProgressActive: Boolean, val cancelable: Boolean,
                        val error: String, val subprogress: List<ProgressData>) {

    override fun toString(): String {
        // The labels are picked by index and not in table order; each one is placed directly
        // before its value with no extra separator.
        val actionIdLabel = stringTable[7]
        val nameLabel = stringTable[13]
        val currentStepLabel = stringTable[0]
        val totalStepsLabel = stringTable[9]
        val estimatedLabel = stringTable[6]
        val progressTypeLabel = stringTable[11]
        val inferiorProgressActiveLabel = stringTable[18]
        val cancelableLabel = stringTable[8]
        val errorLabel = stringTable[3]
        val subprogressLabel = stringTable[17]
        // `$subprogress` uses List.toString, which calls this method on each child in turn, so
        // deep trees give long strings.
        return "$actionIdLabel$actionId$nameLabel$name$currentStepLabel$currentStep$totalStepsLabel$totalSteps$estimatedLabel$estimated$progressTypeLabel" +
                "$progressType$inferiorProgressActiveLabel$inferiorProgressActive$cancelableLabel$cancelable$errorLabel$error$subprogressLabel$subprogress"
    }

    /**
     * Each field is folded in with the usual multiply-by-31 step, in declaration order; changing
     * the order changes every hash.
     */
    override fun hashCode(): Int {
        var result = this.actionId.hashCode()
        result = 31 * result + this.name.hashCode()
        // Long.hashCode XORs the high and low 32 bits, so for small values such as currentStep 5
        // the contribution is just 5.
        result = 31 * result + this.currentStep.hashCode()
        result = 31 * result + this.totalSteps.hashCode()
        result = 31 * result + this.estimated.hashCode()
        result = 31 * result + this.progressType.hashCode()
        // Booleans add 1 for true and 0 for false, so these two flags change the hash only when
        // they are set.
        result = 31 * result + (if (this.inferiorProgressActive) 1 else 0)
        result = 31 * result + (if (this.cancelable) 1 else 0)
        result = 31 * result + this.error.hashCode()
        // The list hash is built from each child's hashCode, so the hash of a deep tree costs time
        // in proportion to its size.
        result = 31 * result + this.subprogress.hashCode()
        return result
    }

    /**
     * This compares the same ten fields as hashCode; a field added to one method must be added to
     * the other.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is ProgressData) {
            return false
        } else {
            if (this.actionId != other.actionId) {
                return false
            } else if (this.name != other.name) {
                return false
            } else if (this.currentStep != other.currentStep) {
                return false
            } else if (this.totalSteps != other.totalSteps) {
                return false
            } else if (this.estimated != other.estimated) {
                return false
            } else if (this.progressType != other.progressType) {
                return false
            } else if (this.inferiorProgressActive != other.inferiorProgressActive) {
                return false
            } else if (this.cancelable != other.cancelable) {
                return false
            } else if (this.error != other.error) {
                return false
            } else {
                // List equality compares children in order, so the same children in another order
                // make the objects unequal.
                return this.subprogress == other.subprogress
            }
        }
    }

    companion object {
        private var stringTable: Array<String> = arrayOf()
        init {
            // decodes the obfuscated string table, stored as two length-prefixed segments
            val table = Array(20) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var size = 14
            var key = 51
            var position = -1
            var lastSegment = false
            while (true) {
                position++
                table[count++] = decode(key, prepareChars(encoded.substring(position, position + size)))
                position += size
                if (position < length) {
                    size = encoded[position].code
                    continue
                }
                // The second time a segment runs out, lastSegment is already true and the loop
                // ends.
                if (lastSegment) break
                encoded = ""
                length = encoded.length
                size = 25
                key = 22
                position = -1
                lastSegment = true
            }
            stringTable = table
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character entries get this extra XOR before decode.
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 18
                    1 -> 68
                    2 -> 13
                    3 -> 110
                    4 -> 101
                    5 -> 12
                    else -> 9
                }
                // The mask repeats every 7 positions, and intern() makes equal decoded labels
                // share one String instance.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
