/*
 * Describes a promotion: its identifier, a suspending check of whether it is eligible, and the
 * title, description, icon and click actions used to show it.
 */
package com.jetbrains.toolbox.promotions

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.ImageKey

interface Promotion {
    val id: PromotionId
    suspend fun checkEligibility(): Eligibility
    val presentation: Presentation

    enum class Eligibility {
        Eligible, NotEligible
    }

    /**
     * The secondary action may be null, leaving the primary action as the only button.
     */
    data class Presentation(
        val title: LocalizableString,
        val description: LocalizableString,
        val icon: ImageKey,
        val primaryAction: Action,
        val secondaryAction: Action?
    ) {
        data class Action(
            val text: LocalizableString,
            val closeOnClick: Boolean,
            val onClick: () -> Unit
        )
    }
}
