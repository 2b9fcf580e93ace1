package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * The progress of one install, update, uninstall or download request: its title, whether it can
 * be cancelled, and how far it is.
 */
class ToolProgressEntity(override val eid: EID) : Entity {
    val title: LocalizableString by titleAttr
    val isCancellable: Boolean by isCancellableAttr
    val value: ProgressValue by valueAttr

    /**
     * The value is kept unless a new one is given (the names are those the sync workers pass).
     */
    context(_: ChangeScope)
    fun update(progressMessage: LocalizableString, isCancelEnabled: Boolean, progressValue: ProgressValue = this.value) {
        this[titleAttr] = progressMessage
        this[isCancellableAttr] = isCancelEnabled
        this[valueAttr] = progressValue
    }

    context(_: ChangeScope)
    fun updateValue(value: ProgressValue) {
        this[valueAttr] = value
    }

    companion object : EntityType<ToolProgressEntity>(ToolProgressEntity::class, ::ToolProgressEntity) {
        private val titleAttr = requiredTransient<LocalizableString>("title")
        private val isCancellableAttr = requiredTransient<Boolean>("isCancellable")
        private val valueAttr = requiredTransient<ProgressValue>("value")

        context(_: ChangeScope)
        fun new(
            progressMessage: LocalizableString,
            isCancelEnabled: Boolean = false,
            progressValue: ProgressValue = ProgressValue.Indefinite,
        ): ToolProgressEntity = new {
            it[titleAttr] = progressMessage
            it[isCancellableAttr] = isCancelEnabled
            it[valueAttr] = progressValue
        }
    }
}
