/*
 * Registers the language-model entity types with Koin, then uses worker to launch a single change
 * block. That block creates the Toolbox tool entity and, for each LlmFunction held by Koin, a
 * function entity together with its info entity.
 */
package com.jetbrains.toolbox.platform.llm.endpoints

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionInfoEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolInteractiveRequestEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import fleet.kernel.change
import kotlinx.coroutines.launch
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

/**
 * The program's own functions (every [LlmFunction] bound in Koin) are offered to language models as
 * the "Toolbox" tool; each function's id is "Toolbox_" + its name.
 */
val llmEndpointsModule = module {
  // Each entity type is bound under the qualifier of its own companion class, so the four
  // EntityType<*> bindings don't clash.
  single<EntityType<*>>(TypeQualifier(LlmToolEntity.Companion::class)) { LlmToolEntity }
  single<EntityType<*>>(TypeQualifier(LlmFunctionInfoEntity.Companion::class)) { LlmFunctionInfoEntity }
  single<EntityType<*>>(TypeQualifier(LlmFunctionEntity.Companion::class)) { LlmFunctionEntity }
  single<EntityType<*>>(TypeQualifier(LlmToolInteractiveRequestEntity.Companion::class)) { LlmToolInteractiveRequestEntity }

  worker("llmEndpointsCoroutines") {
    // The list is taken once, before the launch, so the entities reflect the functions bound at
    // that moment.
    val functions = koin.getAll<LlmFunction>()
    launch {
      change {
        // Each function's info entity points at this one tool, so all of the functions appear
        // under Toolbox.
        val tool = LlmToolEntity.new("Toolbox")
        for (function in functions) {
          LlmFunctionEntity.new(
            id = "Toolbox_" + function.name,
            function = function,
            info = LlmFunctionInfoEntity.new(tool, function.name, function.description),
          )
        }
      }
    }
  }
}
