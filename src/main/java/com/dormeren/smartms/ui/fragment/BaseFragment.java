/*
 * Base for the app's fragments. It fixes the setup order, keeps a static handle to the latest
 * fragment whose activity was created, and owns an optional bottom popup menu. onCreate builds the
 * popup when the subclass returns menu entries, and onActivityCreated then runs the subclass hooks
 * for views, fonts, events and data in that order. The popup opens from onPrepareOptionsMenu and
 * closes through dismissPopupMenu, and observers registered here are kept in mActionObservable.
 */
package com.dormeren.smartms.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.Menu;

import com.dormeren.smartms.data.item.MenuInfo;
import com.dormeren.smartms.ui.activity.BaseActivity;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.ui.view.PopupMenu;
import com.dormeren.smartms.util.Logger;

import java.util.List;

public abstract class BaseFragment extends Fragment implements ActionObserver {
	private static final String TAG = Logger.getTagForClass(BaseFragment.class);
	protected static BaseFragment mSelf;
	protected BaseActivity mActivity;
	protected ActionObservable mActionObservable = new ActionObservable();
	protected PopupMenu mPopupMenu;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mActivity = (MainActivity)getActivity();
        setHasOptionsMenu(true);
        // createMenuInfos is called again for the constructor; a subclass returning null gets no
        // popup, and onPrepareOptionsMenu then does nothing.
        if(createMenuInfos() != null) {
        	mPopupMenu = new PopupMenu(mActivity, createMenuInfos(), menuItemClickOption());        	
        }
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSelf = this;
		// Views are looked up before events and data use them; initData runs last, so any loading
		// starts once listeners are attached.
		initView();
		initCustomFonts();
		initEvent();
		initData();
	}

	@Override
    public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any destroyed fragment clears the shared handle, so getInstance can return null.
		mSelf = null;
	}
	
	/**
	 * Get the BaseFragment instance
	 * 
	 * @return a  Fragment instance.
	 */
	public static BaseFragment getInstance(){
		return mSelf;
	}

	@SuppressLint("NewApi")
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Logger.i(TAG, "------> onPrepareOptionsMenu"); 
        if(mPopupMenu != null && !mPopupMenu.isShowing()) {
        	// Each options-menu preparation opens the popup at the bottom center of this
        	// fragment's view unless it is already open; on API 11 and above the activity is then
        	// asked to rebuild its menu.
        	mPopupMenu.showAtLocation(this.getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
                mActivity.invalidateOptionsMenu();
            }
        }
	}
	
	public void dismissPopupMenu(){
		if(mPopupMenu != null && mPopupMenu.isShowing()) {
			Logger.i(TAG, "dismissPopupMenu"); 
			mPopupMenu.dismiss();
		}
	}
	
	protected abstract void initView();
	
	protected abstract void initData();
	
	protected abstract void initEvent();
	
	public abstract void initCustomFonts();
	
	public abstract void onRestart();

	public void registerActionObserver(ActionObserver actionObserver){
		mActionObservable.registerObserver(actionObserver);
	}
	
	public abstract List<MenuInfo> createMenuInfos();
	
	public abstract PopupMenu.OnMenuItemClickListener menuItemClickOption();

    /**
     * listen on activity back pressed action
     * @return true if the back press was handled by the fragment
     */
    public boolean onBackPressed() {
        // The default lets the activity handle the press itself.
        return false;
    }
}
