/*
 * Shows a diagnostics screen with a navigation drawer whose entries each swap a fragment into the
 * content frame. The drawer labels, the fragment classes and the AvailableViews enum are tied
 * together by position. A tapped row index becomes an enum constant, and that constant's ordinal
 * then indexes infoList for both the fragment class and the title. onCreate picks the first view
 * from the launching intent, falling back to AppInfo. selectItem clears any fragments a view has
 * stacked before showing the next one, and the nested AppInfoFragment lists build and push details
 * and copies a tapped value to the clipboard.
 */
package com.ellerix.mojomasksandroid.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.miscutilsandroid.EnumUtils;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.MojoMasksConstants;
import com.ellerix.mojomasksandroid.R;
import com.ellerix.mojomasksandroid.build.MojoMasksAndroidVersion;

import java.util.AbstractMap;
import java.util.List;

public class AppInfoActivity extends ActionBarActivity {
    /**
     * Drawer entries in enum order, each pairing the label used for the drawer row and title with
     * the fragment class created through its no-argument constructor on selection.
     */
    private List<AbstractMap.SimpleEntry<String, Class<?>>> infoList;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerListView = (ListView) findViewById(R.id.left_drawer);

        // Must run before the adapter is built, because the adapter reads its labels from
        // infoList.
        initInfoList();
        // Lists.transform gives a view of infoList mapped to its keys, so the drawer shows the
        // enum names in the same order as the list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                R.layout.view_app_info_list_item,
                Lists.transform(infoList,
                        new Function<AbstractMap.SimpleEntry<String, Class<?>>, String>() {
                            @Override
                            public String apply(AbstractMap.SimpleEntry<String, Class<?>> entry) {
                                return entry.getKey();
                            }
                        }));

        drawerListView.setAdapter(adapter);
        drawerListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works only because initInfoList adds one entry per enum constant in declaration
                // order; a tap on position 2 becomes MaskInfo and then infoList index 2.
                selectItem(AvailableViews.values()[position]);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The toggle ties the action bar home icon to the drawer; its open and close descriptions
        // reuse the yes and no strings.
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                R.string.yes,  /* "open drawer" description */
                R.string.no  /* "close drawer" description */
        );

        // Registering the toggle as listener keeps the home icon in step when the drawer is
        // dragged open or closed by hand.
        drawerLayout.setDrawerListener(drawerToggle);

        try {
            // Any exception thrown while reading the initial view from the intent lands in the
            // catch, which shows AppInfo instead.
            AvailableViews initialView = EnumUtils.deserialize(AvailableViews.class).from(getIntent());
            selectItem(initialView);
        } catch (Exception e) {
            selectItem(AvailableViews.AppInfo);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Running after the activity's restore step sets the drawer indicator to match whether the
        // drawer came back open or closed.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home icon to open or close the drawer; other items get
        // the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Constant order must match the order of the initInfoList entries and the drawer rows, since
     * ordinals are used as indices into both.
     */
    public enum AvailableViews {
        AppInfo,
        Explorer,
        MaskInfo,
        Misc
    }

    private void initInfoList() {
        infoList = Lists.newArrayList();

        infoList.add(new AbstractMap.SimpleEntry<String, Class<?>>(
                AvailableViews.AppInfo.toString(), AppInfoFragment.class));
        infoList.add(new AbstractMap.SimpleEntry<String, Class<?>>(
                AvailableViews.Explorer.toString(), DirectoryExplorerFragment.class));
        infoList.add(new AbstractMap.SimpleEntry<String, Class<?>>(
                AvailableViews.MaskInfo.toString(), MaskInfoFragment.class));

        infoList.add(new AbstractMap.SimpleEntry<String, Class<?>>(
                AvailableViews.Misc.toString(), MiscFragment.class));
    }

    private void selectItem(AvailableViews view) {
        FragmentManager fragmentManager = getFragmentManager();

        // Popping every back stack entry first drops viewer fragments pushed by
        // DirectoryExplorerFragment, so Back after switching views never returns to the previous
        // view. Any failure, including a fragment class without a public no-argument constructor,
        // is printed and skips the row, title and drawer updates.
        try {
            while (fragmentManager.popBackStackImmediate()) ;

            // A fresh fragment is created on every selection, so selecting the current view again
            // resets it; Explorer, for example, goes back to the app data directory.
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, (Fragment) infoList.get(view.ordinal()).getValue().newInstance())
                    .commit();

            drawerListView.setItemChecked(view.ordinal(), true);
            setTitle(infoList.get(view.ordinal()).getKey());
            drawerLayout.closeDrawer(drawerListView);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first unwinds fragments stacked within a view, such as a file viewer opened from
        // Explorer, and finishes the activity only once none are left.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
        else {
            finish();
        }
    }

    /**
     * Shows build, server and push details as two-column rows and copies a tapped value to the
     * clipboard.
     */
    public static class AppInfoFragment extends ListFragment {
        /**
         * Parallel lists: the entry at index i of keyList labels the value at index i of valList,
         * so every addition must go to both in the same order.
         */
        List<String> keyList, valList;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Rebuilt on each view creation, so values such as the cached Etag and the push token
            // are read afresh every time the fragment is shown.
            keyList = Lists.newArrayList();
            valList = Lists.newArrayList();

            // Built from the base URL's protocol, authority and path, followed by
            // v1/MOJO/manifest/android, the URL MaskManager downloads. For example, a base path of
            // /api gives /api/v1/MOJO/manifest/android.
            String url = new Uri.Builder()
                    .scheme(MojoMasksConstants.WEB_SERVICES_BASE_URL.getProtocol())
                    .encodedAuthority(MojoMasksConstants.WEB_SERVICES_BASE_URL.getAuthority())
                    .path(MojoMasksConstants.WEB_SERVICES_BASE_URL.getPath())
                    .appendPath("v1")
                    .appendPath("MOJO")
                    .appendPath("manifest")
                    .appendPath("android")
                    .build()
                    .toString();

            keyList.add("URL: ");
            valList.add(url);

            keyList.add("Manifest Etag: ");
            valList.add(CachedHttpDownloader.getCachedEtag(url));

            keyList.add("Version: ");
            valList.add(MojoMasksAndroidVersion.FULL_VERSION_STRING);

            keyList.add("Change Set: ");
            valList.add(MojoMasksAndroidVersion.VERSION_CHANGESET);

            keyList.add("Labels: ");
            // Each label is prefixed with a space, so labels a and b give " a b", and no labels
            // give an empty value.
            String labels = "";
            for (String label : MojoMasksAndroidVersion.LABELS) {
                labels += " " + label;
            }
            valList.add(labels);

            keyList.add("Push token: ");
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(MojoMasksApplication.getInstance());
            // Shows an empty value when no registration id is stored under this key.
            String pushToken = pref.getString("GoogleRegistrationId", "");
            valList.add(pushToken);

            // Layout resource 0 is never inflated because getView builds each row itself; keyList
            // here only sets the row count.
            setListAdapter(new ArrayAdapter<String>(getActivity(), 0,
                    keyList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // convertView is ignored, so each call builds a fresh row with the key and
                    // value text views side by side.
                    TextView keyTextView = new TextView(getActivity());
                    TextView valTextView = new TextView(getActivity());
                    keyTextView.setText(keyList.get(position));
                    valTextView.setText(valList.get(position));
                    LinearLayout row = new LinearLayout(getActivity());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.addView(keyTextView);
                    row.addView(valTextView);

                    return row;
                }
            });

            // The ListFragment's default view supplies the ListView that setListAdapter fills.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // The position indexes both lists, matching the row built for it in getView.
            String key = keyList.get(position);
            String value = valList.get(position);
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
            // The clip holds only the value; the key appears only in the toast, e.g. "Version:
            // copied to clipboard".
            ClipData clip = ClipData.newPlainText("App info", value);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), key + " copied to clipboard", Toast.LENGTH_SHORT).show();
        }
    }
}
