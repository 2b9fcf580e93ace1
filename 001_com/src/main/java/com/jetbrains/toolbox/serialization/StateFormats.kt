/*
 * Gives access to the three Json configurations held by ProjectSettings2 (default, lenient,
 * pretty), and to StateSerializer as the Gj for ProjectSettings2.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.e.Json
import kotlin.jvm.internal.DefaultConstructorMarker

class StateFormats private constructor() {
    fun getStateJson(): Json {
        return ProjectSettings2.defaultJson
    }

    fun getStateJsonLenient(): Json {
        return ProjectSettings2.lenientJson
    }

    fun getStateJsonPretty(): Json {
        return ProjectSettings2.prettyJson
    }

    /**
     * This marker-taking overload only delegates to the private no-arg constructor.
     */
    constructor(marker: DefaultConstructorMarker?) : this()

    fun getSerializer(): Gj<ProjectSettings2> {
        return StateSerializer
    }
}
