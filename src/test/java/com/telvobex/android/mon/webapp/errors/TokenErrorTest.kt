/*
 * Checks that TokenErrorValue.fromValue maps the dotted strings of a token error header to their
 * constants and maps anything else, including null, to OTHER.
 */
package com.telvobex.android.mon.webapp.errors

import com.telvobex.android.mon.webapp.errors.TokenError.TokenErrorValue
import org.junit.Assert.assertEquals
import org.junit.Test

class TokenErrorTest {
    @Test
    fun theErrorHeaderMapsByItsDottedValue() {
        assertEquals(TokenErrorValue.USER_MISSING, TokenErrorValue.fromValue("error.user.missing"))
        assertEquals(TokenErrorValue.TOKEN_INVALID, TokenErrorValue.fromValue("error.refresh.token.invalid"))
        // Constant names, unknown values and a missing header are all OTHER.
        assertEquals(TokenErrorValue.OTHER, TokenErrorValue.fromValue("USER_MISSING"))
        assertEquals(TokenErrorValue.OTHER, TokenErrorValue.fromValue("error.unknown"))
        assertEquals(TokenErrorValue.OTHER, TokenErrorValue.fromValue(null))
    }
}
