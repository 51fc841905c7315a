/*
 * Home screen: inflates the toolbar, a rules link and a button for another app, builds the options
 * menu, and shows an update prompt. onCreate registers this fragment with an UpdateChecker, which
 * calls onUpdateAvailable when a remote update record passes its version check. The prompt is a
 * child ConfirmDialogFragment whose positive button calls onActivityResult with request code 1,
 * opening the store page for this package. Menu items start activities, swap fragments into the
 * activity's content_frame, or defer to MainActivity, and the checker is stopped in onDestroy.
 */
package com.dorvinex.moves.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorvinex.common.util.MoveAnnouncer;
import com.dorvinex.moves.R;
import com.dorvinex.moves.prefs.AnalyticsLogger;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.pojo.UpdatePojo;
import com.dorvinex.moves.shared.CustomTabsHelper;
import com.dorvinex.moves.ui.AccessibilityHelpFragment;
import com.dorvinex.moves.ui.MainActivity;
import com.dorvinex.moves.ui.SettingsActivity;
import com.dorvinex.moves.ui.StatsHomeFragment;

import app.billing.BillingHelper;
import app.core.MainUtil;

public class GameChooserFragment extends Fragment implements View.OnClickListener,UpdateListener{


    /**
     * Found in onCreateView and installed as the action bar in onActivityCreated, once the view
     * exists.
     */
    private Toolbar toolbar;
    /**
     * Created in onCreate with this fragment as its listener, and stopped in onDestroy.
     */
    private UpdateChecker updateChecker;
    public GameChooserFragment() {
    }
    public static GameChooserFragment newInstance() {
        GameChooserFragment fragment=new GameChooserFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }



    /**
     * Opens rules.htm on the host named by R.string.cm_mca_host in a Custom Tab with a black
     * toolbar; when CustomTabsHelper invokes the callback, it starts a plain ACTION_VIEW intent
     * for the same Uri instead.
     */
    private void openRules(){

        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setToolbarColor(getResources().getColor(android.R.color.black));
        // set slide in and slide out
        intentBuilder.setExitAnimations(getContext(), android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        CustomTabsHelper.openCustomTab(getActivity(), intentBuilder.build(),
                Uri.parse("https://"+getString(R.string.cm_mca_host)+"/rules.htm"), new CustomTabsHelper.OpenUriCallback() {
                    @Override
                    public void openUri(Activity consumingActivity, Uri deepLink) {
                        final Intent wvIntent = new Intent(Intent.ACTION_VIEW, deepLink);
                        consumingActivity.startActivity(wvIntent);
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Needs the toolbar found in onCreateView and a host that is an AppCompatActivity.
     */
    void setupToolbar() {
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

    }



    @Override
    public void onUpdateAvailable(UpdatePojo update) {
        // A negative button resource of -1 makes the dialog hide its negative button, so it offers
        // only the update action. With force equal to 1, back presses and outside taps do not
        // close it.
        DialogFragment updateDialog = ConfirmDialogFragment.newInstance(R.string.update_str, update.getMsg(),R.string.update_str,-1);
        if(update.getForce()==1){
            //force update
            updateDialog.setCancelable(false);
        }
        // Shown through the child fragment manager so the dialog's getParentFragment is this
        // fragment, which its positive button relies on to call onActivityResult.
        updateDialog.show(this.getChildFragmentManager(), "updatedilog");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupToolbar();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the dialog's positive button rather than a started activity;
        // the result code and data are ignored. The store link is built by MainUtil.getApkUri for
        // this app's own package name.
        if(requestCode == 1){
            final Uri uri=MainUtil.getApkUri(getContext().getPackageName());
            MainUtil.openUri(getContext(),uri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // UpdateChecker starts listening in its constructor; onDestroy stops it.
        updateChecker = new UpdateChecker(this);
        MoveUtils.trackScreen(getActivity(),"Home","GameChooserFragment");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the database listener would keep this fragment and could try to show a
        // dialog after it is gone.
        updateChecker.stopListening();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView= inflater.inflate(R.layout.fragment_game_chooser,container, false);
        toolbar=rootView.findViewById(R.id.toolbar);
        TextView tvChessRules = rootView.findViewById(R.id.tvChessRules);
        TextView tvsqftxt= rootView.findViewById(R.id.playsqftext);
        Button playSquareOffbtn = rootView.findViewById(R.id.playsqfbtn);
        // The label depends on whether the other app's package is installed; onClick repeats the
        // check, so the action still matches if that changed after the view was built.
        if(MainUtil.isPackageInstalled(getContext(), "com.squareoff.chess")){
            playSquareOffbtn.setText(R.string.play_on_squareoff);
        }else {
            playSquareOffbtn.setText(R.string.download_squareoff);
        }
        String sqfTxt="& Win upto <b>$200</b> worth of Amazon vouchers";
        // Html.fromHtml renders the b tag as bold text.
        tvsqftxt.setText(Html.fromHtml(sqfTxt));
        tvChessRules.setOnClickListener(this);
        playSquareOffbtn.setOnClickListener(this);

        return rootView;
    }




    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvChessRules:
                openRules();
                break;
            case R.id.playsqfbtn:
                if(MainUtil.isPackageInstalled(getContext(),"com.squareoff.chess")){
                    // Launches that package's SplashActivity directly by component name rather
                    // than through its launcher intent.
                    ComponentName cn = new ComponentName("com.squareoff.chess", "com.dorvinex.chessapp.ui.SplashActivity");
                    Intent i = new Intent();
                    i.setComponent(cn);
                    startActivity(i);
                    //capture event
                    AnalyticsLogger.logBundleEvent(getContext(),"squareoff","homeoptions","openapp");
                }else {
                    // Not installed: opens the store link for that package and logs openstore
                    // instead of openapp.
                    final Uri uri=MainUtil.getApkUri("com.squareoff.chess");
                    MainUtil.openUri(getContext(),uri);
                    AnalyticsLogger.logBundleEvent(getContext(),"squareoff","homeoptions","openstore");

                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case falls through to super.onOptionsItemSelected, and its result is returned.
        switch (item.getItemId()){
            case R.id.action_settings:
            {
                Intent settings=new Intent(getActivity(), SettingsActivity.class);
                startActivity(settings);

            }
            break;

            case R.id.action_our_apps:
            {
                MainUtil.openOurChessApps(getContext());
            }
            break;
            // Stats and accessibility help both replace the activity's content_frame and go on the
            // back stack, so Back returns to this screen.
            case R.id.action_stats:
            {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, StatsHomeFragment.newInstance());
                ft.addToBackStack(null);
                ft.commit();
            }
            break;
            case R.id.action_about:
            {
                MainActivity.showAbout((AppCompatActivity) getActivity());
            }
            break;
            // Needs the host activity to be MainActivity; onPrepareOptionsMenu hides this item
            // unless BillingHelper reports remove-ads available.
            case R.id.action_remove_ads:
            {
                // inappbilling
                ((MainActivity)getActivity()).removeAds();
            }
            break;
            case R.id.action_acc_help:{
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame,new AccessibilityHelpFragment());
                ft.addToBackStack(null);
                ft.commit();
            }
            break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs before the menu is shown, so the remove-ads and help items follow current billing and
     * screen-reader state; the help item is only made visible here and this code never hides it.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_remove_ads);
        if(null!=item) {

            if(BillingHelper.isRemoveAdsAvailable()){
                item.setVisible(true);
            }else {
                item.setVisible(false);
            }
        }
        if(MoveAnnouncer.supportsScreenReader(getContext())){
            MenuItem hitem = menu.findItem(R.id.action_acc_help);

            hitem.setVisible(true);
        }
    }
}
