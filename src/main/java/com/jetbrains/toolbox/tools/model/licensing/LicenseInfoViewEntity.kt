/*
 * Holds display state for one stored license. A view references a LicenseInfoEntity and adds a
 * section, plus an optional image, tool id and subscription id. Its type is a plain EntityType
 * rather than a durable one, and apart from the reference all of its attributes are transient. new
 * sets every field at once; afterwards only the section, tool id and image can change, through
 * their setters.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId

class LicenseInfoViewEntity(override val eid: EID) : Entity {
    companion object : EntityType<LicenseInfoViewEntity>(LicenseInfoViewEntity::class, ::LicenseInfoViewEntity) {
        /**
         * Marked UNIQUE, so two views cannot reference the same LicenseInfoEntity.
         */
        private val infoAttribute = requiredRef<LicenseInfoEntity>("info", RefFlags.UNIQUE)
        private val sectionAttribute = requiredTransient<JBLicenseSection>("section")
        /**
         * Typed Any, so the entity places no constraint on what kind of image object is stored.
         */
        private val imageAttribute = optionalTransient<Any>("image")
        private val toolIdAttribute = optionalTransient<ToolId>("toolId")
        private val subscriptionIdAttribute = optionalTransient<SubscriptionId>("subscriptionId")

        fun new(
            scope: ChangeScope,
            info: LicenseInfoEntity,
            section: JBLicenseSection,
            image: Any?,
            subscriptionId: SubscriptionId?,
            toolId: ToolId?,
        ) = with(scope) { new {
            this[infoAttribute] = info
            this[sectionAttribute] = section
            this[imageAttribute] = image
            this[subscriptionIdAttribute] = subscriptionId
            this[toolIdAttribute] = toolId
        } }
    }

    val info: LicenseInfoEntity by infoAttribute

    val section: JBLicenseSection by sectionAttribute

    val image: Any? by imageAttribute

    val toolId: ToolId? by toolIdAttribute

    /**
     * Has no setter, so it can only be given when the view is created.
     */
    val subscriptionId: SubscriptionId? by subscriptionIdAttribute

    fun setSection(scope: ChangeScope, section: JBLicenseSection) {
        scope[this, sectionAttribute] = section
    }

    fun setToolId(scope: ChangeScope, toolId: ToolId?) {
        scope[this, toolIdAttribute] = toolId
    }

    fun setImage(scope: ChangeScope, image: Any?) {
        scope[this, imageAttribute] = image
    }
}
