/*
 * Registers the enterprise components with Koin as singletons in two modules that enterpriseModule
 * combines. Definitions in the lazy module are built on first request. The eager module is created
 * at start and builds the auth-state setup, settings controller and fleet info manager, which
 * resolve whatever lazy singletons they need through get().
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsController
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val lazyEnterpriseModule = module {
    single {
        val storageManagerProvider = get<StorageManagerProvider>()
        // The !! throws if the storage manager provider has no instance when the cache is first
        // resolved. The cache's backing folder is named "enterprise".
        EnterpriseAccountCache(get(), storageManagerProvider.instance!!.getBackingFolder("enterprise"), get())
    }
    single<LicenseServerClient> {
        LicenseServerClientImpl(get(), get(), get())
    }
    single<JetBlackLicenseServerClient> {
        JetBlackLicenseServerClientImpl(get(), get(), get())
    }
    single<LicenseServerDataMapper> {
        LicenseServerDataMapperImpl(get())
    }
    single<LicenseServerConfigurationManager> {
        LicenseServerConfigurationManagerImpl(get(), get(), get())
    }
    single<EnterpriseOnAuthStateChangeCacheSetup> {
        // getAll() passes every registered definition of the requested type, or an empty list if
        // none is bound.
        EnterpriseOnAuthStateChangeCacheSetup(get(), getAll(), get(), get<CoroutineScope>())
    }

    single { SnapshotConverterImpl() }
    // Both bind calls expose this one instance, so account-manager and login-client callers share
    // it.
    single { EnterpriseAccountManagerImpl(get(), get()) } bind EnterpriseAccountManager::class bind EnterpriseLoginClient::class
    single { EnterpriseBrineSigningKeyRegenerator(get(), get(), get()) }
    single { EnterpriseLicenseLimitStatusManagerImpl(get(), get()) } bind EnterpriseLicenseLimitStatusManager::class
}

private val eagerEnterpriseModule = module(createdAtStart = true) {

    single {
        // The qualified "disableEnterpriseModeConfigurator" definition must be registered under
        // that name, or creation at start fails.
        EnterpriseOnAuthStateChangeSetup(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(named("disableEnterpriseModeConfigurator")),
            getAll(),
            get(),
            get(),
            get(),
            get(),
            get<CoroutineScope>())
    }

    single {
        EnterpriseSettingsController(
            get(),
            get(),
            getAll(),
            get(),
            get<CoroutineScope>()
        )
    }
    single {
        EnterpriseFleetInfoFileManager(
            get(),
            get(),
            get(),
            get<CoroutineScope>()
        )
    }
}

val enterpriseModule = module {
    includes(lazyEnterpriseModule)
    includes(eagerEnterpriseModule)
}
