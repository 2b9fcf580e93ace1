/*
 * Turns navigation Screen values into path-and-query strings and rebuilds Screen values from such
 * strings. serialize picks a Route for each Screen subtype, collects parameters in a map keyed by
 * Route.Parameters, URL-encodes the values and joins them as "/route?key=value&...", with each
 * enum name's first letter lowercased. deserialize splits on the first "?", matches route and
 * parameter names ignoring case, decodes the values and builds the matching Screen. A missing
 * mandatory parameter raises NoSuchElementException, which deserialize logs and turns into null.
 * Both directions must use the same Route.Parameters entry for a field, or the round trip loses
 * it.
 */
package com.jetbrains.toolbox.ui.navigation.route

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.common.extensions.filterNotNullValues
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.LicenseAgreement
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.feed.WhatsNewLink
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentTab
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.tools.available.ToolOverviewTabs
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.tinylog.kotlin.Logger

/**
 * Holds no state, so one instance can serialize and deserialize any number of screens.
 */
class ScreenSerializer {
	/**
	 * Returns null for screens that have no route, such as ProposeInstall, UnhandledError,
	 * EntityScreen and the screens other features declare. Those screens cannot be restored from a string.
	 */
	fun serialize(screen: Screen): String? {
		// Entries are passed through filterNotNullValues before they are joined, and each branch
		// fills only the keys its route reads back.
		val queryParameters = mutableMapOf<Route.Parameters, String?>()
		val route = when (screen) {
			is Screen.Main -> Route.Main

			is Screen.Settings -> {
				// The tab is stored with its first letter lowercased, such as "settings".
				// deserialize matches tab names ignoring case, so the round trip still finds the
				// enum entry.
				queryParameters[Route.Parameters.Tab] = screen.initialSelectedTab.getDecapitalizedName()
				// The flag is written only when true. On the way back, toBoolean() on a missing
				// (null) value gives false, so the default survives the round trip.
				if (screen.navigateBackOnLogin) {
					queryParameters[Route.Parameters.NavigateBackOnLogin] = "true"
				}
				Route.Settings
			}

			is Screen.TestWhatsNew -> Route.TestWhatsNew

			is Screen.InstalledToolMeta -> {
				// Adds ProviderId and EnvironmentId only when the id is non-null.
				// getDevEnvironmentId needs both keys to rebuild it.
				queryParameters.addDevEnvironmentId(screen.devEnvironmentId)
				queryParameters[Route.Parameters.ChannelId] = screen.data.channelId.value
				queryParameters[Route.Parameters.ToolId] = screen.data.toolId.value
				queryParameters[Route.Parameters.BuildId] = screen.data.buildNumber.value
				queryParameters[Route.Parameters.ToolName] = screen.data.toolName
				queryParameters[Route.Parameters.VersionName] = screen.data.toolVersion
				Route.InstalledTool
			}

			is Screen.NewAvailableTool -> {
				queryParameters.addDevEnvironmentId(screen.devEnvironmentId)
				queryParameters[Route.Parameters.ToolId] = screen.toolId.value
				queryParameters[Route.Parameters.ToolName] = screen.toolName
				queryParameters[Route.Parameters.Tab] = screen.initialSelectedTab.getDecapitalizedName()
				Route.NewAvailableTool
			}

			is Screen.NewToolVersions -> {
				queryParameters.addDevEnvironmentId(screen.devEnvironmentId)
				queryParameters[Route.Parameters.ToolId] = screen.toolId.value
				queryParameters[Route.Parameters.ToolName] = screen.toolName
				Route.NewToolVersions
			}

			is Screen.ThirdParty -> Route.ThirdParty
			is Screen.KitchenSink -> Route.KitchenSink
			is Screen.Recents -> Route.Recents
			is Screen.EndUserAgreement -> Route.EndUserAgreement

			is Screen.LicenseAgreement -> {
				queryParameters[Route.Parameters.ToolName] = screen.toolName
				// The whole HTML body goes into the query, so it is URL-encoded with every other
				// value at the end.
				queryParameters[Route.Parameters.LicenseAgreementContent] = screen.licenseAgreement.fullHtml
				if (screen.licenseAgreement.required) {
					queryParameters[Route.Parameters.LicenseAgreementRequired] = "true"
				}
				Route.LicenseAgreement
			}

			is Screen.ProposeEnterpriseConfig -> {
				queryParameters[Route.Parameters.ConfigUrl] = screen.configUrl
				if (screen.cwmConnectionAfterJoin) {
					queryParameters[Route.Parameters.JoinAfter] = "true"
				}
				Route.ProposeEnterpriseConfig
			}

			is Screen.WhatsNewInAvailableTool -> {
				queryParameters.addDevEnvironmentId(screen.devEnvironmentId)
				queryParameters[Route.Parameters.ToolId] = screen.distributionId.toolId.value
				queryParameters[Route.Parameters.VersionName] = screen.distributionId.versionName
				queryParameters[Route.Parameters.BuildId] = screen.distributionId.buildNumber.value
				queryParameters[Route.Parameters.ToolName] = screen.toolName
				Route.WhatsNewInAvailableTool
			}

			is Screen.WhatsNewInInstalledTool -> {
				queryParameters.addDevEnvironmentId(screen.devEnvironmentId)
				queryParameters[Route.Parameters.ToolName] = screen.toolName
				queryParameters[Route.Parameters.VersionName] = screen.toolVersion
				queryParameters[Route.Parameters.BuildId] = screen.toolBuildNumber.value
				queryParameters[Route.Parameters.ChannelId] = screen.channelId.value
				// Written as "true" or "false" every time, unlike the other flags, which are
				// written only when true. Either way it reads back through toBoolean().
				queryParameters[Route.Parameters.DisplayForUpdate] = screen.displayForUpdate.toString()
				Route.WhatsNewInInstalledTool
			}

			is Screen.WhatsNewInApp -> {
				Route.WhatsNewInApp
			}

			is Screen.WhatsNewInCurrentApp -> {
				queryParameters[Route.Parameters.NameAndVersion] = screen.nameAndVersion
				// Content and link keys are written only when present. deserialize builds a
				// WhatsNew only if the content or the link URL comes back.
				screen.whatsNew?.let { whatsNew ->
					queryParameters[Route.Parameters.WhatsNewContent] = whatsNew.fullHtml
					whatsNew.link?.let { link ->
						queryParameters[Route.Parameters.WhatsNewLinkUrl] = link.url
						queryParameters[Route.Parameters.WhatsNewLinkText] = link.text
					}
				}
				Route.WhatsNewInCurrentApp
			}

			is Screen.LeftoverIDEDirectories -> {
				queryParameters.addDevEnvironmentId(screen.devEnvironmentId)
				Route.LeftoverIDEDirectories
			}

			is Screen.FrontendToolsCleanup -> Route.FrontendToolsCleanup

			is Screen.ModalAction -> {
				queryParameters[Route.Parameters.Message] = screen.message
				Route.ModalAction
			}

			is Screen.Onboarding -> Route.Onboarding

			is Screen.GatewayPlugins -> Route.Plugins

			is Screen.GatewayAboutPlugin -> {
				queryParameters[Route.Parameters.PluginId] = screen.pluginId.id
				queryParameters[Route.Parameters.PluginName] = screen.pluginName
				Route.AvailablePlugin
			}

			is Screen.Welcome -> {
				queryParameters[Route.Parameters.ChannelId] = screen.channelId.value
				queryParameters[Route.Parameters.ToolName] = screen.toolName
				queryParameters[Route.Parameters.VersionName] = screen.versionName
				Route.Welcome
			}

			is Screen.GatewayProvider -> {
				queryParameters[Route.Parameters.ProviderId] = screen.providerId.id
				// The default is left out. deserialize falls back to ExpandedIfNoEnvironments when
				// the key is missing. A written value is read back with valueOf, which needs the
				// exact name, unlike the route and tab lookups, which ignore case.
				if (screen.initialExpanded != UIEvent.GatewayNewEnvFormExpansion.ExpandedIfNoEnvironments) {
					queryParameters[Route.Parameters.InitialExpanded] = screen.initialExpanded.toString()
				}
				Route.RemoteDevProvider
			}

			is Screen.GatewayEnvironment -> {
				queryParameters.addDevEnvironmentId(screen.devEnvironmentId)
				queryParameters[Route.Parameters.Tab] = screen.initialSelectedTab.getDecapitalizedName()
				Route.RemoteDevEnvironment
			}

			is Screen.Subscription -> {
				queryParameters[Route.Parameters.SubscriptionId] = screen.subscriptionId.value
				Route.Subscription
			}

			is Screen.RhizomeBacked -> {
				queryParameters[Route.Parameters.RhizomeId] = screen.id
				Route.Rhizome
			}
			is Screen.ProposeInstall -> return null
			is Screen.GatewayErrorMoreInfo -> return null
			is Screen.UnhandledError -> return null
			is Screen.GatewayUiPage -> return null
			is Screen.EntityScreen -> return null
			else -> return null
		}
		// Example: ModalAction with message "a b&c" gives "message=a+b%26c". URLEncoder turns the
		// space into "+" and "&" into "%26", so a value can never break the "&" and "=" splitting
		// in deserialize.
		val queryParams: String = queryParameters
			.filterNotNullValues()
			.entries
			.joinToString("&") { "${it.key.getDecapitalizedName()}=${URLEncoder.encode(it.value, StandardCharsets.UTF_8)}" }
		// For example, Route.WhatsNewInApp becomes "/whatsNewInApp".
		val path = "/${route.getDecapitalizedName()}"
		// A screen with no parameters gives a bare path such as "/main", with no trailing "?".
		return if (queryParams.isEmpty())
			path
		else
			"$path?$queryParams"
	}

	/**
	 * Lowercases only the first character, so "LicenseAgreementRequired" becomes
	 * "licenseAgreementRequired". The remaining letters keep their case.
	 */
	private fun <T : Enum<T>> T.getDecapitalizedName(): String {
		val name = this.name
		return if (name.isEmpty()) {
			name
		} else {
			val firstLetter = name[0].toString().lowercase()
			firstLetter + name.substring(1)
		}
	}

	private fun MutableMap<Route.Parameters, String?>.addDevEnvironmentId(devEnvironmentId: DevEnvironmentId?) {
		if (devEnvironmentId != null) {
			this[Route.Parameters.ProviderId] = devEnvironmentId.providerId.id
			this[Route.Parameters.EnvironmentId] = devEnvironmentId.environmentId
		}
	}

	/**
	 * Returns an id only when both keys are present. A lone ProviderId gives null, which optional
	 * callers accept and the RemoteDevEnvironment branch turns into an error.
	 */
	private fun getDevEnvironmentId(params: Map<Route.Parameters, String>): DevEnvironmentId? {
		val providerId = params[Route.Parameters.ProviderId]
		if (providerId == null) {
			return null
		}
		val environmentId = params[Route.Parameters.EnvironmentId]
		if (environmentId == null) {
			return null
		}

		return DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId)
	}

	fun deserialize(value: String): Screen? {
		// limit = 2 splits on the first "?" only, so everything after it stays together as the
		// query string.
		val valueComponents = value.split("?", limit = 2)
		val path = valueComponents.first()
		val queryParams: String? = valueComponents.getOrNull(1)
		// trimStart strips every leading "/", and the lookup below ignores case. So
		// "/installedTool" and "INSTALLEDTOOL" select the same route.
		val routeValue = path.trimStart('/')
		val route = Route.values().find { it.name.equals(routeValue, ignoreCase = true) }
		if (route == null) {
			// An unknown route is logged and gives null, with no exception thrown.
			Logger.warn("Failed to deserialize path: '$value'. Unknown route '$path'")
			return null
		}

		val queryParameters = queryParams?.let {
			// Pairs whose name matches no Route.Parameters entry are dropped by mapNotNull. If a
			// name repeats, toMap keeps the last value. URLDecoder reverses the encoding, turning
			// "+" back into a space.
			queryParams.split("&").mapNotNull { pair ->
				val (name, value) = pair.split("=", limit = 2)
				val parameter = Route.Parameters.values().find { it.name.equals(name, ignoreCase = true) }
				parameter?.let { Pair(it, URLDecoder.decode(value, StandardCharsets.UTF_8)) }
			}.toMap()
		} ?: mapOf()

		// Only NoSuchElementException is caught. That covers getValue on a missing key and the
		// explicit throws below, so any missing mandatory parameter ends in a logged null.
		return try {
			when (route) {
				Route.Main -> Screen.Main
				Route.Settings -> {
					val tabValue = queryParameters[Route.Parameters.Tab]
					// A missing or unknown tab name falls back to SettingsTabs.Settings rather
					// than failing.
					val tabs = SettingsTabs.values().find { it.name.equals(tabValue, true) } ?: SettingsTabs.Settings
					Screen.Settings(tabs, null, queryParameters[Route.Parameters.NavigateBackOnLogin].toBoolean())
				}

				Route.InstalledTool -> {
					Screen.InstalledToolMeta(
						getDevEnvironmentId(queryParameters),
						InstalledToolData(
							ChannelId(queryParameters.getValue(Route.Parameters.ChannelId)),
							ToolId(queryParameters.getValue(Route.Parameters.ToolId)),
							BuildNumber(queryParameters.getValue(Route.Parameters.BuildId)),
							queryParameters.getValue(Route.Parameters.ToolName),
							queryParameters.getValue(Route.Parameters.VersionName),
							null
						)
					)
				}

				Route.NewAvailableTool -> {
					val devEnvironmentId = getDevEnvironmentId(queryParameters)
					// Reads the ToolId parameter, which is passed as the ToolId below.
					val tabValue = queryParameters.getValue(Route.Parameters.ToolId)
					val toolName = queryParameters.getValue(Route.Parameters.ToolName)
					// Optional. When it is absent or matches no entry, the screen opens on
					// ToolOverviewTabs.Overview.
					val initialTab = queryParameters[Route.Parameters.Tab]

					Screen.NewAvailableTool(
						devEnvironmentId,
						ToolId(tabValue),
						toolName,
						ToolOverviewTabs.values().find { it.name.equals(initialTab, true) } ?: ToolOverviewTabs.Overview
					)
				}

				Route.NewToolVersions -> {
					val devEnvironmentId = getDevEnvironmentId(queryParameters)
					val toolName = queryParameters.getValue(Route.Parameters.ToolName)
					val toolId = ToolId(queryParameters.getValue(Route.Parameters.ToolId))
					Screen.NewToolVersions(devEnvironmentId, toolId, toolName)
				}

				Route.LicenseAgreement -> {
					// ToolName is optional for this route, while the agreement content is
					// mandatory through getValue.
					val toolName = queryParameters[Route.Parameters.ToolName] ?: ""
					val licenseAgreement = LicenseAgreement(
						queryParameters.getValue(Route.Parameters.LicenseAgreementContent),
						queryParameters[Route.Parameters.LicenseAgreementRequired].toBoolean()
					)
					Screen.LicenseAgreement(licenseAgreement, toolName)
				}

				Route.KitchenSink -> Screen.KitchenSink
				Route.ThirdParty -> Screen.ThirdParty
				Route.Recents -> Screen.Recents
				Route.EndUserAgreement -> Screen.EndUserAgreement

				Route.ProposeEnterpriseConfig -> {
					Screen.ProposeEnterpriseConfig(
						queryParameters.getValue(Route.Parameters.ConfigUrl),
						queryParameters[Route.Parameters.JoinAfter].toBoolean()
					)
				}

				Route.WhatsNewInAvailableTool -> {
					Screen.WhatsNewInAvailableTool(
							DistributionId(
								ToolId(queryParameters.getValue(Route.Parameters.ToolId)),
								queryParameters.getValue(Route.Parameters.VersionName),
								BuildNumber(queryParameters.getValue(Route.Parameters.BuildId)),
						),
						queryParameters.getValue(Route.Parameters.ToolName),
						getDevEnvironmentId(queryParameters)
					)
				}

				Route.WhatsNewInInstalledTool -> {
					Screen.WhatsNewInInstalledTool(
						queryParameters.getValue(Route.Parameters.ToolName),
						queryParameters.getValue(Route.Parameters.VersionName),
						BuildNumber(queryParameters.getValue(Route.Parameters.BuildId)),
						ChannelId(queryParameters.getValue(Route.Parameters.ChannelId)),
						queryParameters[Route.Parameters.DisplayForUpdate].toBoolean(),
						getDevEnvironmentId(queryParameters),
						null
					)
				}

				Route.WhatsNewInApp -> Screen.WhatsNewInApp

				Route.WhatsNewInCurrentApp -> {
					val whatsNewFullHtml = queryParameters[Route.Parameters.WhatsNewContent]
					// A link is built only when its URL is present. After that its text is
					// mandatory, so a URL without text fails the whole deserialization.
					val whatsNewLink = queryParameters[Route.Parameters.WhatsNewLinkUrl]?.let { linkUrl ->
						WhatsNewLink(linkUrl, queryParameters.getValue(Route.Parameters.WhatsNewLinkText))
					}
					// NameAndVersion is mandatory. WhatsNew stays null unless the content or the
					// link came back, as on the serialize side.
					Screen.WhatsNewInCurrentApp(
						queryParameters.getValue(Route.Parameters.NameAndVersion),
						if (whatsNewFullHtml != null || whatsNewLink != null)
							WhatsNew(whatsNewFullHtml, whatsNewLink)
						else
							null
					)
				}

				Route.LeftoverIDEDirectories -> Screen.LeftoverIDEDirectories(getDevEnvironmentId(queryParameters))
				Route.FrontendToolsCleanup -> Screen.FrontendToolsCleanup
				Route.ModalAction -> Screen.ModalAction(queryParameters.getValue(Route.Parameters.Message))
				Route.Onboarding -> Screen.Onboarding()
				Route.Plugins -> Screen.GatewayPlugins

				Route.AvailablePlugin -> Screen.GatewayAboutPlugin(
					PluginId(queryParameters.getValue(Route.Parameters.PluginId)),
					queryParameters.getValue(Route.Parameters.PluginName)
				)

				Route.Welcome -> Screen.Welcome(
					ChannelId(queryParameters.getValue(Route.Parameters.ChannelId)),
					queryParameters.getValue(Route.Parameters.ToolName),
					queryParameters.getValue(Route.Parameters.VersionName),
					null
				)

				Route.RemoteDevProvider -> {
					val providerId = queryParameters.getValue(Route.Parameters.ProviderId)
					// A name that valueOf rejects is turned into null by the catch. It then falls
					// to the same default as a missing key.
					val initialExpanded =
						queryParameters[Route.Parameters.InitialExpanded]?.let { value ->
							try {
								UIEvent.GatewayNewEnvFormExpansion.valueOf(value)
							} catch (exception: IllegalArgumentException) {
								null
							}
						} ?: UIEvent.GatewayNewEnvFormExpansion.ExpandedIfNoEnvironments

					Screen.GatewayProvider(DevEnvironmentProviderId(providerId), initialExpanded)
				}

				Route.RemoteDevEnvironment -> {
					val devEnvironmentId = getDevEnvironmentId(queryParameters)
					// getDevEnvironmentId returns null instead of throwing. This explicit throw
					// sends a missing id into the common catch, because this screen cannot exist
					// without one.
					if (devEnvironmentId == null)
						throw NoSuchElementException("Missing mandatory query parameter '${Route.Parameters.ProviderId}' or '${Route.Parameters.EnvironmentId}'")
					val initialTab = queryParameters[Route.Parameters.Tab]

					Screen.GatewayEnvironment(
						devEnvironmentId,
						GatewayEnvironmentTab.values().find { it.name.equals(initialTab, true) } ?: GatewayEnvironmentTab.Tools
					)
				}

				Route.TestWhatsNew -> Screen.TestWhatsNew
				Route.Subscription -> Screen.Subscription(SubscriptionId(queryParameters.getValue(Route.Parameters.SubscriptionId)), null)
				// Throws the same exception type that getValue would, so a missing RhizomeId is
				// logged and gives null like any other missing parameter.
				Route.Rhizome -> Screen.RhizomeBacked(queryParameters[Route.Parameters.RhizomeId] ?: throw NoSuchElementException("Missing mandatory query parameter '${Route.Parameters.RhizomeId}'"))
			}
		} catch (exception: NoSuchElementException) {
			// The whole input string and the missing key's message are logged. The caller only
			// sees null.
			Logger.warn("Failed to deserialize route: '$value': ${exception.message}")
			null
		}
	}
}
