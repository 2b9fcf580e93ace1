/*
 * Turns each emitted Template into a TemplateParametersState for downstream. The state holds the
 * template's personal parameters, a label-to-flow map and the keys of required parameters. A
 * template without personal parameters yields empty collections. getOrPut writes new labels into
 * the vm's shared map, so they persist across emissions.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class EnvParametersVmTemplateCollector(val downstream: FlowCollector<Any?>, val vm: EnvParametersVm) :
   FlowCollector<Template> {
  public override suspend fun emit(value: Template) {
    downstream.emit(
      TemplateParametersState(
        value.personalUserParameters?.parameters ?: emptyList<PersonalParameter>(),
        // Existing per-label state flows are reused; new labels start from their last value id
        value.personalUserParameters?.parameters?.associate { p ->
          p.label() to vm.initialPersonalParameters.getOrPut(p.label()) { MutableStateFlow(p.lastValueId) }
        } ?: emptyMap<String, MutableStateFlow<String?>>(),
        value.personalUserParameters?.parameters?.filter({ p -> p.required })?.map({ p ->
          when (p) {
            is PersonalParameter.EnvVarParameter -> p.name
            is PersonalParameter.FileParameter -> p.path
          }
        }) ?: emptyList<String>()
      )
    )
  }
}
