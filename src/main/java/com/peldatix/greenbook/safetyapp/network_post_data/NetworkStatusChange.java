/*
 * Only on devices below Lollipop, this receiver reacts to a broadcast by checking for an active,
 * connected network. When online and a user ID and token are stored, it calls
 * DataManager.sendSavedRegularReportPost on a new background thread. On Lollipop and later it
 * returns at once and does nothing.
 */
package com.peldatix.greenbook.safetyapp.network_post_data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.peldatix.greenbook.safetyapp.data_manager.DataManager;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;

import org.json.JSONException;

public class NetworkStatusChange extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return;
        }

        if (isOnline(context)){
            // onReceive runs on the main thread, so the send is handed to a new thread and
            // onReceive returns without waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PreferencesHelper preferencesHelper = new PreferencesHelper(context);
                    if (preferencesHelper.getUserID().isEmpty() || preferencesHelper.getUserToken().isEmpty()){
                        return;
                    }
                    DataManager dataManager = new DataManager(context);
                    try {
                        dataManager.sendSavedRegularReportPost();
                    } catch (JSONException e) {
                        // A JSONException from the send is printed and dropped, and nothing here
                        // retries it.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, and the null check turns that
        // into false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }
}
