/*
 * Checks that settings entered on SettingsActivity are stored and then used. A receiver on control
 * port 8889 is missed by the first search. The settings screen then sets port 8889 and a 1000 ms
 * timeout. After Save the values survive a reload from storage, and the next search finds the
 * receiver.
 */
package com.dorvinix.guis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dorvinix.wma.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public Host host = new Host();

    @Test
    public void savedSettingsLastAndTheNextSearchUsesThem() throws Exception {
        host.startReceiver("Studio", 8889);
        host.app.setSearchTimeout(500);
        SearchActivity search = (SearchActivity) host.launch();
        host.search();
        assertEquals("No receivers found over the connected network.", host.text(R.id.txtStatus));

        shadowOf(search).clickMenuItem(R.id.action_settings);
        assertTrue(host.await(() -> host.activity instanceof SettingsActivity, 2000));
        ((EditText) host.activity.findViewById(R.id.txtControlPort)).setText("8889");
        ((EditText) host.activity.findViewById(R.id.txtSearchTimeout)).setText("1000");
        host.click("Save");
        assertTrue(host.activity.isFinishing());

        // Zeroing the values in memory and reloading shows they come from storage, not from what
        // save left in memory.
        host.app.setControlPort(0);
        host.app.setSearchTimeout(0);
        host.app.refreshSettings();
        assertEquals(8889, host.app.getControlPort());
        assertEquals(1000, host.app.getSearchTimeout());

        // Save finished the settings screen, so Host is pointed back at the search screen.
        host.activity = search;
        search.findViewById(R.id.btnRefresh).performClick();
        host.search();
        assertEquals("Studio", search.servers.getAdapter().getItem(0));
    }
}
