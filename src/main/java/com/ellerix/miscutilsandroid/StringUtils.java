/*
 * Turns a string into its MD5 digest written as lower-case hex.
 */
package com.ellerix.miscutilsandroid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils
{
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * MD5 of the string's UTF-8 bytes as 32 lower-case hex digits, so "" gives
     * "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String computeMD5Hash( String value )
    {
        byte[] digest;
        try
        {
            digest = MessageDigest.getInstance( "MD5" ).digest( value.getBytes( StandardCharsets.UTF_8 ) );
        }
        catch( NoSuchAlgorithmException e )
        {
            // Every Java platform has MD5
            throw new IllegalStateException( e );
        }

        // Each byte takes two hex digits, so the 16-byte digest gives 32 characters.
        char[] hex = new char[digest.length * 2];
        for( int i = 0; i < digest.length; i++ )
        {
            // The mask undoes sign extension: byte 0xd4 is -44, -44 >> 4 is -3, and -3 & 0x0f is
            // 13, giving 'd'; the low nibble 4 gives '4'.
            hex[i * 2] = HEX_DIGITS[( digest[i] >> 4 ) & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
        }
        return new String( hex );
    }
}
