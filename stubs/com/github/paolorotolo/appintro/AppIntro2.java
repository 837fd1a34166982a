/*
 * Small working replacement for the AppIntro library's AppIntro2: an activity that shows the added
 * slides one at a time, with a Next button that becomes Done on the last slide and calls
 * onDonePressed(current slide), and a Skip button unless showSkipButton(false).
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro2 extends AppCompatActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private FrameLayout slideContainer;
    private Button skipButton;
    private Button doneButton;
    private int current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        slideContainer = new FrameLayout(this);
        slideContainer.setId(View.generateViewId());
        root.addView(slideContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        skipButton = new Button(this);
        skipButton.setText("Skip");
        // Skip only finishes the activity here, whereas the library's AppIntro2 calls
        // onSkipPressed with the current slide; slides also cannot be swiped, so only the Next
        // button moves between them.
        skipButton.setOnClickListener(v -> finish());
        doneButton = new Button(this);
        doneButton.setOnClickListener(v -> onNextOrDone());
        buttons.addView(skipButton);
        buttons.addView(doneButton);
        root.addView(buttons);
        setContentView(root);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showSlide(0);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void showSkipButton(boolean show) {
        skipButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    private void showSlide(int index) {
        if (slides.isEmpty()) {
            return;
        }
        current = index;
        getSupportFragmentManager().beginTransaction()
                .replace(slideContainer.getId(), slides.get(index)).commitNow();
        doneButton.setText(index == slides.size() - 1 ? "Done" : "Next");
    }

    private void onNextOrDone() {
        if (current < slides.size() - 1) {
            showSlide(current + 1);
        } else {
            onDonePressed(slides.isEmpty() ? null : slides.get(current));
        }
    }
}
