/*
 * Shows one piece of content: the text of a file, an image decoded from a file, or a web page
 * loaded with extra request headers. The setters only store the source. onViewCreated binds the
 * views, and onResume, on each resume, loads the first source that is set, makes its view visible
 * and shows the path or URL in the label. Any failure is printed and leaves the views unchanged.
 */
package com.ellerix.mojomasksandroid.activities;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.io.CharStreams;
import com.ellerix.mojomasksandroid.R;

import java.io.FileReader;
import java.util.Map;

public class GeneralViewerFragment extends Fragment {

    private TextView pathLabel;
    private TextView textView;
    private ImageView imageView;
    private WebView webView;
    private String textPath;
    private String imagePath;
    private String url;
    private Map<String,String> headers;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_generalviewer, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        pathLabel = (TextView) getView().findViewById(R.id.pathLabel);
        textView = (TextView) getView().findViewById(R.id.textView);
        webView = (WebView) getView().findViewById(R.id.webView);
        imageView = (ImageView) getView().findViewById(R.id.imageView);
        getView().setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Call the setters before the fragment resumes, because content is loaded only in onResume.
     */
    public void setTextPath(String textPath) {
        this.textPath = textPath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url, Map<String,String> headers) {
        this.url = url;
        this.headers = headers;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // If more than one source is set, text wins over image, and image wins over URL.
            if (textPath != null) {
                String message;
                // Try-with-resources closes the reader even when reading throws.
                try (FileReader reader = new FileReader(textPath)) {
                    message = CharStreams.toString(reader);
                }
                textView.setText(message);
                textView.setVisibility(View.VISIBLE);
                pathLabel.setText(textPath);
            } else if (imagePath != null) {
                // decodeFile returns null for an unreadable image, so the view is still made
                // visible but empty.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
                pathLabel.setText(imagePath);
            } else if (url != null) {
                // The headers are sent with this request only.
                webView.loadUrl(url,headers);
                webView.setVisibility(View.VISIBLE);
                pathLabel.setText(url);
            }
        } catch (Exception e) {
            // For example, a missing text file ends here, before the view or label is touched.
            e.printStackTrace();
        }
    }


}
