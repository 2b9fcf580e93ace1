/*
 * A Koin module that makes each tool-related Rhizome entity type available from the dependency
 * container, bound under the shared type EntityType<*>. Every definition returns a companion
 * object, and the qualifier built from that same companion's class is what keeps the definitions
 * apart. When the module is loaded, Koin records the definitions. Each lambda runs at most once,
 * on first resolution. Nothing else is shared between the entries, and their order carries no
 * meaning.
 */
package com.jetbrains.toolbox.platform.tools

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.tools.entities.ChildToolEntity
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity
import com.jetbrains.toolbox.platform.tools.entities.RemoteToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolConfigurationEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolNoticeEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity
import com.jetbrains.toolbox.platform.tools.entities.available.AvailableSubscriptionEntity
import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailablePublicationsEntity
import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailableReleaseDetailsEntity
import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailableReleasesEntity
import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailableToolDetailsEntity
import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailableToolsEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.SkippedToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolDowngradeEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolCancelRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolDownloadLocalRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolInstallRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolUninstallRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolSetupWizardRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShowLogsRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShutdownRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity

import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

// Each entity type is registered as a singleton qualified by its companion class
val platformToolsModule = module {
  // Every entry here is bound to the same type, EntityType<*>, so the TypeQualifier is the only
  // part of the definition key that differs between them. Two entries with the same qualifier
  // would clash under Koin's override rules. For example, resolving EntityType<*> with
  // TypeQualifier(ToolInfoEntity.Companion::class) yields the ToolInfoEntity companion object.
  single<EntityType<*>>(qualifier = TypeQualifier(ToolInfoEntity.Companion::class)) { ToolInfoEntity }
  // The lambda returns the companion object itself, which acts as the entity type. Because a
  // companion is already a single instance, `single` adds no new object; it only registers that
  // instance under this qualifier.
  single<EntityType<*>>(qualifier = TypeQualifier(InstalledToolEntity.Companion::class)) { InstalledToolEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ChildToolEntity.Companion::class)) { ChildToolEntity }
  // When adding an entity, copy this pattern exactly. The class passed to TypeQualifier must be
  // the companion of the same entity the lambda returns, or a lookup by that qualifier yields a
  // different entity type.
  single<EntityType<*>>(qualifier = TypeQualifier(ToolUpdateEntity.Companion::class)) { ToolUpdateEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolOrderEntity.Companion::class)) { ToolOrderEntity }
  // Request entities from the mutating requests package follow the same pattern. Only their
  // companion classes give them distinct keys.
  single<EntityType<*>>(qualifier = TypeQualifier(ToolInstallRequestEntity.Companion::class)) { ToolInstallRequestEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolUpdateRequestEntity.Companion::class)) { ToolUpdateRequestEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolNoticeEntity.Companion::class)) { ToolNoticeEntity }
  // Each request kind, such as launch, show-logs, setup wizard, shutdown and restart, is a
  // separate entity type. Each needs its own entry to be resolvable by qualifier.
  single<EntityType<*>>(qualifier = TypeQualifier(ToolLaunchRequestEntity.Companion::class)) { ToolLaunchRequestEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolShowLogsRequestEntity.Companion::class)) { ToolShowLogsRequestEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolSetupWizardRequestEntity.Companion::class)) { ToolSetupWizardRequestEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolShutdownRequestEntity.Companion::class)) { ToolShutdownRequestEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolRestartRequestEntity.Companion::class)) { ToolRestartRequestEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(PendingToolRestartEntity.Companion::class)) { PendingToolRestartEntity }
  // These entries come from the mutating package but are registered under the same bound type. The
  // container draws no distinction between entity packages.
  single<EntityType<*>>(qualifier = TypeQualifier(SkippedToolUpdateEntity.Companion::class)) { SkippedToolUpdateEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolConfigurationEntity.Companion::class)) { ToolConfigurationEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolUninstallRequestEntity.Companion::class)) { ToolUninstallRequestEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolCancelRequestEntity.Companion::class)) { ToolCancelRequestEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolDownloadLocalRequestEntity.Companion::class)) { ToolDownloadLocalRequestEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolDowngradeEntity.Companion::class)) { ToolDowngradeEntity }
  // The tool-related entity types continue in the same form up to the progress entity. Each entry
  // is independent of the others, so reordering these lines changes nothing.
  single<EntityType<*>>(qualifier = TypeQualifier(RemoteToolInfoEntity.Companion::class)) { RemoteToolInfoEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(ToolProgressEntity.Companion::class)) { ToolProgressEntity }
  // The available-subscription type is paired with the request-available entities below, which
  // come from the available requests package.
  single<EntityType<*>>(qualifier = TypeQualifier(AvailableSubscriptionEntity.Companion::class)) { AvailableSubscriptionEntity }
  // Each request-available entity (tools, tool details, publications, releases, release details)
  // gets its own qualifier. The lambda is only invoked the first time that qualifier is resolved.
  single<EntityType<*>>(qualifier = TypeQualifier(RequestAvailableToolsEntity.Companion::class)) { RequestAvailableToolsEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(RequestAvailableToolDetailsEntity.Companion::class)) { RequestAvailableToolDetailsEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(RequestAvailablePublicationsEntity.Companion::class)) { RequestAvailablePublicationsEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(RequestAvailableReleasesEntity.Companion::class)) { RequestAvailableReleasesEntity }
  // The last definition in the module. An entity type left out of this block cannot be resolved
  // from this module by its companion qualifier.
  single<EntityType<*>>(qualifier = TypeQualifier(RequestAvailableReleaseDetailsEntity.Companion::class)) { RequestAvailableReleaseDetailsEntity }
}
