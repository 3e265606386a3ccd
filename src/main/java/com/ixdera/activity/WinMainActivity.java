/*
 * Hosts the app's main screen: four tab fragments share one container, and a bottom bar of four
 * layouts switches between them through LinearOnClick, using a shared fragment list and each tab's
 * index. The steps in onCreate must run in order: Fresco before the layout is inflated, then view
 * lookup, then fragment creation, then click listeners that capture those fragments. The static
 * fm, ft and activity fields are how other code reaches this screen, and closeConnection relies on
 * activity to finish it. setRedDotVisible keeps this screen's badge and MainPage2's badge showing
 * the same count.
 */
package com.ixdera.activity;

import IMClient.core.Client;
import IMClient.core.UserData;
import IMClient.managers.AccountManager;

import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.ixdera.R;
import com.ixdera.Util.AppUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.application.AppManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.customView.LinearOnClick;
import com.ixdera.fragments.ExitFragment;
import com.ixdera.fragments.MainPage1;
import com.ixdera.fragments.MainPage2;
import com.ixdera.fragments.MainPage4;
import com.ixdera.fragments.Mainpage3;
import com.ixdera.fragments.NotificationFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WinMainActivity extends FragmentActivity {
    private RelativeLayout rl_main_one;
    private RelativeLayout rl_main_two;
    private RelativeLayout rl_main_three;
    private RelativeLayout rl_main_four;
    private LinearLayout ll_bottom;
    private ImageView iv_red_dot;
    /**
     * Static, so other classes can run fragment transactions on this activity's manager;
     * fragmentProcess sets both fm and ft.
     */
    public static FragmentManager fm;
    public static FragmentTransaction ft;
    private Fragment fragmentMainPage1;
    private Fragment fragmentMainPage2;
    private Fragment fragmentMainPage3;
    private Fragment fragmentMainPage4;
    /**
     * Tab fragments in tab order; the index given to each LinearOnClick is a position in this
     * list.
     */
    private List<Fragment> mainFragments = new ArrayList<>();
    /**
     * Set at the end of onCreate and read by the static closeConnection, which finishes this
     * instance.
     */
    private static WinMainActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before setContentView, because inflating a layout that
        // contains Fresco views needs it ready.
        Fresco.initialize(this);
        setContentView(R.layout.win_main);
        initVariables();
        // Must run before initOnClickListener, which passes these fragment fields to the
        // listeners; before this call they are still null.
        fragmentProcess();
        initOnClickListener();
        showNotification();
        // Assigned last, so closeConnection only works once onCreate has finished.
        activity = this;
    }

    private void showNotification() {
        // Nothing is shown when there is no notification text or the version data is empty.
        if (AppManager.notification == null || AppManager.notification.length() == 0 || AppManager.version.length() == 0) {
            return;
        }
        String versionName = "";
        try {
            versionName = AppManager.version.getString("versionName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String installedVersionName = AppUtil.getVersionName(APPEntryActivity.applicationContext);
        LogUtil.logi("sversionName:" + installedVersionName);
        // The notice is shown only when the server's version name differs from the installed one;
        // for example, server "1.2" against installed "1.1" shows it, while equal names return
        // here.
        if (versionName == null || versionName.equals(installedVersionName)) {
            return;
        }
        NotificationFragment notificationFragment = new NotificationFragment();
        notificationFragment.setTitleAndContent("通知", AppManager.notification);
        notificationFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
        // The dialog is shown through the support manager under the tag "notification", the same
        // tag showNoSetGameIno uses.
        notificationFragment.show(getSupportFragmentManager(), "notification");
    }

    private void showNoSetGameIno() throws JSONException {
        JSONObject obj = UsersInformation.user_infos.get(UserData.user_id);
        String level = obj.getString("level");
        if (level != null && level.equals("")) {
            NotificationFragment notificationFragment = new NotificationFragment();
            notificationFragment.setTitleAndContent("绑定资料", "您还未绑定游戏资料，请到\"我的\"界面绑定");
            notificationFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
            notificationFragment.show(getSupportFragmentManager(), "notification");
        }
    }

    /**
     * 底部的四个线性布局的点击的处理和记录哪一个线性布局被点击
     */
    public void initOnClickListener() {
        // Tabs one, two and four switch fragments without extra work; only the third tab passes a
        // HandleTodo to run on click.
        rl_main_one.setOnClickListener(new LinearOnClick(this, fragmentMainPage1, mainFragments, 0, null));
        rl_main_two.setOnClickListener(new LinearOnClick(this, fragmentMainPage2, mainFragments, 1, null));
        /**
         * 设置线性布局点击后的处理
         */
        rl_main_three.setOnClickListener(new LinearOnClick(this, fragmentMainPage3, mainFragments, 2, new HandleTodo()));
        rl_main_four.setOnClickListener(new LinearOnClick(this, fragmentMainPage4, mainFragments, 3, null));
    }

    class HandleTodo implements LinearOnClick.LinearHandler {

        @Override
        public void handle() {
            // Reads Mainpage3's static header, so that fragment must have created it, and the
            // header's parent must be a LinearLayout or this cast fails.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) Mainpage3.rl_header.getLayoutParams();
            // Sets the top margin to minus the header's own height; for a height of 120 px the
            // margin becomes -120, moving the header up by its full height.
            params.topMargin = -Mainpage3.rl_header.getLayoutParams().height;
        }

    }


    /**
     * 在初始化显示后，立刻隐藏除主页一以外的所有页面
     */

    public void fragmentProcess() {
        fragmentMainPage1 = new MainPage1();
        fragmentMainPage2 = new MainPage2();
        fragmentMainPage3 = new Mainpage3();
        fragmentMainPage4 = new MainPage4();
        // All four fragments are added at once and three are hidden, so switching tabs can show
        // and hide them without recreating them.
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        ft.add(R.id.ll_fragment, fragmentMainPage1);
        ft.add(R.id.ll_fragment, fragmentMainPage2);
        ft.add(R.id.ll_fragment, fragmentMainPage3);
        ft.add(R.id.ll_fragment, fragmentMainPage4);
        ft.hide(fragmentMainPage3);
        ft.hide(fragmentMainPage2);
        ft.hide(fragmentMainPage4);
        // commit is asynchronous; the fragments are attached after onCreate returns, not on this
        // line.
        ft.commit();
        // The order here fixes indices 0 to 3, which must match the indices given in
        // initOnClickListener.
        mainFragments.add(fragmentMainPage1);
        mainFragments.add(fragmentMainPage2);
        mainFragments.add(fragmentMainPage3);
        mainFragments.add(fragmentMainPage4);
    }

    /**
     * 初始化所需要的所有参数
     */
    public void initVariables() {
        rl_main_one = (RelativeLayout) findViewById(R.id.rl_main_one);
        rl_main_two = (RelativeLayout) findViewById(R.id.rl_main_two);
        rl_main_three = (RelativeLayout) findViewById(R.id.rl_main_three);
        rl_main_four = (RelativeLayout) findViewById(R.id.rl_main_four);
        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        iv_red_dot = (ImageView) findViewById(R.id.iv_red_dot);
    }

    @Override
    protected void onDestroy() {
        // While ExitFragment.exit is false, destroying this activity calls closeConnection, which
        // closes the account manager and ends the process.
        if (!ExitFragment.exit) {
            closeConnection();
        }
        super.onDestroy();
        LogUtil.logi("onDestroy");
    }

    /**
     * 设置小红点的背景
     * @param count
     */
    public void setRedDotVisible(int count) {
        // Any positive count makes both badges visible first; the switch below then picks the
        // image for that count.
        if (count > 0) {
            iv_red_dot.setVisibility(View.VISIBLE);
            com.ixdera.fragments.MainPage2.iv_red_dot.setVisibility(View.VISIBLE);
        }
        switch (count) {
            // Zero hides both badges; the images are not changed, so the last one set stays for
            // the next time they are shown.
            case 0:
                iv_red_dot.setVisibility(View.INVISIBLE);
                com.ixdera.fragments.MainPage2.iv_red_dot.setVisibility(View.INVISIBLE);
                break;
            case 1:
                iv_red_dot.setBackgroundResource(R.mipmap.red_one);
                com.ixdera.fragments.MainPage2.iv_red_dot.setBackgroundResource(R.mipmap.red_one);
                break;
            case 2:
                iv_red_dot.setBackgroundResource(R.mipmap.red_two);
                com.ixdera.fragments.MainPage2.iv_red_dot.setBackgroundResource(R.mipmap.red_two);
                break;
            case 3:
                iv_red_dot.setBackgroundResource(R.mipmap.red_three);
                com.ixdera.fragments.MainPage2.iv_red_dot.setBackgroundResource(R.mipmap.red_three);
                break;
            case 4:
                iv_red_dot.setBackgroundResource(R.mipmap.red_four);
                com.ixdera.fragments.MainPage2.iv_red_dot.setBackgroundResource(R.mipmap.red_four);
                break;
            case 5:
                iv_red_dot.setBackgroundResource(R.mipmap.red_five);
                com.ixdera.fragments.MainPage2.iv_red_dot.setBackgroundResource(R.mipmap.red_five);
                break;
            case 6:
                iv_red_dot.setBackgroundResource(R.mipmap.red_six);
                com.ixdera.fragments.MainPage2.iv_red_dot.setBackgroundResource(R.mipmap.red_six);
                break;
            case 7:
                iv_red_dot.setBackgroundResource(R.mipmap.red_seven);
                com.ixdera.fragments.MainPage2.iv_red_dot.setBackgroundResource(R.mipmap.red_seven);
                break;
            case 8:
                iv_red_dot.setBackgroundResource(R.mipmap.red_eight);
                com.ixdera.fragments.MainPage2.iv_red_dot.setBackgroundResource(R.mipmap.red_eight);
                break;
            case 9:
                iv_red_dot.setBackgroundResource(R.mipmap.red_nine);
                com.ixdera.fragments.MainPage2.iv_red_dot.setBackgroundResource(R.mipmap.red_nine);
                break;
            // Counts above 9 share one image; for example 12 gets red_nine_plus_png, while 3 gets
            // red_three.
            default:
                iv_red_dot.setBackgroundResource(R.mipmap.red_nine_plus_png);
                com.ixdera.fragments.MainPage2.iv_red_dot.setBackgroundResource(R.mipmap.red_nine_plus_png);
                break;
        }
    }

    /**
     * 创建一个新的线程来关闭连接和结束Manager
     */
    public static void closeConnection() {
        // Runs on Client.threadPool so the close and the pause happen off the caller's thread.
        Thread closeThread = new Thread() {
            @Override
            public void run() {
                try {
                    // If close throws a JSONException, the catch below only logs it, and the
                    // activity and process keep running.
                    AccountManager.close();
                    synchronized (this) {
                        try {
                            // A timed wait on the thread's own monitor, used as a pause of up to
                            // 500 ms between closing and finishing.
                            this.wait(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Uses the static activity, so onCreate must have run first.
                    activity.finish();
                    System.exit(0);
                    Process.killProcess(Process.myPid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Client.threadPool.submit(closeThread);
    }
    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the activity, and
        // with it the connection, stay alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.logi("onPause");
    }

    @Override
    protected void onStop() {
        LogUtil.logi("onStop");
        super.onStop();
    }
}
