/*
 * Binds a string id to a callable LlmFunction and to its LlmFunctionInfoEntity, so a function can
 * be found by id and invoked with JSON parameters. new must run inside a ChangeScope. findForId
 * resolves the entity through the id attribute, and call passes the parameters straight to the
 * stored function. Unlike the info and tool types, this type extends EntityType rather than
 * DurableEntityType, and it keeps the function object in a transient attribute.
 */
package com.jetbrains.toolbox.platform.llm.endpoints.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

class LlmFunctionEntity(override val eid: EID) : Entity {
    companion object : EntityType<LlmFunctionEntity>(LlmFunctionEntity::class, ::LlmFunctionEntity) {
        private val idAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
        private val infoRefAttr = requiredRef<LlmFunctionInfoEntity>("info", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val functionAttr = requiredTransient<LlmFunction>("function")

        context(_: ChangeScope)
        /**
         * Returns nothing, unlike the info and tool factories, so a caller that needs the entity
         * looks it up afterwards with findForId.
         */
        fun new(id: String, function: LlmFunction, info: LlmFunctionInfoEntity) {
            new {
                it[idAttr] = id
                it[infoRefAttr] = info
                it[functionAttr] = function
            }
        }

        /**
         * Returns null when no entity carries this id; the UNIQUE index on idAttr allows at most
         * one match.
         */
        fun findForId(id: String): LlmFunctionEntity? {
            return entity(idAttr, id)
        }
    }

    val id by idAttr
    val info by infoRefAttr
    val function by functionAttr

    /**
     * Does not check info.enabled and returns the function's process object unchanged.
     */
    suspend fun call(paramsJSON: JsonObject): LlmFunctionCallProcess {
        return function.call(paramsJSON)
    }
}
