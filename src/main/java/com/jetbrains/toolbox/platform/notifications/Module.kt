/*
 * Defines a Koin module that starts the notification handlers and presentation-entity setup as
 * soon as the container starts, and registers the notification entity types.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.EntityType
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val notificationsModule = module {
    // Eagerly created so the notification handlers start together with the container.
    single<Unit>(createdAtStart = true) {
        manageNotifications(get())
        manageOkCancelNotifications(get())
        createPresentationEntities(get())
    }

    // Each type qualifier keeps these same-typed EntityType bindings apart, so no one of them
    // replaces another.
    single<EntityType<*>>(TypeQualifier(NotificationEntity.Companion::class)) { NotificationEntity }
    single<EntityType<*>>(TypeQualifier(NotificationPresentationEntity.Companion::class)) { NotificationPresentationEntity }
    single<EntityType<*>>(TypeQualifier(NotificationOkCancelHandleEntity.Companion::class)) { NotificationOkCancelHandleEntity }
}
