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
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.UserInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The requests the jobs rest on, through ServerRequestTask and DataParser against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTaskTest {
    @BeforeClass
    public static void startServer() {
        StandInServer.url();
    }

    static BillingResult request(Consumer<ServerRequestTask> call) throws InterruptedException {
        final List<BillingResult> results = new ArrayList<BillingResult>();
        ServerRequestTask task = new ServerRequestTask((requester, result) -> results.add(result));
        call.accept(task);
        for (int i = 0; i < 2400 && results.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no answer", results.isEmpty());
        return results.get(0);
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

        BillingResult one = request(task -> task.fetchIssue("103"));
        assertTrue(one.isSuccess());
        assertEquals("Autumn Special", ReaderApplication.database.getIssueById("103").getName());
        assertNotNull(ReaderApplication.database.getIssueRawData("103"));
        assertFalse(ReaderApplication.database.getStories("103").isEmpty());
    }

    @Test
    public void bannersAndEntitlementsAreStored() throws Exception {
        assertTrue(request(ServerRequestTask::fetchBanners).isSuccess());
        assertEquals(2, ReaderApplication.database.getBanners().size());
        assertTrue(request(ServerRequestTask::fetchEntitlements).isSuccess());
    }

    @Test
    public void loginGivesTokenAndUserInfoAndWrongPasswordFails() throws Exception {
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
