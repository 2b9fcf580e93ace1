/*
 * Models a notification as a rhizomedb entity whose fields live in database attributes declared on
 * the companion, not in the object itself. The companion's new creates the entity inside a
 * ChangeScope, stamps the creation time and fills every declared attribute except progress.
 * Readers get values through property delegation on those attributes. Later changes to
 * description, progress and actions go through the setter methods. Each setter needs a
 * ChangeScope, either as a context parameter or as an explicit argument.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.builtins.serializer

class NotificationEntity(override val eid: EID) : Entity {
    companion object : EntityType<NotificationEntity>(NotificationEntity::class, ::NotificationEntity) {
        private val categoryAttr = requiredTransient<NotificationCategory>("category")

        /**
         * Time is the only attribute declared with a serializer; every other attribute here is
         * declared transient.
         */
        private val timeAttr = requiredValue("time", Instant.serializer())

        private val titleAttr = requiredTransient<LocalizableString>("title")

        private val descriptionAttr = optionalTransient<LocalizableString>("description")

        private val iconAttr = optionalTransient<NotificationIcon>("icon")

        private val durationAttr = requiredTransient<NotificationDuration>("duration")

        private val progressAttr = optionalTransient<NotificationProgress>("progress")

        private val buttonActionAttr = optionalTransient<NotificationButton>("buttonAction")

        private val secondaryActionsAttr = optionalTransient<List<NotificationLink>>("secondaryActions")

        /**
         * Severity and the two flags below carry default lambdas, which give Generic and false.
         */
        private val severityAttr = requiredTransient<NotificationSeverity>("severity") { NotificationSeverity.Generic }

        private val showSystemNotificationIfNeededAttr = requiredTransient<Boolean>("showSystemNotificationIfNeeded") { false }

        private val importantAttr = requiredTransient<Boolean>("important") { false }

        /**
         * Callable only with a ChangeScope in context. Progress is not assigned here, so a new
         * notification reports null progress until one of the progress setters runs.
         */
        context(scope: ChangeScope)
        internal fun new(
            category: NotificationCategory,
            title: LocalizableString,
            icon: NotificationIcon?,
            severity: NotificationSeverity,
            description: LocalizableString?,
            buttonAction: NotificationButton?,
            secondaryActions: List<NotificationLink>?,
            duration: NotificationDuration,
            showSystemNotificationIfNeeded: Boolean,
            important: Boolean,
        ): NotificationEntity = this.new {
            // The time comes from the system clock when the entity is created, not from the
            // caller, so it records when the entity was made.
            it[timeAttr] = Clock.System.now()
            it[titleAttr] = title
            it[categoryAttr] = category
            it[iconAttr] = icon
            it[descriptionAttr] = description
            it[buttonActionAttr] = buttonAction
            it[secondaryActionsAttr] = secondaryActions
            it[durationAttr] = duration
            it[severityAttr] = severity
            it[showSystemNotificationIfNeededAttr] = showSystemNotificationIfNeeded
            it[importantAttr] = important
        }
    }

    /**
     * Category is private, so it can only be read inside this class.
     */
    private val category: NotificationCategory by categoryAttr

    val time: Instant by timeAttr

    val title: LocalizableString by titleAttr

    val description: LocalizableString? by descriptionAttr

    val icon: NotificationIcon? by iconAttr

    val progress: NotificationProgress? by progressAttr

    val duration: NotificationDuration by durationAttr

    val primaryAction: NotificationButton? by buttonActionAttr

    val secondaryActions: List<NotificationLink>? by secondaryActionsAttr

    val severity: NotificationSeverity by severityAttr

    val showSystemNotificationIfNeeded: Boolean by showSystemNotificationIfNeededAttr

    val important: Boolean by importantAttr

    context(_: ChangeScope)
    fun setDescription(description: LocalizableString) {
        this[descriptionAttr] = description
    }

    context(_: ChangeScope)
    fun setIndeterminateProgress() {
        // Stores the Indeterminate marker and replaces any determinate value set earlier.
        this[progressAttr] = NotificationProgress.Indeterminate
    }

    /**
     * Unlike the context-based setters, this one takes the scope as an argument. The value is
     * stored as given with no range check, so 0.5 with a null text gives Determinate(0.5, null).
     */
    fun setProgress(scope: ChangeScope, value: Float, text: LocalizableString?) {
        scope[this, progressAttr] = NotificationProgress.Determinate(value, text)
    }

    /**
     * Null is accepted here because the button attribute is optional.
     */
    fun setPrimaryAction(scope: ChangeScope, primaryAction: NotificationButton?) {
        scope[this, buttonActionAttr] = primaryAction
    }

    fun setSecondaryActions(scope: ChangeScope, secondaryActions: List<NotificationLink>?) {
        scope[this, secondaryActionsAttr] = secondaryActions
    }
}
