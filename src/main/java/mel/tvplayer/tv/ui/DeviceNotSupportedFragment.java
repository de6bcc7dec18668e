/*
 * Shows a fixed layout saying the device is not supported, with a close button that ends the
 * hosting activity.
 */
package mel.tvplayer.tv.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.mmedia.tivimate.R;

import java.util.HashMap;

import unnamed.NullChecks;

public final class DeviceNotSupportedFragment extends Fragment {
    /**
     * Entries are keyed by view id and cleared in onDestroyView, so no view outlives the layout it
     * came from.
     */
    public HashMap<Integer, View> viewCache;

    public DeviceNotSupportedFragment() {
        super(R.layout.fragment_device_not_supported);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is only created in onViewCreated, so it can still be null here.
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View closeButton = null;
        if (view == null) {
            NullChecks.throwParameterIsNull("view");
        }
        // Views are looked up once and kept by id
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // On the first call this misses, so the button is found through getView(); later calls
        // reuse the stored view.
        View cachedView = viewCache.get(R.id.btnClose);
        if (cachedView == null) {
            View rootView = getView();
            if (rootView != null) {
                closeButton = rootView.findViewById(R.id.btnClose);
                viewCache.put(R.id.btnClose, closeButton);
            }
        } else {
            closeButton = cachedView;
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                // getActivity() returns null once the fragment is detached, and the click then
                // does nothing.
                Activity activity = DeviceNotSupportedFragment.this.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }
}
