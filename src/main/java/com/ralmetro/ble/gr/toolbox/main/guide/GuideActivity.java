/*
 * Runs the first-start and guide screen: it decides from an intent extra and a stored preference
 * flag whether to show the policy consent page, show the guide pages, or go straight to
 * MainActivity. onCreate makes that decision, then fills a ViewPager with four inflated pages
 * whose backgrounds Glide loads. The page-change callback keeps four indicator dots and the
 * guideLine view in step with the current page. Agreeing to the policies writes the flag through
 * saveFirstFlag, so later launcher starts skip this screen.
 */
package com.ralmetro.ble.gr.toolbox.main.guide;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ralmetro.ble.gr.toolbox.common.base.BaseActivity;
import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;
import com.ralmetro.ble.gr.toolbox.main.MainActivity;
import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.libuihelper.input.DebouncedClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 */
public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Preference key that reads as true (the default) until the user agrees to the policies;
     * saveFirstFlag then stores false.
     */
    public static final String TAG_FIRST = "first_use";
    /**
     * Intent extra: true means the guide was opened on purpose to be shown again, while false or
     * absent is treated as a start from the launcher.
     */
    public static final String GUIDE_SHOW = "guide_show";
    /**
     * Name of the private preference file that holds the TAG_FIRST flag.
     */
    public static final String GUIDE_SP_NAME = "setting";
    private boolean firstRun = true;
    private ViewPager vp;
    private List<View> viewList;
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which runs further down.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        // For example, an intent without the extra gives getBooleanExtra false, so isFromLauncher
        // is true.
        boolean isFromLauncher = !intent.getBooleanExtra(GUIDE_SHOW, false);
        if (isFromLauncher) {
            intent.putExtra(GUIDE_SHOW, false);
            // Only the root of the task may continue
            boolean isTaskRoot = isTaskRoot();
            Log.e("GuideActivity", "isTaskRoot(): " + isTaskRoot);
            // A launcher start that is not the task root ends here, before preferences are read or
            // any layout is shown.
            if (!isTaskRoot) {
                finish();
                return;
            }
        }

        mSharedPreferences = getSharedPreferences(GUIDE_SP_NAME, MODE_PRIVATE);
        // Defaults to true, so a fresh install or cleared app data shows the policy page.
        firstRun = mSharedPreferences.getBoolean(TAG_FIRST, true);
        // A returning user who starts from the launcher goes straight to MainActivity without
        // seeing the guide.
        if (!firstRun && isFromLauncher) {
            startActivity(new Intent(GuideActivity.this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_guide);

        // Must be assigned before initViewPager registers the page listener, because
        // onPageSelected reads guideLine.
        guideLine = findViewById(R.id.guide_line);
        if (firstRun){
            findViewById(R.id.guide_policy_ll).setVisibility(View.VISIBLE);
            Button agreeBtn = findViewById(R.id.guide_agree_btn);
            Button disagreeBtn = findViewById(R.id.guide_disagree_btn);
            agreeBtn.setOnClickListener(v -> {
                // The flag is stored before leaving, so the next launcher start takes the direct
                // route to MainActivity above.
                saveFirstFlag();
                startActivity(new Intent(GuideActivity.this, MainActivity.class));
                finish();
            });
            disagreeBtn.setOnClickListener(v -> {
                // Declining stores nothing, so the policy page appears again on the next start.
                finish();
            });

            findViewById(R.id.privacy_policy_tv).setOnClickListener(new DebouncedClickListener( v -> PolicyDialog.show(getSupportFragmentManager(), R.string.toolbox_url_privacy_policy)));
            findViewById(R.id.user_agreement_tv).setOnClickListener(new DebouncedClickListener( v -> PolicyDialog.show(getSupportFragmentManager(), R.string.toolbox_url_user_agreement)));
        }else {
            // This branch is reached only when first_use is false and GUIDE_SHOW was true, since
            // the other non-first-run case returned earlier.
            ib_start = findViewById(R.id.guide_ib_start);
            ib_start.setVisibility(View.VISIBLE);
            ib_start.setOnClickListener(v -> {
                if (isFromLauncher){
                    startActivity(new Intent(GuideActivity.this, MainActivity.class));
                }
                finish();
            });

        }
        // initPoint sizes its dot array from viewList, so it must run after initViewPager has
        // filled that list.
        initViewPager();
        initPoint();
    }

    /**
     * Its length sets the page count, and onPageSelected uses that length to find the last page.
     */
    private int[] layoutIdArray;//引导页布局的数组
    private ImageView[] ivPointArray;//引导圆点的数组

    private void initViewPager() {
        vp = findViewById(R.id.guide_vp);
        //实例化图片资源
        layoutIdArray = new int[]{R.layout.item_guide_0, R.layout.item_guide_1, R.layout.item_guide_2, R.layout.item_guide_3};
        // Parallel to layoutIdArray: entry i becomes the background of page i, so both arrays must
        // stay the same length.
        int[] imageBgIdArray = new int[]{R.mipmap.ic_connect_background, R.mipmap.ic_profile_background, R.mipmap.ic_application_background, R.mipmap.ic_theme_background};
        viewList = new ArrayList<View>();


        for (int i = 0; i < layoutIdArray.length; i++) {
            View view = getLayoutInflater().inflate(layoutIdArray[i], null);
            // Glide loads asynchronously, and the page gets its image only in onResourceReady; the
            // empty failure and clear callbacks leave the layout's own background in place.
            Glide.with(view).load(imageBgIdArray[i]).into(new CustomViewTarget<View,Drawable>(view) {
                @Override
                protected void onResourceCleared(@Nullable Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {

                }

                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    view.setBackground(resource);
                }
            });
            viewList.add(view);
        }
        vp.setAdapter(new GuidePagerAdapter(viewList));
        // Registers this activity, so every page change runs onPageSelected.
        vp.setOnPageChangeListener(this);

    }

    private void initPoint() {
        // The four dot ids are fixed, so the pager must hold at least four pages or the next lines
        // go out of bounds.
        ivPointArray = new ImageView[viewList.size()];
        ivPointArray[0] = findViewById(R.id.point0);
        ivPointArray[1] = findViewById(R.id.point1);
        ivPointArray[2] = findViewById(R.id.point2);
        ivPointArray[3] = findViewById(R.id.point3);
        //设置默认第一张图片被选中
        for (int i = 0; i < viewList.size(); i++) {
            if (i == 0) {
                AppUtils.setImageSource(ivPointArray[i], R.mipmap.ic_point_full, this);
            } else {
                AppUtils.setImageSource(ivPointArray[i], R.mipmap.ic_point_empty, this);
            }
        }
    }

    /**
     * 立即体验
     */
    private Button ib_start;
    private LinearLayout guideLine;


    @Override
    public void onPageSelected(int position) {
        // For position 2, dot 2 is set full and dots 0, 1 and 3 are set empty; the selected dot is
        // set again on every pass, with the same result.
        for (int i = 0; i < layoutIdArray.length; i++) {
            AppUtils.setImageSource(ivPointArray[position], R.mipmap.ic_point_full, this);
            if (position != i) {
                AppUtils.setImageSource(ivPointArray[i], R.mipmap.ic_point_empty, this);
            }
        }
        // With four layouts, guideLine is visible only on index 3 and hidden on every other page.
        if (position == layoutIdArray.length - 1) {
            guideLine.setVisibility(View.VISIBLE);
        } else {
            guideLine.setVisibility(View.GONE);
        }
    }

    /**
     * This method and onPageScrollStateChanged below are required by
     * ViewPager.OnPageChangeListener and do nothing here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 设置SharedPreferences的值
     */
    private void saveFirstFlag() {
        //获取SharedPreferences对象
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        //存入数据
        editor.putBoolean(TAG_FIRST, false);
        //提交修改
        editor.apply();
    }
}
