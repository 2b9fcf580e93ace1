/*
 * Inserts the stored result's name and channel id into a task, using the given mode.
 */
package com.jetbrains.toolbox

internal class RequestSubmitCallback(private val source: AnalysisResult, private val mode: Int) :
    Function1<Task, Unit> {
    override operator fun invoke(task: Task) {
        task.insertItem(source.name, source.channelId, mode)
    }
}
