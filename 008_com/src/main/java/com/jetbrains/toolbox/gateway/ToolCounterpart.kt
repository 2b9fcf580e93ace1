package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild

/**
 * ToolCounterpart identifies available remote or local tool.
 */
sealed interface ToolCounterpart {

    /**
     * Helper for creating right counterparts depending on Tool.
     */
    companion object {
        /**
         * Only the Fleet application type yields Fleet; every other type, including unknown ones,
         * falls back to JBClient with the same build id.
         */
        fun compatibleToolCounterpart(build: ToolBuild) = when (build.tool.applicationType) {
            WellKnownApplications.fleet -> Fleet(build.build.id)
            else -> JBClient(build.build.id)
        }

        /**
         * Same mapping as above, but keyed on the tool's toolId instead of its applicationType.
         */
        fun compatibleToolCounterpart(remoteState: ChannelState): ToolCounterpart {
            return when (remoteState.tool.toolId) {
                WellKnownApplications.fleet -> Fleet(remoteState.tool.buildNumber)
                else -> JBClient(remoteState.tool.buildNumber)
            }
        }
    }


    /**
     * Identifies a Fleet tool by its build.
     */
    data class Fleet(val build: BuildNumber) : ToolCounterpart

    interface IntelliJToolCounterpart : ToolCounterpart {

        companion object {
            fun create(build: BuildNumber): IntelliJToolCounterpart = JBClient(build)
        }

        val build: BuildNumber

        /**
         * Product code of the remote tool, if any.
         */
        val remoteToolProductCode: String?
    }

    /**
     * Identifies remote tool in a closest JetBrains Client version available.
     */
    data class JBClient(override val build: BuildNumber) : IntelliJToolCounterpart {
        override fun toString(): String {
            return "JBC-$build"
        }

        /**
         * Declared in the body, so data class equals, hashCode and copy ignore it; it starts null.
         */
        override var remoteToolProductCode: String? = null
            private set
    }
}
