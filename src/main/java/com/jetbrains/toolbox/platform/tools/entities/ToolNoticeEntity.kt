package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.tools.entities.ToolNoticeEntity.Restriction

/**
 * Represents notices related to tool installation, update and runtime use.
 *
 * Notices can be filtered by restrictions to target specific actions (launch, install, update)
 * and by source.
 */
class ToolNoticeEntity(override val eid: EID) : Entity {
    val toolInfo by toolInfoAttr
    val message by messageAttr
    val tooltip by tooltipAttr
    val level by levelAttr
    val source by sourceAttr
    val restrictions by restrictionsAttr

    enum class Restriction {
        Launch,
        Install,
        Update,
    }

    enum class Level {
        Info,
        Warning,
        Error,
    }

    companion object : EntityType<ToolNoticeEntity>(
        ToolNoticeEntity::class,
        ::ToolNoticeEntity
    ) {
        /**
         * This reference is not unique, so one tool can carry many notices. All of them are
         * deleted along with the tool.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.CASCADE_DELETE_BY)

        private val messageAttr = requiredTransient<LocalizableString>("message")
        private val tooltipAttr = optionalTransient<LocalizableString>("tooltip")
        private val levelAttr = requiredTransient<Level>("level")
        /**
         * Source is a free-form string matched by exact equality, so each producer must always
         * pass the same value to find or delete its own notices.
         */
        private val sourceAttr = requiredTransient<String>("source")
        /**
         * An empty set means this notice restricts no launch, install or update.
         */
        private val restrictionsAttr = requiredTransient<Set<Restriction>>("restrictions")

        /**
         * Creates a new notice for the specified tool with optional restrictions.
         *
         * @param toolInfo Tool this notice applies to
         * @param message User-facing message explaining the issue
         * @param level Severity level
         * @param source Source that created this notice
         * @param restrictions Actions this notice restricts
         * @param tooltip Optional additional explanation
         */
        context(_: ChangeScope)
        fun new(
            toolInfo: ToolInfoEntity,
            message: LocalizableString,
            level: Level,
            source: String,
            restrictions: Set<Restriction> = emptySet(),
            tooltip: LocalizableString? = null,
        ): ToolNoticeEntity {
            return new {
                it[toolInfoAttr] = toolInfo
                it[messageAttr] = message
                it[tooltipAttr] = tooltip
                it[levelAttr] = level
                it[sourceAttr] = source
                it[restrictionsAttr] = restrictions
            }
        }

        /**
         * Finds all notices associated with the specified tool.
         */
        fun findAllByToolInfo(toolInfo: ToolInfoEntity): Collection<ToolNoticeEntity> =
            entities(toolInfoAttr, toolInfo)

        /**
         * Finds all notices associated with the specified tool and source.
         */
        fun findAllByToolInfo(toolInfo: ToolInfoEntity, source: String): Collection<ToolNoticeEntity> {
            // Filters in memory over all of the tool's notices. Nothing indexes the lookup by
            // source.
            return findAllByToolInfo(toolInfo).filter { it.source == source }
        }

        /**
         * Deletes all notices for a tool from a specific source.
         *
         * @param toolInfo Tool to clean up notices for
         * @param source Source whose notices should be deleted
         */
        context(_: ChangeScope)
        /**
         * Removes only this source's notices and leaves those of other sources on the same tool.
         * When nothing matches, it does nothing.
         */
        fun deleteAllByToolInfo(toolInfo: ToolInfoEntity, source: String) {
            findAllByToolInfo(toolInfo, source).forEach { notice -> notice.delete() }
        }
    }
}

/**
 * True when any notice restricts launch; false when the tool has no notices.
 */
fun ToolInfoEntity.isLaunchRestricted() : Boolean {
  return ToolNoticeEntity.findAllByToolInfo(this).any { it.restrictions.contains(Restriction.Launch) }
}
