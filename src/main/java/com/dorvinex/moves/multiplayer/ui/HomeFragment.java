/*
 * Builds the online-play home screen: a toolbar, a three-page ViewPager with tabs (games, lobby,
 * friends) and a floating action menu holding private-game and create-challenge buttons. Both
 * buttons route to onClick, which acts only when a current player with an id exists. Private game
 * opens clock settings, and create challenge switches to the lobby page and calls createGame on
 * it. The lobby page is found through the tag FragmentPagerAdapter gives its pages. The options
 * menu shows sign in or sign out from the stored player and the Firebase user. Sign-out clears
 * stored player data and finishes the activity.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.common.util.MoveAnnouncer;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.ChallengeUtils;
import com.dorvinex.moves.multiplayer.ui.login.PortalLoginFragment;
import com.dorvinex.moves.multiplayer.ui.login.LoginPrefs;
import com.dorvinex.moves.prefs.EventNames;
import com.dorvinex.moves.prefs.MoveUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Home Fragment for Online Play. The fragment hosts a view pager for all the online play options
 * It also hosts the floating Action Buttons for playing private games and creating a new challenge
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    private TabLayout tabLayout;

    private ViewPager viewPager;

    /**
     * Rebuilt with fresh page fragments each time onCreateView runs.
     */
    HomePagerAdapter pagerAdapter;

    /**
     * Non-null only when the host activity implements the callback; checked before use.
     */
    private PortalLoginFragment.Callback menuListener;


    public FloatingActionMenu fabMenu;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * True when there is no current player or it has no id; gates both action buttons.
     */
    private boolean isPlayerMissing() {
        Player player = ChallengeUtils.getCurrentPlayer(getContext());
        return player == null || player.getPlayerId() == null;
    }


    /**
     * Set up the View Pager
     * @param viewPager to be set up
     */
    private void setupViewPager(ViewPager viewPager) {
        Activity activity = getActivity();
        // Pages are owned by this fragment's child manager. The add order fixes positions 0 games,
        // 1 lobby, 2 friends; showLobby and getLobbyFragment rely on the lobby being position 1.
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(OngoingMatchesFragment.newInstance(), activity.getResources().getString(R.string.games));
        pagerAdapter.addFragment(LobbyFragment.newInstance(), activity.getResources().getString(R.string.lobby));
        pagerAdapter.addFragment(FriendsFragment.newInstance(), activity.getResources().getString(R.string.friends));
        viewPager.setAdapter(pagerAdapter);
    }


    /**
     * Keeps two parallel lists that addFragment always grows together, so one position indexes
     * both the page and its title. FragmentPagerAdapter calls getItem only when no fragment is
     * already registered under the page's tag, so these instances may not be the ones on screen.
     */
    static class HomePagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> pageTitles = new ArrayList<>();

        public HomePagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside the added pages throws IndexOutOfBoundsException.
            return pageTitles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            pageTitles.add(title);
        }

    }

    /**
     * Shows the dialog that leads the user to sign in
     */
    private void showSignInDialog() {
        TermsDialogFragment dialog = new TermsDialogFragment();
        dialog.show(getChildFragmentManager(), "dialog");
    }

    private void showPropertiesDialog() {
        // Passes no friend, unlike the friend profile dialog, which passes the chosen friend to
        // the same factory.
        ClockSettingsDialogFragment dialogFragment = ClockSettingsDialogFragment.newInstance(true, false, null);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "chessPropertiesDialogFragment");
    }

    private void showLobby() {
        // Switches to the lobby tab first so the user sees the game being created.
        if (viewPager.getCurrentItem() != 1) {
            viewPager.setCurrentItem(1);
        }
        // Relies on the lobby page already being registered in the child manager under its pager
        // tag; otherwise the lookup returns null.
        getLobbyFragment().createGame();
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives a page: container view id and item id, which
     * defaults to the position. For the pager and position 1 this gives "android:switcher:" +
     * R.id.viewpager + ":1".
     */
    public String makeSwitcherTag(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }


    public LobbyFragment getLobbyFragment() {
        return (LobbyFragment) getChildFragmentManager().findFragmentByTag(makeSwitcherTag(R.id.viewpager, 1));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 opens SignInActivity. It is started from the activity with code 100, so
        // that result goes to the activity's onActivityResult, not this one.
        switch (requestCode) {
            case 1:
                // Open the sign in screen
                Intent signInIntent = new Intent(getActivity(), SignInActivity.class);
                getActivity().startActivityForResult(signInIntent, 100);
                break;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PortalLoginFragment.Callback) {
            menuListener = (PortalLoginFragment.Callback) context;
        }
    }


    /**
     * @see Fragment#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes; views and the pager adapter are still
        // rebuilt in onCreateView.
        setRetainInstance(true);

        MoveUtils.trackScreen(getActivity(), new String(EventNames.onlineScreen),
                "OnlineHomeFragment");

    }

    /**
     * @see Fragment#onCreateOptionsMenu(Menu, MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_online_fragment, menu);
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        // Same "p" key that sign-out removes, so after sign-out this returns no player and the
        // menu offers sign in.
        Player player = MoveUtils.loadPlayer(getContext(), "p");
        // Sign-out is shown only when a player is stored under "p", Firebase has a current user,
        // and isAnonymous() returns false. In every other case Sign-in is shown.
        if (player == null || user == null || user.isAnonymous()) {
            menu.findItem(R.id.action_sign_out).setVisible(false);
            menu.findItem(R.id.action_sign_in).setVisible(true);

        } else {
            menu.findItem(R.id.action_sign_in).setVisible(false);
            menu.findItem(R.id.action_sign_out).setVisible(true);
        }

    }


    /**
     * {@inheritDoc}
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        Toolbar toolbar = fragmentView.findViewById(R.id.toolbar_home);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        viewPager = fragmentView.findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        // Without this the framework would not call onCreateOptionsMenu or onPrepareOptionsMenu
        // here.
        setHasOptionsMenu(true);

        fabMenu = (FloatingActionMenu) fragmentView.findViewById(R.id.home_fab_menu);
        // Labels each action button for accessibility by id: private_game gets the play-friend
        // text, create_challenge the challenge text, and any other button the generic play-options
        // text. Children that are not FloatingActionButtons are skipped.
        for (int i = 0; i < fabMenu.getChildCount(); i++) {
            View nextChild = fabMenu.getChildAt(i);

            if (nextChild instanceof FloatingActionButton) {
                nextChild.setContentDescription(nextChild.getId()
                        == R.id.private_game ? getString(R.string.action_play_friend) : nextChild.getId() == R.id.create_challenge ?
                        getString(R.string.action_create_view_challenge) : getString(R.string.acc_open_game_play_options));
            }
        }
        // Only with a screen reader does the menu button get this listener, which also announces
        // the new state. The branch taken depends on fabMenu.isOpened() before the toggle.
        if (MoveAnnouncer.supportsScreenReader(getContext())) {
            fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fabMenu.isOpened()) {
                        fabMenu.close(true);
                        MoveAnnouncer.announceResource(getContext(),
                                R.string.acc_menu_closed);
                    } else {
                        fabMenu.open(true);
                        MoveAnnouncer.announceResource(getContext(),
                                R.string.acc_menu_opened);
                    }
                }
            });

        }
        fabMenu.setClosedOnTouchOutside(true);

        FloatingActionButton privateGame = (FloatingActionButton) fragmentView.findViewById(R.id.private_game);
        // Both buttons share this fragment's onClick, which tells them apart by view id.
        privateGame.setOnClickListener(this);
        //create challenge FAB
        FloatingActionButton createChallenge = (FloatingActionButton) fragmentView.findViewById(R.id.create_challenge);
        createChallenge.setOnClickListener(this);
        tabLayout = (TabLayout) fragmentView.findViewById(R.id.tabs);
        // Tab labels come from the adapter's getPageTitle, so they follow the add order in
        // setupViewPager.
        tabLayout.setupWithViewPager(viewPager);
        return fragmentView;
    }

    @Override
    public void onClick(View view) {
        // The menu closes only after a recognised action; with no player a toast is shown and the
        // menu stays as it is.
        if (!isPlayerMissing()) {
            switch (view.getId()) {
                case R.id.private_game:
                    showPropertiesDialog();
                    fabMenu.close(true);
                    break;
                case R.id.create_challenge:
                    showLobby();
                    fabMenu.close(true);
                    break;
            }

        } else {
            // Player is missing, so show an error toast
            Toast.makeText(getContext(), R.string.msg_error_player_null, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @see Fragment#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_sign_in:
                showSignInDialog();
                break;
            case R.id.action_sign_out:
                // Sign-out order: toast, Firebase sign-out, removal of the three stored player
                // keys, then the host activity is finished.
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.msg_signout_success, Toast.LENGTH_SHORT).show();
                FirebaseAuth.getInstance().signOut();
                SharedPreferences.Editor editor =
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.remove("p");
                editor.remove("a_player");
                editor.remove("f_t_p_d");
                editor.apply();
                editor.apply();
                getActivity().finish();
                break;

            // Reachable only while onPrepareOptionsMenu shows this item, that is, with a screen
            // reader active and no login in LoginPrefs.
            case R.id.action_aicfb_connect:
                if (menuListener != null) {
                    menuListener.onFinished();
                }
                break;

            default:
                break;
        }
        // Returns true for every item, unknown ids included, so the selection is always reported
        // as handled here.
        return true;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs before each showing of the menu, so the connect item's visibility follows the
        // current login and screen-reader state.
        LoginPrefs loginPrefs = new LoginPrefs();
        boolean isLoggedIn = loginPrefs.isLoggedIn(getContext());
        if (MoveAnnouncer.isScreenReaderActive(getContext()) && !isLoggedIn) {
            menu.findItem(R.id.action_aicfb_connect).setVisible(true);
        } else {
            menu.findItem(R.id.action_aicfb_connect).setVisible(false);
        }
    }
}
