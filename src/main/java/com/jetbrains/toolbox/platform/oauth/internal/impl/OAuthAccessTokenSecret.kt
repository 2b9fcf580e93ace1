/*
 * Stores access tokens in the keychain. The companion entity type carries OAuthAccessToken's
 * serializer, so a token is stored and read back as that type, and new creates each secret inside
 * a change.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.toolbox.platform.keychain.KeychainSecret
import com.jetbrains.toolbox.platform.keychain.KeychainSecretEntityType
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAccessToken

import io.ktor.http.Url

/**
 * Keychain secret whose stored value is the OAuth access token of a protected resource.
 */
class OAuthAccessTokenSecret(eid: EID) : KeychainSecret<OAuthAccessToken>(eid, OAuthAccessTokenSecret) {
  companion object : KeychainSecretEntityType<OAuthAccessTokenSecret, OAuthAccessToken>(OAuthAccessTokenSecret::class, ::OAuthAccessTokenSecret, OAuthAccessToken.serializer()) {
    context(_: ChangeScope)
    fun new(protectedResource: Url, accessToken: OAuthAccessToken): OAuthAccessTokenSecret =
      newSecret("OAuth Access Token $protectedResource", "", accessToken)
  }
}
