/*
 * Small path helpers: joining two path strings through java.io.File, and finding, stripping or
 * returning a file extension. An extension starts at the last dot and counts only when no '/'
 * follows it.
 */
package com.ellerix.miscutilsandroid;

import android.util.Log;

import java.io.File;

public final class PathHelpers
{

    private static final char DIRECTORY_SEPARATOR = '/';
    private static final char EXTENSION_SEPARATOR = '.';
    
    /**
     * For example, web/ and css give web/css, because File drops the trailing separator.
     */
    public static String combine( String path1, String path2 )
    {
        File file1 = new File( path1 );
        File file2 = new File( file1, path2 );
        return file2.getPath();
    }
    
    /**
     * A name like .bashrc has its dot at index 0, so the result is the empty string.
     */
    public static String removeExtension( String strFile )
    {
        if( strFile == null )
            return null;
        
        int index = indexOfExtension( strFile );
        
        return ( index == -1 ) ? strFile : strFile.substring(0, index);
    }

    public static String getExtension( String filename )
    {
        if ( filename == null )
            return null;
        
        int index = indexOfExtension(filename);
        // The returned extension keeps its dot: a/b.tar.gz gives .gz, and removeExtension on it
        // gives a/b.tar.
        return ( index == -1 ) ? "" : filename.substring(index);
    }
    
    public static int indexOfExtension( String filename )
    {
        if (filename == null) {
            return -1;
        }
        // Only '/' counts as a directory separator; a backslash does not stop the search. In
        // dir.v2/readme the dot sits at 3 and the slash at 6, so the result is -1.
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int lastDirSeparator = filename.lastIndexOf(DIRECTORY_SEPARATOR);
        if ( lastDirSeparator > extensionPos ){
            Log.w( PathHelpers.class.getName(), "A directory separator appears after the file extension, assuming there is no file extension" );
            return -1;
        }
        return extensionPos;
    }
    
    private PathHelpers()
    {
        
    }
}
