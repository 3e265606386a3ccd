/*
 * Acts as the click listener for one tab of a bottom tab bar. On a click it hides every fragment
 * in the shared list and shows this listener's fragment in one transaction. It then turns all four
 * tab icons gray, turns the one matching index green, and finally calls the optional handler.
 * Several listeners can share one fragment list, each with its own fragment and index.
 */
package com.ixdera.customView;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.ixdera.R;

import java.util.List;

//监听小林布局的点击事件，若点击了图片对应的小林布局，就显示一个Fragment,隐藏其余的Fragment
public class LinearOnClick implements View.OnClickListener {
    /**
     * The transaction only hides and shows and never adds, so this fragment and those in fragments
     * are expected to be in the manager already.
     */
    private Fragment fragment;
    private List<Fragment> fragments;
    private FragmentManager fm;
    /**
     * Selects which of the four icons turns green, from 0 to 3; any other value leaves all four
     * gray.
     */
    private int index;
    private Activity context;
    private LinearHandler handler;

    public LinearOnClick(FragmentActivity supportActivity, Fragment fragment, List<Fragment> fragments,
                         int index,LinearHandler handler) {
        this.context = supportActivity;
        this.fm = supportActivity.getSupportFragmentManager();
        this.fragment = fragment;
        this.fragments = fragments;
        this.index = index;
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        // Every fragment is hidden, this one included, and then this one is shown in the same
        // transaction, so only it stays visible.
        FragmentTransaction fTransaction = fm.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            fTransaction.hide(fragments.get(i));

        }
        fTransaction.show(fragment);
        fTransaction.commit();

        // All four icons are reset to gray first so that the previously selected tab loses its
        // green icon.
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                ((ImageView) context.findViewById(R.id.iv_friends)).setImageResource(R.mipmap.search_gray);
            } else if (i == 1) {
                ((ImageView) context.findViewById(R.id.iv_phone_call)).setImageResource(R.mipmap.chat_gray);
            } else if (i == 2) {
                ((ImageView) context.findViewById(R.id.iv_camera)).setImageResource(R.mipmap.requirement_gray);
            } else if (i == 3) {
                ((ImageView) context.findViewById(R.id.iv_person)).setImageResource(R.mipmap.person_gray);
            }
        }
        if (index == 0) {
            ((ImageView) context.findViewById(R.id.iv_friends)).setImageResource(R.mipmap.search_green);
        }
        if (index == 1) {
            ((ImageView) context.findViewById(R.id.iv_phone_call)).setImageResource(R.mipmap.chat_green);
        }
        if (index == 2) {
            ((ImageView) context.findViewById(R.id.iv_camera)).setImageResource(R.mipmap.requirement_green);
        }
        if (index == 3) {
            ((ImageView) context.findViewById(R.id.iv_person)).setImageResource(R.mipmap.person_green);
        }

        // A null handler means a tab switch does nothing beyond the fragments and icons.
        if(handler!=null){
            handler.handle();
        }


    }
    /**
     * Hook for extra work after the fragments and icons have been updated.
     */
    public interface LinearHandler{
        void handle();
    }
}
