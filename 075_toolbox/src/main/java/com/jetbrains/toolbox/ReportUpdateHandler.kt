/*
 * Republishes the manager's current path whenever a value arrives: invoke takes a String it never
 * reads and publishes manager.currentPath to pathSubject.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ReportUpdateHandler(private val manager: UpdateManager) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(value: String) = onUpdate(value);

    fun onUpdate(value: String) {
        manager.pathSubject.publish(manager.currentPath);
    }

      companion object {
        private val parameterName: String = decryptString(0x5, toKeyChars(""));
    /**
     * A one-char array gets an extra XOR of its first char with 0x1F, the same constant as the
     * last slot of the key cycle.
     */
    private fun toKeyChars(parameterName: String) = parameterName.toCharArray().also { if (it.size < 2) it[0] = ((it[0].code) xor 0x1F).toChar() }
    // XOR-decodes the chars in place with the given key and a 7-step key cycle
    private fun decryptString(keyString: Int, parameterName: CharArray): String {
        var key = keyString;
        var input = parameterName
        var counter = 0;
        while (counter < input.size) {
            // Each char is XORed with the key XORed with its slot constant, so index 0 under key
            // 0x05 uses the mask 0x61.
            input[counter] = (input[counter].code xor (key xor (when(counter % 7) {
            0 -> 0x64;
        1 -> 0x5C;
        2 -> 0x43;
        3 -> 0x18;
        4 -> 0x4F;
        5 -> 0x33;
        else -> 0x1F;
        }))).toChar();
            counter ++;
        };
        return String(input).intern();
    };
    };
}
