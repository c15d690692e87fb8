/*
 * Drives MainActivity end to end through Phone, which taps views, answers scan requests, types
 * into dialogs, rotates or restarts the activity and waits until its requests finish. A GameServer
 * on a local port answers the app. JUnit builds a new instance for every test, so each test gets
 * its own Phone and server, and @After stops that server. The checks read the instruction text,
 * each view's visibility, enabled state and image name, and what the server recorded.
 */
package com.jaldelor.episcanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Phone phone;
    final GameServer server;

    public MainActivityTest() throws Exception {
        phone = new Phone();
        server = phone.server;
        // Clamping the draw to exactly 2 makes every infector need two contacts, which is why the
        // expected texts count 1/2 and 2/2.
        server.r0Floor = server.r0Ceiling = 2;
    }

    @After
    public void stopServer() {
        // Releases the port and the server's threads; without it each test would leave a live
        // server behind.
        server.stop();
    }

    String string(int id) {
        return phone.activity.getString(id);
    }

    void scan(String button, String code) {
        phone.act("tap " + button);
        // A null code answers the pending scan as cancelled. Otherwise the id sits in the query of
        // a card URL, which the app has to pick out.
        phone.act(code == null ? "scan" : "scan https://epi.example/card?id=" + code);
    }

    /**
     * Expected values follow Phone.state: visibility, then on or off for enabled, then the image's
     * resource name, e.g. "shown off scan_grey".
     */
    void assertButtons(String scan1, String scan2, String send) {
        assertEquals(scan1, phone.state("scan_button_cat1"));
        assertEquals(scan2, phone.state("scan_button_cat2"));
        assertEquals(send, phone.state("send_button"));
    }

    /** Infector 12 with contacts 20 and 21, sent. */
    void round() {
        // The third scan fills the two-contact quota and enables send. Once the round is sent, the
        // server lists 12 as an infection and 20 and 21 as contacts, which later scans in the same
        // test run into.
        scan("scan_button_cat1", "12");
        scan("scan_button_cat1", "20");
        scan("scan_button_cat1", "21");
        phone.act("tap send_button");
    }

    @Test
    public void startShowsTheGameKind() {
        server.gameType = "V";
        phone.start();
        assertEquals(string(R.string.SCAN_NEXT_INFECTION), phone.text());
        assertEquals("shown \"Vaccinated\"", phone.state("cat1_label"));
        assertEquals("shown \"Not\nvaccinated\"", phone.state("cat2_label"));
        assertEquals("shown on vacc_q", phone.state("vacc_button"));
        assertButtons("shown on scan", "shown on scan", "shown off send_grey");

        // Server settings are read again on reset: with game N and no vaccination, the second
        // category and the vaccination button are hidden.
        server.gameType = "N";
        server.vaccination = false;
        phone.act("tap reset_button");
        assertEquals("hidden \"\"", phone.state("cat2_label"));
        assertEquals("hidden on scan", phone.state("scan_button_cat2"));
        assertTrue(phone.state("vacc_button").startsWith("hidden"));
    }

    @Test
    public void scanRegistersAnInfector() {
        server.gameType = "D";
        phone.start();
        phone.act("tap scan_button_cat1");
        // While the scanner is out, every scan button is disabled, so a second scan cannot start.
        assertEquals("com.visionsmarts.pic2shop.SCAN", phone.scan.getAction());
        assertButtons("shown off scan_grey", "shown off scan_grey", "shown off send_grey");
        phone.act("scan https://epi.example/card?id=12");
        // Id 12 is unknown to the server, so unique.php answers SD2 and the app asks for the first
        // of two contacts.
        assertEquals(string(R.string.SEED) + " [12] " + string(R.string.PLEASE_SCAN_CONTACT) + " 1/2", phone.text());
        assertButtons("shown on scan", "shown off scan_grey", "shown off send_grey");

        // A cancelled scan or one without an id changes only the text: the app still waits for
        // contact 1 of 2 and enables its scan button again.
        scan("scan_button_cat1", null);
        assertEquals(string(R.string.SCAN_CANCELLED), phone.text());
        phone.act("tap scan_button_cat1");
        phone.act("scan https://epi.example/card");
        assertEquals(string(R.string.INVALID_BARCODE), phone.text());
        assertButtons("shown on scan", "shown off scan_grey", "shown off send_grey");

        // Port 1 refuses the connection; the app reports the failure and restores the buttons so
        // the scan can be retried.
        phone.activity.serverUrl = "http://127.0.0.1:1/";
        scan("scan_button_cat1", "20");
        assertEquals(string(R.string.REQUEST_FAILED), phone.text());
        assertButtons("shown on scan", "shown off scan_grey", "shown off send_grey");
    }

    @Test
    public void serverRepliesDecideTheContacts() {
        phone.start();
        round();
        // 12 already has a recorded infection, so unique.php answers ERR. Category 2 stays hidden
        // because this test keeps game N.
        scan("scan_button_cat1", "12");
        assertEquals(string(R.string.CONTACT_ALREADY_KNOWN_ERROR), phone.text());
        assertButtons("shown on scan", "hidden on scan", "shown off send_grey");

        // 20 is a known contact, so unique.php answers OK2 and the text has no SEED prefix, only
        // the space before [20].
        scan("scan_button_cat1", "20");
        assertEquals(" [20] " + string(R.string.PLEASE_SCAN_CONTACT) + " 1/2", phone.text());

        phone.act("tap reset_button");
        // With no contacts drawn there is nothing to scan: both scan buttons go grey and send is
        // enabled at once.
        server.r0Floor = server.r0Ceiling = 0;
        scan("scan_button_cat1", "30");
        assertTrue(phone.text().startsWith("Your infection was not symptomatic"));
        assertButtons("shown off scan_grey", "hidden off scan_grey", "shown on send");

        server.gameType = "V";
        server.vaccEff = 1;
        server.r0Floor = server.r0Ceiling = 3;
        phone.act("tap reset_button");
        scan("scan_button_cat1", "31");
        // The server answers SD3 here, yet in game V with vaccEff 1 the test expects the app to
        // ask for 2 contacts.
        assertEquals(string(R.string.SEED) + " [31] " + string(R.string.PLEASE_SCAN_CONTACT) + " 1/2", phone.text());
    }

    @Test
    public void typedIdGoesTheWayOfAScan() {
        phone.start();
        phone.act("tap typeid_button_cat1");
        phone.act("ok");
        // An empty entry and an entry of 0 are both dropped, so the text stays at
        // SCAN_NEXT_INFECTION.
        assertEquals(string(R.string.SCAN_NEXT_INFECTION), phone.text());
        phone.act("tap typeid_button_cat1");
        phone.act("type 0");
        phone.act("ok");
        assertEquals(string(R.string.SCAN_NEXT_INFECTION), phone.text());
        phone.act("tap typeid_button_cat1");
        assertTrue(phone.screen().contains("dialog: ID number | " + string(R.string.TYPE_THE_ID_NUMBER_CAREFULLY)));
        phone.act("type 12");
        phone.act("ok");
        assertEquals(string(R.string.SEED) + " [12] " + string(R.string.PLEASE_SCAN_CONTACT) + " 1/2", phone.text());
        // Only id 12 reached unique.php, so neither dropped entry sent a request.
        assertEquals(1, server.answered.stream().filter(r -> r.contains("unique.php")).count());
    }

    @Test
    public void contactsAreCheckedAndRecorded() {
        phone.start();
        round();
        scan("scan_button_cat1", "40");
        scan("scan_button_cat1", "40");
        // The infector's own id scanned as its contact is rejected.
        assertEquals(string(R.string.OOPS_INFECTORS_ID), phone.text());
        scan("scan_button_cat1", "21");
        // 21 was named as a contact in round(), so not_yet_contacted.php answers DUP.
        assertEquals(string(R.string.DUPLICATE_ERROR), phone.text());
        assertButtons("shown on scan", "hidden off scan_grey", "shown off send_grey");
        scan("scan_button_cat1", "41");
        assertEquals("[40]->[41] - " + string(R.string.THANKS_NEXT_SCAN) + " 2/2", phone.text());
        int requests = server.answered.size();
        scan("scan_button_cat1", "41");
        assertEquals(string(R.string.OOPS_SCANNED_ALREADY), phone.text());
        // A repeat within the same infector is caught without asking the server. The count is
        // exact because GameServer records each request before replying.
        assertEquals(requests, server.answered.size());
        scan("scan_button_cat1", "42");
        assertEquals("[40]->[42] " + string(R.string.THANKS_DONE_MESSAGE), phone.text());
        // The second contact fills the quota, so scanning and typing are disabled and only send
        // stays on.
        assertButtons("shown off scan_grey", "hidden off scan_grey", "shown on send");
        assertEquals("shown off type_grey", phone.state("typeid_button_cat1"));
    }

    @Test
    public void sendRecordsTheInfection() {
        server.gameType = "G";
        phone.start();
        round();
        // The add_infection query carries the contact count, the ids joined by commas in scan
        // order, and the category of the button used.
        assertEquals("2", server.infections.get("12").get("n_contacts"));
        assertEquals("20,21", server.infections.get("12").get("contacts"));
        assertEquals("1", server.infections.get("12").get("cat"));
        assertEquals(string(R.string.THANKS_NEXT_VICTIM), phone.text());
        assertButtons("shown on scan", "shown on scan", "shown off send_grey");
    }

    @Test
    public void vaccineDrawFixesTheCategory() {
        server.gameType = "V";
        // vaccProp 1 makes the draw come out vaccinated, which leaves only category 1 open;
        // rotation and a cancelled scan keep that choice.
        server.vaccProp = 1;
        phone.start();
        phone.act("tap vacc_button");
        assertEquals("shown off vacc_yes", phone.state("vacc_button"));
        assertButtons("shown on scan", "shown off scan_grey", "shown off send_grey");
        phone.act("rotate");
        scan("scan_button_cat1", null);
        assertButtons("shown on scan", "shown off scan_grey", "shown off send_grey");

        // vaccProp 0 gives not vaccinated, which opens only category 2.
        server.vaccProp = 0;
        phone.act("tap reset_button");
        phone.act("tap vacc_button");
        assertEquals("shown off vacc_no", phone.state("vacc_button"));
        assertButtons("shown off scan_grey", "shown on scan", "shown off send_grey");
    }

    @Test
    public void resetDropsTheRound() {
        phone.start();
        scan("scan_button_cat1", "12");
        phone.act("tap reset_button");
        assertEquals(string(R.string.SCAN_NEXT_INFECTION), phone.text());
        assertEquals(MainActivity.modeInfector, phone.activity.mode);
        // The two requests carrying ALLVAC are one at launch and one on reset.
        assertEquals(2, server.answered.stream().filter(r -> r.contains("ALLVAC")).count());
    }

    @Test
    public void serverAddressIsKept() {
        phone.start();
        String url = server.url();
        phone.activity.serverUrl = "http://127.0.0.1:1/";
        phone.act("menu server_url_menu");
        // The typed address lacks its trailing slash. After a restart without saved state, the app
        // reads the kept address back with the slash restored, so it equals url().
        phone.act("type " + url.substring(0, url.length() - 1));
        phone.act("ok");
        phone.act("restart");
        assertEquals(url, phone.activity.serverUrl);
        assertEquals(2, server.answered.stream().filter(r -> r.contains("ALLVAC")).count());
    }

    @Test
    public void updateCheckOffersANewerVersion() {
        phone.start();
        // 15 is above the app's code of 14, and Phone builds its checker with askFirst true. So a
        // dialog asks first, and ok starts the APK download.
        server.newestVersion = 15;
        phone.act("menu update_check_menu");
        assertTrue(phone.screen().contains(string(R.string.UPDATE_AVAILABLE)));
        phone.act("ok");
        // The pattern keeps only what follows "started: " on its line, which is the action and URI
        // of the last intent.
        assertEquals("android.intent.action.VIEW http://" + server.host() + "/resources/EpiScanner.apk",
                phone.screen().replaceAll("(?s).*started: (.*)\n", "$1").trim());

        server.newestVersion = 14;
        phone.act("menu update_check_menu");
        // 14 is not above 14, so the dialog names the current versionName.
        assertTrue(phone.screen().contains(string(R.string.NO_UPDATE) + " 1.14."));

        // The checker reads versionPath at check time. This path gets a 404, so the fetch throws
        // and the result is -1.
        phone.activity.updateChecker.versionPath = "/missing.txt";
        phone.act("menu update_check_menu");
        assertTrue(phone.screen().contains(string(R.string.UPDATE_CHECK_FAILED)));
    }

    @Test
    public void aboutShowsTheVersion() {
        phone.start();
        phone.act("menu about_menu");
        assertTrue(phone.screen().contains("dialog: Barcode Epidemic | Software version: 1.14\n"));
    }

    @Test
    public void roundSurvivesRotation() {
        server.gameType = "D";
        phone.start();
        scan("scan_button_cat2", "12");
        scan("scan_button_cat2", "20");
        // Phone installs a fresh executor on every launch, so this is the first activity's pool,
        // and rotation must shut it down.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) phone.activity.executor;
        phone.act("rotate");
        assertTrue(pool.isShutdown());
        // The round, with its infector and first contact, comes back from the saved state.
        assertEquals("[12]->[20] - " + string(R.string.THANKS_NEXT_SCAN) + " 2/2", phone.text());
        scan("scan_button_cat2", "21");
        phone.act("rotate");
        assertButtons("shown off scan_grey", "shown off scan_grey", "shown on send");
        phone.act("tap send_button");
        assertEquals("20,21", server.infections.get("12").get("contacts"));
        // The category is 2 because this round used the category 2 buttons.
        assertEquals("2", server.infections.get("12").get("cat"));
    }
}
