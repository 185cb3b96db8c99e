package app.ui;

import adapters.PhotoListAdapter;

import com.galmelin.nearbyphotos.MainActivity;
import com.galmelin.nearbyphotos.Managers.EndpointManager;
import com.galmelin.nearbyphotos.R;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Lists endpoints from its own EndpointManager and refreshes the list whenever a connection or
 * endpoint broadcast arrives while registered.
 */
public class PhotoListFragment extends  Fragment {
    private Context context;
    private SharedPreferences prefs;
    private EndpointManager manager;
    private PhotoListAdapter adapter;
    private BroadcastReceiver receiver;
    private TextView statusText;
    private ListView list;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fills only fields still unset, so values already set by onAttach(Context) are kept.
        if (context == null)
            context = activity.getApplicationContext();
        if (prefs == null)
            prefs = context.getSharedPreferences("NearbyPhotos", Context.MODE_PRIVATE);
        if (manager == null)
            manager = new EndpointManager();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Always overwrites, unlike onAttach(Activity), so the latest context and a fresh EndpointManager win.
        this.context = context;
        prefs = context.getSharedPreferences("NearbyPhotos", Context.MODE_PRIVATE);
        manager = new EndpointManager();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // One call removes the receiver from both filters. IllegalArgumentException is thrown
            // when it isn't currently registered, and is ignored.
            context.unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status text is hidden while the request-connections setting is on; that setting
        // defaults to false.
        if (SettingsFragment.isRequestingConnections(prefs))
            statusText.setVisibility(View.GONE);
        else
            statusText.setVisibility(View.VISIBLE);

        // A new receiver is created on every call; onPause unregisters only the one stored last.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentName = intent.getAction();
                // Reads list when a broadcast arrives, so the view from onCreateView must exist by then.
                PhotoListAdapter adapter = (PhotoListAdapter)list.getAdapter();
                Log.i("NearbyPhotos", "Got " + intentName);
                adapter.notifyDataSetChanged();
            }
        };

        // Build filters and register for broadcast receiver
        IntentFilter filterConnection = new IntentFilter("com.galmelin.nearbyphotos.CONNECTION");
        IntentFilter filterEndpoint = new IntentFilter("com.galmelin.nearbyphotos.ENDPOINT");

        // Apps targeting API 34 must state whether a runtime receiver is exported; NOT_EXPORTED
        // limits delivery to this app's own and system broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(receiver, filterConnection, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(receiver, filterEndpoint, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            context.registerReceiver(receiver, filterConnection, MainActivity.kBROADCASTPERMISSION, null);
            context.registerReceiver(receiver, filterEndpoint, MainActivity.kBROADCASTPERMISSION, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_connection, container, false);
        statusText = view.findViewById(R.id.statusText);
        list = view.findViewById(R.id.endpoint_list);
        list.setEmptyView(view.findViewById(android.R.id.empty));

        // The adapter shares the manager created in onAttach(Activity) or onAttach(Context), so one of them must run before this.
        adapter = new PhotoListAdapter(context, R.layout.list_item, manager);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // A tap asks MainActivity to request a connection to that endpoint.
        list.setOnItemClickListener((parent, row, position, id) -> {
            Intent intent = new Intent("com.galmelin.nearbyphotos.MANUAL_CONNECTION");
            intent.putExtra("kEndpointId", manager.getEndpointIdAt(position));
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        });

        return view;
    }
}
