package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * Tool ids of well known applications.
 */
@Suppress("SpellCheckingInspection", "unused")
object WellKnownApplications {
    /**
     * Android Studio IDE.
     */
    val androidStudio: ToolId = ToolId("AndroidStudio")

    /**
     * AppCode IDE.
     */
    val appCode: ToolId = ToolId("AppCode")

    /**
     * CLion IDE.
     */
    val cLion: ToolId = ToolId("CLion")

    /**
     * DataGrip IDE.
     */
    val dataGrip: ToolId = ToolId("datagrip")

    /**
     * DataSpell IDE.
     */
    val dataSpell: ToolId = ToolId("DataSpell")

    /**
     * dotCover.
     */
    val dotCover: ToolId = ToolId("dotCover")

    /**
     * dotMemory.
     */
    val dotMemory: ToolId = ToolId("dotMemory")

    /**
     * dotPeek.
     */
    val dotPeek: ToolId = ToolId("dotPeek")

    /**
     * dotTrace.
     */
    val dotTrace: ToolId = ToolId("dotTrace")

    /**
     * Air.
     */
    val air: ToolId = ToolId("Air")

    /**
     * JetBrains Gateway.
     */
    val gateway: ToolId = ToolId("Gateway")

    /**
     * GoLand IDE.
     */
    val goland: ToolId = ToolId("Goland")

    /**
     * Intellij IDEA Ultimate IDE.
     */
    val ideaUltimate: ToolId = ToolId("IDEA-U")

    /**
     * Intellij IDEA Community IDE.
     */
    val ideaComunity: ToolId = ToolId("IDEA-C")

    /**
     * JetBrains Client.
     */
    val jetBrainsClient: ToolId = ToolId("JetBrainsClient")

    /**
     * PyCharm Community IDE.
     */
    val pyCharmCommunity: ToolId = ToolId("PyCharm-C")

    /**
     * PyCharm Professional IDE.
     */
    val pyCharmProfessional: ToolId = ToolId("PyCharm-P")

    /**
     * PhpStorm IDE.
     */
    val phpStorm: ToolId = ToolId("PhpStorm")

    /**
     * ReSharper Ultimate.
     */
    val reSharperUltimate: ToolId = ToolId("ReSharper-U")

    /**
     * Rider IDE.
     */
    val rider: ToolId = ToolId("Rider")

    /**
     * RubyMine IDE.
     */
    val rubyMine: ToolId = ToolId("RubyMine")

    /**
     * RustRover IDE.
     */
    val rustRover: ToolId = ToolId("RustRover")

    /**
     * Space.
     */
    val space: ToolId = ToolId("Space")

    /**
     * JetBrains Toolbox.
     */
    val toolbox: ToolId = ToolId("Toolbox")

    /**
     * WebStorm IDE.
     */
    val webStorm: ToolId = ToolId("WebStorm")

    /**
     * Empty tool id for an unknown tool.
     */
    val unknown: ToolId = ToolId("")

    /**
     * Visual Studio Code.
     */
    val vsCode: ToolId = ToolId("VisualStudioCode")

    /**
     * VSCodium.
     */
    val vsCodium: ToolId = ToolId("VisualStudioCodium")

    /**
     * Cursor.
     */
    val cursor: ToolId = ToolId("Cursor")

    /**
     * Windsurf.
     */
    val windsurf: ToolId = ToolId("Windsurf")

    /**
     * Whether the tool is one of the VS Code-like editors (VS Code, VSCodium, Cursor, Windsurf).
     */
    fun isVSCodeType(toolId: ToolId): Boolean = toolId == vsCode || toolId == vsCodium || toolId == cursor || toolId == windsurf
}
