/*
 * Backs the account field's drop-down with history entries. The full list is kept in mAll and the
 * rows on screen come from mShown; the filter replaces mShown with the entries whose account
 * starts with the typed text, ignoring case. Each row is a TextView that shows the masked account
 * and is tagged with its entry, so the page's listeners read the entry from the view's tag. Items
 * are cast to LoginHistory, so T must be LoginHistory in practice.
 */
package com.ali.user.mobile.login.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ali.user.mobile.login.history.LoginHistory;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.utils.AccountUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The account field's list of history accounts (LoginHistory items), shown masked. Each row
 * (id R.id.name, tagged with its LoginHistory) goes to the page's click and long-click
 * listeners. Typed text narrows the list to accounts that start with it; a null filter text
 * lists them all.
 */
public class LoginHistoryAdapter<T> extends BaseAdapter implements Filterable {

    private final Context mContext;
    private final View.OnLongClickListener mLongClickListener;
    private final View.OnClickListener mClickListener;
    private List<T> mAll;
    private List<T> mShown;

    public LoginHistoryAdapter(Context context, View.OnLongClickListener longClickListener,
            View.OnClickListener clickListener, List<T> histories) {
        mContext = context;
        mLongClickListener = longClickListener;
        mClickListener = clickListener;
        afterDeleteHistory(histories);
    }

    /** Takes the list as it is now. */
    public void afterDeleteHistory(List<T> histories) {
        // A copy is kept, so later changes to the caller's list show only after this is called
        // again; this also clears any filtering, and the caller must call notifyDataSetChanged to
        // redraw.
        mAll = histories == null ? new ArrayList<T>() : new ArrayList<T>(histories);
        mShown = mAll;
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public T getItem(int position) {
        return mShown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so the layout's root view must be a TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.alimember_history_item, parent, false));
        LoginHistory history = (LoginHistory) getItem(position);
        row.setText(AccountUtil.hideAccount(history.loginAccount));
        row.setTag(history);
        row.setOnClickListener(mClickListener);
        row.setOnLongClickListener(mLongClickListener);
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filtering runs on a background thread and reads mAll once, so it works on the
                // list as it was when filtering started.
                List<T> all = mAll;
                List<T> matches = new ArrayList<T>();
                String prefix = constraint == null ? "" : constraint.toString().toLowerCase();
                for (T item : all) {
                    String account = ((LoginHistory) item).loginAccount;
                    if (account != null && account.toLowerCase().startsWith(prefix)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mShown = (List<T>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // When a row is picked, the field gets the masked account, the same text the row
                // shows.
                return AccountUtil.hideAccount(((LoginHistory) resultValue).loginAccount);
            }
        };
    }
}
