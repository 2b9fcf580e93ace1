/*
 * Forwards a projects-detected notice to the update checker: invoke has arity 1, never reads its
 * Unit argument and calls requestCheck with FeedEvent.PROJECTS_DETECTED.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ProjectsDetectedHandler(private val checker: UpdateChecker) : Lambda<Unit>(1), Function1<Unit, Unit> {
    override fun invoke(event: Unit) = onProjectsDetected(event);

    fun onProjectsDetected(event: Unit) {
        checker.requestCheck(FeedEvent.PROJECTS_DETECTED);
    }

      companion object {
        private val parameterName: String = decryptString(0x73, toKeyChars(""));
    /**
     * A one-char array gets an extra XOR of its first char with 0x56, the same constant as the
     * last slot of the key cycle.
     */
    private fun toKeyChars(parameterName: String) = parameterName.toCharArray().also { if (it.size < 2) it[0] = ((it[0].code) xor 0x56).toChar() }
    // XOR-decodes the chars in place with the given key and a 7-step key cycle
    private fun decryptString(keyString: Int, parameterName: CharArray): String {
        var key = keyString;
        var input = parameterName
        var counter = 0;
        while (counter < input.size) {
            // Each char is XORed with the key XORed with its slot constant, so index 0 under key
            // 0x73 uses the mask 0x58.
            input[counter] = (input[counter].code xor (key xor (when(counter % 7) {
            0 -> 0x2B;
        1 -> 0x6A;
        2 -> 0x24;
        3 -> 0x77;
        4 -> 0x54;
        5 -> 0x52;
        else -> 0x56;
        }))).toChar();
            counter ++;
        };
        return String(input).intern();
    };
    };
}
