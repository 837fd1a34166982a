/*
 * Supplies the two tabs of the media pager. Position 0 is the images grid and its title, and every
 * other position is the videos list. getCount fixes the page count at two. Each getItem call
 * creates a new fragment, and titles are read from string resources through the stored context.
 */
package dev.mark.share.ui.media;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import dev.mark.share.R;
import dev.mark.share.ui.media.images.ImagesFragment;
import dev.mark.share.ui.media.videos.VideoListFragment;

public class MediaPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    MediaPagerAdapter(final FragmentManager fragmentManager, final Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(final int position) {
        if (position == 0) {
            return new ImagesFragment();
        }else{
            return new VideoListFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        if(position == 0) {
            return context.getString(R.string.images_category_title);
        }else{
            return context.getString(R.string.videos_category_title);
        }

    }

    @Override
    public int getCount() {
        return 2;
    }
}
