package com.dorvinix.guis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvinix.Host;
import com.dorvinix.wma.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Host host = new Host();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void searchListsTheReceiver() throws Exception {
        host.startReceiver("Studio", new File(tmp.getRoot(), "a.wav"));
        host.app.setSearchTimeout(1500);
        SearchActivity search = (SearchActivity) host.launch();
        assertTrue(host.await(() -> search.isRefreshThreadsClosed == 2 && !host.text(R.id.txtStatus).startsWith("Searching"), 10000));
        assertEquals("Found 1 receiver\nPlease select one to continue.", host.text(R.id.txtStatus));
        assertEquals("Studio", search.servers.getAdapter().getItem(0));
    }
}
