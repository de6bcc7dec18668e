/*
 * Without the leanback feature, shows only DeviceNotSupportedFragment and stops. Otherwise it
 * opens the database and publishes it as Database.helper for the query helpers. It hands a
 * GuideUpdateWorker to InfaHelper and asks for an update, then wires the buttons that swap
 * fragments into the container.
 */
package mel.tvplayer.tv.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gardario.InfaDBHelper;
import com.gardario.InfaHelper;
import com.mmedia.tivimate.R;

import mel.tvplayer.tv.search.ui.SearchFragment;
import mel.tvplayer.tv.settings.ui.tvguide.TvGuideSourcesFragment;
import mel.tvplayer.tv.tvguide.GuideUpdateWorker;
import mel.tvplayer.tv.tvguide.ui.TvGuideChannelsListFragment;
import unnamed.Database;

/**
 * The main screen: the TV guide, search and guide sources in one container. It runs the guide
 * update that a login flagged, once.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            // Fragments are restored after recreation, so this one is added only on first
            // creation.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new DeviceNotSupportedFragment()).commit();
            }
            return;
        }
        setContentView(R.layout.activity_main);
        InfaDBHelper db = new InfaDBHelper(this);
        // Must be set before any fragment queries, since query() fails on a null helper.
        Database.helper = db;
        InfaHelper.setGuideWorker(new GuideUpdateWorker(db));
        InfaHelper.updateGuide(this, 1);

        findViewById(R.id.btnGuide).setOnClickListener(v -> show(new TvGuideChannelsListFragment()));
        findViewById(R.id.btnSearch).setOnClickListener(v -> show(new SearchFragment()));
        findViewById(R.id.btnSources).setOnClickListener(v -> show(new TvGuideSourcesFragment()));
        findViewById(R.id.btnAddAccount).setOnClickListener(new InfaHelper.infaOnClick());
        if (savedInstanceState == null) {
            show(new TvGuideChannelsListFragment());
        }
    }

    /**
     * No back stack entry is added, so Back leaves the activity instead of returning to the
     * previous tab.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
