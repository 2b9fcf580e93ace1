/*
 * Handles a token that a connected IDE pushes to Toolbox. It reads the current enterprise config
 * once, then rejects the push if Toolbox has no organization or the issuer does not match.
 * Otherwise it turns the request into an OAuth token and gives it to the account provider. Each
 * outcome returns a response whose status names the branch taken. The mismatch and success replies
 * also carry the connected server URL, company name and admin flag.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.services.DiscoveryService
import com.intellij.station.comms.services.IdeConnection
import com.intellij.station.comms.services.StationRestServiceHandler
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

/**
 * Accepts a token push from an IDE.
 *
 * A token is accepted only if its issuer server matches the one we are currently connected to — by the server base
 * URL as well as by the browser URL.
 */
class EnterpriseTokenUpdateHandler(
    discoveryService: DiscoveryService,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider
) : StationRestServiceHandler<EnterpriseTokenUpdateMetaInfo.Request, EnterpriseTokenUpdateMetaInfo.Response>(discoveryService) {
    override val metaInfo: ServiceMetaInfo<EnterpriseTokenUpdateMetaInfo.Request, EnterpriseTokenUpdateMetaInfo.Response> =
        EnterpriseTokenUpdateMetaInfo

    override suspend fun handle(
        request: EnterpriseTokenUpdateMetaInfo.Request,
        fromIde: IdeConnection
    ): EnterpriseTokenUpdateMetaInfo.Response {
        // The config is read once, so every check and the reply use the same snapshot even if the
        // config changes while the push is handled.
        val config = enterpriseConfigManager.config.value

        Logger.info {
            "Handling an IDE Services token push from ${fromIde.connectionId} for ${request.tbeServerUrl}, " +
                    "currently connected to ${config?.machineConfig?.tbeServerUrl}"
        }

        // With no config there is no server or company to report, so this reply carries only a
        // status and a message.
        if (config == null) {
            Logger.info { "Ignoring the token: Toolbox is not part of any organization" }

            return EnterpriseTokenUpdateMetaInfo.Response(
                status = EnterpriseTokenUpdateMetaInfo.Response.Status.NOT_IN_ORGANIZATION,
                message = "Toolbox App is not part of an organization. Join one in Toolbox App first."
            )
        }

        val machineConfig = config.machineConfig
        if (!machineConfig.isSameServerAs(request.tbeServerUrl)) {
            Logger.info {
                "Rejecting the token: it was issued by ${request.tbeServerUrl}, but Toolbox is connected to ${machineConfig.tbeServerUrl}"
            }

            // The current server details are returned so the IDE can show which organization
            // Toolbox already belongs to.
            return EnterpriseTokenUpdateMetaInfo.Response(
                status = EnterpriseTokenUpdateMetaInfo.Response.Status.ORGANIZATION_MISMATCH,
                tbeServerUrl = machineConfig.tbeServerUrl,
                companyName = machineConfig.companyName,
                isAdminLevel = config.isAdminLevel,
                message = "Toolbox App is already connected to ${machineConfig.companyName} (${machineConfig.tbeServerUrl})."
            )
        }

        // The login uses the configured server URL, not the pushed one, so a match that differs
        // only in case or a trailing slash keeps the configured form.
        enterpriseAccountProvider.handleExternalLogin(
            baseUrl = machineConfig.tbeServerUrl,
            token = request.toSecureToken()
        )

        Logger.info { "Applied the pushed token for ${machineConfig.tbeServerUrl}" }

        return EnterpriseTokenUpdateMetaInfo.Response(
            status = EnterpriseTokenUpdateMetaInfo.Response.Status.TOKEN_UPDATED,
            tbeServerUrl = machineConfig.tbeServerUrl,
            companyName = machineConfig.companyName,
            isAdminLevel = config.isAdminLevel
        )
    }

    /**
     * Private companion extensions stay visible only inside this handler.
     */
    private companion object {
        /**
         * The token's issuer must match either the server URL or the browser URL Toolbox is connected to,
         * ignoring trailing slashes and case.
         */
        private fun TbeMachineConfig.isSameServerAs(tbeServerUrl: String): Boolean {
            // listOfNotNull drops a null browser URL, so then only the server URL is compared.
            return listOfNotNull(
                this.tbeServerUrl,
                browserUrl
            ).any {
                // Example: the configured value "A/" and the pushed value "a" trim to "A" and "a",
                // which are equal when case is ignored.
                it.trimEnd('/').equals(tbeServerUrl.trimEnd('/'), ignoreCase = true)
            }
        }

        /**
         * A missing expiry in seconds gives a token with a null expiresAt; otherwise the seconds
         * become an Instant.
         */
        private fun EnterpriseTokenUpdateMetaInfo.Request.toSecureToken(): OAuthSecureToken {
            return OAuthSecureToken(
                accessToken = accessToken,
                refreshToken = refreshToken,
                scope = scope,
                tokenType = tokenType,
                expiresAt = expiresAtEpochSeconds?.let { Instant.fromEpochSeconds(it) }
            )
        }
    }
}
