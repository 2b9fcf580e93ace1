/*
 * Decides whether to show the Air promotion from the active account's remote feature flags, and
 * supplies its fixed text, icon and two link-opening actions. checkEligibility reads the active
 * account id and requests a single flag key for it. It then turns the flag client's result into
 * Eligible or NotEligible. Every exit goes through eligible() or notEligible(), so each evaluation
 * logs exactly one usage-statistics event, carrying a reason whenever it is negative.
 */
package com.jetbrains.toolbox.promotions.air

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
 * Promotion for JetBrains Air.
 *
 * Eligibility check:
 * 1. Requires a logged-in JetBrains account.
 * 2. Fetches the account's feature flags.
 * 3. Eligible if `toolbox/air-promo` flag is `true` in any org.
 */
class AirWebPromotion(
    private val jcpFeatureFlagsClient: JcpFeatureFlagsClient,
    private val accountManager: AccountManager,
    private val urlHandler: UrlHandler,
    statisticsManager: StatisticsManager,
) : Promotion {

    /**
     * Logger for usage statistics, shared by both result helpers.
     */
    private val fusLogger = statisticsManager.logger

    /**
     * The id value is sent as promotionId in every statistics event this class logs.
     */
    override val id: PromotionId = PromotionId("air-web")

    /**
     * Neither action sets closeOnClick, so a click opens its link without asking for the promotion
     * to close.
     */
    override val presentation: Promotion.Presentation = Promotion.Presentation(
        title = trl("Task automations enabled for your team"),
        description = trl("Delegate repetitive development tasks to cloud AI agents in JetBrains Air"),
        icon = JetBrainsImageKeys.Air,
        primaryAction = Promotion.Presentation.Action(
            text = trl("Try automations"),
            closeOnClick = false,
            onClick = { urlHandler.openUrl("https://links.example/automations") },
        ),
        secondaryAction = Promotion.Presentation.Action(
            text = trl("Learn more"),
            closeOnClick = false,
            onClick = { urlHandler.openUrl("https://links.example/website") },
        ),
    )

    override suspend fun checkEligibility(): Promotion.Eligibility {
        // A missing active account ends the check before any network call, and is logged as
        // NO_JBA_ACCOUNT.
        val accountId = accountManager.jba.activeAccount.value?.id
            ?: return notEligible(FusEnums.PromotionEligibilityReason.NO_JBA_ACCOUNT)

        // Only FLAG_KEY is requested, so each organization's flags map should hold at most that
        // key.
        return when (val result = jcpFeatureFlagsClient.fetchFlags(accountId, listOf(FLAG_KEY))) {
            is JcpFlagsResult.Failure -> notEligible(result.reason.toFusReason())
            is JcpFlagsResult.Success -> when {
                // The empty case is tested first; otherwise none { } would also be true for an
                // empty list and report FLAG_MISSING instead.
                result.organizations.isEmpty() ->
                    notEligible(FusEnums.PromotionEligibilityReason.NO_ENABLED_ORG)
                // FLAG_MISSING means no organization returned the key at all. Example: org A
                // without the key and org B with it set to false gives FLAG_FALSE, not
                // FLAG_MISSING.
                result.organizations.none { it.flags.containsKey(FLAG_KEY) } ->
                    notEligible(FusEnums.PromotionEligibilityReason.FLAG_MISSING)
                // One true value is enough. Example: A=false and B=true is eligible. A null or
                // non-Boolean value counts as not true.
                result.organizations.any { it.flags[FLAG_KEY] == true } -> eligible()
                else -> notEligible(FusEnums.PromotionEligibilityReason.FLAG_FALSE)
            }
        }
    }

    /**
     * Logs [Fus.Counters.Promotions.eligibilityEvaluated] with [FusEnums.PromotionEligibilityResult.ELIGIBLE].
     */
    private fun eligible(): Promotion.Eligibility {
        // Both the ELIGIBLE and NOT_ELIGIBLE events are logged under the same counter; they differ
        // only in result and reason.
        fusLogger.logVararg(Fus.Counters.Promotions.eligibilityEvaluated) {
            promotionId = id.value
            result = FusEnums.PromotionEligibilityResult.ELIGIBLE
            reason = null
        }
        return Promotion.Eligibility.Eligible
    }

    /**
     * Logs [Fus.Counters.Promotions.eligibilityEvaluated] with [FusEnums.PromotionEligibilityResult.NOT_ELIGIBLE].
     */
    private fun notEligible(reason: FusEnums.PromotionEligibilityReason): Promotion.Eligibility {
        // this.reason is needed because the parameter has the same name as the event field.
        fusLogger.logVararg(Fus.Counters.Promotions.eligibilityEvaluated) {
            promotionId = id.value
            result = FusEnums.PromotionEligibilityResult.NOT_ELIGIBLE
            this.reason = reason
        }
        return Promotion.Eligibility.NotEligible
    }

    /**
     * This when is an expression with no else branch, so it must cover every Reason. A new failure
     * reason will not compile until it is mapped here.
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
        /**
         * The same constant is used both to request the flag and to read it back, so the two
         * always agree.
         */
        private const val FLAG_KEY = "toolbox/air-promo"
    }
}
