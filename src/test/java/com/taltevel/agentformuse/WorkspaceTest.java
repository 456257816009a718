/*
 * Tests that the bridge keeps saved state apart for each signed-in Google account. They also check
 * that older state left in the "virgo_agent_state" preferences is offered and can be declined per
 * account. That older state is handed over once, to the first account that claims it, and for a
 * workspace that already has data it is given as raw JSON to merge.
 */
package com.taltevel.agentformuse;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WorkspaceTest extends VirgoTestBase {
    private static final String AYU = "ayu.lestari@gmail.com";
    private static final String BIMA = "bima.saputra@gmail.com";
    private static final String LEGACY = "{\"accounts\":[{\"id\":\"lama\",\"provider\":\"claude\"}]}";

    private boolean legacyOffered() throws Exception {
        return new JSONObject(bridge().getLegacyStateInfo()).getBoolean("available");
    }

    private static void leaveLegacyData() {
        // clear() drops every other key, and commit() writes synchronously, so the old state is
        // stored before the activity launches.
        RuntimeEnvironment.getApplication().getSharedPreferences("virgo_agent_state", Context.MODE_PRIVATE)
            .edit().clear().putString("state_json", LEGACY).commit();
    }

    @Test
    public void eachAccountKeepsItsOwnWorkspace() {
        launchSignedIn(AYU);
        bridge().saveState("{\"accounts\":[1]}");
        assertEquals("{\"accounts\":[1]}", bridge().loadState());

        bridge().logoutGoogle();
        idle();
        // Signed out, there is no workspace; the state saved here must not show up for the next
        // account.
        assertEquals("", bridge().loadState());
        bridge().saveState("{\"accounts\":[\"tanpa login\"]}");

        chooseAccount(BIMA);
        assertEquals("", bridge().loadState());
        switchAccount(AYU);
        assertEquals("{\"accounts\":[1]}", bridge().loadState());
    }

    @Test
    public void legacyDataGoesToOneAccountThatTakesIt() throws Exception {
        leaveLegacyData();
        launchSignedIn(AYU);
        assertTrue(legacyOffered());
        // Declining hides the old data only for this account, so the other account is still
        // offered it.
        bridge().declineLegacyState();
        assertFalse(legacyOffered());

        switchAccount(BIMA);
        assertTrue(legacyOffered());
        // Claiming into an empty workspace moves the old state there, after which no account is
        // offered it and a second claim answers "false".
        assertEquals("true", bridge().claimLegacyState());
        assertEquals(LEGACY, bridge().loadState());
        assertFalse(legacyOffered());
        switchAccount(AYU);
        assertFalse(legacyOffered());
        assertEquals("false", bridge().claimLegacyState());
    }

    @Test
    public void legacyDataIsMergedIntoAWorkspaceThatHasData() throws Exception {
        leaveLegacyData();
        launchSignedIn(AYU);
        bridge().saveState("{\"accounts\":[]}");
        // The claim is refused because this workspace already has data, so the page fetches the
        // raw JSON and then marks it claimed, which empties it for every account.
        assertEquals("false", bridge().claimLegacyState());
        assertTrue(legacyOffered());
        assertEquals(LEGACY, bridge().getLegacyStateForClaim());
        assertEquals("true", bridge().markLegacyClaimed());
        assertFalse(legacyOffered());
        assertEquals("", bridge().getLegacyStateForClaim());
        switchAccount(BIMA);
        assertFalse(legacyOffered());
    }
}
