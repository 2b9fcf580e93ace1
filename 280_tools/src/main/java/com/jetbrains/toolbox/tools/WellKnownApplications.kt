/*
 * Holds a fixed set of ToolId constants, one for each product the tools code refers to by name, so
 * callers reuse one shared instance per identifier instead of building ToolId values from raw
 * strings. Each value wraps exactly the identifier string given here, with its spelling and case,
 * and the object creates them all once on first access.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId

object WellKnownApplications {
    /**
     * The strings are identifiers, not display names, and several differ from the property name;
     * for example, ideaUltimate wraps IDEA-U.
     */
    val androidStudio: ToolId = ToolId("AndroidStudio")
    val appCode: ToolId = ToolId("AppCode")
    val cLion: ToolId = ToolId("CLion")
    val dataGrip: ToolId = ToolId("datagrip")
    val dataSpell: ToolId = ToolId("DataSpell")
    val dotCover: ToolId = ToolId("dotCover")
    val dotMemory: ToolId = ToolId("dotMemory")
    val dotPeek: ToolId = ToolId("dotPeek")
    val dotTrace: ToolId = ToolId("dotTrace")
    val air: ToolId = ToolId("Air")
    val gateway: ToolId = ToolId("Gateway")
    val goland: ToolId = ToolId("Goland")
    val ideaUltimate: ToolId = ToolId("IDEA-U")
    val ideaComunity: ToolId = ToolId("IDEA-C")
    val jetBrainsClient: ToolId = ToolId("JetBrainsClient")
    val pyCharmCommunity: ToolId = ToolId("PyCharm-C")
    val pyCharmProfessional: ToolId = ToolId("PyCharm-P")
    val phpStorm: ToolId = ToolId("PhpStorm")
    val reSharperUltimate: ToolId = ToolId("ReSharper-U")
    val rider: ToolId = ToolId("Rider")
    val rubyMine: ToolId = ToolId("RubyMine")
    val rustRover: ToolId = ToolId("RustRover")
    val space: ToolId = ToolId("Space")
    val toolbox: ToolId = ToolId("Toolbox")
    val webStorm: ToolId = ToolId("WebStorm")
    val unknown: ToolId = ToolId("")
    val unifiedIde: ToolId = ToolId("UnifiedIde")
    val vsCode: ToolId = ToolId("VisualStudioCode")
    val vsCodium: ToolId = ToolId("VisualStudioCodium")
}
