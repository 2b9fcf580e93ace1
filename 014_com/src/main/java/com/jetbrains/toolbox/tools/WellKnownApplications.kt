/*
 * Holds named ApplicationType constants, each built from its identifier string, and groups four of
 * them into NonConfigurableByEnterprise.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.ApplicationType

object WellKnownApplications {
    val AndroidStudio = ApplicationType("AndroidStudio")

    val AppCode = ApplicationType("AppCode")

    val CLion = ApplicationType("CLion")

    val DataSpell = ApplicationType("DataSpell")

    val Fleet = ApplicationType("Fleet")

    val JetBrainsClient = ApplicationType("JetBrainsClient")

    val Rider = ApplicationType("Rider")

    val Space = ApplicationType("Space")

    val Toolbox = ApplicationType("Toolbox")

    /**
     * Private, so outside code reaches it only as a member of NonConfigurableByEnterprise.
     */
    private val Unknown = ApplicationType("")

    val NonConfigurableByEnterprise = listOf(JetBrainsClient, Toolbox, Space, Unknown)
}
