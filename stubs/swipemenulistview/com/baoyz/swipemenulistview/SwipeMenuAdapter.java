// Stand-in for the swipe-menu list library (not served by any registry): wraps the list's adapter
// so that each row carries its menu, hidden until the row is swiped.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

public class SwipeMenuAdapter implements WrapperListAdapter {

    private final Context mContext;
    private final ListAdapter mAdapter;
    private final SwipeMenuListView mListView;

    public SwipeMenuAdapter(Context context, ListAdapter adapter, SwipeMenuListView listView) {
        mContext = context;
        mAdapter = adapter;
        mListView = listView;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout row;
        if (convertView instanceof SwipeMenuLayout) {
            row = (SwipeMenuLayout) convertView;
            // The wrapped adapter is asked to rebind the recycled content view, and the returned
            // view is dropped, so an adapter that ignores convertView and builds a fresh view will
            // not update this row.
            mAdapter.getView(position, row.getContentView(), parent);
        } else {
            // The menu creator runs only when a row view is first made, so recycled rows keep the
            // buttons they were built with, and with no creator set the row gets an empty menu.
            SwipeMenu menu = new SwipeMenu(mContext);
            if (mListView.getMenuCreator() != null) {
                mListView.getMenuCreator().create(menu);
            }
            row = new SwipeMenuLayout(mContext, mAdapter.getView(position, null, parent), menu);
        }
        row.setPosition(position);
        row.close();
        return row;
    }

    /** A row: the adapter's view, and the menu that a swipe shows at its right. */
    class SwipeMenuLayout extends LinearLayout {
        private final View mContentView;
        private final LinearLayout mMenuView;
        private int mPosition;

        SwipeMenuLayout(Context context, View contentView, final SwipeMenu menu) {
            super(context);
            setOrientation(HORIZONTAL);
            mContentView = contentView;
            addView(contentView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            mMenuView = new LinearLayout(context);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                final int index = i;
                SwipeMenuItem item = menu.getMenuItems().get(i);
                TextView button = new TextView(context);
                button.setText(item.getTitle());
                button.setTextSize(item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                button.setBackgroundResource(item.getBackground());
                button.setGravity(Gravity.CENTER);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwipeMenuListView.OnMenuItemClickListener listener = mListView.getOnMenuItemClickListener();
                        if (listener == null || !listener.onMenuItemClick(mPosition, menu, index)) {
                            close();
                        }
                    }
                });
                mMenuView.addView(button, new LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
            }
            addView(mMenuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        View getContentView() {
            return mContentView;
        }

        void setPosition(int position) {
            mPosition = position;
        }

        int getPosition() {
            return mPosition;
        }

        void open() {
            mMenuView.setVisibility(VISIBLE);
        }

        void close() {
            mMenuView.setVisibility(GONE);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }
}
