/*
 * Menu screen that shares the app, opens the terms page and shows the installed version name.
 * While it is shown, the activity's nav is set to "Options" and both tab bars are hidden. onDetach
 * puts back the app title and both tab bars.
 */
package com.beltator.marathicinemanatak.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.marathicinemanatak.R;
import com.beltator.marathicinemanatak.activities.MainActivity;
import com.beltator.marathicinemanatak.globals.Globals;
import com.beltator.marathicinemanatak.globals.ZCActivityLifecycle;
import com.beltator.marathicinemanatak.util.MLog;

public class FragmentMenu extends Fragment implements ZCActivityLifecycle {

    public static String NAME = "menu";
    public static int IMG_PREFIX = 3000;
    View v;

    MainActivity activity;

    LinearLayout llContainer;
    TextView tvShare,tvTerms,tvVesion;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_menu, container, false);
        MLog.log("inmenu");
        // storeContext must run first because every later step, and onDetach, uses the activity
        // field; storeUIHandles must come before assignUIListeners and formatUI, which use the
        // view fields it fills.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();
        activity.hideBottomTabs();
        activity.hideTopTabs();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Nav mode 0 with the app's display name undoes loadLocal's mode 1 "Options". This relies
        // on onCreateView having set activity.
        activity.setNav(0, getResources().getString(R.string.app_display_name));
        activity.showTopTabs();
        activity.showBottomTabs();
    }

    void loadLocal(){
        activity.setNav(1, "Options");
    }

    @Override
    public void storeContext() {
        activity = (MainActivity) getActivity();
    }

    @Override
    public void storeUIHandles() {
        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
        tvShare = (TextView) v.findViewById(R.id.tvShare);
        tvTerms = (TextView)v.findViewById(R.id.tvTerms);
        tvVesion = (TextView)v.findViewById(R.id.tvVersion);
    }

    @Override
    public void assignUIListeners() {
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain-text share: the body is the share content, then the market URL prefix,
                // then this package's name, so the link always points at the installed app.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, Globals.SHARE_SUBJECT);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, Globals.SHARE_CONTENT + Globals.MARKET_URL_PREFIX_2 + activity.getPackageName());
                startActivity(Intent.createChooser(sharingIntent, "Share This App"));
                // The SHARE event is logged right after the chooser starts, so it is counted even
                // if the user then cancels the chooser.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "App Share");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
            }
        });

        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadTerms();
            }
        });
    }

    @Override
    public void formatUI() {

        try {
            // Reads the version name of this app's own package. On NameNotFoundException the text
            // view keeps whatever the layout gave it.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String version = pInfo.versionName;
            tvVesion.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
