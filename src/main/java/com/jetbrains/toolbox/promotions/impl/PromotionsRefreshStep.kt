/*
 * Runs as the promotions step of an applications refresh: for the active account, each promotion
 * is checked against stored dismissals and then its own eligibility, and the notifier shows those
 * that pass. A failure in one promotion is logged without stopping the rest, while cancellation is
 * always rethrown.
 */
package com.jetbrains.toolbox.promotions.impl

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.promotions.Promotion
import java.util.concurrent.CancellationException
import org.tinylog.kotlin.Logger

/**
 * Evaluates promotion conditions and shows notifications for eligible promotions.
 */
internal class PromotionsRefreshStep(
    private val promotions: List<Promotion>,
    private val notifier: PromotionNotifier,
    private val accountManager: AccountManager,
) : ApplicationsRefreshStep {

    override val refreshStepId = ApplicationsRefreshStepId.PROMOTIONS

    override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> {
        // Like runCatching, but cancellation is propagated instead of being wrapped
        return try {
            val account = accountManager.jba.activeAccount.value
            // With no active account, or one without an id, the step succeeds without evaluating
            // any promotion.
            val accountId = account?.id ?: return Result.success(Unit)

            for (promotion in promotions) {
                try {
                    evaluate(promotion, accountId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // The failing promotion is logged and skipped, so later promotions in the list
                    // are still evaluated.
                    Logger.error(e, "Failed to evaluate promotion '${promotion.id}': ${e.message}")
                }
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    private suspend fun evaluate(promotion: Promotion, accountId: String) {
        // A dismissal stored for this promotion and account pair suppresses it before eligibility
        // is checked.
        if (PromotionDismissalEntity.find(promotion.id, accountId) != null) {
            return
        }

        // Any result other than Eligible skips the promotion.
        if (promotion.checkEligibility() != Promotion.Eligibility.Eligible) {
            return
        }

        notifier.show(promotion, accountId)
    }
}
