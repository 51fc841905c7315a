/*
 * A dialog where the user picks a side and optional clock settings before a challenge is created.
 * setupViews restores the clock checkbox, clock type and chosen time and increment from the
 * "ga_cl_en" and "ga_cl_pr" preferences, fills the option views with bindTimeOptions and attaches
 * listeners. onClick then keeps the selected seconds and highlighted views in step with taps. On
 * Proceed, buildGameClock turns these choices into a GameClock, the side is stored under "c_s",
 * and a challenge is created through ChallengeUtils. Events are logged and the clock choice is
 * saved for the next time. updateProceedButton keeps Proceed disabled while the clock is on and no
 * time is chosen.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.cyraria.model.Friend;
import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.common.util.PrefsUtil;
import com.dorvinex.common.views.TypefaceCache;
import com.dorvinex.moves.MyApplication;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.BitFlags;
import com.dorvinex.moves.api.ChallengeUtils;
import com.dorvinex.moves.prefs.EventNames;
import com.dorvinex.moves.prefs.MoveUtils;
import com.google.gson.Gson;

import app.core.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class ClockSettingsDialogFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    /**
     * Each label must be digits followed by "s" or "m", because parseSeconds reads them. The
     * labels are paired by index with the option views found by collectTextViews.
     */
    private static final  String[] clockTimeOptions = {"5m", "10m", "15m", "20m", "30m", "45m", "60m"};
    private static final  String[] incrementOptions = {"0s", "5s", "10s", "15s", "45s"};
    private static final String[] perMoveOptions = {"45s", "1m", "2m", "3m"};
    /**
     * Filled from the "i_q_g" argument in onCreate.
     */
    boolean isOnlineChallenge;
    boolean isPublic;
    Friend friend;
    CheckBox clockEnabledBox;
    RadioGroup clockTypeGroup;
    TextView selectedTimeView;
    TextView selectedIncrementView;
    /**
     * 0 means no time is selected, which is the value updateProceedButton checks.
     */
    int selectedTimeSeconds = 0;
    int selectedIncrementSeconds = 0;

    private void updateProceedButton(boolean clockEnabled) {

        // Needs the built AlertDialog so that its positive button exists. A missing increment
        // never blocks Proceed; only clockEnabled with selectedTimeSeconds at 0 does.
        AlertDialog d = (AlertDialog) this.getDialog();
        Button b = d.getButton(Dialog.BUTTON_POSITIVE);
        if (clockEnabled && (selectedTimeSeconds == 0)) {
            b.setEnabled(false);
        } else {
            b.setEnabled(true);
        }
    }

    /**
     * Sets the root and every descendant, so passing true also shows children hidden earlier, such
     * as spare time options.
     */
    private void setVisibilityRecursive(View root, boolean visible) {
        if (visible)
            root.setVisibility(View.VISIBLE);
        else
            root.setVisibility(View.GONE);
        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setVisibilityRecursive(viewGroup.getChildAt(i), visible);
            }
        }
    }

    /**
     * With the box unchecked, only clock type 0 is set. Otherwise the per_game radio gives type 2
     * and any other state gives 1. The time is "<time seconds>+<increment seconds>": 10m with 5s
     * gives "600+5", and per-move 2m gives "120+0". The clock-ready value comes from a BitFlags
     * that starts at 0 with flag 1 added.
     */
    private GameClock buildGameClock() {
        GameClock gc = new GameClock();
        if (!clockEnabledBox.isChecked()) {
            gc.setClockType(0);
            return gc;
        }

        if (clockTypeGroup.getCheckedRadioButtonId() == R.id.per_game)
            gc.setClockType(2);
        else
            gc.setClockType(1);
        gc.setTime(selectedTimeSeconds + "+" + selectedIncrementSeconds);
        BitFlags gameSetting = new BitFlags(0);
        gameSetting.addFlag(1);
        gc.setClockReady(gameSetting.getFlags());
        return gc;
    }

    /**
     * A string containing "s" is read as seconds up to the first "s", and any other string as
     * minutes up to the first "m", times 60: "45s" gives 45 and "15m" gives 900. With neither
     * letter, indexOf returns -1 and substring throws. A non-numeric prefix makes Integer.valueOf
     * throw NumberFormatException.
     */
    public static Integer parseSeconds(String s){

        String timeString;
        if(s.contains("s")) {
            timeString = s.substring(0, s.indexOf("s"));
            return Integer.valueOf(timeString);
        }
        else {// only seconds and minutes are used
            timeString = s.substring(0, s.indexOf("m"));
            return 60 * Integer.valueOf(timeString);
        }
    }

    /**
     * Returns {time, increment}: "10m+5s" gives {"10m", "5s"}. "2m+" gives {"2m", null}, because
     * split drops trailing empty strings. Null or empty input gives {null, null}, and then
     * bindTimeOptions highlights nothing.
     */
    private String[] splitClockPref(String prefsTime){
        String time = null;
        String increment = null;
        if (!TextUtils.isEmpty(prefsTime)) {
            String[] split = prefsTime.split("\\+");
            time = split[0];
            if(split.length > 1)
                increment = split[1];
        }

        return new String[]{time, increment};
    }

    /**
     * Copies the friend's id, names and profile picture into a new Player; the profile picture
     * becomes the photo URL.
     */
    private Player toPlayer(Friend friend) {
        Player player = new Player();
        player.setPlayerId(friend.getPlayerId());
        player.setDisplayName(friend.getDisplayName());
        player.setUserName(friend.getUserName());
        player.setPhotoUrl(friend.getProfilePic());
        return player;
    }
    private boolean isPerMove() {
        return clockTypeGroup.getCheckedRadioButtonId() == R.id.per_move;
    }

    public static ClockSettingsDialogFragment newInstance(boolean isQuickGame, boolean isPublic,
                                                          Friend friend) {
        Bundle args = new Bundle();
        // onCreate reads this back as isOnlineChallenge.
        args.putBoolean("i_q_g", isQuickGame);
        if(isQuickGame) {
            // Only stored in this case; otherwise onCreate reads the default false.
            args.putBoolean("is_public", isPublic);
        }
        args.putBoolean("i_q_g", isQuickGame);
        Gson payloadTranslator = new Gson();
        if(friend != null) {
            // Stored as the string produced by Gson, and restored in onCreate with a new Gson.
            args.putString("f_r", payloadTranslator.toJson(friend));
        }

        ClockSettingsDialogFragment f = new ClockSettingsDialogFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Writes "ga_cl_pr" as "<clockType>,<time tag>+<increment tag>". For example, per-game 10m
     * with 5s gives "2,10m+5s". A per-move clock, or a per-game clock with no increment
     * highlighted, leaves the increment empty, as in "1,2m+". setupViews reads the type before the
     * comma and passes the rest to splitClockPref. The tag comes from selectedTimeView, so a time
     * view must have been highlighted.
     */
    private void saveClockPrefs(GameClock gameClock){
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(getContext());

        SharedPreferences.Editor e = sharedPreferences.edit();

        String increment = "";
        if((selectedIncrementView != null) && (gameClock.getClockType() == 2)){
            increment = (String)selectedIncrementView.getTag();
        }
        String timePref = gameClock.getClockType() + "," + selectedTimeView.getTag() + "+" + increment;
        e.putBoolean("ga_cl_en", clockEnabledBox.isChecked());
        e.putString("ga_cl_pr", timePref);

        PrefsUtil.save(e);
    }

    private void setupViews(View view){
        clockEnabledBox = (CheckBox) view.findViewById(R.id.checkbox_enable_clock);
        final LinearLayout clockLayout = (LinearLayout)view.findViewById(R.id.linearLayout_clock);
        clockTypeGroup = (RadioGroup)view.findViewById(R.id.select_clock);
        LinearLayout clockIncrementParent = (LinearLayout) view.findViewById(R.id.linearLayout_time_increment_parent);
        final LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.linearLayout_time_control);
        final LinearLayout incrementLayout = (LinearLayout) view.findViewById(R.id.linearLayout_time_increment_child);
        // Lists are in layout order, so index i lines up with option i in bindTimeOptions and with
        // the visibility loop in the checkbox listener.
        final List<View> timeTextViews = collectTextViews(timeLayout);
        final List<View> incrementTextViews  = collectTextViews(incrementLayout);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String timePref = null;
        boolean clockEnabled = sharedPreferences.getBoolean("ga_cl_en", false);
        // State is restored before any listener is attached. Because of that, setChecked here and
        // on the radios neither calls updateProceedButton before the dialog exists nor clears the
        // selection through the radio group listener.
        if (clockEnabled) {
            clockLayout.setVisibility(View.VISIBLE);

            timePref = sharedPreferences.getString("ga_cl_pr", null);
            if (!TextUtils.isEmpty(timePref)) {
                String[] split = timePref.split(",");
                int clockType = Integer.parseInt(split[0]);
                // Type 2 checks the group's first child and any other type checks its second.
                // Since buildGameClock writes 2 for per_game, the layout must list per_game first
                // for this to restore the same choice.
                if (clockType == 2) {
                    RadioButton r = (RadioButton) clockTypeGroup.getChildAt(0);
                    r.setChecked(true);
                } else {
                    RadioButton r = (RadioButton) clockTypeGroup.getChildAt(1);
                    r.setChecked(true);
                }
                // Leaves only the time part, such as "10m+5s". When the clock is off, timePref
                // stays null and no option is highlighted.
                timePref = split[1];
            }
        } else
            clockLayout.setVisibility(View.GONE);
        String[] times = splitClockPref(timePref);
        final String timeValue = times[0];
        final String incrementValue = times[1];

        // Reads the radio state restored above, or the layout's default when nothing was restored.
        // The per-move branch binds no increments.
        if (isPerMove()) {
            clockIncrementParent.setVisibility(View.GONE);
            bindTimeOptions(timeTextViews, perMoveOptions, timeValue, false);
        } else {
            bindTimeOptions(incrementTextViews, incrementOptions, incrementValue, true);
            bindTimeOptions(timeTextViews, clockTimeOptions, timeValue, false);
        }

        clockEnabledBox.setChecked(clockEnabled);
        clockEnabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean clockEnabled) {

                if (clockEnabled) {
                    setVisibilityRecursive(clockLayout, true);

                } else {
                    setVisibilityRecursive(clockLayout, false);
                }

                updateProceedButton(clockEnabled);

                // setVisibilityRecursive has just shown all time views, so in per-move mode the
                // ones past the four per-move options (indexes 4 to 6) are hidden again.
                if (isPerMove()) {
                    clockIncrementParent.setVisibility(View.GONE);
                    for (int i = perMoveOptions.length; i < timeTextViews.size(); i++)
                        timeTextViews.get(i).setVisibility(View.GONE);
                } else {
                    clockIncrementParent.setVisibility(View.VISIBLE);
                }
            }
        });

        clockTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Changing the type clears both selections. bindTimeOptions then resets every
                // background and re-highlights the saved value only if it exists among the new
                // options. A saved "45s" time, for example, exists only among per-move options, so
                // switching to per-game leaves the time at 0 and disables Proceed.
                selectedTimeSeconds = 0;
                selectedIncrementSeconds = 0;
                if (i == R.id.per_game) {
                    setVisibilityRecursive(clockIncrementParent, true);
                    bindTimeOptions(timeTextViews, clockTimeOptions, timeValue, false);
                    bindTimeOptions(incrementTextViews, incrementOptions, incrementValue, true);
                } else {
                    setVisibilityRecursive(clockIncrementParent, false);
                    bindTimeOptions(timeTextViews, perMoveOptions, timeValue, false);
                }
                updateProceedButton(true);
            }
        });
    }

        /**
         * Pairs view i with option i: it sets the tag (later read by onClick and saveClockPrefs),
         * the text, the visibility and the plain background, and hides views with no option. The
         * view whose option equals selectedValue is highlighted and becomes the selected time or
         * increment view, with its seconds from parseSeconds. If nothing matches, the earlier
         * selection fields are left unchanged.
         */
        private void bindTimeOptions(List<View> textViews, String[] modelTimeOptions, String selectedValue, boolean isIncrement) {
            int len = textViews.size();
            for (int i = 0; i < len; i++) {
                String option;
                if (modelTimeOptions.length > i)
                    option = modelTimeOptions[i];
                else
                    option = null;
                TextView v = (TextView) textViews.get(i);
                if (option != null) {
                    v.setVisibility(View.VISIBLE);
                    v.setOnClickListener(this);
                    v.setTag(option);
                    v.setText(option);
                    v.setBackgroundResource(R.drawable.level_background);
                    if (option.equals(selectedValue)) {
                        v.setBackgroundResource(R.drawable.level_background_selected);
                        Integer timeseconds = parseSeconds((String) v.getTag());
                        if (isIncrement){
                            selectedIncrementView= v;
                            selectedIncrementSeconds = timeseconds;
                        }
                        else{
                            selectedTimeView = v;
                            selectedTimeSeconds = timeseconds;
                        }
                    }
                } else
                    v.setVisibility(View.GONE);
            }
        }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View dialogContentView = inflater.inflate(R.layout.choose_side_dialog, null);
        builder.setView(dialogContentView);
        final RadioGroup rg = (RadioGroup) dialogContentView.findViewById(R.id.radioGroupSideToMove);
        final RadioButton whiteRadio = (RadioButton)dialogContentView.findViewById(R.id.radio_white);
        final RadioButton blackRadio = (RadioButton)dialogContentView.findViewById(R.id.radio_black);
        TextView gameDescView = (TextView)dialogContentView.findViewById(R.id.text_view_about_game);

        String msg;
        // The message depends on isOnlineChallenge and, when that is set, on isPublic.
        if (!isOnlineChallenge) {
            msg  = getString(R.string.play_against_signed_in);
        }
        else{
            if(isPublic){
                msg  = getString(R.string.create_public_challenge);
            }
            else{
                msg  = getString(R.string.create_private_challenge);
            }
        }
        gameDescView.setText(msg);

        String pType;
        Typeface tf;
        // Side labels use the first font in AppConstants.FONT_NAMES at size 32.
        pType = AppConstants.FONT_NAMES[0];
        tf = TypefaceCache.loadTypeface(getContext(), pType);
        float textSize = 32.0f;
        whiteRadio.setTypeface(tf);
        whiteRadio.setTextSize(textSize);
        blackRadio.setTypeface(tf);
        blackRadio.setTextSize(textSize);

        builder.setPositiveButton(R.string.proceed,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // White only when radio_white is checked; any other state, including none,
                        // gives black.
                        boolean userIsWhite = true;
                        if (rg.getCheckedRadioButtonId() == R.id.radio_white) {
                            userIsWhite = true;
                        } else {
                            userIsWhite = false;
                        }
                        GameClock gc = buildGameClock();
                        SharedPreferences sharedPreferences;
                        sharedPreferences
                                = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        sharedPreferences.edit().putBoolean("c_s", userIsWhite).apply();
                        // This branch passes friend through toPlayer, which reads its fields, so
                        // it needs the "f_r" argument.
                        if(!isOnlineChallenge) {
                            ChallengeUtils.createOnlineChallenge(toPlayer(friend), (AppCompatActivity)getActivity(), gc);
                            MoveUtils.logEventWithParam(new String(EventNames.category),
                                    new String(EventNames.action), new String(EventNames.friendGame),
                                    getApp(), String.valueOf(userIsWhite));
                            String[]parameters = new String[]{"isWhite",};
                            Object[]values = new Object[]{userIsWhite};
                            MoveUtils.logEventWithParams(getContext(), new String(EventNames.friendGame),
                                    parameters, values);
                        }else{
                            ChallengeUtils.createChallenge((AppCompatActivity)getActivity(),
                                    isPublic, gc);
                            // The event name is chosen once, then logged through both logging
                            // calls.
                            String name;
                            if(isPublic) {
                                name = new String(EventNames.publicChallenge);
                                MoveUtils.logEventWithParam(new String(EventNames.category),
                                        new String(EventNames.action), name,
                                        getApp(), null);
                            }
                            else {
                                name = new String(EventNames.privateChallenge);
                                MoveUtils.logEventWithParam(new String(EventNames.category),
                                        new String(EventNames.action), name,
                                        getApp(), null);
                            }
                            MoveUtils.logEventWithParams(getContext(), name,
                                    null, null);
                        }
                        // Only a checked clock is saved and logged. With the box off nothing is
                        // written, so the stored "ga_cl_en" and "ga_cl_pr" keep their earlier
                        // values.
                        if (clockEnabledBox.isChecked()) {
                            saveClockPrefs(gc);
                            if(gc != null){
                                MoveUtils.logEventWithParam(new String(EventNames.category),
                                        new String(EventNames.action), new String(EventNames.timeControl),
                                        getApp(), gc.getTime());
                                MoveUtils.logEventWithParam(new String(EventNames.category),
                                        new String(EventNames.action), new String(EventNames.clockType),
                                        getApp(), String.valueOf(gc.getClockType()));
                                String[] parameters = new String[]{"timecontrol", "clocktype"};
                                Object[] values = new Object[]{gc.getTime(), gc.getClockType()};
                                MoveUtils.logEventWithParams(getContext(), new String(EventNames.timeControl),
                                        parameters, values);
                            }

                        }
                        ClockSettingsDialogFragment.this.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ClockSettingsDialogFragment.this.dismiss();
                    }
                });

        setupViews(dialogContentView);

        return builder.create();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.timeControl1:
            case R.id.timeControl2:
            case R.id.timeControl3:
            case R.id.timeControl4:
            case R.id.timeControl5:
            case R.id.timeControl6:
            case R.id.timeControl7:
                // Parses the tag before anything else, so the view must already have been bound by
                // bindTimeOptions.
                int timeseconds = parseSeconds((String) view.getTag());
                if (view instanceof TextView) {
                    if (selectedTimeView != null) {
                        // Removes the old highlight before the check for a second tap on the same
                        // view.
                        selectedTimeView.setBackgroundResource(R.drawable.level_background);
                        if(selectedTimeView == view) {
                            selectedTimeSeconds = 0;
                            selectedTimeView = null;
                            updateProceedButton(true);
                            return;
                        }
                    }
                    TextView viewToBeHighlighted = (TextView) view;
                    viewToBeHighlighted.setBackgroundResource(R.drawable.level_background_selected);
                    selectedTimeView = viewToBeHighlighted;
                }
                selectedTimeSeconds = timeseconds;
                updateProceedButton(true);
                break;

            case R.id.timeIncrement1:
            case R.id.timeIncrement2:
            case R.id.timeIncrement3:
            case R.id.timeIncrement4:
                timeseconds = parseSeconds((String) view.getTag());
                if (view instanceof TextView) {
                    if (selectedIncrementView != null) {
                        selectedIncrementView.setBackgroundResource(R.drawable.level_background);
                        if(selectedIncrementView == view) {
                            selectedIncrementView = null;
                            selectedIncrementSeconds = 0;
                            return;
                        }
                    }
                    TextView viewToBeHighlighted = (TextView) view;
                    viewToBeHighlighted.setBackgroundResource(R.drawable.level_background_selected);
                    selectedIncrementView = viewToBeHighlighted;
                }
                selectedIncrementSeconds = timeseconds;
                break;

        }
    }

    /**
     * Walks the tree depth-first and returns TextViews in child order. A TextView child is added
     * without descending into it, and a view that is neither a group nor a TextView adds nothing.
     */
    List<View> collectTextViews(View view) {
        if (!(view instanceof ViewGroup)) {
            List<View> result = new ArrayList<View>();
            if (view instanceof TextView)
                result.add(view);
            return result;
        }

        List<View> result = new ArrayList<View>();
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);
            List<View> viewArrayList = new ArrayList<View>();
            if (child instanceof TextView)
                viewArrayList.add(child);
            else
                viewArrayList.addAll(collectTextViews(child));
            result.addAll(viewArrayList);
        }
        return result;
    }

    MyApplication getApp(){
        // Needs an attached activity; it is called from the Proceed handler.
        return (MyApplication)getActivity().getApplication();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            // These fields are read before onCreateDialog uses them. Without "f_r", friend stays
            // null, and without "is_public", isPublic is false.
            isOnlineChallenge = getArguments().getBoolean("i_q_g", false);
            isPublic = getArguments().getBoolean("is_public", false);
            String friendJson = getArguments().getString("f_r", null);
            if (friendJson != null) {
                Gson payloadTranslator = new Gson();
                friend = payloadTranslator.fromJson(friendJson, Friend.class);
            }
        }
    }
}
