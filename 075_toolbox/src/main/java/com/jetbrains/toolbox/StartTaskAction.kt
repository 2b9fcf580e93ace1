/*
 * Runs an entry bundle inside a launcher task: runTask starts a task named taskName at NORMAL
 * priority, hands it to manager.runBundle together with the bundle, and then stops it.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class StartTaskAction(private val handler: WindowShowHandler, private val target: EntryBundle) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = runTask();

    fun runTask() {
        val launcher = handler.manager.launcher;
        val subTask = launcher.startTask(taskName, TaskPriority.NORMAL);
        handler.manager.runBundle(target, subTask);
        // Stop runs only after runBundle returns; an exception from runBundle leaves runTask
        // before the task is stopped.
        subTask.stop();
    }

      companion object {
        private val taskName: String = decryptString(0x52, toKeyChars(""));
    /**
     * A one-char array gets an extra XOR of its first char with 0x3f, the same constant as the
     * last slot of the key cycle.
     */
    private fun toKeyChars(taskName: String) = taskName.toCharArray().also { if (it.size < 2) it[0] = ((it[0].code) xor 0x3f).toChar() }
    // XOR-decodes the chars in place with the given key and a 7-step key cycle
    private fun decryptString(keyString: Int, taskName: CharArray): String {
        var key = keyString;
        var input = taskName
        var counter = 0;
        while (counter < input.size) {
            // Under key 0x52, index 0 uses the mask 0x52 xor 0x60 = 0x32.
            input[counter] = (input[counter].code xor (key xor (when(counter % 7) {
            0 -> 0x60;
        1 -> 0x63;
        2 -> 0x7C;
        3 -> 0x51;
        4 -> 0x4E;
        5 -> 0x2A;
        else -> 0x3F;
        }))).toChar();
            counter ++;
        };
        return String(input).intern();
    };
    };
}
