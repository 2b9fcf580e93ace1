/*
 * Registers the OAuth entity types, the loopback callback and the auth service with Koin, and
 * starts two background workers: one for dynamic clients and one for token refresh.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.oauth.client.OAuthCallback
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthService
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthorization
import com.jetbrains.toolbox.platform.oauth.internal.OAuthDynamicClient
import com.jetbrains.toolbox.platform.oauth.internal.OAuthDynamicClientRegistration
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val platformOAuthInternalModule = module {
  // Each entity type is bound under a TypeQualifier of its own companion class, so the five
  // EntityType<*> singles stay separate bindings.
  single<EntityType<*>>(TypeQualifier(OAuthAuthorization.Companion::class)) { OAuthAuthorization }
  single<EntityType<*>>(TypeQualifier(OAuthDynamicClient.Companion::class)) { OAuthDynamicClient }
  single<EntityType<*>>(TypeQualifier(OAuthDynamicClientRegistration.Companion::class)) { OAuthDynamicClientRegistration }
  single<EntityType<*>>(TypeQualifier(OAuthDynamicClientInformationSecret.Companion::class)) { OAuthDynamicClientInformationSecret }
  single<EntityType<*>>(TypeQualifier(OAuthAccessTokenSecret.Companion::class)) { OAuthAccessTokenSecret }

  // There is one callback for the whole app, so every login shares its lazily chosen port and its
  // lock.
  single<OAuthCallback> { LoopbackOAuthCallback(get()) }
  single<OAuthAuthService> { OAuthServiceImpl(get(), get()) }

  worker("platformOAuthDynamicClients") { handleOAuthDynamicClients(koin.get()) }
  worker("platformOAuthTokenRefresh") { refreshTokens(koin.get()) }
}
