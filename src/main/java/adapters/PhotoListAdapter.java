/*
 * Turns the endpoint manager's list into rows, asking the manager for the count, the id at each
 * position and every row's text on each call instead of keeping its own copy. Rows therefore show
 * the manager's state at the moment they are drawn.
 */
package adapters;

import app.images.UserIdentity;

import com.galmelin.nearbyphotos.Managers.EndpointManager;
import com.galmelin.nearbyphotos.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Locale;

/**
 * The known endpoints, each row with the endpoint's name, its connection and discovery states and
 * its attempt label.
 */
public class PhotoListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Row layout id; it must contain endpointName, endpointState and endpointLabel as TextViews,
     * or getView fails.
     */
    private final int resource;
    private final EndpointManager manager;

    public PhotoListAdapter(Context context, int resource, EndpointManager manager) {
        this.context = context;
        this.resource = resource;
        this.manager = manager;
    }

    @Override
    public int getCount() {
        return manager.getEndpointCount();
    }

    @Override
    public Object getItem(int i) {
        return manager.getEndpointIdAt(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(resource, parent, false);
        }

        // The name shows only the part after the colon, as uid:Name gives Name; the state line
        // reads like CONNECTED, DISCOVERED and the label like 2: 8007 after two attempts.
        String endpointId = manager.getEndpointIdAt(i);
        ((TextView) view.findViewById(R.id.endpointName)).setText(UserIdentity.getSecondPart(manager.getDisplayName(endpointId)));
        ((TextView) view.findViewById(R.id.endpointState)).setText(String.format(Locale.US, "%s, %s",
                manager.getConnectionState(endpointId).name(), manager.getDiscoveryStatus(endpointId).name()));
        ((TextView) view.findViewById(R.id.endpointLabel)).setText(manager.getEndpointLabel(endpointId));
        return view;
    }
}
