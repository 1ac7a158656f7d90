/*
 * A drop-down menu that wraps a PopupWindow around a ListView of icon-and-text rows built from a
 * list of MenuInfo. The constructor inflates the menu layout, attaches the adapter, wires item
 * clicks and key handling, and measures every row once so that getWidth and getHeight report the
 * content size. An item click dismisses the window before it forwards the click to the caller's
 * listener. The back or menu key dismisses the window while it is showing. The show and dismiss
 * methods pass straight through to the wrapped window.
 */
package com.dormeren.smartms.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.MenuInfo;
import com.dormeren.smartms.util.Logger;

import java.util.List;

@SuppressWarnings("ALL")
public class PopupMenu
{
    private static final String TAG = Logger.getTagForClass(PopupMenu.class);
    private PopupWindow mPopupWindow;
    private PopupMenuAdapter mPopupMenuAdapter;
    private OnMenuItemClickListener mItemClickListener;
    /**
     * Widest row width and summed row heights in pixels, filled once by measure; both stay 0 for
     * an empty or null list.
     */
    private int mWidth;
    private int mHeight;
    private ListView mlistView;

    public PopupMenu(Context context, List<MenuInfo> menuInfos, OnMenuItemClickListener itemClickListener)
    {
        @SuppressWarnings("RedundantCast") View view = View.inflate(context, R.layout.menu_popup, (ViewGroup) null);
        mlistView = (ListView) view.findViewById(R.id.menu_list);
        mPopupMenuAdapter = new PopupMenuAdapter(context, menuInfos);
        mlistView.setAdapter(mPopupMenuAdapter);
        mItemClickListener = itemClickListener;
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Without a listener a click neither dismisses the menu nor reports anything; with
                // one, the window closes before the callback runs.
                if (mItemClickListener != null)
                {
                    dismiss();
                    mItemClickListener.onMenuItemClick(parent, view, position, id);
                }
            }
        });
        mPopupWindow = new PopupWindow(view);
        // The window itself wraps its content; the measured size is kept separately in mWidth and
        // mHeight.
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // make menu dismissed onTouchOutside
        mPopupWindow.setFocusable(true);
        mPopupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);

        // Runs only here, so later changes to the list do not update the reported size.
        measure();
        // dismiss on back or menu key
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                Logger.i(TAG, "keycode : " + keyCode);
                // Only key-down events count, so the matching key-up is not consumed; any other
                // key falls through by returning false.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (PopupMenu.this.isShowing()) && (keyCode
                        == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU))
                {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public boolean isShowing()
    {
        return mPopupWindow.isShowing();
    }

    public void dismiss()
    {
        mPopupWindow.dismiss();
    }

    public void showAtLocation(View parent, int gravity, int x, int y)
    {
        mPopupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void showAsDropDown(View anchor, int xoff, int yoff)
    {
        mPopupWindow.showAsDropDown(anchor, xoff, yoff);
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    private void measure()
    {
        // Inflates and measures each row unconstrained, keeping the largest width and adding up
        // the heights. For example, rows of 120x48, 160x48 and 140x48 give mWidth 160 and mHeight
        // 144.
        int count = mPopupMenuAdapter.getCount();
        for (int i = 0; i < count; i++)
        {
            View view = mPopupMenuAdapter.getView(i, null, mlistView);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            if (mWidth < width)
                mWidth = width;
            mHeight += height;
        }
    }

    public interface OnMenuItemClickListener
    {
        public void onMenuItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public class PopupMenuAdapter extends BaseAdapter
    {
        private Context context;
        private List<MenuInfo> menuInfos;

        public PopupMenuAdapter(Context context, List<MenuInfo> menuInfos)
        {
            this.context = context;
            this.menuInfos = menuInfos;
        }

        @Override
        public int getCount()
        {
            // A null list counts as empty.
            return menuInfos != null ? menuInfos.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return menuInfos != null ? menuInfos.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id passed to the click listener.
            return position;
        }

        @Override
        @SuppressWarnings("RedundantCast")
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a fresh row on every call; convertView is never reused.
            View view = View.inflate(context, R.layout.menu_item, (ViewGroup) null);
            ImageView icon = (ImageView) view.findViewById(R.id.menu_item_icon);
            TextView text = (TextView) view.findViewById(R.id.menu_item_text);
            MenuInfo menuInfo = menuInfos.get(position);

            // Both the icon and the text come from resource ids held in MenuInfo.
            icon.setImageResource(menuInfo.getIconId());
            text.setText(menuInfo.getTextId());
            return view;
        }
    }

}
