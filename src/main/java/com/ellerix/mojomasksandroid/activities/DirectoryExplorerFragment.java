/*
 * Browses the app's private data directory as a list and opens image or text files in
 * GeneralViewerFragment. setDirectory replaces the list with a directory's entries plus its parent
 * at index 0, shown as "..", and directories appear in square brackets. Opening a file pushes the
 * viewer onto the back stack, so Back returns to this fragment with its directory intact.
 */
package com.ellerix.mojomasksandroid.activities;

import android.app.ListFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.ellerix.mojomasksandroid.R;

import java.io.File;
import java.util.List;

public class DirectoryExplorerFragment extends ListFragment {
    /**
     * The entries currently shown, parent first; null until the first view is created.
     */
    List<File> files;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first view creation starts at the data directory; when the view is recreated
        // after returning from a viewer, the last browsed directory stays.
        if (files == null) {
            setDirectory(new File(getActivity().getApplicationInfo().dataDir));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectItem(position);
    }

    private void selectItem(int position) {
        File file = files.get(position);

        if (file.isDirectory()) {
            setDirectory(file);
        }
        else {
            try {
                // Takes the text from the last dot, so photo.PNG gives .PNG; a name with no dot
                // makes substring throw, which the catch prints, and nothing opens.
                String ext = file.getName().substring(file.getName().lastIndexOf("."));
                if (   ext.equalsIgnoreCase(".png")
                    || ext.equalsIgnoreCase(".jpg")
                    || ext.equalsIgnoreCase(".jpeg"))
                {
                    // Image extensions go to the image viewer, and .txt, .log and .json go to the
                    // text viewer; other files are ignored.
                    GeneralViewerFragment viewerFragment = new GeneralViewerFragment();
                    viewerFragment.setImagePath(file.getAbsolutePath());
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, viewerFragment)
                            .addToBackStack(null)
                            .commit();
                }
                else if (   ext.equalsIgnoreCase(".txt")
                         || ext.equalsIgnoreCase(".log")
                         || ext.equalsIgnoreCase(".json"))
                {
                    GeneralViewerFragment viewerFragment = new GeneralViewerFragment();
                    viewerFragment.setTextPath(file.getAbsolutePath());
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, viewerFragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setDirectory(File directory) {
        // listFiles returns null for an unreadable path or a non-directory, and the current list
        // then stays as it was.
        File[] filesInDir = directory.listFiles();
        if (filesInDir != null) {
            files = Lists.newArrayList(filesInDir);
            // Inserted after the copy, so the parent always sits at position 0.
            files.add(0, directory.getParentFile());

            // Resource 0 is never inflated, since getView builds its own TextView.
            setListAdapter(new ArrayAdapter<File>(getActivity(), 0,
                    files) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView textView = new TextView(getActivity());
                    String s;
                    if (position == 0) {
                        s = "..";
                    } else {
                        s = files.get(position).getName();
                    }
                    // Directories get brackets, the parent included, e.g. [..] or [files]; plain
                    // files show their name only.
                    textView.setText(files.get(position).isDirectory() ? "[" + s + "]" : s);
                    // getDimension returns pixels, hence the pixel unit.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_default_font_size));

                    return textView;
                }
            });
        }
    }
}
