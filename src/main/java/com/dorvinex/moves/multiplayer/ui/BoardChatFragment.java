/*
 * Hosts a two-page ViewPager with the game board on page 0 and the chat for the online challenge
 * on page 1, plus page dots and notification icons that jump between the pages. The GamePlay from
 * the arguments goes to the board page. Cast to OnlineGamePlay, it also supplies the challenge id
 * for the chat page and for the preference that onStart writes and onStop clears. The fragment is
 * its own page-change listener: onPageSelected moves the dot, hides the icon of the page now shown
 * and hides the keyboard on the board page. onPageScrolled pushes the pager back to the board
 * after disableChat.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvinex.moves.R;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.pojo.LocalPlayer;
import com.dorvinex.moves.pojo.OnlineGamePlay;
import com.dorvinex.moves.ui.GameBoardFragment;

public class BoardChatFragment extends Fragment implements ViewPager.OnPageChangeListener {
    public ViewPager pager;
    BoardPagerAdapter pagerAdapter;
    ImageView boardNotifImage;
    ImageView chatNotifImage;
    GamePlay gamePlay;
    public LocalPlayer opponent;

    /**
     * Starts true, so showNotification swallows the first chat notification; it is public and can
     * be set again from outside.
     */
    public boolean skipChatNotif = true;

    /**
     * Cleared only by disableChat; once false, onPageScrolled refuses page 1.
     */
    private boolean chatEnabled = true;

    private LinearLayout dotsContainer;
    private int pageCount;
    private ImageView[] dots;

    public static BoardChatFragment newInstance(GamePlay gamePlay, LocalPlayer opp) {

        BoardChatFragment f = new BoardChatFragment();
        Bundle args = new Bundle();
        args.putParcelable("gp", gamePlay);
        // The opponent is optional. When it is absent, onCreate leaves opponent null.
        if(opp != null)
            args.putParcelable("opp", opp);
        f.setArguments(args);

        return f;
    }

    /**
     * Page 0 is a new GameBoardFragment for gamePlay, and any other index is a ChatFragment. That
     * branch casts gamePlay to OnlineGamePlay, so it throws ClassCastException for any other
     * GamePlay.
     */
    private class BoardPagerAdapter extends FragmentStatePagerAdapter {

        public BoardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int item) {
            if(item == 0){
                return GameBoardFragment.newInstance(0, gamePlay);
            }
            else{
                return ChatFragment.newInstance(((OnlineGamePlay)gamePlay).challengeId);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * With true, the challenge id is stored under "a_c". With false, both "a_c" and "a_v_p" are
     * removed. onStart writes the key and onStop clears it.
     */
    private void saveChallengePrefs(boolean saveChallenge, Context context){
        // The cast below means this works only when gamePlay is an OnlineGamePlay.
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor e = sharedPreferences.edit();
        OnlineGamePlay onlineGamePlay = (OnlineGamePlay) gamePlay;
        if (saveChallenge) {
            e.putString("a_c", onlineGamePlay.challengeId).apply();
        } else {
            e.remove("a_c");
            e.remove("a_v_p");
            e.apply();

        }
    }

    /**
     * Builds one dot per adapter page (two here) and marks dot 0 as selected, because the pager
     * starts on page 0; a tap anywhere on the dot bar toggles pages. With one page or none, the
     * bar is hidden and dots stays null, which onPageSelected checks. It reads pagerAdapter, so it
     * must run after the adapter is created.
     */
    private void setupDots(View view){
        dotsContainer = (LinearLayout) view.findViewById(R.id.viewPagerCountDots);
        dotsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePage();
            }
        });
        pageCount = pagerAdapter.getCount();
        if(pageCount <= 1)
            dotsContainer.setVisibility(View.INVISIBLE);
        else {
            dots = new ImageView[pageCount];
            // Clears the container first, so a repeated call does not add a second row of dots.
            dotsContainer.removeAllViews();
            for(int i = 0; i < pageCount; i++){
                dots[i] = new ImageView(getContext());
                dots[i].setImageDrawable(getResources().getDrawable(R.drawable.dot_unselecteditem));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                params.setMargins(4,0,4,0);

                dotsContainer.addView(dots[i], params);
            }
            dots[0].setImageDrawable(getResources().getDrawable(R.drawable.dot_selecteditem));
        }
    }
    private void togglePage(){
        // Subtracting from 1 swaps 0 and 1, which only works for two pages: from page 0 it goes to
        // 1, and from 1 it goes back to 0.
        pager.setCurrentItem(1 - pager.getCurrentItem());
    }
    @Override
    public void onStart() {
        super.onStart();

        saveChallengePrefs(true, getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        saveChallengePrefs(false, getContext());
    }
    /**
     * itemNo 0 means the board and any other value means the chat. No icon appears for the page
     * already shown, and onPageSelected hides the icon again when the user reaches that page.
     */
    public void showNotification(int itemNo){
        if(pager.getCurrentItem() != itemNo){
            if(itemNo == 0){
                boardNotifImage.setVisibility(View.VISIBLE);
            }
            else {//itemNo == 1
                // The first chat notification is skipped
                if (this.skipChatNotif)
                    this.skipChatNotif = false;
                else
                    chatNotifImage.setVisibility(View.VISIBLE);
            }
        }
    }

    public void disableChat() {
        // Moves to the board before clearing chatEnabled. After that, onPageScrolled sends any
        // scroll that lands on page 1 back to page 0 with a toast.
        pager.setCurrentItem(0);
        chatEnabled = false;
        pager.setEnabled(false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the leftmost page shown, so during a drag from 0 it stays 0 until page 1 is
        // fully in view; only then is the user sent back.
        if(!chatEnabled && position == 1) {
            Toast.makeText(getContext(), "Chat not available", Toast.LENGTH_SHORT).show();
            pager.setCurrentItem(0);
        }

    }

    @Override
    public void onPageSelected(int position) {
        // dots is null when there is a single page, and then neither the dots nor the notification
        // icons are updated.
        if(dots != null) {

            for (int i = 0; i < pageCount; i++)
                dots[i].setImageDrawable(getResources().getDrawable(R.drawable.dot_unselecteditem));

            dots[position].setImageDrawable(getResources().getDrawable(R.drawable.dot_selecteditem));

            if(position == 0){
                boardNotifImage.setVisibility(View.GONE);
                // Going back to the board hides any keyboard left open by the chat page.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pager.getWindowToken(), 0);
            }
            else {// position == 1
                chatNotifImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the arguments without a null check, so the fragment must be built through
        // newInstance, which always sets them.
        gamePlay = getArguments().getParcelable("gp");
        if(getArguments().getParcelable("opp") != null)
            opponent = getArguments().getParcelable("opp");

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_board_view_pager, container, false);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // Uses the child fragment manager so the board and chat pages are nested inside this
        // fragment.
        pagerAdapter = new BoardPagerAdapter(getChildFragmentManager());
        pager.addOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);
        boardNotifImage = (ImageView)view.findViewById(R.id.board_notif_vp_image_view);

        boardNotifImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(0);
            }
        });

        chatNotifImage = (ImageView)view.findViewById(R.id.chat_notif_vp_image_view);
        chatNotifImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(1);
            }
        });

        // Runs after setAdapter because setupDots reads the page count from pagerAdapter.
        setupDots(view);

        return view;
    }
}
