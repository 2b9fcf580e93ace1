/*
 * Names the tool ids the app refers to directly, on top of the Registry<ToolId> contract. The
 * anonymous object in ToolEntry's companion must override every member, so a new id here needs a
 * registered property there.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.platform.tools.ToolId

interface ToolRegistry : Registry<ToolId> {
    val AiAssistant: ToolId

    val IdeaUltimate: ToolId
    val PhpStorm: ToolId
    val PyCharmProfessional: ToolId
    val Rider: ToolId
    val Goland: ToolId
    val RustRover: ToolId
    val CLion: ToolId
    val WebStorm: ToolId
    val RubyMine: ToolId
    val DataGrip: ToolId

    val ReSharperUltimate: ToolId
    val ReSharper: ToolId
    val ReSharperCpp: ToolId

    val DotCover: ToolId
    val DotPeek: ToolId
    val DotMemory: ToolId
    val DotTrace: ToolId

    val ReSharperVsCode: ToolId
}
