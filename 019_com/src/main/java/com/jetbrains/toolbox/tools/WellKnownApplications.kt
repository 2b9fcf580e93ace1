/*
 * Holds fixed ToolId constants for known tools in one singleton, grouped as JetBrains IDEs, other
 * IDEs and non-IDE tools, so callers can name a tool by property instead of repeating its id
 * string.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId

object WellKnownApplications {
    /**
     * JetBrains IDEs
     */
    val WebStorm: ToolId = ToolId("WebStorm")
    val CLion: ToolId = ToolId("CLion")
    val Rider: ToolId = ToolId("Rider")
    val PhpStorm: ToolId = ToolId("PhpStorm")
    val DataSpell: ToolId = ToolId("DataSpell")
    /**
     * The Professional and Community editions get separate ids, told apart only by the -P and -C
     * suffix.
     */
    val PyCharmProfessional: ToolId = ToolId("PyCharm-P")
    val PyCharmCommunity: ToolId = ToolId("PyCharm-C")
    val IdeaUltimate: ToolId = ToolId("IDEA-U")
    val IdeaComunity: ToolId = ToolId("IDEA-C")
    val AndroidStudio: ToolId = ToolId("AndroidStudio")
    val Goland: ToolId = ToolId("Goland")
    val RubyMine: ToolId = ToolId("RubyMine")
    val RustRover: ToolId = ToolId("RustRover")
    val AppCode: ToolId = ToolId("AppCode")
    val DataGrip: ToolId = ToolId("datagrip")
    val Gateway: ToolId = ToolId("Gateway")
    val Fleet: ToolId = ToolId("Fleet")
    val Toolbox: ToolId = ToolId("Toolbox")
    val JetBrainsClient: ToolId = ToolId("JetBrainsClient")

    /**
     * Non-JetBrains IDEs
     */
    val VsCode: ToolId = ToolId("VisualStudioCode")
    val VsCodium: ToolId = ToolId("VisualStudioCodium")

    /**
     * Non-IDE tools
     */
    val Space: ToolId = ToolId("Space")

    /**
     * Each id string is kept exactly as written, case included, so renaming a property leaves the
     * id unchanged but editing a string changes it.
     */
    val DotTrace: ToolId = ToolId("dotTrace")
    val DotCover: ToolId = ToolId("dotCover")
    val DotMemory: ToolId = ToolId("dotMemory")
    val DotPeek: ToolId = ToolId("dotPeek")
    val ReSharperUltimate: ToolId = ToolId("ReSharper-U")

    val Unknown: ToolId = ToolId("")
}
