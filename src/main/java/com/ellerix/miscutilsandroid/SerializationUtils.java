package com.ellerix.miscutilsandroid;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SerializationUtils
{
    /**
     * ISO 8601 date-times with and without milliseconds; the zone is "Z" or an offset like
     * "+02:00".
     */
    private static final String[] ISO_8601_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
    };

    /**
     * Parses an ISO 8601 date-time such as "2016-03-01T12:00:00.000Z".
     * @throws IllegalArgumentException if the string is in neither form
     */
    public static Date parseDate( String dateString )
    {
        for( String pattern : ISO_8601_PATTERNS )
        {
            // A new format each time: SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat( pattern, Locale.US );
            format.setLenient( false );
            try
            {
                return format.parse( dateString );
            }
            catch( ParseException e )
            {
                // Try the next form
            }
        }
        throw new IllegalArgumentException( "Not an ISO 8601 date: " + dateString );
    }
}
