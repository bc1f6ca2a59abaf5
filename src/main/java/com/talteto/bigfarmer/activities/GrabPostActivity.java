/*
 * Shows one of three demand-list fragments in a single container and switches between them from a
 * three-button radio group. The starting tab comes from the launching intent's action. Each check
 * of the group, including the one made in code during setup, triggers a fragment replacement
 * through the group's listener. A ViewPager adapter and a page-selection callback map pager
 * positions 0 to 2 onto the same three radio buttons. Resuming applies the shared top-bar colour
 * and reports to Umeng analytics, with the matching pause call in onPause.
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
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.fragment.MActiveDemandFragment;
import com.talteto.bigfarmer.fragment.MOverDemandFragment;
import com.talteto.bigfarmer.fragment.MWaitDemandFragment;
import com.talteto.bigfarmer.utils.TopBarColorSetter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GrabPostActivity extends FragmentActivity  implements ViewPager.OnPageChangeListener{
	private ViewPager mPager;
	private RadioGroup mTabs;
	
	/**
	 * Intent action strings compared in initView to pick the opening tab. The value is what gets
	 * matched, not the field name, so EVELUATE matches an action of "EVALUATE".
	 */
	public static String ROB = "ROB";
	public static String EVELUATE = "EVALUATE";
	public static String COMPLETE = "COMPLETE";
	
	/**
	 * Created once in initView and reused by the radio listener, so switching tabs swaps the same
	 * instances back in rather than building new ones.
	 */
	MActiveDemandFragment mActiveDemandFragment ;
	MWaitDemandFragment mWaitDemandFragment ;
	MOverDemandFragment mOverDemandFragment ;
	
	private TextView mTitle;
	
	/**
	 * Backing list for the pager adapter, filled only by initPagers; the adapter keeps a reference
	 * to this same list.
	 */
	private List<Fragment> fragmentList=new ArrayList<Fragment>();
	
	private MyFragmentPagerAdapter adapter=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grab_post);
		
		mTitle = (TextView) findViewById(R.id.top_bar_title);
		mTitle.setText("抢单后我的工作");
		
		// initView must run before the check below because it assigns mTabs and the three fragment
		// fields; its final check already fires the listener once.
		initTopBar();
		initView();
		FragmentManager fm  = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// When rb1 ended up checked, this commits the active-demand fragment again in its own
		// transaction; for rb2 or rb3, the replacement the listener made during initView is what
		// stays shown.
		if (mTabs.getCheckedRadioButtonId() == R.id.rb1) transaction.replace(R.id.fl_container,mActiveDemandFragment);
		transaction.commitAllowingStateLoss();

	}
	
	private void initView(){
		mTabs = (RadioGroup) findViewById(R.id.tab_group);
		mPager = (ViewPager) findViewById(R.id.pager);
		mActiveDemandFragment=new MActiveDemandFragment();
		mWaitDemandFragment= new MWaitDemandFragment();
		mOverDemandFragment = new MOverDemandFragment();
		
		// Each case commits its own transaction with commitAllowingStateLoss, which lets the swap
		// go through even after state was saved, at the cost that the swap may be dropped on
		// restore. An unknown id leaves the container unchanged.
		mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				FragmentManager fm  = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				switch (checkedId) {
				case R.id.rb1:
					transaction.replace(R.id.fl_container,mActiveDemandFragment);
					transaction.commitAllowingStateLoss();
					break;
				case R.id.rb2:
					transaction.replace(R.id.fl_container,mWaitDemandFragment);
					transaction.commitAllowingStateLoss();
					break;
				case R.id.rb3:
					transaction.replace(R.id.fl_container,mOverDemandFragment);
					transaction.commitAllowingStateLoss();
					break;

				default:
					break;
				}
				
				
			}
		});
		
		// Action COMPLETE selects rb3, EVALUATE selects rb2, and any other action or no action
		// selects rb1. The check comes after the listener is set, so the matching fragment gets
		// loaded.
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
		}else {
			mTabs.check(R.id.rb1);
		}
	}
	
	/**
	 * Builds three fresh fragments in local variables, separate from the fields the radio tabs
	 * use, and hands them to the pager as 0 active, 1 waiting, 2 over.
	 */
	private void initPagers(){
		MActiveDemandFragment mActiveDemandFragment=new MActiveDemandFragment();
		MWaitDemandFragment mWaitDemandFragment= new MWaitDemandFragment();
		MOverDemandFragment mOverDemandFragment = new MOverDemandFragment();

		
		fragmentList.add(mActiveDemandFragment);
		fragmentList.add(mWaitDemandFragment);
		fragmentList.add(mOverDemandFragment);

		adapter =new MyFragmentPagerAdapter(getSupportFragmentManager(),fragmentList);
		mPager.setAdapter(adapter);
	}
	
	/**
	 * ViewPager的PagerAdapter
	 *
	 */
	class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Holds the caller's list by reference, so later changes to that list change what getItem
		 * and getCount return.
		 */
		private List<Fragment> mFragments;

		public MyFragmentPagerAdapter(FragmentManager fm,
				List<Fragment> fragments) {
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

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Mirrors the pager position onto the radio group. Checking a button also runs the tab
		// listener, so position 1 both checks rb2 and puts the waiting fragment in the container.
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
			
		default:
			break;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	private void initTopBar(){
    	ImageButton btnButton = (ImageButton) findViewById(R.id.top_bar_back);
    	btnButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// The colour is reapplied on every resume, not only at creation.
		TopBarColorSetter.getInstance();
		TopBarColorSetter.setTopBarColor(this);
		/**
		 * 友盟统计need
		 */
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		/**
		 * 友盟统计need
		 */
		MobclickAgent.onPause(this);
	}
}
