/*
 * Shows a swipeable gallery of app images whose relative paths arrive in the "imgs" string-array
 * extra. initLayout sets the layout, injects the annotated views and reads the array.
 * childrenInitView then builds one ImageView per non-null path and starts its load from the file
 * host. It hands the views to the pager and its circle indicator, then hides the progress bar.
 */
package com.example.welcomedemo;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalbebex.moli.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ShowImageActivity extends BaseActivity {

    @ViewInject(R.id.imgs_viewpager)
    private ViewPager mViewpager;

    @ViewInject(R.id.imgs_indicator)
    private CirclePageIndicator indicator;

    @ViewInject(R.id.show_imgs)
    private ProgressBar mPro;

    private List<ImageView> ivs;

    private String[] imgs;

    @Override
    public void childrenInitView() {
        ivs = new ArrayList<ImageView>();
        // imgs must be non-null here. Null entries are skipped, so page positions count only the
        // non-null paths.
        for (String s : imgs) {
            if (s!=null) {
                final ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String path = "http://files.example/apps/" + s;
                ImageLoader.getInstance().displayImage(path, iv);
                ivs.add(iv);
            }
        }

        mViewpager.setAdapter(new ImageAdapter());
        indicator.setViewPager(mViewpager);
        mPro.setVisibility(View.GONE);
        mViewpager.setVisibility(View.VISIBLE);
        indicator.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_img_root);
        // Fills the @ViewInject fields, which childrenInitView uses.
        ViewUtils.inject(this);
        Intent intent = getIntent();
        imgs = intent.getStringArrayExtra("imgs");
    }

    @Override
    public void childrensetListener() {

    }

    class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return ivs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself, because instantiateItem returns the view
            // it adds.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                Object object) {
            // The views stay in ivs, so a removed page can be added again when the user swipes
            // back to it.
            container.removeView(ivs.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(ivs.get(position));
            return ivs.get(position);
        }

    }

}
