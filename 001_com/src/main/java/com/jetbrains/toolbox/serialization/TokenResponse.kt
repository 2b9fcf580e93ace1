/*
 * Holds ten optional values, each null by default, and converts them to and from a serialized form
 * together with TokenResponseSerializer. The secondary constructor builds an instance from a
 * bitmask of the fields that were read, and write emits the fields by index. The indices 0 to 9
 * follow the same field order in four places: the constructor's bitmask, write, and the
 * serializer's deserialize and child list. These four must stay aligned. expiresAt is the only
 * property declared var; the other nine are read-only.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.HW
import c.b.d.Ij
import c.b.d.Il

/**
 * Bit n of the secondary constructor's seen1 belongs to the n-th property here, counting from 0.
 * For example, seen1 = 0x5 keeps accessToken and refreshToken and leaves the other eight null,
 * even if values were passed for them.
 */
@Gq public data class TokenResponse  (

    @Gp(value ="access_token" )
    val accessToken: String?  =  null ,



    @Gp(value ="id_token" )
    val idToken: String?  =  null ,



    @Gp(value ="refresh_token" )
    val refreshToken: String?  =  null ,



    val scope: String?  =  null ,



    @Gp(value ="token_type" )
    val tokenType: String?  =  null ,



    val error: String?  =  null ,


    @Gp(value ="error_description" )
    val errorDescription: String?  =  null ,



    @Gp(value ="status_code" )
    val statusCode: Long?  =  null ,



    @Gp(value ="expires_in" )
    val expiresIn: Long?  =  null ,


    @Gp(value ="expires_at" )
    var expiresAt: Long?  =  null ) {

    // Used by the serializer: a property whose bit in seen1 is not set stays null.
    constructor(seen1: Int, accessToken: String?, idToken: String?, refreshToken: String?, scope: String?,
                tokenType: String?, error: String?, errorDescription: String?, statusCode: Long?,
                expiresIn: Long?, expiresAt: Long?, serializationConstructorMarker: Ij?) : this(
        if ((seen1 and 0x1) != 0) accessToken else null,
        if ((seen1 and 0x2) != 0) idToken else null,
        if ((seen1 and 0x4) != 0) refreshToken else null,
        if ((seen1 and 0x8) != 0) scope else null,
        if ((seen1 and 0x10) != 0) tokenType else null,
        if ((seen1 and 0x20) != 0) error else null,
        if ((seen1 and 0x40) != 0) errorDescription else null,
        if ((seen1 and 0x80) != 0) statusCode else null,
        if ((seen1 and 0x100) != 0) expiresIn else null,
        if ((seen1 and 0x200) != 0) expiresAt else null)

    public companion object {

        fun serializer(): Gj<TokenResponse> = TokenResponseSerializer

        @JvmStatic
        fun write(self: TokenResponse,output: Hb, serialDesc:GB){
            // Each field goes to output.b with its index and Il or HW when it is non-null, or when
            // output.a returns true for that index. Otherwise this method writes nothing for that
            // field.
            if (self.accessToken != null || output.a(serialDesc, 0))output.b(serialDesc, 0, Il, self.accessToken)
            if (self.idToken != null || output.a(serialDesc, 1))output.b(serialDesc, 1, Il, self.idToken)
            if (self.refreshToken != null || output.a(serialDesc, 2))output.b(serialDesc, 2, Il, self.refreshToken)
            if (self.scope != null || output.a(serialDesc, 3))output.b(serialDesc, 3, Il, self.scope)
            if (self.tokenType != null || output.a(serialDesc, 4))output.b(serialDesc, 4, Il, self.tokenType)
            if (self.error != null || output.a(serialDesc, 5))output.b(serialDesc, 5, Il, self.error)
            if (self.errorDescription != null || output.a(serialDesc, 6))output.b(serialDesc, 6, Il, self.errorDescription)
            if (self.statusCode != null || output.a(serialDesc, 7))output.b(serialDesc, 7, HW, self.statusCode)
            if (self.expiresIn != null || output.a(serialDesc, 8))output.b(serialDesc, 8, HW, self.expiresIn)
            if (self.expiresAt != null || output.a(serialDesc, 9))output.b(serialDesc, 9, HW, self.expiresAt)
            return
        }
    }

}
