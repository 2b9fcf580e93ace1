/*
 * Lets algorithm lookups through only when the name starts, case-sensitively, with one of six
 * unpacked prefixes; such names go to a Td instance, and any other name raises
 * IllegalStateException with the name in its message.
 */
package com.jetbrains.toolbox

import org.b.a.t.Qe
import org.b.g.Td
import org.b.g.Th

internal class AlgorithmFilter : Th
{
    private val allowedNames: List<String> = listOf(
            strings[1],
            strings[4],
            strings[7],
            strings[3],
            strings[2],
            strings[9])

    private val provider: Td = Td()

    override fun a(algName: String): Qe
    {
        val predicate : (String) -> Boolean = { n: String ->
            algName.startsWith(n, false)
        }
        // A name that matches several prefixes is still accepted just once, since none() stops at
        // the first match.
        if (!allowedNames.none(predicate))
        {
            return provider.a(algName)
        }

        else
        {
            throw IllegalStateException(strings[0] + algName + strings[6])
        }
    }

    companion object {
        private val strings: Array<String> =
                unpackStrings(8, intArrayOf(35, 29, 92, 110, 105, 71, 8), Triple("", 20, 22), Triple("", 21, 63))
    }
}
