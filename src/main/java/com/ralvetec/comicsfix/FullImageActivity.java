/*
 * Pages through full-size images. onCreate reads the URL array, falling back to an empty one, and
 * hands it to an inner pager adapter. The adapter builds one ImageView for each page the pager
 * asks for and has the shared ImageLoader fill it from that page's URL.
 */
package com.ralvetec.comicsfix;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.ralvetec.comicsfix.utils.ImageLoader;

/**
 * Full-size images (extra URL, a String array) in a pager, opened at the image START_INDEX; with
 * no images it shows the empty text.
 */
public class FullImageActivity extends AnalyticsActivity {
    private String[] urls;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_full_image);
        urls = getIntent().getStringArrayExtra("URL");
        // Without this, a missing extra would make getCount throw on urls.length.
        if (urls == null)
            urls = new String[0];
        imageLoader = new ImageLoader(this, 600, false, false);
        ViewPager pager = (ViewPager) findViewById(R.id.full_image_pager);
        pager.setAdapter(new ImagePagerAdapter());
        // ViewPager clamps an index past the last image to the last one; with no images there is
        // no page to land on.
        pager.setCurrentItem(getIntent().getIntExtra("START_INDEX", 0), false);
        if (urls.length == 0)
            findViewById(R.id.full_image_empty).setVisibility(View.VISIBLE);
    }

    class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the ImageView itself, as returned from instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(FullImageActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView);
            imageLoader.DisplayImage(urls[position], imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A page the pager drops is taken out of the container, and a fresh ImageView is built
            // if that page comes back.
            container.removeView((View) object);
        }
    }
}
