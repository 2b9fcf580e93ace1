/*
 * Decides whether to show a promotion and defines the card shown when it applies. checkEligibility
 * takes the active account's id, fetches one flag for that account's organizations, and maps the
 * outcome to Eligible or NotEligible. Every path through it ends in eligible() or notEligible(),
 * so each check logs exactly one eligibility event with this promotion's id. The card's two
 * actions only open fixed URLs through urlHandler.
 */
package com.jetbrains.toolbox.promotions.air

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.jcp.JcpFeatureFlagsClient
import com.jetbrains.toolbox.jcp.model.JcpFlagsResult
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.promotions.Promotion
import com.jetbrains.toolbox.promotions.PromotionId

/**
 * Promo that surfaces Air.
 * Shown when the signed-in user belongs to at least one organization with the Air promo flag enabled.
 */
internal class AirWebPromotion(
    private val jcpFeatureFlagsClient: JcpFeatureFlagsClient,
    private val accountManager: AccountManager,
    private val urlHandler: UrlHandler,
    statisticsManager: StatisticsManager,
) : Promotion {

    /**
     * Taken once at construction; eligible() and notEligible() log every eligibility outcome
     * through it.
     */
    private val fusLogger: FeatureUsageLogger = statisticsManager.logger

    /**
     * Its value is sent as promotionId in every eligibility event.
     */
    override val id: PromotionId = PromotionId("air-web")

    override val presentation: Promotion.Presentation = Promotion.Presentation(
        title = trl("Task automations enabled for your team"),
        description = trl("Delegate repetitive development tasks to cloud AI agents in JetBrains Air"),
        icon = JetBrainsImageKeys.air,
        primaryAction = Promotion.Presentation.Action(
            label = trl("Try automations"),
            isDominant = false,
        ) {
            // Neither action logs an event here; each only hands its URL to urlHandler.
            urlHandler.openUrl(AIR_AUTOMATIONS_URL)
        },
        secondaryAction = Promotion.Presentation.Action(
            label = trl("Learn more"),
            isDominant = false,
        ) {
            urlHandler.openUrl(AIR_PRODUCT_URL)
        },
    )

    /**
     * The checks run in order, and the first match decides: no account, then fetch failure, then
     * no organizations, then flag absent everywhere, then flag true anywhere, and otherwise false.
     */
    override suspend fun checkEligibility(): Promotion.Eligibility {
        // With no active account this returns before any network call to the flags client.
        val accountId = accountManager.jba.activeAccount.value?.id
            ?: return notEligible(FusEnums.PromotionEligibilityReason.NO_JBA_ACCOUNT)

        // Only AIR_PROMO_FLAG is requested, so the maps in each organization's flags are only
        // searched for that key.
        return when (val result = jcpFeatureFlagsClient.fetchFlags(accountId, listOf(AIR_PROMO_FLAG))) {
            is JcpFlagsResult.Failure -> notEligible(result.reason.toFusReason())

            is JcpFlagsResult.Success -> when {
                // This must come before the none() check: on an empty list none() is true, so an
                // empty result would otherwise log FLAG_MISSING.
                result.organizations.isEmpty() ->
                    notEligible(FusEnums.PromotionEligibilityReason.NO_ENABLED_ORG)

                // Example: two organizations, neither returning the key, give FLAG_MISSING.
                result.organizations.none { it.flags.containsKey(AIR_PROMO_FLAG) } ->
                    notEligible(FusEnums.PromotionEligibilityReason.FLAG_MISSING)

                // One true value is enough. With organizations A=false and B=true the result is
                // eligible. If every present value is false or not a Boolean true, the result
                // falls to FLAG_FALSE.
                result.organizations.any { it.flags[AIR_PROMO_FLAG] == true } ->
                    eligible()

                else -> notEligible(FusEnums.PromotionEligibilityReason.FLAG_FALSE)
            }
        }
    }

    private fun eligible(): Promotion.Eligibility {
        fusLogger.logVararg(Fus.Counters.Promotions.eligibilityEvaluated) {
            promotionId = id.value
            result = FusEnums.PromotionEligibilityResult.ELIGIBLE
            reason = null
        }
        return Promotion.Eligibility.Eligible
    }

    private fun notEligible(reason: FusEnums.PromotionEligibilityReason): Promotion.Eligibility {
        fusLogger.logVararg(Fus.Counters.Promotions.eligibilityEvaluated) {
            promotionId = id.value
            result = FusEnums.PromotionEligibilityResult.NOT_ELIGIBLE
            // The explicit receiver is needed because the parameter named reason shadows the
            // builder's property.
            this.reason = reason
        }
        return Promotion.Eligibility.NotEligible
    }

    /**
     * The when has no else branch, so a new Failure.Reason constant stops compilation until it is
     * given a mapping here.
     */
    private fun JcpFlagsResult.Failure.Reason.toFusReason(): FusEnums.PromotionEligibilityReason = when (this) {
        JcpFlagsResult.Failure.Reason.BASE_URL_FETCH_FAILED ->
            FusEnums.PromotionEligibilityReason.JCP_BASE_URL_FETCH_FAILED
        JcpFlagsResult.Failure.Reason.TOKEN_EXCHANGE_FAILED ->
            FusEnums.PromotionEligibilityReason.TOKEN_EXCHANGE_FAILED
        JcpFlagsResult.Failure.Reason.ORGS_USER_INFO_FETCH_FAILED ->
            FusEnums.PromotionEligibilityReason.ORGS_USER_INFO_FETCH_FAILED
        JcpFlagsResult.Failure.Reason.UNAUTHORIZED ->
            FusEnums.PromotionEligibilityReason.UNAUTHORIZED
        JcpFlagsResult.Failure.Reason.NETWORK ->
            FusEnums.PromotionEligibilityReason.NETWORK
        JcpFlagsResult.Failure.Reason.SERVER_ERROR ->
            FusEnums.PromotionEligibilityReason.SERVER_ERROR
        JcpFlagsResult.Failure.Reason.INVALID_RESPONSE ->
            FusEnums.PromotionEligibilityReason.INVALID_RESPONSE
    }

    companion object {
        private const val AIR_AUTOMATIONS_URL = "https://promo.example/air-automations"
        private const val AIR_PRODUCT_URL = "https://promo.example/air-website"

        /**
         * The same key is used both to request the flag and to read it back. Changing it in only
         * one of those places would make every check end as FLAG_MISSING.
         */
        private const val AIR_PROMO_FLAG = "toolbox/air-promo"
    }
}
