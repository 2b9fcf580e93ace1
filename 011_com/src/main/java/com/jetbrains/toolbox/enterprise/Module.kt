/*
 * Registers the enterprise services with Koin dependency injection as three private modules
 * combined under enterpriseModule. A single definition gives one shared instance per container, a
 * factory builds a new one on each lookup, and bind also exposes a definition under a second type
 * such as LocalActionable or ProtocolHandler. Each get() resolves by the type of the parameter it
 * fills, so the order of arguments has to match each constructor. Only the plugin subscriptions
 * cleaner sits in a module marked createdAtStart; the rest wait for their first lookup.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The registrar is a factory, so each lookup of EnterpriseExtensionRegistrar or ExtensionRegistrar
 * yields a fresh instance.
 */
private val enterpriseSerializersModule = module(createdAtStart = false) {
	factory<EnterpriseExtensionRegistrar> {
		EnterpriseExtensionRegistrar()
	} bind ExtensionRegistrar::class
}

private val lazyEnterpriseModule = module(createdAtStart = false) {
	single<ToolboxEnterpriseAccountProvider> {
		// The provider is read once from the AccountManager's enterprise property and then cached
		// as a singleton.
		get<AccountManager>().enterprise
	}

	// The first two arguments are config sources picked by the USER and ADMIN qualifiers, in that
	// order; swapping them would hand the manager each other's config.
	single<EnterpriseConfigManager> {
		EnterpriseConfigManagerImpl(
			get(TbeConfigType.USER),
			get(TbeConfigType.ADMIN),
			get(),
			get()
		)
	} bind LocalActionable::class

	single<EnterpriseInvitationManagerImpl> {
		EnterpriseInvitationManagerImpl(
			get(),
			get(),
			get(),
			get(),
			get(),
			get(),
			get()
		)
	} bind LocalActionable::class

	single<EnterpriseInstallPluginProtocolHandler> {
		EnterpriseInstallPluginProtocolHandler(
			get(),
			get(),
			get(),
			get(),
			get(),
			get(),
			get()
		)
	} bind ProtocolHandler::class

	single<EnterpriseReauthenticationProtocolHandler> {
		EnterpriseReauthenticationProtocolHandler(
			get(),
			get(),
			get()
		)
	} bind ProtocolHandler::class

	// getAll() supplies every definition registered for that parameter's type, so adding another
	// binding of that type changes what this manager receives.
	single<EnterpriseIntelliJAuthManager> {
		EnterpriseIntelliJAuthManagerImpl(
			get(),
			get(),
			get(),
			get(),
			get(),
			get(),
			getAll(),
			get()
		)
	}

	single<EnterpriseResetSettingsHandler> {
		EnterpriseResetSettingsHandler(
			get(),
			get(),
			get()
		)
	}

	single<EnterpriseCustomHeaderContributor> {
		EnterpriseCustomHeaderContributor(
			get()
		)
	}

	single<EnterprisePredefinedVmOptionsProvider> {
		EnterprisePredefinedVmOptionsProvider(
			get()
		)
	}

	single<EnterpriseVmOptionsChangesCalculator> {
		EnterpriseVmOptionsChangesCalculator(
			get(),
			get(),
			get()
		)
	}

	single<EnterpriseVmOptionsManager> {
		EnterpriseVmOptionsManager(
			get(),
			get()
		)
	}

	single<EnterpriseDisabledPluginsManager> {
		DisabledPluginsManager(
			get(),
			get(),
			get()
		)
	} bind LocalActionable::class

	single<EnterpriseVmOptionsPreprocessor> {
		EnterpriseVmOptionsPredefinedPreprocessor(
			get(),
			get(),
			get(),
			get()
		)
	}

	factory<EnterpriseIntelliJToolRestarter> {
		// Delegates to a definition registered under the ToolRestarter name qualifier and resolves
		// it again on every lookup.
		get<EnterpriseIntelliJToolRestarter>(named<ToolRestarter>())
	} bind ToolRestarter::class

	factory<ExplorationProvider> {
		EnterpriseExplorationProvider(
			get(),
			get()
		)
	}

	factory<VersionEntitlement> {
		// Aliases VersionEntitlement to the existing EnterpriseVersionEntitlement definition
		// instead of building a new object.
		get<EnterpriseVersionEntitlement>()
	}

	single<ToolConfigurator> {
		// As a single, the named configurator is resolved once and reused, including when it is
		// looked up as LocalActionable.
		get<EnterpriseToolConfigurator>(named<EnterpriseToolConfigurator>())
	} bind LocalActionable::class

	// Declared with a nullable type but also bound to the non-null TunnelClientFactory type.
	factory<TunnelClientFactory?> {
		FallbackEnabledSSHJTunnelClientFactory(
			get()
		)
	} bind TunnelClientFactory::class

	factory<InstalledLocalToolEntryPathProvider> {
		EnterpriseInstalledTouchBarToolEntryPathProvider(
			get(),
			get()
		)
	}
}

private val eagerEnterpriseModule = module(createdAtStart = true) {
	// Its module is marked createdAtStart, so the cleaner is constructed when the container starts
	// rather than on first use.
	single<EnterprisePluginSubscriptionsCleaner> {
		EnterprisePluginSubscriptionsCleaner(
			get(),
			get(),
			get()
		)
	}
}

val enterpriseModule: Module = module(createdAtStart = false) {
	// Callers load only this module; includes brings in the definitions of all three private
	// modules.
	includes(enterpriseSerializersModule, lazyEnterpriseModule, eagerEnterpriseModule)
}
