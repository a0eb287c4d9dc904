/*
 * Static helpers that describe the device and installed packages: screen orientation from the
 * display's pixel size, the screen size and density buckets as lowercase names, Base64 hashes of a
 * package's signing certificates, and whether a package is installed.
 */
package com.ellerix.miscutilsandroid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class MiscUtils
{

	/**
	 * Orientation comes from the default display's current pixel size, not from the configuration;
	 * a square display reports landscape because only width strictly below height counts as
	 * portrait.
	 */
	public static int getScreenOrientation( Context ctx )
	{
		int orientation;

		WindowManager wm = ( WindowManager )ctx.getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize( size );
		
		if( size.x < size.y )
		{
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}
		else
		{
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		
		return orientation;
	}
	
	public static String getScreenSizeString( Context ctx )
	{
		String screenSizeString;
		
		// Masking keeps only the size bits of screenLayout, so other layout flags do not affect
		// the result; SCREENLAYOUT_SIZE_UNDEFINED and any other value give "unknown".
		switch( ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK )
		{
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			screenSizeString = "small";
			break;
			
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			screenSizeString = "normal";
			break;
			
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			screenSizeString = "large";
			break;
			
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			screenSizeString = "xlarge";
			break;
			
		default:
			screenSizeString = "unknown";
			break;
		}
		
		return screenSizeString;
	}
	
	public static String getScreenDensityString( Context ctx )
	{
		String screenDensityString;
		
		WindowManager wm = ( WindowManager )ctx.getSystemService( Context.WINDOW_SERVICE );
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics( displayMetrics );
		
		// Only the six named buckets match exactly; in-between densities such as 420 dpi or 560
		// dpi fall through to "unknown".
		switch( displayMetrics.densityDpi )
		{
		case DisplayMetrics.DENSITY_LOW:
			screenDensityString = "low";
			break;
			
		case DisplayMetrics.DENSITY_MEDIUM:
			screenDensityString = "medium";
			break;
			
		case DisplayMetrics.DENSITY_HIGH:
			screenDensityString = "high";
			break;
			
		case DisplayMetrics.DENSITY_XHIGH:
			screenDensityString = "xhigh";
			break;
			
		case DisplayMetrics.DENSITY_XXHIGH:
			screenDensityString = "xxhigh";
			break;
			
		case DisplayMetrics.DENSITY_XXXHIGH:
			screenDensityString = "xxxhigh";
			break;
			
		default:
			screenDensityString = "unknown";
			break;
		}
		
		return screenDensityString;
	}
	
	/**
	 * Each signature is hashed with SHA-1 and Base64 encoded with DEFAULT flags, which ends every
	 * entry with a newline, so a 20-byte digest yields 28 characters plus a line break.
	 */
	public static List<String> getKeyHashes( Context context, String pkgName )
	{
		List<String> keyHashes = new ArrayList<String>();
		
	    try
	    {
	        PackageInfo info = context.getPackageManager().getPackageInfo( pkgName, PackageManager.GET_SIGNATURES );
	        for ( Signature signature : info.signatures )
	        {
	        	// A fresh digest per signature keeps one certificate's bytes from mixing into the
	        	// next hash.
	        	MessageDigest md = MessageDigest.getInstance( "SHA" );
	        	md.update( signature.toByteArray() );
	            keyHashes.add( Base64.encodeToString( md.digest(), Base64.DEFAULT ) );
	        }
	    }
	    catch ( PackageManager.NameNotFoundException | NoSuchAlgorithmException e )
	    {
	        // On either exception the list returned holds only the hashes computed before the
	        // failure, which is empty when the package is not found.
	        e.printStackTrace();
	    }
	    
	    return keyHashes;
	}
	
	/**
	 * Checks if an app is installed
	 * @param context Any application context
	 * @param packageName Package name of the application to look up
	 * @return True if a package with the given name is installed
	 */
	public static boolean isAppInstalled( Context context, String packageName )
	{
	    PackageManager pm = context.getPackageManager();
	    boolean appInstalled = false;
	    try
	    {
	        // Only whether the lookup throws matters; the activity data requested is never read.
	        pm.getPackageInfo( packageName, PackageManager.GET_ACTIVITIES );
	        appInstalled = true;
	    }
	    catch( PackageManager.NameNotFoundException e )
	    {
	        appInstalled = false;
	    }
	    return appInstalled ; 
	}
}
