/*
 * Hosts three tab fragments (course map, course detail and menu) in one container, opening on the
 * tab at index 1, and asks for microphone access at start. onCreate collects any fragments the
 * fragment manager re-created after a recreation. initViews fills the remaining slots with fresh
 * instances, and initTabs wires each tab to a TabClickListener. Every tab switch runs selectTab
 * and then showFragment, which shows the target and hides the others, adding the target to the
 * container the first time. fragmentAddedFlags is shared across these steps and is saved in
 * onSaveInstanceState, so a recreated activity knows which fragments the manager already holds.
 */
package com.fenririx.panda.ui.activity;

import app.course.fragment.CourseDetailFragment;
import app.course.fragment.CourseMapFragment;
import app.course.fragment.MenuFragment;
import app.util.ActivityStack;
import app.util.DeviceUtils;
import app.util.DialogUtils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenririx.panda.R;
import com.fenririx.panda.ui.StudyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面
 *
 */
public class MainActivity extends BaseActivity {

    /**
     * Index into tabViews and fragments of the tab to show, updated by selectTab on each switch;
     * it is not saved, so a recreated activity starts at 1 again.
     */
    public int selectedIndex = 1;
    public FragmentManager fragmentManager;
    /**
     * These instances are created with the activity, but after a recreation one is used only for a
     * slot whose saved flag is false.
     */
    public CourseMapFragment firstFragment = CourseMapFragment.newInstance();
    public CourseDetailFragment secondFragment = CourseDetailFragment.newInstance();
    public MenuFragment thirdFragment = MenuFragment.newInstance();
    public LinearLayout tabFirst, tabSecond, tabThird;
    /**
     * Maps a tab index to whether that fragment is in the fragment manager; it stays empty until
     * onCreate restores it, and initViews uses that emptiness to tell a fresh start from a
     * recreation.
     */
    public Map<Integer, Boolean> fragmentAddedFlags = new HashMap<>();
    /**
     * Fragments looked up by tab index in initTabs and showFragment.
     */
    public List<Fragment> fragments = new ArrayList<>();
    public List<LinearLayout> tabViews = new ArrayList<>();

    /**
     * 页面首次初始化方法
     * @param savedInstanceState 已保存的实例状态
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pushed onto ActivityStack as the other activities here are, so it can be finished
        // through the same stack.
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_main_first);

        fragmentManager = getSupportFragmentManager();
        if (null != savedInstanceState) {
            // The keys "0" to "2" match onSaveInstanceState; a missing key reads as false, so that
            // slot gets a new fragment in initViews.
            fragmentAddedFlags.put(0, savedInstanceState.getBoolean("0", false));
            fragmentAddedFlags.put(1, savedInstanceState.getBoolean("1", false));
            fragmentAddedFlags.put(2, savedInstanceState.getBoolean("2", false));

            // The manager has already re-created the fragments it held, so they are collected here
            // and placed by type instead of creating duplicates.
            List<Fragment> list = fragmentManager.getFragments();
            fragments.clear();
            if (null != list && list.size() > 0) {
                for (Fragment fragment : list) {
                    if (fragment instanceof CourseMapFragment) {
                        // A map fragment goes to the front when other fragments were listed first;
                        // otherwise it becomes the first element.
                        if (fragments.size() > 0)
                            fragments.add(0, fragment);
                        else
                            fragments.add(fragment);
                    }
                    else if (fragment instanceof CourseDetailFragment) {
                        // A detail fragment is inserted at position 2 only once more than one
                        // fragment is listed; otherwise it is appended.
                        if (fragments.size() > 1)
                            fragments.add(2, fragment);
                        else
                            fragments.add(fragment);
                    }
                    else if (fragment instanceof MenuFragment) {
                        if (fragments.size() > 2)
                            fragments.add(3, fragment);
                        else
                            fragments.add(fragment);
                    }
                }
            }
        }

        initViews();

        // The confirm dialog appears once; after the flag is set, later launches go straight to
        // the permission request.
        if (StudyApplication.getInstance().getSettings().isConfirmShown()) {

            requestRecordAudioPermission();

        } else {

            // The flag is set before the dialog is shown, so leaving without tapping it still
            // counts as shown.
            StudyApplication.getInstance().getSettings().setConfirmShown(true);

            DialogUtils.showConfirm(this, new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                    // On the first launch the permission request waits for the user to tap the
                    // dialog.
                    requestRecordAudioPermission();

                }

            });
        }
    }

    /**
     * 初始化标签选项卡Tab的方法
     */
    public final void initViews() {

        tabFirst = findViewById(R.id.tabFirst);
        tabSecond = findViewById(R.id.tabSecond);
        tabThird = findViewById(R.id.tabThird);

        tabViews.add(tabFirst);
        tabViews.add(tabSecond);
        tabViews.add(tabThird);

        // The map is non-empty only after a recreation, and then only slots whose fragment was not
        // restored get a fresh instance at their index; for example, flags {0:true, 1:false,
        // 2:true} add only secondFragment, at index 1.
        if (fragmentAddedFlags.size() != 0) {
            if (!fragmentAddedFlags.get(0))
                fragments.add(0, firstFragment);
            if (!fragmentAddedFlags.get(1))
                fragments.add(1, secondFragment);
            if (!fragmentAddedFlags.get(2))
                fragments.add(2, thirdFragment);
        }
        else {
            // On a fresh start all three new instances fill the list in tab order.
            fragments.add(0, firstFragment);
            fragments.add(1, secondFragment);
            fragments.add(2, thirdFragment);
        }

        initTabs(selectedIndex);
    }

    /**
     * 初始化Tab标签及其Fragment的方法
     * @param target 目标项
     */
    public final void initTabs(int target) {
        // Clears every tab's selection, records each fragment's real added state, marks the target
        // tab and attaches a listener that holds that tab's index.
        for (int index = 0; index < tabViews.size(); index++) {

            tabViews.get(index).setSelected(false);
            // Each flag follows its fragment, so the next showFragment adds only one not yet in the
            // container (a restored one already is).
            fragmentAddedFlags.put(index, fragments.get(index).isAdded());

            if (index == target) {
                tabViews.get(index).setSelected(true);
            }

            tabViews.get(index).setOnClickListener(new TabClickListener(index));
        }

        // selectTab repeats the selection pass and then shows the target fragment.
        selectTab(target);
    }

    /**
     * 绑定Tab选项卡设置焦点事件的方法
     * @param target 目标项
     */
    public final void selectTab(int target) {
        // Called for the initial tab and from each TabClickListener; storing the index first keeps
        // selectedIndex in step with the highlighted tab.
        selectedIndex = target;
        for (int index = 0; index < tabViews.size(); index++) {
            tabViews.get(index).setSelected(false);
            if (index == target) {
                tabViews.get(index).setSelected(true);
            }
        }
        showFragment(target);
    }

    /**
     * 显示目标Fragment片段的方法
     * @param target 目标项
     */
    public final void showFragment(int target) {
        // Each fragment gets its own transaction: the target is shown and every other fragment is
        // hidden. For target 0 on a fresh start, flag 0 is false, so it is set true and the map
        // fragment is added to frameLayoutContainer and shown; fragments 1 and 2 are then hidden.
        for (int index = 0; index < fragments.size(); index++) {
            if (index == target) {
                if (fragmentAddedFlags.get(target)) {
                    fragmentManager.beginTransaction()
                            .show(fragments.get(target))
                            .commit();
                } else {
                    // The flag is set before the commit, so the next visit to this tab only shows
                    // the fragment instead of adding it again.
                    fragmentAddedFlags.put(target, true);
                    fragmentManager.beginTransaction()
                            .add(R.id.frameLayoutContainer, fragments.get(target))
                            .show(fragments.get(target))
                            .commit();
                }
            }
            else
                fragmentManager.beginTransaction().hide(fragments.get(index)).commit();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys onCreate reads back, so a recreation reuses the restored fragments.
        outState.putBoolean("0", fragmentAddedFlags.get(0));
        outState.putBoolean("1", fragmentAddedFlags.get(1));
        outState.putBoolean("2", fragmentAddedFlags.get(2));
    }

    @Override
    public Activity getActivity() {
        // Returns null, not this activity.
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the superclass receives the result; nothing here reacts to a denied microphone
        // request.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * 请求麦克风硬件授权的方法
     */
    public final void requestRecordAudioPermission() {

        try{
            // Runtime permissions exist from API 23 (M); on older versions nothing is asked here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                int record = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                if (record != PackageManager.PERMISSION_GRANTED) {

                    // 0x10 is the request code that comes back in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 0x10);
                }
            }
        } catch (Exception e){

            // Any failure is printed and swallowed, so onCreate carries on.
            e.printStackTrace();
        }

    }

    /**
     * Holds the tab index it was given in initTabs.
     */
    public class TabClickListener implements View.OnClickListener {

        public int tabIndex;

        public TabClickListener(int tabIndex){

            this.tabIndex = tabIndex;
        }

        @Override
        public void onClick(View view) {
            // Hides the keyboard first so it does not stay over the new tab's content.
            DeviceUtils.hideSoftInput(MainActivity.this);
            selectTab(tabIndex);
        }
    }
}
