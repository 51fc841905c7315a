/*
 * Shows a player's win, draw and loss counts and win percentage from one of two sources, chosen by
 * the `isEngine` argument. The engine page reads a JSON string from the default shared
 * preferences, parses it with Gson into a `Stat`, and fills the views directly in `onCreateView`.
 * The other page hides the scroll view behind a progress bar and starts a `FetchStatsTask`, which
 * reports back through `onStatsLoaded`. `onCreate` reads the arguments from `newInstance` before
 * `onCreateView` runs, so the branch is known by then.
 */
package com.dorvinex.moves.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvinex.cyraria.model.Stats;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.StatsCallback;
import com.dorvinex.moves.sync.FetchStatsTask;
import com.dorvinex.moves.pojo.Stat;
import com.dorvinex.moves.pojo.WDL;
import com.dorvinex.moves.prefs.MoveUtils;
import com.google.gson.Gson;

import java.text.NumberFormat;

public class StatsFragment extends Fragment implements StatsCallback {

    /**
     * These five count views are looked up in `onCreateView` for both sources, and `onStatsLoaded`
     * writes to them too.
     */
    TextView winPercentText, totalText, wonText, lostText, drewText;
    /**
     * One animation instance is started on every faded view, so all of them share its duration and
     * timing.
     */
    AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
    /**
     * `scrollView` and `progressBar` are only looked up in the non-engine branch, and
     * `onStatsLoaded` expects that branch to have run first.
     */
    ScrollView scrollView;
    ProgressBar progressBar;

    boolean isEngine;
    private int mode;

    public StatsFragment() {
        // Required empty public constructor
    }

    private void fadeInText(TextView textView, int duration) {
        textView.startAnimation(fadeAnimation);
        fadeAnimation.setDuration(duration);
    }

    private void loadStats() {
        // The task receives this fragment as its `StatsCallback`, and its result arrives in
        // `onStatsLoaded`. `THREAD_POOL_EXECUTOR` runs it in parallel rather than queueing it on
        // AsyncTask's default serial executor.
        FetchStatsTask statsTask = new FetchStatsTask(this);
        statsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param isEngine Is this fragment for Engine
     * @return A new instance of fragment StatsFragment.
     */
    public static StatsFragment newInstance(boolean isEngine, int mode) {
        // The mode is kept only to pick the screen name in `setUserVisibleHint`.
        StatsFragment fragment = new StatsFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putBoolean("i_e", isEngine);
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    private void showCount(TextView textView, int count) {
        textView.setText(String.valueOf(count));
        // Every count fades in over 500 ms.
        fadeInText(textView, 500);
    }

    @Override
    public void onStatsLoaded(Stats stats) {
        // This swaps the loading spinner for the content. A null result still shows zeros and 0%.
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        int totalGames = 0, wins = 0, losses = 0, draws = 0;
        double winPercent = 0;
        if (stats != null) {
            wins = stats.getWon();
            losses = stats.getLost();
            draws = stats.getDrew();
            totalGames = wins + losses + draws;
            // The percent formatter multiplies by 100, so the stored percentage is scaled down
            // first. For example, 75 becomes 0.75, which shows as "75%" in an English locale.
            winPercent = stats.getPercentageWins() / 100.0;
        }

        showCount(totalText, totalGames);
        showCount(wonText, wins);
        showCount(drewText, draws);
        showCount(lostText, losses);

        winPercentText.setText(NumberFormat.getPercentInstance().format(winPercent));
        fadeInText(winPercentText, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isEngine = getArguments().getBoolean("i_e");
            mode = getArguments().getInt("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_stats, container, false);

        totalText = (TextView) rootView.findViewById(R.id.total_text);
        wonText = (TextView) rootView.findViewById(R.id.won_text);
        lostText = (TextView) rootView.findViewById(R.id.lost_text);
        drewText = (TextView) rootView.findViewById(R.id.drew_text);
        winPercentText = (TextView) rootView.findViewById(R.id.win_percent_text);

        // The engine stats come from local preferences, with no network call, so the views are
        // filled before the layout is returned.
        if (isEngine) {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(getContext());
            String statsString = sharedPreferences.getString("u_e_s", null);
            int totalGames = 0, wins = 0, losses = 0, draws = 0;
            double winPercent = 0;
            // With nothing stored, every count stays 0 and the percentage shows as 0%.
            if (statsString == null) {
                //There is no stats
            } else {
                // The counts are read from the nested `totalStat.totalWDL` object of the parsed
                // JSON.
                Stat stat = new Gson().fromJson(statsString, Stat.class);
                WDL totalWDLStat = stat.totalStat.totalWDL;
                wins = totalWDLStat.w;
                draws = totalWDLStat.d;
                losses = totalWDLStat.l;
                totalGames = wins + losses + draws;
                // The fraction is computed here rather than read from storage. For example, w=3,
                // d=1, l=0 gives 3/4 = 0.75, which shows as "75%".
                winPercent = ((double) wins) / ((double) totalGames);
            }

            showCount(totalText, totalGames);
            showCount(wonText, wins);
            showCount(drewText, draws);
            showCount(lostText, losses);

            winPercentText.setText(NumberFormat.getPercentInstance().format(winPercent));
            fadeInText(winPercentText, 500);
        } else {
            // The spinner stays up and the content stays hidden until the background task calls
            // `onStatsLoaded`.
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_stats);
            progressBar.setVisibility(View.VISIBLE);
            scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view_stats);
            scrollView.setVisibility(View.GONE);
            loadStats();
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Tracking happens only when the page becomes visible. Mode 1 is reported as "ScoreEngine"
        // and any other value as "ScoreOnline".
        if (!isVisibleToUser) return;

        String gameMode;
        if (mode == 1) {
            gameMode = "ScoreEngine";
        } else {
            gameMode = "ScoreOnline";
        }

        MoveUtils.trackScreen(getActivity(), gameMode, "StatsFragment");
    }
}
