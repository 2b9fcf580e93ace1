/*
 * Holds shared ApplicationType constants for tools the code refers to by name; JetBrainsClient is
 * reachable only inside this object.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.ApplicationType

object WellKnownApplications {
    val Toolbox = ApplicationType("Toolbox")
    val AppCode = ApplicationType("AppCode")
    val CLion = ApplicationType("CLion")
    val Fleet = ApplicationType("Fleet")
    private val JetBrainsClient = ApplicationType("JetBrainsClient")
    val DataSpell = ApplicationType("DataSpell")
    val Rider = ApplicationType("Rider")
    val Space = ApplicationType("Space")
}
