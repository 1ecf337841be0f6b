/*
 * The Recommend page (page 1 of MainActivity) and the config fetched at start, against the server
 * stand-in. The server is started in @BeforeClass, before Robolectric creates App, whose onCreate
 * sends the config request.
 */
package com.seldetor.voice_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldetor.voice_tool.recommend.RecommendFragment;
import com.seldetor.voice_tool.utils.Preferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The fixed 360 by 640 dp xhdpi screen gives the RecyclerView room to lay out at least one card,
 * which the first test reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecommendTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Sets UTC as the JVM's default time zone before any app code runs, so the Calendar in the
        // first test and the day the app puts on the card use the same zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ServerStandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    /**
     * Page 1 must be a RecommendFragment with its view already created; otherwise the cast throws
     * or the assert fails.
     */
    private static View recommendPage(MainActivity activity) {
        RecommendFragment fragment = (RecommendFragment) activity.getFragment(1);
        assertNotNull(fragment.getView());
        return fragment.getView();
    }

    @Test
    public void recommendPageShowsTheDayCardsFromTheServer() {
        Host.grantPermissions();
        Host.mediaInfo();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = recommendPage(activity);
        RecyclerView list = page.findViewById(R.id.recommends_view);
        // Polls for up to 20 s of wall-clock time, calling Host.idle(100) each round, until the
        // adapter holds cards; the loop ends early once items arrive.
        long end = System.currentTimeMillis() + 20000;
        while ((list.getAdapter() == null || list.getAdapter().getItemCount() == 0)
                && System.currentTimeMillis() < end) {
            Host.idle(100);
        }
        assertNotNull("no adapter after the request", list.getAdapter());
        assertEquals(5, list.getAdapter().getItemCount());   // DAYS_PER_PAGE of the server
        // Advances the main looper by 200 ms so the RecyclerView lays out its children before
        // getChildAt(0) is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue("no card laid out", list.getChildCount() > 0);
        TextView day = list.getChildAt(0).findViewById(R.id.day_tv);
        // The first card shows today's day of the month in UTC, for example "7" on the 7th.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DATE)), day.getText().toString());
        assertTrue(page.findViewById(R.id.status_view).getVisibility() != View.VISIBLE);
    }

    @Test
    public void recommendPageShowsTheStatusViewWhenTheServerIsDown() throws Exception {
        // Stops the server for this test only. The finally block starts it again so later tests in
        // the class find it; start returns at once if the process is still alive.
        ServerStandIn.stop();
        try {
            Host.grantPermissions();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View status = recommendPage(activity).findViewById(R.id.status_view);
            long end = System.currentTimeMillis() + 20000;
            while (status.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
                Host.idle(100);
            }
            assertEquals(View.VISIBLE, status.getVisibility());
            RecyclerView list = recommendPage(activity).findViewById(R.id.recommends_view);
            // With no reply, the list has either no adapter or an empty one.
            assertTrue(list.getAdapter() == null || list.getAdapter().getItemCount() == 0);
        } finally {
            ServerStandIn.start();
        }
    }

    @Test
    public void configAdSectionIsStoredAtStart() {
        // No activity is built here; only the config request sent when the application starts can
        // fill config_ad, so this polls for up to 20 s until it is stored.
        long end = System.currentTimeMillis() + 20000;
        while (Preferences.instance().getString("config_ad", null) == null && System.currentTimeMillis() < end) {
            Host.idle(100);
        }
        String stored = Preferences.instance().getString("config_ad", null);
        assertNotNull("config_ad not stored", stored);
        // stubs/server/data/config.json: {"enable": true, "interval_time": 60, "skip_time": 5}
        JsonObject ad = JsonParser.parseString(stored).getAsJsonObject();
        assertEquals(true, ad.get("enable").getAsBoolean());
        assertEquals(60, ad.get("interval_time").getAsLong());
        assertEquals(5, ad.get("skip_time").getAsInt());
    }
}
