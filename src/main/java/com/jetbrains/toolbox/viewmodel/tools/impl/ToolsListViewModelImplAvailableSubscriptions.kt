/*
 * Chooses which subscriptions to offer as view states from a license snapshot: an app license
 * hides them all, a dul license keeps only the APP registry entry, and otherwise every
 * subscription is shown.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.provider.ProductLicenses
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState

internal object ToolsListViewModelImplAvailableSubscriptions : (List<Subscription>, ProductLicenses) -> DisplayedAvailableSubscriptions.Subscriptions {
	override operator fun invoke(subscriptions: List<Subscription>, productLicenses: ProductLicenses): DisplayedAvailableSubscriptions.Subscriptions {
		// Order matters here: app is tested before dul, so when both flags are true the result is
		// empty.
		return when {
			productLicenses.app -> DisplayedAvailableSubscriptions.Subscriptions.empty
			productLicenses.dul -> DisplayedAvailableSubscriptions.Subscriptions(subscriptions.filter {
				it.id == SubscriptionId.registry.APP
			}.map { SubscriptionViewState.of(it) })
			else -> DisplayedAvailableSubscriptions.Subscriptions(subscriptions.map { SubscriptionViewState.of(it) })
		}
	}
}
