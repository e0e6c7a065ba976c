/*
 * Full-screen pager over a story's media, read as an ArrayList of Story.Media from the launching
 * intent's EXTRA_MEDIA_ARRAYLIST. GalleryMediaAdapter turns each item into a GalleryMediaFragment
 * that loads the image with Picasso. The activity, as the pager's page listener, sets the title to
 * the page number and the caption view to the item's caption. Tapping a page calls toggleOverlays,
 * which hides or shows the action bar and slides the caption out or back.
 */
package org.ralnevan.mpr.common.stories;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.ralnevan.mpr.common.R;
import org.ralnevan.mpr.common.api.Story;

public class GalleryActivity extends Activity implements ViewPager.OnPageChangeListener {
    /**
     * Intent key under which the caller puts an ArrayList of Story.Media; its items must be
     * serializable.
     */
    public static final String EXTRA_MEDIA_ARRAYLIST = "extra.gallery_media";

    GalleryMediaAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private TextView mTextCaption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Unchecked cast; a missing extra gives null, which addAll skips, leaving an empty pager.
        ArrayList<Story.Media> media = (ArrayList<Story.Media>) getIntent().getSerializableExtra(EXTRA_MEDIA_ARRAYLIST);

        mSectionsPagerAdapter = new GalleryMediaAdapter(getFragmentManager());
        mSectionsPagerAdapter.addAll(media);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        mTextCaption = (TextView) findViewById(android.R.id.text1);
        // The title and caption for the first page are set here because the listener is not called
        // for the initial page. With 3 items the title reads "Page 1 of 3". An empty pager has no
        // first page.
        if (mSectionsPagerAdapter.getCount() > 0)
            onPageSelected(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // Locale.US keeps the digits ASCII; position is zero-based, hence the + 1.
        getActionBar().setTitle(String.format(Locale.US, "Page %d of %d", position + 1, mSectionsPagerAdapter.getCount()));
        mTextCaption.setText(mSectionsPagerAdapter.getPageTitle(position));
    }

    /**
     * Pager adapter over a list filled once from the intent; FragmentPagerAdapter calls getItem
     * only for positions that have no fragment yet, and each call builds a new fragment from the
     * media at that position.
     */
    public class GalleryMediaAdapter extends FragmentPagerAdapter {
        private ArrayList<Story.Media> mMedia;

        public GalleryMediaAdapter(FragmentManager fm) {
            super(fm);
            mMedia = new ArrayList<Story.Media>();
        }

        @Override
        public Fragment getItem(int position) {
            return GalleryActivity.GalleryMediaFragment.newInstance(mMedia.get(position));
        }

        @Override
        public int getCount() {
            return mMedia.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The item's caption serves as page title, which onPageSelected shows in the caption
            // view.
            return mMedia.get(position).getCaption();
        }

        public void addAll(ArrayList<Story.Media> media) {
            if (media != null) {
                mMedia.addAll(media);
                // notifyDataSetChanged is required after changing the list so a pager already
                // using the adapter sees the new count.
                notifyDataSetChanged();
            }
        }
    }

    public static class GalleryMediaFragment extends Fragment {
        private static final String ARG_MEDIA = "arg.media";

        /**
         * Media travels in the arguments Bundle rather than a field so it survives when the system
         * recreates the fragment through the empty constructor.
         */
        public static GalleryMediaFragment newInstance(Story.Media media) {
            GalleryMediaFragment fragment = new GalleryMediaFragment();
            Bundle args = new Bundle();
            args.putSerializable(ARG_MEDIA, media);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Fragments need a public no-argument constructor for that recreation.
         */
        public GalleryMediaFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Story.Media media = (Story.Media) getArguments().getSerializable(ARG_MEDIA);
            View rootView = inflater.inflate(R.layout.fragment_gallery_item, container, false);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((GalleryActivity) getActivity()).toggleOverlays();
                }
            });

            // Drop any query string from the image URL
            String image = media.getOrigin();
            // Only a '?' after the first character is cut, e.g. "a.jpg?w=100" becomes "a.jpg"; a
            // string starting with '?' is left whole.
            int index = image.lastIndexOf('?');
            if (index > 0) {
                image = image.substring(0, index);
            }

            ImageView imageView = (ImageView) rootView.findViewById(android.R.id.icon);
            final View progress = rootView.findViewById(android.R.id.progress);

            // The spinner is hidden on both success and failure so it does not keep spinning after
            // the load ends either way.
            Picasso.with(container.getContext()).load(image).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    progress.setVisibility(View.GONE);
                }
            });
            return rootView;
        }
    }

    /**
     * The action bar's visibility is the toggle state: hiding slides the caption down by its own
     * height over 250 ms, and showing slides it back to 0.
     */
    public void toggleOverlays() {
        if (getActionBar().isShowing()) {
            getActionBar().hide();
            mTextCaption.animate().translationY(mTextCaption.getHeight()).setDuration(250).setInterpolator(new AccelerateInterpolator()).start();
        } else {
            getActionBar().show();
            mTextCaption.animate().translationY(0).setDuration(250).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, returning to whichever screen launched it; the item is still
        // passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
