/*
 * Koin module that wires up promotions as singletons, with the refresh step gathering every
 * registered promotion. Qualifiers let several bindings of one interface coexist.
 */
package com.jetbrains.toolbox.promotions.koin

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.jcp.JcpFeatureFlagsClient
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.promotions.Promotion
import com.jetbrains.toolbox.promotions.air.AirWebPromotion
import com.jetbrains.toolbox.promotions.impl.PromotionDismissalEntity
import com.jetbrains.toolbox.promotions.impl.PromotionNotifier
import com.jetbrains.toolbox.promotions.impl.PromotionsRefreshStep
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val promotionsModule = module {
  // Registers the dismissal entity type, keyed by its companion class.
  single<EntityType<*>>(qualifier = TypeQualifier(PromotionDismissalEntity.Companion::class)) {
    PromotionDismissalEntity
  }

  // The type qualifier keeps this binding distinct from other Promotion singletons.
  single<Promotion>(qualifier = TypeQualifier(AirWebPromotion::class)) {
    AirWebPromotion(get<JcpFeatureFlagsClient>(), get<AccountManager>(), get(), get<StatisticsManager>())
  }

  single { PromotionNotifier(get(), get()) }

  single<ApplicationsRefreshStep>(qualifier = TypeQualifier(PromotionsRefreshStep::class)) {
    // getAll() resolves every Promotion definition in the container. A new promotion then only
    // needs its own qualified single here to be picked up by the refresh step.
    PromotionsRefreshStep(getAll(), get(), get())
  }
}
