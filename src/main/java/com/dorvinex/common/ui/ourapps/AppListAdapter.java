/*
 * Binds a list of AppInfo entries to rows showing a name, a subtitle and an icon. For each row it
 * shows a download button, an open button, or a highlighted style when the entry is the running
 * app itself. Install state is checked on every bind, so rebinding the list refreshes the buttons.
 * Store links and launches go through MainUtil, and each click logs an analytics event.
 */
package com.dorvinex.common.ui.ourapps;

import app.core.R;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.MainUtil;
import app.core.image.ImageLoader;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppRowHolder> {
    private List<AppInfo> items;
    private Context context;
    private ImageLoader imageLoader;

    public AppListAdapter(Context context, List<AppInfo> listOfApps) {

        this.context = context;
        items = listOfApps;

        // One loader is created per adapter and shared by all rows to fetch icons.
        imageLoader = new ImageLoader(context);
    }

    @Override
    public void onBindViewHolder(final AppRowHolder holder, final int position) {
        Log.d("RecyclerViewAdapter", "onBindViewHolder: called");

        holder.titleView.setText(items.get(position).getName());
        holder.subView.setText(items.get(position).getSubtitle());

        imageLoader.loadImage(items.get(position).getImageUrl(), holder.iconView);

        final String pkg = items.get(position).getPackageName();
        // Computed once per bind and captured by both the download and the more-info click
        // handlers.
        final Uri storeUri = MainUtil.getApkUri(pkg);
        // Queried at bind time, so an app installed while the list is shown changes its row only
        // after that row is rebound.
        boolean isInstalled = MainUtil.isPackageAvailable(context, pkg);


        // Clears the own-app background and text colors that a recycled holder may still carry.
        holder.rowLayout.setBackgroundResource(0);
        holder.titleView.setTextColor(holder.titleColors);
        holder.subView.setTextColor(holder.subColors);

        if (!isInstalled) {
            // INVISIBLE keeps the open button's space in the row, unlike the GONE used in the
            // other branches.
            holder.openButton.setVisibility(View.INVISIBLE);
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainUtil.openUri(context, storeUri);
                    MainUtil.logAnalyticsEvent(context, "OurApps", new String[]{"action"}, new String[]{"download"});
                }
            });
        } else {
            holder.downloadButton.setVisibility(View.GONE);

            // The running app's own entry gets no open button and is instead shown with black text
            // on a selector background.
            if (!context.getPackageName().equals(pkg)) {
                holder.openButton.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(android.R.color.black));
                holder.subView.setTextColor(context.getResources().getColor(android.R.color.black));
                holder.rowLayout.setBackgroundResource(R.drawable.list_selector_self_app);
                holder.openButton.setVisibility(View.GONE);
            }

            // The listener is attached in both installed cases, but it can only fire while the
            // button is visible.
            holder.openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The activity name is read from items at click time, using the position this
                    // row was bound with.
                    ComponentName comp = new ComponentName(pkg, items.get(position).getActivityName());
                    Intent intent = new Intent();
                    intent.setComponent(comp);
                    context.startActivity(intent);
                    MainUtil.logAnalyticsEvent(context, "OurApps", new String[]{"action"}, new String[]{"open"});
                }
            });
        }

        // More info opens the same store link whether or not the app is installed.
        holder.moreInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainUtil.openUri(context, storeUri);
                MainUtil.logAnalyticsEvent(context, "OurApps", new String[]{"action"}, new String[]{"more"});
            }
        });


    }


    @Override
    public AppRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = inflater.inflate(R.layout.ourapps_list_row_item, parent, false);
        AppRowHolder viewholder = new AppRowHolder(view);
        return viewholder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Holds the views of one app row.
    public class AppRowHolder extends RecyclerView.ViewHolder {

        TextView titleView, subView, moreInfoView;
        ImageView iconView, downloadButton;
        Button openButton;
        LinearLayout rowLayout;
        ColorStateList titleColors, subColors;

        public AppRowHolder(View view) {
            super(view);


            rowLayout = (LinearLayout)view.findViewById(R.id.parentAppRowLayout);
            titleView = (TextView) view.findViewById(R.id.appTitle);
            subView = (TextView) view.findViewById(R.id.appSub);
            // Default color lists are read before any bind changes them, so onBindViewHolder can
            // restore them.
            titleColors = titleView.getTextColors();
            subColors = subView.getTextColors();
            iconView = (ImageView) view.findViewById(R.id.appIcon);

            moreInfoView = (TextView) view.findViewById(R.id.moreInfo);
            downloadButton = (ImageView) view.findViewById(R.id.downloadButton);
            // Both action buttons start hidden, and each bind decides which one to show.
            downloadButton.setVisibility(View.GONE);

            openButton = (Button) view.findViewById(R.id.openAppButton);
            openButton.setVisibility(View.GONE);
        }
    }
}
