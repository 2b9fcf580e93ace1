/*
 * Pairs a tool id with its display name, optional icon, optional platform and overview access. The
 * companion exposes one shared registry of known tool ids. That registry is a single anonymous
 * ToolRegistry whose properties each pass a ToolId to an internal WritableRegistry and keep the
 * value returned. All reads back from that same store, so it sees every id the properties
 * registered.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications

data class ToolEntry (
    val toolId: ToolId,
    val name: String,
    val icon: Image?,
    val platform: Os?,
    val overviewAccess: OverviewAccess
) {
    companion object {
        /**
         * A getter with no backing field, so each read returns the same private Registry object
         * rather than building a new one.
         */
        val registry: ToolRegistry get() = Registry

        private val Registry = object : ToolRegistry {
            // Must stay above the tool properties: Kotlin runs initializers top to bottom, so a
            // register call placed earlier would meet this field before it is set.
            private val registry = WritableRegistry<ToolId>()

            override val All: List<ToolId>
                get() = registry.All

            // Some ids, like this one, are built from a string here instead of taken from
            // WellKnownApplications, but they still go through register like the rest.
            override val AiAssistant: ToolId = registry.register(ToolId("AiAssistant"))

            override val IdeaUltimate = registry.register(WellKnownApplications.ideaUltimate)

            override val PhpStorm = registry.register(WellKnownApplications.phpStorm)

            override val PyCharmProfessional = registry.register(WellKnownApplications.pyCharmProfessional)

            override val Rider = registry.register(WellKnownApplications.rider)

            override val Goland = registry.register(WellKnownApplications.goland)

            override val RustRover = registry.register(WellKnownApplications.rustRover)

            override val CLion = registry.register(WellKnownApplications.cLion)

            override val WebStorm = registry.register(WellKnownApplications.webStorm)

            override val RubyMine = registry.register(WellKnownApplications.rubyMine)

            override val DataGrip = registry.register(WellKnownApplications.dataGrip)

            override val ReSharperUltimate = registry.register(WellKnownApplications.reSharperUltimate)

            override val ReSharper: ToolId = registry.register(ToolId("ReSharper"))

            override val ReSharperCpp: ToolId = registry.register(ToolId("ReSharperCpp"))

            override val DotCover = registry.register(WellKnownApplications.dotCover)

            override val DotPeek = registry.register(WellKnownApplications.dotPeek)

            override val DotMemory = registry.register(WellKnownApplications.dotMemory)

            override val DotTrace = registry.register(WellKnownApplications.dotTrace)

            override val ReSharperVsCode: ToolId = registry.register(ToolId("ReSharperVsCode"))
        }
    }
}
