/*
 * Pairs a tool id with its display name, an optional icon and platform, and the way its overview
 * is reached. The companion exposes one shared ToolRegistry, an anonymous object whose property
 * initializers each register a tool id into a private WritableRegistry when the object is created.
 * Its All property reads that registry's list.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications

/**
 * Represents a tool together with its display metadata and the way its
 * overview can be accessed.
 */
data class ToolEntry(
  val toolId: ToolId,
  val name: String,
  val icon: Image?,
  val platform: Os?,
  val overviewAccess: OverviewAccess,
) {
  companion object {
    val Registry: ToolRegistry =
      object : ToolRegistry {
        // Must stay above the overrides, because initializers run in declaration order and each
        // later property calls register on this field.
        private val registry = WritableRegistry<ToolId>()

        override val AiAssistant = registry.register(ToolId("AiAssistant"))

        override val IdeaUltimate = registry.register(WellKnownApplications.ideaUltimate)

        override val PhpStorm = registry.register(WellKnownApplications.phpStorm)

        override val PyCharmProfessional =
          registry.register(WellKnownApplications.pyCharmProfessional)

        override val Rider = registry.register(WellKnownApplications.rider)

        override val Goland = registry.register(WellKnownApplications.goland)

        override val RustRover = registry.register(WellKnownApplications.rustRover)

        override val CLion = registry.register(WellKnownApplications.cLion)

        override val WebStorm = registry.register(WellKnownApplications.webStorm)

        override val RubyMine = registry.register(WellKnownApplications.rubyMine)

        override val DataGrip = registry.register(WellKnownApplications.dataGrip)

        override val ReSharperUltimate =
          registry.register(WellKnownApplications.reSharperUltimate)

        override val ReSharper = registry.register(ToolId("ReSharper"))

        override val ReSharperCpp = registry.register(ToolId("ReSharperCpp"))

        override val DotCover = registry.register(WellKnownApplications.dotCover)

        override val DotPeek = registry.register(WellKnownApplications.dotPeek)

        override val DotMemory = registry.register(WellKnownApplications.dotMemory)

        override val DotTrace = registry.register(WellKnownApplications.dotTrace)

        override val ReSharperVsCode = registry.register(ToolId("ReSharperVsCode"))

        // A getter rather than a stored value, so each read asks the registry afresh instead of
        // keeping a copy.
        override val All: List<ToolId>
          get() = registry.All
      }
  }
}
