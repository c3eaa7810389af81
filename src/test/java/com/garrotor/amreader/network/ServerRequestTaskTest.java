/*
 * Exercises ServerRequestTask against StandInServer and, through the data it stores, against
 * ReaderApplication.database. request wraps one call: it builds a task whose callback appends each
 * BillingResult to a list, runs the call, and awaitAnswers polls until exactly the expected number
 * of answers has arrived. Tests chain requests where one needs another's effect, such as logging
 * in and storing the token with setLoginToken before asking for user info or a feed. One test
 * serves a gzip-encoded RSS feed from a local HttpServer to check the Authorization header and the
 * parsed articles.
 */
package com.garrotor.amreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.StandInServer;
import com.garrotor.amreader.model.ApiResult;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.UserInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

/** The requests the jobs rest on, through ServerRequestTask and DataParser against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTaskTest {
    @BeforeClass
    public static void startServer() {
        // Called once for the class, so the server is reached before any test sends a request.
        StandInServer.url();
    }

    static BillingResult request(Consumer<ServerRequestTask> call) throws InterruptedException {
        final List<BillingResult> results = new ArrayList<BillingResult>();
        // Each call gets a new task, so the list holds only this request's answers.
        ServerRequestTask task = new ServerRequestTask((requester, result) -> results.add(result));
        call.accept(task);
        // Any count other than exactly one answer fails the assertion inside awaitAnswers.
        awaitAnswers(results, 1);
        return results.get(0);
    }

    static void awaitAnswers(List<BillingResult> results, int count) throws InterruptedException {
        // At most 2400 rounds of 25 ms, about 60 seconds, and the loop stops as soon as the count
        // is reached.
        for (int i = 0; i < 2400 && results.size() < count; i++) {
            Thread.sleep(25);
            // Each round also runs the main looper's queued work, so an answer posted to the main
            // thread is delivered here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count must match exactly: an extra answer that arrived before the loop stopped fails
        // as surely as a missing one.
        assertEquals("answers", count, results.size());
    }

    @Test
    public void issueListAndIssueLandInTheDatabase() throws Exception {
        BillingResult list = request(ServerRequestTask::fetchIssues);
        assertTrue(list.isSuccess());
        List<String> names = new ArrayList<String>();
        for (Issue issue : ((IssueList) list.getData()).getIssues()) {
            names.add(issue.getName());
        }
        assertTrue(names.toString(), names.contains("Spring 2024") && names.contains("Autumn Special"));

        // The asserts below read what this fetch wrote into the database, not the data it
        // returned.
        BillingResult one = request(task -> task.fetchIssue("103"));
        assertTrue(one.isSuccess());
        assertEquals("Autumn Special", ReaderApplication.database.getIssueById("103").getName());
        assertNotNull(ReaderApplication.database.getIssueRawData("103"));
        assertFalse(ReaderApplication.database.getStories("103").isEmpty());
        // The ads of the last section are stored as those of the first are.
        assertEquals("ad-103-1", ReaderApplication.database.getAdvertisesByIssueId("103", true).get("10304_after").get(0).getId());
        assertEquals("ad-103-2", ReaderApplication.database.getAdvertisesByIssueId("103", true).get("10305_after").get(0).getId());
    }

    /** One task: a failed request leaves it free for the next, and a call while one runs leaves that one as it was. */
    @Test
    public void aTaskServesItsRequestsInTurnAfterAFailureToo() throws Exception {
        // A single task is reused across three calls, unlike request, which makes a new task each
        // time.
        final List<BillingResult> results = new ArrayList<BillingResult>();
        ServerRequestTask task = new ServerRequestTask((requester, result) -> results.add(result));
        task.fetchIssue("999"); // no such issue: 404
        awaitAnswers(results, 1);
        // The 404 still produces an answer, with status Failed, rather than no answer at all.
        assertEquals(ResultStatus.Failed, results.get(0).getStatus());

        task.fetchIssue("103");
        task.fetchAds("101"); // refused: the issue is still on its way
        awaitAnswers(results, 2);
        // The second answer has to be the issue; the refused fetchAds call adds nothing in its
        // place.
        assertEquals(ApiAction.ActionGetIssue, results.get(1).getAction());
        // For an issue answer, the message carries the issue id.
        assertEquals("103", results.get(1).getMessage());
        assertEquals("Autumn Special", ((Issue) results.get(1).getData()).getName());
    }

    /**
     * The three items give their image three ways: a media:content url, an escaped img tag with a
     * quoted src inside the description, and an escaped img tag with an unquoted src.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
            + "<title>Harbour news</title>"
            + "<item><guid>far 1</guid><media:content url=\"http://localhost/boat.png\" medium=\"image\"><media:title>The quay</media:title></media:content>"
            + "<title>Boat show</title><description>Boats on the quay.</description></item>"
            + "<item><guid>far 2</guid><title>Market day</title>"
            + "<description>&lt;p&gt;&lt;img src=\"http://localhost/market.png\"&gt; The market's stalls open at six.&lt;/p&gt;</description></item>"
            + "<item><guid>far 3</guid><title>Ferry</title>"
            + "<description>&lt;img src=http://localhost/ferry.png alt=ferry&gt; Ferries every hour.</description></item>"
            + "</channel></rss>";

    /** A signed-in user's news feed from another host (gzip-encoded): the token stays with the app's server; every item keeps its fields. */
    @Test
    public void feedFromAnotherHostGetsNoTokenAndKeepsEachItemsFields() throws Exception {
        ApiResult login = (ApiResult) request(task -> task.login("anna", "anna-pass1")).getData();
        // expiresIn arrives as a string and must parse as an int.
        ReaderApplication.getInstance().setLoginToken(login.getToken().getAccessToken(),
                Integer.parseInt(login.getToken().getExpiresIn()));
        assertTrue(request(ServerRequestTask::fetchIssues).isSuccess()); // the app's server still gets it

        // Synchronized because the handler runs on the HttpServer's own threads while the test
        // thread reads the list.
        final List<String> auth = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, which getAddress reads back to build the
        // request URL.
        HttpServer feed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        feed.createContext("/rss.xml", exchange -> {
            // String.valueOf turns a missing header into the text "null", so the list records its
            // absence.
            auth.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(body)) {
                zip.write(FEED.getBytes("UTF-8"));
            }
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml; charset=utf-8");
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // The length sent is that of the compressed body, which the gzip Content-Encoding
            // tells the client to expect.
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        feed.start();
        try {
            BillingResult news = request(task -> task.fetchLatestNewLists("http://localhost:" + feed.getAddress().getPort() + "/rss.xml"));
            // Exactly one request reached the feed, and it carried no Authorization header
            // although a token is set.
            assertEquals("[null]", auth.toString());
            @SuppressWarnings("unchecked")
            List<Article> articles = (List<Article>) news.getData();
            assertEquals(3, articles.size());
            assertEquals("Boat show", articles.get(0).getTitle());
            // Each item's image URL is taken from its own form, including the two escaped img
            // tags.
            assertEquals("http://localhost/boat.png", articles.get(0).getImageUrl());
            assertEquals("http://localhost/market.png", articles.get(1).getImageUrl());
            assertEquals("http://localhost/ferry.png", articles.get(2).getImageUrl());
        } finally {
            // stop(0) shuts the server down without waiting, and the finally block runs it even
            // when an assert fails.
            feed.stop(0);
        }
    }

    @Test
    public void bannersAndEntitlementsAreStored() throws Exception {
        assertTrue(request(ServerRequestTask::fetchBanners).isSuccess());
        // Two banners from StandInServer end up in the database.
        assertEquals(2, ReaderApplication.database.getBanners().size());
        assertTrue(request(ServerRequestTask::fetchEntitlements).isSuccess());
    }

    @Test
    public void loginGivesTokenAndUserInfoAndWrongPasswordFails() throws Exception {
        // A wrong password still yields an answer; the refusal is in the ApiResult's own success
        // flag.
        ApiResult refused = (ApiResult) request(task -> task.login("anna", "wrong")).getData();
        assertFalse(refused.isSuccess());

        ApiResult login = (ApiResult) request(task -> task.login("anna", "anna-pass1")).getData();
        assertTrue(login.isSuccess());
        ReaderApplication.getInstance().setLoginToken(login.getToken().getAccessToken(),
                Integer.parseInt(login.getToken().getExpiresIn()));
        BillingResult user = request(ServerRequestTask::requestUserInfo);
        assertEquals("anna", ((UserInfo) user.getData()).getUserName());
    }
}
