/*
 * Hosts the statistics screen. It installs its own toolbar as the activity's action bar and fills
 * a ViewPager with two `StatsFragment` pages through `TabAdapter`: an engine page with mode 1,
 * then an online page with mode 2. A TabLayout is bound to the pager and takes its tab labels from
 * the adapter's titles. The hosting activity must be an `AppCompatActivity`, because
 * `onCreateView` casts it to one.
 */
package com.dorvinex.moves.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dorvinex.moves.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StatsHomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StatsHomeFragment extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    public StatsHomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment StatsHomeFragment.
     */
    public static StatsHomeFragment newInstance() {
        StatsHomeFragment fragment = new StatsHomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupPager(ViewPager pager) {
        Activity activity = getActivity();
        // The child fragment manager is used because the pages live inside this fragment, not
        // directly in the activity. The order of the `addFragment` calls sets the tab positions:
        // engine is 0 and online is 1.
        TabAdapter adapter = new TabAdapter(getChildFragmentManager());
        adapter.addFragment(StatsFragment.newInstance(true, 1),
                activity.getResources().getString(R.string.engine));
        adapter.addFragment(StatsFragment.newInstance(false, 2),
                activity.getResources().getString(R.string.online));
        pager.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // The options menu is switched on later in `onCreateView`, once the toolbar has become the
        // action bar.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_stats_home, container, false);

        // The cast below throws `ClassCastException` if the host activity is not an
        // `AppCompatActivity`.
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_stats);
        Activity activity = getActivity();
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_stats);
        // The adapter must be set before `setupWithViewPager` below, so that the tabs can be
        // created from it.
        setupPager(viewPager);

        setHasOptionsMenu(true);

        tabLayout = (TabLayout) rootView.findViewById(R.id.stats_tabs);
        // The tabs are built from the adapter's count and `getPageTitle`, and they stay in sync
        // with pager swipes.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    /**
     * Keeps pages and titles in two parallel lists. Index i in each list belongs to the same tab,
     * so a position at or past the page count makes `getItem` and `getPageTitle` throw
     * `IndexOutOfBoundsException`.
     */
    static class TabAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            // Both lists are appended together to keep their indexes aligned. `setupPager` adds
            // every page before the adapter is attached, so the pager reads the full count at
            // once.
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
