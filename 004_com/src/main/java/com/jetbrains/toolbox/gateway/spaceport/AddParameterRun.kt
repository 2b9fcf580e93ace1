package com.jetbrains.toolbox.gateway.spaceport

import java.util.concurrent.CancellationException

internal suspend fun addParameterRun(page: EnvParametersPage) {
    // Cancellation is rethrown; any other failure of the dialog just ends the action
    val result = try {
        Result.success(page.dialogService.showAddNewParameterDialog(page.i18n.ptrl("New protected parameter")))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
    // A failed dialog and a null result both return without creating a parameter.
    val parameter = result.getOrNull() ?: return
    page.vm.createPersonalParameter(parameter.key, parameter.value)
}
