/*
 * Copies files from the APK's assets into a local directory and reads single assets as a string or
 * bitmap. extractAssetsRecursive walks the asset tree through AssetManager.list and hands each
 * leaf to extractAssetFile, which streams it through copyFile into a temporary file before
 * renaming it into place. cleanupAssetOutputFolder works on the same layout, an output directory
 * mirroring asset paths, and deletes local entries whose names are no longer listed among the
 * assets under a prefix.
 */
package com.ellerix.miscutilsandroid;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public final class AssetHelpers
{

	private final static String TAG = AssetHelpers.class.getName();
	
	private AssetHelpers()
	{
		
	}
	
	/**
	 * Only the immediate children of outputDirectory/assetPrefix are compared by name; nested
	 * folders are not descended. If that folder is missing, listFiles returns null and the loop
	 * throws, which the catch reduces to a printed stack trace.
	 */
	public static void cleanupAssetOutputFolder( String assetPrefix, File outputDirectory, AssetManager am )
	{
		// Remove anything from the directory that did not come directly from the assets folder
		try
		{
			File file = new File( outputDirectory, assetPrefix );

			// Remove anything that is not part of the assets
			File[] localAssets = file.listFiles();
			String[] coreAssets = am.list( assetPrefix );
			for( File localAsset : localAssets )
			{
				boolean found = false;
				String localAssetName = localAsset.getName();
				for( String coreAssetName : coreAssets )
				{
					if( coreAssetName.equals( localAssetName ) )
					{
						found = true;
						break;
					}
				}
				if( !found )
					localAsset.delete();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies in 100 KB chunks until read returns 0 or -1, then closes both streams, so callers
	 * cannot write further to either stream afterwards.
	 */
	public static void copyFile( InputStream in, OutputStream out ) throws Exception
	{
		byte[] buffer = new byte[100 * 1024]; // 100 KB
		int read;
		while( ( read = in.read( buffer ) ) > 0 )
		{
			out.write( buffer, 0, read );
		}
		out.close();
		in.close();
	}
	
	/**
	 * With overwrite false an existing output file is left untouched, and the copy is skipped
	 * entirely.
	 */
	public static void extractAssetFile( String assetfile, File outputFile, AssetManager am, boolean overwrite ) throws Exception
	{
		if( overwrite || !outputFile.exists() )
		{
			File fd = outputFile.getParentFile();
			if ( !fd.exists() )
				fd.mkdirs();
			
			// For an output of files/web/a.png the data first goes to files/web/a.png.tmp, so a
			// partly written copy never sits under the final name.
			File cacheFileTmp = new File( outputFile.getAbsoluteFile() + ".tmp" );
			
			try( InputStream is = am.open( assetfile ); OutputStream os = new FileOutputStream( cacheFileTmp ) )
			{
				copyFile( is, os );
			}
			cacheFileTmp.renameTo( outputFile );
		}
	}
	
	/**
	 * An asset path that lists no children is treated as a file and extracted; otherwise its
	 * directory is created and each child is visited. For example, a prefix web listing css and
	 * index.html recurses on web/css and web/index.html, both resolved against the same
	 * outputDirectory.
	 */
	public static void extractAssetsRecursive( String assetPrefix, File outputDirectory, AssetManager am, boolean overwrite ) throws Exception
	{
		File file = new File( outputDirectory, assetPrefix );
		
		String[] assetNames = am.list( assetPrefix );
		
		// No more assets anywhere to be seen, so we copy this one
		if( assetNames.length == 0 )
		{
			extractAssetFile( assetPrefix, new File( outputDirectory, assetPrefix ), am, overwrite );
		}
		else // There's some more depth to go
		{
			file.mkdirs();
			
			for( String name : assetNames )
			{
				extractAssetsRecursive( PathHelpers.combine( assetPrefix, name ), outputDirectory, am, overwrite );
			}
		}
	}
    
    /**
     * Reads the whole asset into memory with IOUtils.toString, which decodes using the platform
     * default charset.
     */
    @SuppressWarnings( "resource" )
	public static String getAssetAsString( String strName, AssetManager am ) throws Exception
    {
    	InputStream is = am.open( strName );
    	String strJSON = IOUtils.toString( is );
    	is.close();
    	return strJSON;
    }
    
	/**
	 * Returns null when the asset cannot be opened, and also when BitmapFactory cannot decode its
	 * bytes.
	 */
	public static Bitmap getBitmapFromAsset( String strName, AssetManager am )
	{
		Bitmap bitmap = null;
		try
		{
			InputStream istr = am.open( strName );
			bitmap = BitmapFactory.decodeStream( istr );
			istr.close();
		}
		catch( Exception e )
		{
			Log.e( TAG, "Failed to extract bitmap asset", e );
		}
		return bitmap;
	}
}
