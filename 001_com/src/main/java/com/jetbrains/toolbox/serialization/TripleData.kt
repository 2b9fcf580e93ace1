/*
 * Holds a required name plus description and githubName, both of which default to empty strings.
 * The five-argument constructor rebuilds an instance from a presence bitmask with one bit per
 * field. The companion fills a seven-entry string table that supplies the missing-name error and
 * the text between fields in toString. write emits the name every time, and emits each optional
 * field only when it is non-empty or when output.a allows it.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
data class TripleData (
        private val name:String,
        private val description: String = "",
        @Gp("github_name") private val githubName:String = ""
){

    /**
     * Bits 1, 2 and 4 mark name, description and githubName; when bit 1 is missing, bn is thrown
     * with entry 5. Example: seen1 = 5 (1 + 4) keeps name and githubName and sets description to
     * "", while seen1 = 7 keeps all three.
     */
    constructor(seen1: Int, name: String?, description: String?, @Gp("github_name") githubName: String?,
            serializationConstructorMarker: Ij?) : this(
            if ((seen1 and 1) == 0) throw bn(strings[5]) else name!!,
            if ((seen1 and 2) != 0) description!! else "",
            if ((seen1 and 4) != 0) githubName!! else ""
    )

    override fun toString(): String {
        val builder = StringBuilder()
        // Entries 4, 2 and 6 come before name, description and githubName, in that order, so the
        // table must already be filled.
        return builder.append(strings[4]).append(name).append(strings[2]).append(description).append(strings[6])
                .append(githubName).append("").toString()
    }

    companion object {
        private val strings = Array(7) {""}

        // decodes the string table
        init {
            var rt = ""
            var st=rt.length
            var ptr=0
            var c=10.toChar()
            var si=-1
            // Each pass decodes one chunk, whose length comes from the character before it, and
            // stores it at the next strings slot.
            di@ while (true) {
                var ds=58
                si++
                var si1=si+ c.code
                var dt=rt.substring(si,si1)
                var sib=-1
                while (true) {
                    val cs=dt.toCharArray()
                    // A one-character chunk gets one extra XOR before the per-position pass.
                    if(cs.size<2) cs[0]=(cs[0].code xor 57).toChar()
                    for (i in cs.indices) {
                        var c1=cs[i]
                        val iu=when(i%7){
                            0->114
                            1->64
                            2->37
                            3->72
                            4->117
                            5->37
                            else->57
                        }
                        // The per-position value repeats every seven characters, and ds changes
                        // after the first chunk of the inner loop.
                        c1=(c1.code xor (ds xor iu)).toChar()
                        cs[i]=c1
                    }
                    val dr=String(cs).intern()
                    when(sib){
                        0->{
                            strings[ptr]=dr
                            ptr++
                            si+=c.code
                            if(si<st){
                                c=rt[si]
                            } else{
                                break@di
                            }
                        }
                        else->{
                            strings[ptr]=dr
                            ptr++
                            si+=c.code
                            if(si<st){
                                c=rt[si]
                                continue@di
                            }
                            // After the first table is used up, decoding restarts on a second
                            // table, starting from position -1 with an initial chunk length of 2.
                            rt=""
                            st=rt.length
                            c=2.toChar()
                            si=-1
                        }
                    }
                    ds=96
                    si++
                    si1 = si+c.code
                    dt=rt.substring(si,si1)
                    sib=0
                }
            }
        }

        @JvmStatic
        fun write(self: TripleData, output: Hb, serialDesc: GB) {
            output.a(serialDesc, 0, self.name)
            // Each optional field is checked on its own by its index, so one can be written while
            // the other is skipped.
            if (self.description != "" || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, self.description)
            }
            if (self.githubName != "" || output.a(serialDesc, 2)) {
                output.a(serialDesc, 2, self.githubName)
            }
        }
    }
}
