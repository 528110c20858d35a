/*
 * Checks that DeviceInfo's JSON conversion keeps nested maps, lists and null values in both
 * directions. It also checks that a parsed answer with a uid and nested data builds a
 * RallavikMatch that carries both.
 */
package io.rallavik.sdk;

import static org.junit.Assert.assertEquals;

import app.internal.RallavikMatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    @SuppressWarnings("unchecked")
    public void jsonKeepsNestedMapsListsAndNullsBothWays() throws Exception {
        Map params = new HashMap();
        params.put("info", Map.of("gpu", Map.of("renderer", "r"), "list", List.of(1, Map.of("a", "b"))));
        // A null value must survive: toJson writes JSON null and toMap turns it back into null,
        // which is why the whole map compares equal.
        params.put("rallavikId", null);

        JSONObject sent = DeviceInfo.toJson(params);
        assertEquals("r", sent.getJSONObject("info").getJSONObject("gpu").getString("renderer"));
        assertEquals(params, DeviceInfo.toMap(new JSONObject(sent.toString())));

        Map answer = DeviceInfo.toMap(new JSONObject("{\"uid\": \"u\", \"data\": {\"a\": {\"b\": [1]}}}"));
        RallavikMatch match = RallavikMatch.fromMap(answer);
        assertEquals("u", match.uid);
        assertEquals(Map.of("a", Map.of("b", List.of(1))), match.data);
    }
}
