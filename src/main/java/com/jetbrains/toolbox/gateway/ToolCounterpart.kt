package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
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
         * Only the Air tool yields Air; every other tool, including unknown ones, falls back to
         * JBClient with the same build id.
         */
        fun compatibleToolCounterpart(toolId: ToolId, buildNumber: BuildNumber, remoteToolProductCode: String? = null): ToolCounterpart =
            when (toolId) {
                WellKnownApplications.air -> Air(buildNumber)
                else -> JBClient(buildNumber, remoteToolProductCode)
            }

        fun compatibleToolCounterpart(build: Build): ToolCounterpart =
            compatibleToolCounterpart(build.toolId, build.buildNumber, build.remoteToolProductCode)

        fun compatibleToolCounterpart(build: ToolBuild): ToolCounterpart =
            compatibleToolCounterpart(build.tool.applicationType, build.build.id)

        /**
         * Same mapping as above, keyed on the installed tool's toolId.
         */
        fun compatibleToolCounterpart(remoteState: ChannelState): ToolCounterpart =
            compatibleToolCounterpart(remoteState.tool.toolId, remoteState.tool.buildNumber)
    }

    /**
     * A remote tool's build, of which a local counterpart is wanted.
     */
    data class Build(val toolId: ToolId, val buildNumber: BuildNumber, val remoteToolProductCode: String? = null)

    /**
     * Identifies an Air tool by its build.
     */
    data class Air(val build: BuildNumber) : ToolCounterpart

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
        constructor(build: BuildNumber, remoteToolProductCode: String?) : this(build) {
            this.remoteToolProductCode = remoteToolProductCode
        }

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
