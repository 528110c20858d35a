/*
 * Tests two failure paths of RallavikMatch. A map that lacks uid or lacks data builds a match with
 * an empty uid and an error message under "error". Cached text that does not parse as JSON makes
 * loadCached return null.
 */
package app.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RallavikMatchTest {

    @Test
    public void aMapWithoutUidOrDataBecomesAnErrorMatch() {
        RallavikMatch noUid = RallavikMatch.fromMap(Map.of("data", Map.of()));
        assertEquals("", noUid.uid);
        assertEquals("Rallavik Exception: No uid to build RallavikMatch.", noUid.data.get("error"));
        RallavikMatch noData = RallavikMatch.fromMap(Map.of("uid", "u"));
        assertEquals("", noData.uid);
        assertEquals("Rallavik Exception: No data to build RallavikMatch.", noData.data.get("error"));
    }

    @Test
    public void cachedTextThatIsNotJsonGivesNoMatch() {
        // The prefs field is static and may still hold an earlier test's value, so it is cleared
        // before init.
        MatchCache.prefs = null;
        MatchCache.init(RuntimeEnvironment.getApplication());
        MatchCache.prefs.edit().putString("keyMatchCache", "not json").commit();
        assertNull(RallavikMatch.loadCached());
    }
}
