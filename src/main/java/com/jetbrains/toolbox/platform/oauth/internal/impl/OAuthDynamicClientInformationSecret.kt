/*
 * Stores a dynamically registered OAuth client's information as a keychain secret, serialized with
 * OAuthDynamicClientInformation's serializer. The companion acts as the entity type used to build
 * instances.
 */
package com.jetbrains.toolbox.platform.oauth.internal.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.toolbox.platform.keychain.KeychainSecret
import com.jetbrains.toolbox.platform.keychain.KeychainSecretEntityType
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthDynamicClientInformation

import io.ktor.http.Url

class OAuthDynamicClientInformationSecret(eid: EID) : KeychainSecret<OAuthDynamicClientInformation>(eid, OAuthDynamicClientInformationSecret) {
    companion object : KeychainSecretEntityType<OAuthDynamicClientInformationSecret, OAuthDynamicClientInformation>(OAuthDynamicClientInformationSecret::class, ::OAuthDynamicClientInformationSecret, OAuthDynamicClientInformation.serializer()) {
        context(_: ChangeScope)
        /**
         * Needs a ChangeScope context, so it runs only inside a change transaction; the label
         * includes the authorization server URL.
         */
        fun new(authServer: Url, clientInformation: OAuthDynamicClientInformation): OAuthDynamicClientInformationSecret {
            return newSecret("OAuth Dynamic Client $authServer", "", clientInformation)
        }
    }
}
