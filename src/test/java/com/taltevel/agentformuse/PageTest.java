/*
 * Loads index.html into HtmlUnit with two scripts put right after <head>: one that lists the names
 * of the methods annotated @JavascriptInterface in MainActivity.java, and one that builds
 * window.Android with a function for each name. Each function appends its name and arguments to
 * calls and returns the matching member of answers, which starts from SIGNED_IN plus the test's
 * members and can be changed later through js. Tests click and type through the DOM, act as the
 * native side by calling the page's window.__ callbacks, and check both the DOM and the recorded
 * calls.
 */
package com.taltevel.agentformuse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The page's own script in HtmlUnit, with a recording stand-in for the native "Android" bridge. It
 * runs without android-all on the class path (pom.xml), which HtmlUnit's JavaScript engine would
 * take for a device.
 */
public class PageTest {
    /**
     * Default answers for a signed-in account with no saved state; open appends the test's members
     * after these, so a later member of the same name wins, as getGoogleAccountState does in the
     * signed-out case.
     */
    private static final String SIGNED_IN = "getGoogleAccountState: '{\"configured\":true,\"account\":"
        + "{\"name\":\"Ayu Lestari\",\"email\":\"ayu.lestari@gmail.com\"}}', getAppInfo: '{\"versionName\":\"1.7.1\","
        + "\"versionCode\":16}', getLegacyStateInfo: '{\"available\":false}', hasGeminiKey: 'false', loadState: '', "
        + "openSocialProfile: 'ok', deleteSocialProfile: 'true', saveGeminiKey: 'true', ";
    private WebClient client;
    private HtmlPage page;

    /** answers: more of the bridge's answers, as JavaScript object members. */
    private void open(String answers) throws Exception {
        // Android holds exactly the methods that MainActivity.Bridge offers the page.
        String bridge = "<script>var calls = []; var answers = {" + SIGNED_IN + answers + "}; window.Android = {};"
            + "Object.keys(MainActivityBridge).forEach(function (n) { Android[n] = function () {"
            + " calls.push([n].concat([].slice.call(arguments))); return answers[n]; }; });</script>";
        // Reads the Java source by a path relative to the working directory, so the tests must run
        // from the project root; the pattern captures the name after a one-word return type.
        Matcher bridgeMethod = Pattern.compile("@JavascriptInterface\\s+public \\S+ (\\w+)\\(")
            .matcher(Files.readString(Path.of("src/main/java/com/taltevel/agentformuse/MainActivity.java")));
        StringBuilder methods = new StringBuilder("<script>var MainActivityBridge = {};");
        while (bridgeMethod.find()) methods.append("MainActivityBridge.").append(bridgeMethod.group(1)).append(" = 1;");
        methods.append("</script>");
        // Every request gets this same response, so any page URL on the mock host loads
        // index.html.
        MockWebConnection connection = new MockWebConnection();
        // methods comes before bridge because the second script reads MainActivityBridge's keys
        // when it runs, and both run before any of the page's own scripts.
        connection.setDefaultResponse(Files.readString(Path.of("src/main/assets/index.html"))
            .replace("<head>", "<head>" + methods + bridge));
        client = new WebClient();
        client.setWebConnection(connection);
        page = client.getPage("http://virgo.test/index.html");
    }

    @After
    public void close() {
        client.close();
    }

    /**
     * Returns the value of the script's last statement; JavaScript numbers can come back as
     * Double, which is why the tests convert through Number.
     */
    private Object js(String script) {
        return page.executeJavaScript(script).getJavaScriptResult();
    }

    /** The arguments of the bridge's calls of that name, as JSON. */
    private String calls(String name) {
        // After Android.copyText('a') and Android.copyText('b'), calls("copyText") is
        // [["a"],["b"]], and it is [] when the method was never called.
        return (String) js("JSON.stringify(calls.filter(function (c) { return c[0] === '" + name + "'; })"
            + ".map(function (c) { return c.slice(1); }))");
    }

    private String lastSaved() {
        // Takes the first argument of the most recent saveState call; the script fails if the page
        // has made no saveState call.
        return (String) js("var saves = calls.filter(function (c) { return c[0] === 'saveState'; }); saves[saves.length - 1][1]");
    }

    private void click(String id) throws Exception {
        ((HtmlElement) page.getElementById(id)).click();
    }

    private void type(String id, String value) {
        // The value is placed unescaped inside a single-quoted JavaScript string, so test values
        // must contain no quote or backslash.
        js("document.getElementById('" + id + "').value = '" + value + "'");
    }

    private String text(String id) {
        return page.getElementById(id).getTextContent();
    }

    /**
     * Clicks the first button under #cards whose whole text equals label, and fails the test if
     * there is none.
     */
    private void clickInCard(String label) throws Exception {
        for (HtmlElement b : page.getElementById("cards").getElementsByTagName("button")) {
            if (b.getTextContent().equals(label)) { b.click(); return; }
        }
        throw new AssertionError("No " + label);
    }

    @Test
    public void thePageShowsTheAccountItsWorkspaceAndTheVersion() throws Exception {
        open("loadState: '{\"accounts\":[{\"id\":\"c1\",\"provider\":\"claude\",\"label\":\"Claude kerja\","
            + "\"status\":\"connected\"}],\"taskText\":\"Posting harian\"}'");
        assertEquals("Ayu Lestari", text("accountName"));
        assertEquals("ayu.lestari@gmail.com", text("accountEmail"));
        assertTrue(text("cards").contains("Claude kerja") && text("cards").contains("Terhubung"));
        assertEquals("Posting harian", js("document.getElementById('taskText').value"));
        assertEquals("Versi 1.7.1 (16)", text("appVersion"));
        // With an account present, no sign-in is requested at load; the signed-out load below
        // requests one.
        assertEquals("[]", calls("signInWithGoogle"));
        click("logout");
        assertEquals("[[]]", calls("logoutGoogle"));
        // The native side finishes logout by calling __googleLogoutResult, and the page clears the
        // shown name once the result reports ok.
        js("__googleLogoutResult({ok:true})");
        assertEquals("", text("accountName"));

        // open replaces the page together with its calls list, so the single sign-in call counted
        // here comes from the new load.
        open("getGoogleAccountState: '{\"configured\":true,\"account\":null}'");
        assertEquals("[[]]", calls("signInWithGoogle"));
    }

    @Test
    public void accountCardsAreAddedConnectedAndDeleted() throws Exception {
        open("");
        type("newProvider", "chatgpt");
        click("addCard");
        // The last recorded call is the saveState made by addCard, and its first argument is the
        // state JSON that holds the new card's id.
        String id = (String) js("JSON.parse(calls[calls.length - 1][1]).accounts[0].id");
        assertTrue(lastSaved().contains("\"label\":\"ChatGPT\""));
        clickInCard("Hubungkan");
        clickInCard("Akun lain");
        // Both buttons pass the card id, provider, label and an empty argument; the last argument
        // is empty for the first button and "other" for the second.
        assertEquals("[[\"" + id + "\",\"chatgpt\",\"ChatGPT\",\"\",\"\"],[\"" + id + "\",\"chatgpt\",\"ChatGPT\",\"\",\"other\"]]",
            calls("openSocialProfile"));
        // These are the callbacks the native side calls when a profile connects and when it
        // reports the identity signed in there.
        js("__profileConnected('" + id + "'); __profileIdentity('" + id + "', 'ayu@kerja.id')");
        assertTrue(text("cards").contains("Terhubung") && text("cards").contains("ayu@kerja.id"));
        assertTrue(lastSaved().contains("\"status\":\"connected\""));
        js("__profileNeedsRelogin('" + id + "')");
        assertTrue(text("cards").contains("Perlu login ulang"));

        // Changing answers mid-test makes the next openSocialProfile return 'unsupported', which
        // the page reports in cardNotice.
        js("answers.openSocialProfile = 'unsupported'");
        clickInCard("Hubungkan");
        assertTrue(text("cardNotice").contains("belum mendukung profil terpisah"));
        clickInCard("Buka di browser");
        assertEquals("[[\"chatgpt\"]]", calls("providerUrlFor"));
        clickInCard("Hapus");
        // Deleting passes the card id to the bridge, clears the cards and saves an empty accounts
        // list.
        assertEquals("[[\"" + id + "\"]]", calls("deleteSocialProfile"));
        assertEquals("", text("cards"));
        assertTrue(lastSaved().contains("\"accounts\":[]"));
    }

    @Test
    public void geminiIsConnectedListsChatModelsAndChats() throws Exception {
        open("");
        type("geminiKey", "AIza-kunci");
        click("geminiSaveKey");
        // Index 1 of the last call is the request id the page passed to the key check; a failed
        // check shows the API's message and saves nothing.
        js("__geminiResult(JSON.stringify({requestId: calls[calls.length - 1][1], ok: false, httpCode: 400,"
            + " body: '{\"error\":{\"message\":\"The API key is not valid.\"}}'}))");
        assertEquals("The API key is not valid.", text("geminiError"));
        assertEquals("[]", calls("saveGeminiKey"));

        click("geminiSaveKey");
        // A successful check saves the key and then requests the model list, which the next
        // __geminiResult answers.
        js("__geminiResult(JSON.stringify({requestId: calls[calls.length - 1][1], ok: true, httpCode: 200, body: '{}'}))");
        assertEquals("[[\"AIza-kunci\"]]", calls("saveGeminiKey"));
        js("__geminiResult(JSON.stringify({requestId: calls[calls.length - 1][1], ok: true, httpCode: 200, body: JSON.stringify("
            + "{models: [{name: 'models/chat', supportedGenerationMethods: ['generateContent']},"
            + " {name: 'models/embed', supportedGenerationMethods: ['embedContent']}]})}))");
        // Only models that offer generateContent are listed, so the embedding model is left out
        // and the chat model is selected.
        assertEquals("models/chat", js("document.getElementById('geminiModel').value"));
        assertEquals(1.0, ((Number) js("document.getElementById('geminiModel').options.length")).doubleValue(), 0);

        type("chatInput", "Halo");
        click("chatSend");
        // The chat call carries the request id, the selected model and the history as a JSON
        // string; endsWith skips the generated id.
        assertTrue(calls("geminiChat").endsWith(",\"models/chat\",\"[{\\\"role\\\":\\\"user\\\",\\\"text\\\":\\\"Halo\\\"}]\"]]"));
        js("__geminiResult(JSON.stringify({requestId: calls[calls.length - 1][1], ok: true, httpCode: 200,"
            + " body: JSON.stringify({candidates: [{content: {role: 'model', parts: [{text: 'Hai Ayu'}]}}]})}))");
        assertTrue(text("chatLog").contains("Gemini: Hai Ayu"));
        click("geminiDisconnect");
        assertEquals("Gemini belum terhubung.", text("geminiStatus"));
    }

    @Test
    public void legacyDataIsClaimedOrMergedOrDeclined() throws Exception {
        // claimLegacyState answers true, and loadState is changed before the click, so the cards
        // show what loading after the claim returns.
        open("getLegacyStateInfo: '{\"available\":true}', claimLegacyState: 'true'");
        assertFalse(page.getElementById("legacy").hasAttribute("hidden"));
        js("answers.loadState = '{\"accounts\":[{\"id\":\"old\",\"provider\":\"x\",\"label\":\"X lama\"}]}'");
        click("legacyClaim");
        assertTrue(text("cards").contains("X lama"));

        open("getLegacyStateInfo: '{\"available\":true}', loadState: '{\"accounts\":[{\"id\":\"new\",\"provider\":\"x\","
            + "\"label\":\"X baru\"}]}', getLegacyStateForClaim: '{\"accounts\":[{\"id\":\"old\",\"provider\":\"x\","
            + "\"label\":\"X lama\"}],\"taskText\":\"Tugas lama\"}'");
        // With a workspace already present, claiming merges instead: the old state from
        // getLegacyStateForClaim is combined with the current accounts and task, saved and marked
        // claimed, and claimLegacyState is not called.
        click("legacyClaim");
        assertEquals("[]", calls("claimLegacyState"));
        assertTrue(lastSaved().contains("X baru") && lastSaved().contains("X lama") && lastSaved().contains("Tugas lama"));
        assertEquals("[[]]", calls("markLegacyClaimed"));

        open("getLegacyStateInfo: '{\"available\":true}'");
        // Declining calls the bridge once and hides the legacy panel.
        click("legacyDecline");
        assertEquals("[[]]", calls("declineLegacyState"));
        assertTrue(page.getElementById("legacy").hasAttribute("hidden"));
    }

    @Test
    public void taskLicenceUpdateAndBack() throws Exception {
        // An answer of the form OK|holder|plan|id becomes a sentence, while an ERR| answer shows
        // only the text after the prefix.
        open("verifyLicense: 'OK|Ayu Lestari|lifetime|L-1'");
        type("taskText", "Posting harian");
        click("taskCopy");
        click("taskShare");
        assertEquals("[[\"Posting harian\"]]", calls("copyText"));
        assertEquals("[[\"Posting harian\"]]", calls("shareText"));
        click("licenseVerify");
        assertEquals("Pro aktif untuk Ayu Lestari, berlaku seumur hidup.", text("licenseResult"));
        js("answers.verifyLicense = 'ERR|Format kunci lisensi tidak dikenal.'");
        click("licenseVerify");
        assertEquals("Format kunci lisensi tidak dikenal.", text("licenseResult"));

        click("updateCheck");
        js("__updateResult(JSON.stringify({status: 'update_available', message: 'Update tersedia.', versionName: '1.7.2', percent: -1}))");
        assertTrue(text("updateMessage").contains("1.7.2"));
        click("updateNow");
        // Counts quoted arguments starting with u in the recorded download calls; one click should
        // give exactly one.
        assertEquals(1, calls("downloadAndInstallUpdate").split("\"u").length - 1);
        js("__updateResult(JSON.stringify({status: 'downloading', message: 'Mengunduh update... 40%', percent: 40}))");
        // A downloading result's percent becomes the progress element's value.
        assertEquals("40", page.getElementById("updateProgress").getAttribute("value"));

        // __handleBack returns false when nothing is open, and true after it has closed an open
        // section.
        assertEquals(Boolean.FALSE, js("__handleBack()"));
        js("document.getElementById('geminiSection').setAttribute('open', '')");
        assertEquals(Boolean.TRUE, js("__handleBack()"));
        assertFalse(page.getElementById("geminiSection").hasAttribute("open"));
    }
}
