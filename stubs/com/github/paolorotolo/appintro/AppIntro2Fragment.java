/*
 * Small working replacement for the AppIntro library's AppIntro2Fragment: one slide with its
 * image, title and description on its background colour.
 */
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public final class AppIntro2Fragment extends Fragment {

    public static AppIntro2Fragment newInstance(CharSequence title, CharSequence description,
                                                int imageDrawable, int bgColor) {
        Bundle arguments = new Bundle();
        arguments.putCharSequence("title", title);
        arguments.putCharSequence("description", description);
        arguments.putInt("drawable", imageDrawable);
        arguments.putInt("bg_color", bgColor);
        AppIntro2Fragment fragment = new AppIntro2Fragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = requireArguments();
        // This stub builds the slide in code, as a centred vertical column of image, title and
        // description with the text fixed to white, whereas the AppIntro library inflates an XML
        // layout for its slides.
        LinearLayout slide = new LinearLayout(getContext());
        slide.setOrientation(LinearLayout.VERTICAL);
        slide.setGravity(Gravity.CENTER);
        slide.setBackgroundColor(arguments.getInt("bg_color"));
        ImageView image = new ImageView(getContext());
        image.setImageResource(arguments.getInt("drawable"));
        slide.addView(image);
        for (String key : new String[]{"title", "description"}) {
            TextView text = new TextView(getContext());
            text.setText(arguments.getCharSequence(key));
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            slide.addView(text);
        }
        return slide;
    }
}
