/*
 * Keeps two views of the license entities in the database up to date. A state flow holds a
 * timestamped collection of every LicenseInfoEntity's info and is rebuilt whenever the query
 * result changes. Every license that is not an NCLicenseInfo also gets a LicenseInfoViewEntity.
 * Its section, tool id and image come from the tool matching the license's sales code and that
 * tool's latest stable build. While the view entity is in use, changes to available tool versions
 * or subscriptions repeat that lookup and rewrite it.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.licensing.JBAFallbackLicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.JBLicenseSection
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoEntity
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoViewEntity
import com.jetbrains.toolbox.tools.model.licensing.NCLicenseInfo
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.asVersionValues
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull

import fleet.kernel.change
import fleet.kernel.useEntity
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.query

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

import kotlinx.datetime.Clock

internal class LicenseInfoProviderImpl(
    providerComponents: List<LicenseInfoProviderComponent>,
    availableToolFacade: AvailableToolsFacade,
    availableSubscriptionsProvider: AvailableSubscriptionsProvider,
    clock: Clock,
    coroutineScope: CoroutineScope,
) : LicenseInfoProvider {

    /**
     * Starts as an empty collection, so collectors get a value before the first query result
     * arrives.
     */
    private val _licenseCollection: MutableStateFlow<LicenseCollection<LicenseInfo>> = MutableStateFlow(
        LicenseCollectionImpl()
    )
    override val licenseCollection: StateFlow<LicenseCollection<LicenseInfo>> = _licenseCollection.asStateFlow()

    init {
        coroutineScope.launch {
            // Each emitted result replaces the whole collection and is stamped with clock.now() at
            // the moment it is received.
            query { LicenseInfoEntity.all() }.collect { licenseInfoEntities ->
                _licenseCollection.value =
                    LicenseCollectionImpl(
                        licenseInfoEntities.map { it.info },
                        clock.now(),
                    )
            }
        }
        coroutineScope.launch {
            LicenseInfoEntity.each().map { it.info; it }.launchOnEach {
                // NC licenses get no view entity, so they never reach the lookup or the update
                // loop below.
                if (it.info is NCLicenseInfo) return@launchOnEach
                val salesCode = it.info.salesCode?.value
                // The first lookup uses the default minimum version 0, so it works with whatever
                // tool data is already present.
                val lastStableBuild = queryLastStableBuild(availableToolFacade, salesCode)
                val section = getSection(it.info, lastStableBuild != null)
                val entity = change {
                    // At creation the image is only the build's version icon; subscription icons
                    // are applied later by the collect loop.
                    LicenseInfoViewEntity.new(this, it, section,
                        lastStableBuild?.version?.icon,
                        it.info.salesCode?.value?.asSubscriptionOrNull(),
                        lastStableBuild?.tool?.toolId)
                }
                // Keep the view entity in sync with tool versions and subscriptions while it exists
                useEntity(entity) { e ->
                    val flow = combine(availableToolFacade.observeAvailableToolsVersion()
                        .asVersionValues(), availableSubscriptionsProvider.state) { current, sub ->
                        current to sub
                    }
                    // Either source emitting re-runs the lookup, passing the emitted tool-data
                    // version as the minimum version for both queries.
                    flow.collect { (current, sub) ->
                        val salesCode = it.info.salesCode?.value
                        val lastStableBuild = queryLastStableBuild(availableToolFacade, salesCode, current)
                        val section = getSection(it.info, lastStableBuild != null)
                        val toolImage = getImage(sub, e.subscriptionId, lastStableBuild)
                        // Section, tool id and image are written together in one change block.
                        change {
                            e.setSection(this, section)
                            e.setToolId(this, lastStableBuild?.tool?.toolId)
                            e.setImage(this, toolImage)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the sales codes "ALL" and "DUL" map to a subscription; any other code gives null and is
     * treated as a product or service.
     */
    private fun String.asSubscriptionOrNull(): SubscriptionId? = when (this) {
        "ALL" -> SubscriptionId.registry.APP
        "DUL" -> SubscriptionId.registry.DUL
        else -> null
    }

    /**
     * The order of checks decides the result. A fallback license is always FALLBACK. A null sales
     * code gives PRODUCT. "DUL" gives SUBSCRIPTION whether or not a tool exists. Any other code
     * gives PRODUCT when a stable build was found, and SERVICE otherwise.
     */
    internal fun getSection(licenseInfo: LicenseInfo, toolIsAvailable: Boolean): JBLicenseSection {
        if (licenseInfo is JBAFallbackLicenseInfo) {
            return JBLicenseSection.FALLBACK
        }
        val salesCode = licenseInfo.salesCode?.value
        if (salesCode == null) {
            return JBLicenseSection.PRODUCT
        }
        val subscriptionId = salesCode.asSubscriptionOrNull()
        return when {
            subscriptionId != null -> JBLicenseSection.SUBSCRIPTION
            toolIsAvailable -> JBLicenseSection.PRODUCT
            else -> JBLicenseSection.SERVICE
        }
    }

    private fun getImage(
        subscriptions: List<Subscription>,
        subscriptionId: SubscriptionId?,
        build: ToolBuild?
    ): Any? {
        // The icon of the subscription with the matching id wins. If the id is null, nothing
        // matches or that icon is null, the build's version icon is used, and the result is null
        // if both are missing.
        return subscriptions.firstOrNull {
            subscriptionId?.equals(it.id) ?: false
        }?.icon ?: build?.version?.icon
    }

    /**
     * Looks up the tool by sales code, then that tool's latest stable build, using the same
     * minimum version for both. Returns null when the sales code is null, no tool matches or the
     * tool has no stable build.
     */
    internal suspend fun queryLastStableBuild(
        availableToolFacade: AvailableToolsFacade,
        salesCode: String?,
        minVersion: Long = 0
    ): ToolBuild? {
        return salesCode?.let {
            availableToolFacade.tools.queryToolInfoOrNull(
                ToolPredicate.BySalesCode(it),
                AvailableToolsVersion.Min(minVersion)
            )?.toolId?.let { toolId ->
                availableToolFacade.builds.queryBuildOrNull(
                    BuildPredicate.latestStable(toolId),
                    AvailableToolsVersion.Min(minVersion)
                )
            }
        }
    }
}
