/*
 * Runtime permission helpers built on the support library. requestPermissions first narrows the
 * list to permissions not yet granted and then either asks the system straight away or shows an
 * AlertDialog whose positive button triggers the request. The remaining methods check current
 * grant state or read the outcome arrays an activity receives after a request, and every request
 * uses the caller's permissionId.
 */
package com.ellerix.miscutilsandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils{

    public static void requestPermission( final Activity activity, String permission, final int permissionId ){
        requestPermissions( activity, new String[]{ permission }, permissionId );
    }

    public static void requestPermissions( final Activity activity, String[] permissions, final int permissionId ){
        requestPermissions( activity, permissions, permissionId, null, null, null );
    }

    /**
     * When every permission is already granted nothing is shown and no request is made, so the
     * activity gets no result callback for this id. If the user picks the negative button, the
     * dialog simply closes and likewise no request is made.
     */
    public static void requestPermissions( final Activity activity, String[] permissions, final int permissionId, String explanation, String yesString, String noString ){
        // Declared final because the dialog listener reads it later, and it fixes the set
        // requested at the moment the dialog was built.
        final ArrayList<String> permissionsToRequest = findPermisionsNeeded( activity, permissions );
        if( !permissionsToRequest.isEmpty() ){
            // Show the explanation first if one is given
            if( explanation != null ){
                new AlertDialog.Builder( activity )
                        .setMessage( explanation )
                        .setNegativeButton( noString, null )
                        .setPositiveButton( yesString, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick( DialogInterface dialog, int which ){
                                // If the user hits yes we ask the user for permission
                                ActivityCompat.requestPermissions( activity, permissionsToRequest.toArray( new String[permissionsToRequest.size()] ), permissionId );
                            }
                        } )
                        .show();
            }
            else{
                // Without an explanation, prompt the user for the permission directly
                ActivityCompat.requestPermissions( activity, permissionsToRequest.toArray( new String[permissionsToRequest.size()] ), permissionId );
            }
        }
    }

    /**
     * Keeps the input order and any duplicates, adding each permission that checkSelfPermission
     * does not report as granted.
     */
    public static ArrayList<String> findPermisionsNeeded( Activity activity, String[] permissions ){
        final ArrayList<String> permissionsToRequest = new ArrayList<>();
        for( String perm : permissions )
            if( ContextCompat.checkSelfPermission( activity, perm ) != PackageManager.PERMISSION_GRANTED )
                permissionsToRequest.add( perm );
        return permissionsToRequest;
    }

    public static boolean permissionGranted( Activity activity, String permission ){
        return ContextCompat.checkSelfPermission( activity, permission ) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean permissionsGranted( Activity activity, String[] permissions ){
        // True for an empty array, since nothing needs requesting.
        return findPermisionsNeeded( activity, permissions ).isEmpty();
    }

    /**
     * Pairs permissions with grantResults by index, as delivered to onRequestPermissionsResult,
     * and uses the first matching name. With permissions CAMERA, RECORD_AUDIO and results GRANTED,
     * DENIED, asking about RECORD_AUDIO gives false. A null or empty permissions array, or a name
     * not present, also gives false.
     */
    public static boolean permissionGranted( String requestedPermission, String[] permissions, int[] grantResults ){
        boolean isGranted = false;
        if( permissions != null ){
            // See if the user granted the permission or not
            for( int i = 0; i < permissions.length; i++ ){
                final String permission = permissions[i];
                if( permission.equals( requestedPermission ) ){
                    isGranted = ( grantResults[i] == PackageManager.PERMISSION_GRANTED );
                    break;
                }
            }
        }
        return isGranted;
    }
}
