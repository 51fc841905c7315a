/*
 * Shows a list of related apps, fetched as a JSON array over Volley, plus a fixed pair of open and
 * download buttons for one chess app. onCreateView finds the views, sets up the buttons and starts
 * the request. On success, populateList parses each entry into an AppInfo, sorts the list, drops
 * the running app's entry and hands the list to a new AppListAdapter. A loading bar shows while
 * the request is pending, and the content layout appears only after a response. A system property
 * can move every config URL to another root.
 */
package com.dorvinex.common.ui.ourapps;

import app.core.R;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import app.core.MainUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventFragment extends Fragment implements View.OnClickListener {
    /**
     * Turned into a String with new String(...) and passed through configUrl before use.
     */
    private static final char[] CONFIG_URL =
            new char[]{'h', 't', 't', 'p', 's', ':', '/', '/', 'a', 's', 's', 'e', 't', 's', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 'c', 'o', 'n', 'f', 'i', 'g', '/', 'a', 'p', 'p', 's', '.', 'j', 's', 'o', 'n'};

    private static final String CONFIG_ROOT = "https://assets.example/config/";

    /**
     * System property pointing the config folder (app list and icons) at another server, e.g. a stand-in;
     * without it the fixed URLs are used.
     */
    public static final String CONFIG_ROOT_PROPERTY = "ourapps.config.root";

    private static String configUrl(String url) {
        String root = System.getProperty(CONFIG_ROOT_PROPERTY);
        // The url must start with CONFIG_ROOT, because that many characters are cut off. With root
        // "R/", the url CONFIG_ROOT + "a.png" becomes "R/a.png".
        return root == null ? url : root + url.substring(CONFIG_ROOT.length());
    }


    RecyclerView recyclerView;
    private JSONArray appsJson;
    /**
     * Created once in onCreateView, so populateList appends to this same list.
     */
    private List<AppInfo> appList;
    AppListAdapter adapter;
    private ProgressBar loadingBar;
    private LinearLayout contentLayout;
    private Button openAppButton;
    private ImageView downloadButton;

    private void populateList(JSONArray json) {
        AppInfo appInfo;
        try {
            for (int i = 0; i < json.length(); i++) {
                // getString throws JSONException on a missing key, which ends the loop. Entries
                // already added are kept, sorting is skipped, and the list is still shown at the
                // end.
                JSONObject jsonObject = json.getJSONObject(i);
                appInfo = new AppInfo();
                appInfo.setName(jsonObject.getString("name"));
                appInfo.setSubtitle(jsonObject.getString("sub"));
                String pkg =jsonObject.getString("pkg");
                appInfo.setPackageName(pkg);
                // The icon URL is built from the package name: pkg "a.b" gives CONFIG_ROOT +
                // "a.b.png", which configUrl then reroots.
                appInfo.setImageUrl(configUrl(CONFIG_ROOT + pkg + ".png"));
                appInfo.setActivityName(jsonObject.getString("act"));
                Log.d("EventFragment", "initializeListItem: URLs " + jsonObject.toString(4));

                appList.add(appInfo);

            }
            // Collections.sort is stable, so entries other than the running app's keep their JSON
            // order.
            Collections.sort(appList,new AppComparator());
            Log.d("EventFragment", "initializeListItem: listOfApps " + appList.toString());
        } catch (JSONException e) {

            Log.d("EventFragment", "Exception " + e);
        }
        setUpRecyclerView(appList);
    }

    /**
     * Removes entries whose package matches the running app and returns the same list, changed in
     * place.
     */
    private List<AppInfo> removeOwnApp(List<AppInfo> apps){
        for(int i=0;i<apps.size();i++){
            if(apps.get(i).packageName.equals(getContext().getPackageName())){
                apps.remove(i);
            }
        }
        return apps;
    }

    private void loadApps() {

        // The loading bar shows and the content stays hidden until one of the listeners below
        // runs.
        loadingBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        Request<JSONArray> requestApps = new JsonArrayRequest(configUrl(new String(CONFIG_URL)),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        appsJson = response;
                        loadingBar.setVisibility(View.GONE);
                        // Content becomes visible before parsing, so a parse failure still leaves
                        // the layout shown.
                        contentLayout.setVisibility(View.VISIBLE);
                        try {
                            populateList(appsJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.w("EventFragment", "Error " + volleyError);
                loadingBar.setVisibility(View.GONE);
                // On failure both the bar and the content are hidden, so no list appears.
                contentLayout.setVisibility(View.GONE);
            }
        });

        RequestQueueHelper.enqueue(requestApps, getContext());

    }

    private void setupButtons() {
        // Install state of the fixed chess package is checked only here, so these two buttons are
        // not refreshed later.
        boolean available = MainUtil.isPackageAvailable(getContext(), "com.squareoff.chess");
        if (available) {
            openAppButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        } else {
            openAppButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        }
        // Both buttons route to this fragment's onClick, which tells them apart by view id.
        openAppButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinding rows reruns the install check in AppListAdapter, so coming back to this screen
        // updates the row buttons. The adapter stays null until the first response arrives.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setUpRecyclerView(List<AppInfo> listItems) {

        Log.d("EventFragment", "setUpRecyclerView: Recycler View Setup");
// The adapter receives the list with the running app's entry taken out.
removeOwnApp(listItems);
        adapter = new AppListAdapter(getContext(), listItems);
        recyclerView.setAdapter(adapter);
        // Each call sets a new adapter and a new layout manager.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainUtil.trackScreen(getActivity(), "Our Apps", EventFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ourapps_recycler_view, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerViewID);
        openAppButton = root.findViewById(R.id.openAppButton);
        downloadButton = root.findViewById(R.id.downloadButton);
        // The list must exist before loadApps runs, because its response appends to it.
        appList = new ArrayList<>();
        loadingBar = (ProgressBar) root.findViewById(R.id.loadingBar);
        contentLayout = (LinearLayout) root.findViewById(R.id.squareofflayout);
        // Both start hidden, and loadApps then shows the loading bar.
        loadingBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        setupButtons();
        loadApps();
        return root;
    }

    @Override
    public void onClick(View v) {

                if (v.getId() == R.id.openAppButton) {
                    // Launches a fixed activity of the chess package by explicit component.
                    ComponentName comp = new ComponentName("com.squareoff.chess", "com.dorvinex.chessapp.ui.SplashActivity");
                    Intent intent = new Intent();
                    intent.setComponent(comp);
                    startActivity(intent);

                } else if (v.getId() == R.id.downloadButton) {
                    // When the app is missing, the store link for the same package is opened.
                    Uri uri = MainUtil.getApkUri("com.squareoff.chess");
                    MainUtil.openUri(getContext(), uri);
                }

    }

    // Sorts this app's own entry to the front.
    class AppComparator implements Comparator<AppInfo> {
        @Override
        public int compare(AppInfo a1, AppInfo a2) {
            String pkg1 =a1.packageName;
            String pkg2 =a2.packageName;

            if(getContext().getPackageName().equals(pkg1)){
                return -1;
            }else if(getContext().getPackageName().equals(pkg2)){
                return 1;
            }else{
                return 0;
            }

        }
    }
}
