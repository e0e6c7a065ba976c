/*
 * The start command's launcher (stand-in for the device's launcher): starts the content server,
 * launches the manifest's launcher activity under Robolectric with the manifest's application and
 * prints what the first screen shows. Run it with: mvn -q test -Dtest=AppHost
 */
package apphost;

import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralnevan.mpr.common.MainActivity;
import org.ralnevan.mpr.common.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Host.start(60000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListFragment nav = (ListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation);
        Host.waitUntil(() -> nav.getListAdapter() != null && !nav.getListAdapter().isEmpty());
        System.out.println("Menu:");
        print(nav.getListAdapter(), true);

        Host.waitUntil(() -> stories(activity) != null && !stories(activity).isEmpty());
        System.out.println("Headlines:");
        print(stories(activity), false);
    }

    private static ListAdapter stories(MainActivity activity) {
        ListFragment main = (ListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_container);
        return main == null ? null : main.getListAdapter();
    }

    private static void print(ListAdapter adapter, boolean indentFeeds) {
        for (int i = 0; i < adapter.getCount(); i++) {
            String row = String.valueOf(adapter.getItem(i));
            System.out.println((indentFeeds && adapter.isEnabled(i) ? "    " : "  ") + row);
        }
    }
}
