/*
 * Issues access tokens for clients of the built-in MCP server and looks them up again, storing
 * each one as an entity with a unique token attribute. registerTransient makes a random URL-safe
 * token and then, in a change, creates an entity that holds only that token. newPersistent runs
 * inside a change scope the caller already has, and it also stores a client name and a storage
 * key. authorize maps a token back to its entity through the unique index.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.ex.stdlib.security.randomBytes
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer

data class BuiltinMcpServerAuth(override val eid: EID) : Entity {
    companion object : DurableEntityType<BuiltinMcpServerAuth>(BuiltinMcpServerAuth::class, ::BuiltinMcpServerAuth) {
        /**
         * The UNIQUE index lets authorize find an entity by its token, so each token value belongs
         * to at most one entity.
         */
        private val accessTokenAttr = BuiltinMcpServerAuth.requiredValue("accessToken", String.serializer(), Indexing.UNIQUE)
        private val clientNameAttr = BuiltinMcpServerAuth.optionalValue("clientName", String.serializer())

        /**
         * Registers client and return its transient identity
         */
        suspend fun registerTransient(): BuiltinMcpServerAuth {
            // The token is made before change opens, so the random generation on the IO dispatcher
            // runs outside the transaction.
            val accessToken = BuiltinMcpServerAuth.newAccessToken()
            return change {
                createAuth(accessToken = accessToken)
            }
        }

        context(_: ChangeScope)
        fun newPersistent(clientName: String, accessToken: String): BuiltinMcpServerAuth {
            return BuiltinMcpServerAuth.new {
                it[Durable.storageKeyAttr] = toolboxStorageKey
                it[accessTokenAttr] = accessToken
                it[clientNameAttr] = clientName
            }
        }

        /**
         * The URL-safe alphabet without padding keeps '+', '/' and '=' out of the token.
         */
        @OptIn(ExperimentalEncodingApi::class)
        private val base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

        suspend fun newAccessToken(): String {
            return withContext(Dispatchers.IO) {
                // base64 to support URI-safe chars
                base64.encode(randomBytes())
            }
        }

        context(_: ChangeScope)
        private fun createAuth(accessToken: String): BuiltinMcpServerAuth {
            return BuiltinMcpServerAuth.new {
                it[accessTokenAttr] = accessToken
            }
        }

        /**
         * Find client based on its access token
         * @return null if the client was not registered or is not any longer
         */
        fun authorize(accessToken: String): BuiltinMcpServerAuth? {
            return entity(accessTokenAttr, accessToken)
        }
    }

    val accessToken: String by BuiltinMcpServerAuth.accessTokenAttr

    val clientName: String? by BuiltinMcpServerAuth.clientNameAttr
}
