package com.dormeren.smartms.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dormeren.smartms.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's pages, in the order they are added. Item ids stay the positions, so the
 * fragment manager keeps page i under the tag "android:switcher:&lt;pager id&gt;:i".
 */
public class BaseFragmentPagerAdapter extends FragmentPagerAdapter {

	private final List<BaseFragment> mFragments = new ArrayList<BaseFragment>();

	public BaseFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addFragment(BaseFragment fragment) {
		mFragments.add(fragment);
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
