/*
 * Hosts the three camera pages in a ViewPager with tabs. On creation it records itself in Common's
 * shared screen state (context, screen name "camera", current view) and closes any open popup, so
 * the child pages can rely on Common.thisContext for toasts and dialogs.
 */
package gps.toanthangtracking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * The camera of Common's vehicle in three tabs: live video, recorded files and pictures.
 */
public class CameraND10 extends Fragment {
    ViewPager viewPager;
    TabLayout tabLayout;

    public CameraND10() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the view exists, so the child pages, which pass Common.thisContext to pickers
        // and toasts, get this screen's context.
        Common.thisContext = container.getContext();
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Common.framelayout_current = "camera";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();

        viewPager = view.findViewById(R.id.viewPager_camera);
        tabLayout = view.findViewById(R.id.tabLayout_camera);
        // Child pages live in this fragment's child manager; with this behavior only the page in
        // view is resumed, the others stay started.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new CameraND10_Live();
                } else if (position == 1) {
                    return new CameraND10_Playback();
                }
                // Position 2, and any other value, gives the pictures page.
                return new CameraND10_Image();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // camera_tabs must hold at least three titles, indexed as the pages above.
                return getResources().getStringArray(R.array.camera_tabs)[position];
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }
}
