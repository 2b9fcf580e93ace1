package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

/**
 * The main unit of configuration to add the MCP server using the STDIO protocol as a local process.
 */
class CustomStdioServerRequest(override val eid: Int) : Entity {
    /**
     * Only title and workingDirectory are optional; the other three attributes always hold a
     * value, though arguments and env may be empty.
     */
    val title by titleAttr
    val workingDirectory by workingDirectoryAttr
    val command by commandAttr
    val arguments by argumentsAttr
    val env by envAttr

    companion object : EntityType<CustomStdioServerRequest>(
        CustomStdioServerRequest::class, ::CustomStdioServerRequest
    ) {
        /**
         * The optional human-readable title for this server.
         */
        private val titleAttr = optionalTransient<String>(
            "title"
        )

        /**
         * The working directory in which this server should be executed.
         */
        private val workingDirectoryAttr = optionalTransient<UserMcpConfigArgument>(
            "workingDirectory"
        )

        /**
         * The command or executable that should be run.
         */
        private val commandAttr = requiredTransient<String>(
            "command"
        )

        /**
         * The arguments to pass to the command.
         */
        private val argumentsAttr = requiredTransient<List<UserArgumentRequest>>(
            "arguments"
        )

        /**
         * Environment variables to set for this server.
         */
        private val envAttr = requiredTransient<Map<String, UserArgumentRequest>>(
            "env"
        )

        /**
         * Must run inside a ChangeScope. A null title or workingDirectory leaves that optional
         * attribute unset.
         */
        context(_: ChangeScope)
        fun new(
            title: String?,
            workingDirectory: UserMcpConfigArgument?,
            command: String,
            arguments: List<UserArgumentRequest>,
            env: Map<String, UserArgumentRequest>
        ): CustomStdioServerRequest = new {
            it[titleAttr] = title
            it[workingDirectoryAttr] = workingDirectory
            it[commandAttr] = command
            it[argumentsAttr] = arguments
            it[envAttr] = env
        }
    }

    /**
     * Only the eid is printed, so toString never includes the command, arguments or env values.
     */
    override fun toString() = "CustomStdioServerRequest(eid=$eid)"
    /**
     * Identity is the eid alone. Two requests with identical attributes but different eids are
     * unequal, so hashCode and equals must both stay keyed on eid.
     */
    override fun hashCode() = eid
    override fun equals(other: Any?) = other is CustomStdioServerRequest && eid == other.eid
}
