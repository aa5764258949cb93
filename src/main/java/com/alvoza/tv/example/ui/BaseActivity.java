/*
 * Base activity for the app that supplies the session user, a single reusable centered Toast and
 * the LoadingView singleton. It also offers a focus-border hook, one scroll listener that moves
 * between RecyclerViews, and typed findViewById shortcuts named $. onCreate creates mToast and
 * fetches mLoadingView, so the toast and loading helpers must not run before super.onCreate. The
 * focus-border methods do nothing unless a subclass assigns mFocusBorder.
 */
package com.alvoza.tv.example.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.widget.LoadingView;
import com.owen.focus.FocusBorder;
import com.owen.tvrecyclerview.widget.TvRecyclerView;

public class BaseActivity extends AppCompatActivity {

    /**
     * One Toast is reused, so a new message replaces the visible text instead of queueing another
     * toast.
     */
    protected Toast mToast;
    protected FocusBorder mFocusBorder;
    /**
     * Snapshot taken in onCreate; a later change in SessionManager is not reflected here.
     */
    protected UserInfo userInfo;

    private RecyclerView mRecyclerView;
    private LoadingView mLoadingView;

    /**
     * onScrolled casts to TvRecyclerView, so this listener must only be attached to a
     * TvRecyclerView, otherwise a ClassCastException is thrown.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            updateState(newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            updatePosition((TvRecyclerView) recyclerView);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = SessionManager.getUserInfo();
        mLoadingView = LoadingView.getInstance();
        mToast = Toast.makeText(BaseActivity.this, "", Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER,0,0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Convenience method
    public <T extends View> T $(int resource_id) {
        return super.findViewById(resource_id);
    }

    /**
     * The id must exist in the content view, or setOnClickListener throws a NullPointerException.
     * The cast to T is unchecked, so a wrong T at the call site fails at the caller's assignment.
     */
    public <T extends View> T $(int resource_id, View.OnClickListener onClickListener) {
        View v = $(resource_id);
        v.setOnClickListener(onClickListener);
        return (T) v;
    }

    // Convenience method
    public <T extends View> T $(View topView, int resource_id) {
        return topView.findViewById(resource_id);
    }

    /**
     * Same as the overload above, but the search covers only topView's subtree.
     */
    public <T extends View> T $(View topView, int resource_id, View.OnClickListener onClickListener) {
        View v = $(topView, resource_id);
        v.setOnClickListener(onClickListener);
        return (T) v;
    }

    protected void setScrollListener(RecyclerView recyclerView) {
        // Compares by reference: passing the current view again adds nothing, so the listener is
        // never registered twice. Passing a new view moves the listener off the old one. The
        // argument must not be null.
        if (mRecyclerView != recyclerView) {
            //old
            if (mRecyclerView != null) {
                mRecyclerView.removeOnScrollListener(mOnScrollListener);
            }

            //new
            recyclerView.addOnScrollListener(mOnScrollListener);
            mRecyclerView = recyclerView;
        }
    }

    private void updateState(int state) {

    }

    private void updatePosition(TvRecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        int firstVisiblePosition = recyclerView.getFirstVisiblePosition();
    }

    protected void onMoveFocusBorder(View focusView, float scale) {
        if (mFocusBorder != null) {
            // Uses one factor for both axes; for example, 1.1f enlarges the border by 10% in width
            // and height.
            mFocusBorder.onFocus(focusView, FocusBorder.OptionsFactory.get(scale, scale));
        }
    }

    protected void onMoveFocusBorder(View focusView, float scaleX, float scaleY) {
        if (mFocusBorder != null) {
            mFocusBorder.onFocus(focusView, FocusBorder.OptionsFactory.get(scaleX, scaleY));
        }
    }

    public void showErrorToast(@StringRes int resId) {
        showToast(getResources().getString(resId));
    }

    public void showErrorToast(String msg) {
        showToast(msg);
    }

    public void showToast(String msg) {
        mToast.setText(msg);
        mToast.show();
    }

    /**
     * This overload treats msg as a string resource id, via Toast.setText(int).
     */
    public void showToast(int msg) {
        mToast.setText(msg);
        mToast.show();
    }

    public void showLoading() {
        mLoadingView.show(this);
    }

    public void showLoading(int msgId) {
        mLoadingView.show(this, msgId);
    }

    public void showLoading(int msgId, boolean cancelable) {
        mLoadingView.show(this, msgId, cancelable);
    }

    public void showLoading(int msgId, int seconds, DialogInterface.OnDismissListener onDismissListener) {
        mLoadingView.show(this, msgId, seconds, onDismissListener);
    }

    public void showLoading(int msgId, boolean cancelable, DialogInterface.OnDismissListener onDismissListener) {
        mLoadingView.show(this, msgId, cancelable, -1, onDismissListener);
    }

    public void dismissLoading() {
        // Checking isShown first means callers may call this whether or not a loading view is up.
        if (mLoadingView.isShown()) {
            mLoadingView.dismiss();
        }
    }

}
