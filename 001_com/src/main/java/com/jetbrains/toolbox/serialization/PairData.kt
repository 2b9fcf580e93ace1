/*
 * Holds a required name and an optional description that defaults to an empty string. The
 * four-argument constructor rebuilds an instance from a presence bitmask. The companion fills a
 * string table that supplies the missing-name error and the text around the fields in toString.
 * write always emits the name, and emits the description only when it differs from the default or
 * when output.a asks for it.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
data class PairData(
        val name:String,
        private val description:String = ""


){
    /**
     * Bit 1 of seen1 must be set, otherwise bn is thrown with entry 4; bit 2 selects the given
     * description, otherwise the default is used. Example: seen1 = 1 gives description "" even if
     * a description was passed, and seen1 = 3 keeps it.
     */
    constructor(seen1: Int, name: String?, description: String?, serializationConstructorMarker: Ij?) : this(
            if ((seen1 and 1) == 0) throw bn(strings[4]) else name!!,
            if ((seen1 and 2) != 0) description!! else ""
    )

    override fun toString(): String {
        val builder = StringBuilder()
        // Entries 2 and 3 of the table surround the name, so the result depends on the companion
        // init having run.
        return builder.append(strings[2]).append(name).append(strings[3]).append(description).append("").toString()
    }

    companion object {
        private val strings = Array(6) {""}

        // decodes the string table
        init {
            var rt = ""
            var st=rt.length
            var ptr=0
            var c=6.toChar()
            var si=-1
            // Each pass decodes the next chunk, whose length is read from the character before it,
            // and stores the result at strings[ptr] in order.
            di@ while (true) {
                var ds=82
                si++
                var si1=si+ c.code
                var dt=rt.substring(si,si1)
                var sib=-1
                while (true) {
                    val cs=dt.toCharArray()
                    // A one-character chunk gets one extra XOR before the per-position pass.
                    if(cs.size<2) cs[0]=(cs[0].code xor 21).toChar()
                    for (i in cs.indices) {
                        var c1=cs[i]
                        val iu=when(i%7){
                            0->15
                            1->10
                            2->53
                            3->27
                            4->69
                            5->79
                            else->21
                        }
                        // Each character is XORed with ds combined with a value that repeats every
                        // seven positions; ds takes another value for chunks after the first.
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
                    ds=108
                    si++
                    si1 = si+c.code
                    dt=rt.substring(si,si1)
                    sib=0
                }
            }
        }

        @JvmStatic
        fun write(self:PairData,output:Hb,serialDesc:GB){
            // The name at index 0 is written unconditionally.
            output.a(serialDesc,0,self.name)
            // A non-empty description is always written; one equal to the default is written only
            // if output.a(serialDesc, 1) returns true.
            if(self.description!="" || output.a(serialDesc,1)){
                output.a(serialDesc,1,self.description)
            }
        }
    }


}
