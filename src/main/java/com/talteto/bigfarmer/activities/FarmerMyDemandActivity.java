/*
 * Shows the user's demands under three tabs, swapping one fragment per tab into a single container
 * as the radio group selection changes. The three fragment instances are created once and reused
 * on every switch. The intent action picks the starting tab: COMPLETE opens the third, EVALUATE
 * the second, and any other action, or none, the first. Resume and pause forward to the Umeng
 * analytics agent, and resume also recolours the top bar. A ViewPager path with its own adapter
 * and page-to-tab mapping exists alongside the container approach.
 */
package com.talteto.bigfarmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.fragment.FActiveDemandFragment;
import com.talteto.bigfarmer.fragment.FOverDemandFragment;
import com.talteto.bigfarmer.fragment.FWaitDemandFragment;
import com.talteto.bigfarmer.utils.TopBarColorSetter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FarmerMyDemandActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    private RadioGroup mTabs;
    private ViewPager mPager;
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    private MyFragmentPagerAdapter adapter = null;

    /**
     * These are intent action values compared in initView. ROB has no branch of its own, so it
     * lands on the first tab. EVELUATE holds the string EVALUATE, which is the value callers must
     * send.
     */
    public static String ROB = "ROB";
    public static String EVELUATE = "EVALUATE";
    public static String COMPLETE = "COMPLETE";
    private TextView mTitle;
    ImageButton mBtnTopBack;
    FrameLayout fl_container;
    /**
     * These instances are kept for the activity's lifetime, and each tab switch re-adds the same
     * one.
     */
    FActiveDemandFragment fActiveDemandFragment;
    FWaitDemandFragment fWaitDemandFragment;
    FOverDemandFragment fOverDemandFragment;
    ImageButton mIb_topmine;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farmer_my_demand);

        mTitle = (TextView) findViewById(R.id.top_bar_title);
        mTitle.setText("我的需求");

        // initTopBar runs before initView, so initView's back listener on the same button replaces
        // the one set here. Both finish the activity.
        initTopBar();
        initView();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // RadioGroup.check does not notify its listener when the id is already checked. If the
        // layout starts with rb1 checked, the listener never placed the first fragment, and this
        // replace covers that case.
        if (mTabs.getCheckedRadioButtonId() == R.id.rb1) transaction.replace(R.id.fl_container, fActiveDemandFragment);
        transaction.commitAllowingStateLoss();
    }

    private void initView() {
        mTabs = (RadioGroup) findViewById(R.id.tab_group);
        mPager = (ViewPager) findViewById(R.id.pager);
        mBtnTopBack = (ImageButton) findViewById(R.id.top_bar_back);
        mIb_topmine = (ImageButton) findViewById(R.id.top_bar_mine);
        // Hiding this button means the FarmerMineActivity listener set in initTopBar cannot be
        // tapped.
        mIb_topmine.setVisibility(View.GONE);
        fl_container = (FrameLayout) findViewById(R.id.fl_container);

        mBtnTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FarmerMyDemandActivity.this.finish();
            }
        });
        // These are created before the listener and the check calls below, because check fires
        // onCheckedChanged synchronously and that callback dereferences these fields.
        fActiveDemandFragment = new FActiveDemandFragment();
        fWaitDemandFragment = new FWaitDemandFragment();
        fOverDemandFragment = new FOverDemandFragment();
        mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                // Each tab id maps to one fragment in order rb1, rb2, rb3. commitAllowingStateLoss
                // lets the switch go through even after state is saved, at the cost of the change
                // possibly not being restored.
                switch (checkedId) {
                    case R.id.rb1:
                        transaction.replace(R.id.fl_container, fActiveDemandFragment);
                        transaction.commitAllowingStateLoss();
                        break;
                    case R.id.rb2:
                        transaction.replace(R.id.fl_container, fWaitDemandFragment);
                        transaction.commitAllowingStateLoss();
                        break;
                    case R.id.rb3:
                        transaction.replace(R.id.fl_container, fOverDemandFragment);
                        transaction.commitAllowingStateLoss();
                        break;
                }
            }
        });

        // For example, an intent with action COMPLETE checks rb3, which in turn swaps
        // fOverDemandFragment into the container through the listener above.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(COMPLETE)) {
                mTabs.check(R.id.rb3);
            } else if (action.equals(EVELUATE)) {
                mTabs.check(R.id.rb2);
            } else {
                mTabs.check(R.id.rb1);
            }
        } else {
            mTabs.check(R.id.rb1);
        }
    }

    /**
     * Builds a separate set of three fragments, in tab order, that are distinct from the fields
     * used by the container. They are attached to the ViewPager through MyFragmentPagerAdapter.
     */
    private void initPagers() {
        FActiveDemandFragment fActiveDemandFragment = new FActiveDemandFragment();
        FWaitDemandFragment fWaitDemandFragment = new FWaitDemandFragment();
        FOverDemandFragment fOverDemandFragment = new FOverDemandFragment();

        fragmentList.add(fActiveDemandFragment);
        fragmentList.add(fWaitDemandFragment);
        fragmentList.add(fOverDemandFragment);

        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);
        mPager.setAdapter(adapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Maps page positions 0, 1 and 2 to rb1, rb2 and rb3, and ignores any other position. Because
     * check fires the tab listener, selecting page 1 would also swap fWaitDemandFragment into the
     * container.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                mTabs.check(R.id.rb1);
                break;
            case 1:
                mTabs.check(R.id.rb2);
                break;
            case 2:
                mTabs.check(R.id.rb3);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void initTopBar() {
        ImageButton btnButton = (ImageButton) findViewById(R.id.top_bar_back);
        ImageButton btnMine = (ImageButton) findViewById(R.id.top_bar_mine);

        btnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FarmerMyDemandActivity.this.finish();
            }
        });
        btnMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FarmerMyDemandActivity.this,FarmerMineActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The top bar is recoloured on each resume, and the analytics resume call is paired with
        // the pause call in onPause.
        TopBarColorSetter.getInstance().setTopBarColor(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Wraps a fixed fragment list. The count is the list size, and position indexes the list
     * directly, so positions must stay below its size, which is three for the list built in
     * initPagers.
     */
    class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> mFragments;

        public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
