/*
 * Wraps cancelling an ActionProgress as a suspending function value, so it can be passed wherever
 * a suspend (Unit) -> Unit callback is expected.
 */
package com.jetbrains.toolbox

internal class CancelSubLifetime(private val subLifetime: ActionProgress) : suspend (Unit) -> Unit {
    override suspend fun invoke(p1: Unit) {
        // The Unit argument is ignored, and every call cancels the same subLifetime captured at
        // construction.
        subLifetime.cancel()
    }

    companion object {
// Decoded once when the class is initialised.
private val illegalStateMessage: String = (21).let { mask ->
val masked = ""
val maskedChars = masked.toCharArray()
if (maskedChars.size < 2) maskedChars[0] = (maskedChars[0].code xor 55).toChar()
for (index in maskedChars.indices) {
maskedChars[index] = (maskedChars[index].code xor (mask xor when (index % 7) {
0 -> 89
1 -> 40
2 -> 115
3 -> 104
4 -> 14
5 -> 12
else -> 55
})).toChar()
}
       String(maskedChars)
    }.intern()    }
}
