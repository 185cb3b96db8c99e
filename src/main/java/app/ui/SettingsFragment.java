/*
 * Shows the user's provided name (with a random-name hint), uid, app version and four switches
 * read from the "NearbyPhotos" preferences. Static readers expose the same four keys to other
 * classes. The name is saved through UserIdentity when its field loses focus. The views are
 * enabled only after a SUBSCRIBED broadcast, which is recorded in a static flag checked in both
 * onCreateView and onResume.
 */
package app.ui;

import app.images.UserIdentity;

import com.galmelin.nearbyphotos.R;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends Fragment {
    /**
     * Static so it outlives the fragment; once a SUBSCRIBED broadcast sets it, later views are
     * enabled when created and in onResume.
     */
    private static boolean subscribed = false;
    private Context context;
    private SharedPreferences prefs;
    private TextView infoText;
    private EditText nameField;
    private Switch discoverSwitch;
    private Switch advertiseSwitch;
    private Switch requestSwitch;
    private Switch acceptSwitch;
    private BroadcastReceiver receiver;
    private TextView versionText;

    /**
     * Each of these reads one key with a default of false, so a preference never written reports
     * off.
     */
    public static boolean isAcceptingConnections(SharedPreferences prefs) { return prefs.getBoolean("kAcceptConnections", false); }
    public static boolean isAdvertisingToOthers(SharedPreferences prefs) { return prefs.getBoolean("kAdvertiseToOthers", false); }
    public static boolean isDiscoveringFromOthers(SharedPreferences prefs) { return prefs.getBoolean("kDiscoverFromOthers", false); }
    public static boolean isRequestingConnections(SharedPreferences prefs) { return prefs.getBoolean("kRequestConnections", false); }

    /**
     * The threshold is 30 days, 1000×60×60×24×30 = 2,592,000,000 ms, which exceeds the int maximum
     * of 2,147,483,647; the L suffixes keep the arithmetic in long. A missing file has
     * lastModified 0 and so counts as stale.
     */
    public static boolean isStale(File file) { return new Date().getTime() - file.lastModified() > 1000L * 60L * 60L * 24L * 30L; }

    public static void setSubscribed(boolean value) { subscribed = value; }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Context and prefs are set together, and only when context is still unset.
        if (context == null) {
            context = activity.getApplicationContext();
            prefs = context.getSharedPreferences("NearbyPhotos", Context.MODE_PRIVATE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Overwrites both fields, so the attached context and its preferences win.
        this.context = context;
        prefs = context.getSharedPreferences("NearbyPhotos", Context.MODE_PRIVATE);
    }

    private static void enableView(View view)
    {
        // The null check lets this run before onCreateView has bound the views.
        if (view != null) {
            view.setEnabled(true);
            view.setFocusable(true);
            view.setClickable(true);
        }
    }
    /**
     * Enables the name field, the info text and all four switches; versionText is left alone.
     */
    private void enableAllViews()
    {
        enableView(nameField);
        enableView(infoText);
        enableView(advertiseSwitch);
        enableView(discoverSwitch);
        enableView(acceptSwitch);
        enableView(requestSwitch);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Swallows the IllegalArgumentException thrown when the receiver is not registered.
        try {
            context.unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered for STATUS and SUBSCRIBED, but only SUBSCRIBED has an effect: it sets the
        // static flag and enables the views. STATUS is just logged.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    Log.i("NearbyPhotos", String.format(Locale.US, "Got %s", action));
                    if (action.equals("com.galmelin.nearbyphotos.SUBSCRIBED")) {
                        setSubscribed(true);
                        enableAllViews();
                    }
                }
            }
        };

        IntentFilter filterStatus = new IntentFilter("com.galmelin.nearbyphotos.STATUS");
        IntentFilter filterSubscribed = new IntentFilter("com.galmelin.nearbyphotos.SUBSCRIBED");

        // On Android 14 and later the receiver is not exported; older versions register it with no
        // sender permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(receiver, filterStatus, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(receiver, filterSubscribed, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            context.registerReceiver(receiver, filterStatus);
            context.registerReceiver(receiver, filterSubscribed);
        }

        // Enables the views when the flag was set while the fragment was paused or not yet
        // created.
        if (subscribed)
            enableAllViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        nameField = view.findViewById(R.id.nicknameText);
        // The hint shows a random name and the field shows any name already provided.
        nameField.setHint(UserIdentity.getRandomName(context));
        nameField.setText(UserIdentity.getProvidedName(context));
        // The name is stored only when focus leaves the field, not on each keystroke.
        nameField.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String newVal = ((EditText)v).getText().toString();
                UserIdentity.setProvidedName(context, newVal);
            }
        });

        versionText = view.findViewById(R.id.software);
        try {
            // If the package lookup fails, the version text keeps its layout default.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionText.setText(String.format("v%s", pInfo.versionName));
        }
        catch (Exception ignored) {}

        infoText = view.findViewById(R.id.information);
        infoText.setText(UserIdentity.getUid(context));

        // Each switch starts from its stored preference, defaulting to off.
        advertiseSwitch = view.findViewById(R.id.advertiseSwitch);
        advertiseSwitch.setChecked(isAdvertisingToOthers(prefs));


        discoverSwitch = view.findViewById(R.id.discoverySwitch);
        discoverSwitch.setChecked(isDiscoveringFromOthers(prefs));

        acceptSwitch = view.findViewById(R.id.acceptConnectionSwitch);
        acceptSwitch.setChecked(isAcceptingConnections(prefs));

        requestSwitch = view.findViewById(R.id.requestConnectionSwitch);
        requestSwitch.setChecked(isRequestingConnections(prefs));

        // Checked here as well as in onResume, so views are enabled whichever of the two runs after the
        // flag is set.
        if (subscribed)
            enableAllViews();

        return view;
    }
}
