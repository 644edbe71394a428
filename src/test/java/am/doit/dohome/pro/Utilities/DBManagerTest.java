/*
 * Saves a one-track queue through DBManager, saves a two-track queue over it, and reads it back.
 * Only the second list may remain, in the order given rather than by music id (7 before 3), with
 * title, id, path and duration kept.
 */
package am.doit.dohome.pro.Utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * MusicFragment keeps the songs picked for the bulb and plays them again on its next start.
 */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    @Test
    public void pickedQueueReplacesTheOldOneInOrder() {
        DBManager dbManager = DBManager.getInstance(RuntimeEnvironment.getApplication());
        dbManager.updateMusicList(Arrays.asList(new LocalTrack(1, "Old", "A", "/m/old.mp3", 1000)));
        dbManager.updateMusicList(Arrays.asList(
                new LocalTrack(7, "Second", "B", "/m/2.mp3", 200000),
                new LocalTrack(3, "First", "C", "/m/1.mp3", 180000)));

        // Two rows rather than three shows that updateMusicList replaces the stored list instead
        // of appending to it.
        List<LocalTrack> queue = dbManager.queryMusicList();
        assertEquals(2, queue.size());
        assertEquals("Second", queue.get(0).getTitle());
        assertEquals(7, queue.get(0).getMusic_id());
        assertEquals("/m/1.mp3", queue.get(1).getPath());
        assertEquals(180000, queue.get(1).getDuration());
    }
}
