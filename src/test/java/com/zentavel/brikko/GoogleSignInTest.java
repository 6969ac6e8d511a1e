/*
 * Drives Google sign-in against AgsStandInServer. Settings opens the auth dialog, and its first
 * button starts a browser intent whose URL carries a state value also saved in the preferences.
 * The test then hands the redirect back to the running activity with newIntent. The cases are an
 * online sign-in that merges the cloud save, a local sign-in from the token's claims when the
 * server is down, and the toasts or silence for bad and foreign redirects.
 */
package com.zentavel.brikko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.LinearLayout;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.ags.AgsStandInServer;

/** Google sign-in: the auth dialog's button opens the browser; the test plays Google and hands back the redirect. */
public class GoogleSignInTest extends GameTestBase {
    /**
     * The name claim appears in the success toast after an @, and sub and email become the stored
     * user id and email.
     */
    static final String TOKEN = idToken("{\"sub\":\"g-1001\",\"email\":\"gina@brikko.test\",\"name\":\"Gina\"}");

    /**
     * The server is started before super launches the activity, so it is already answering when
     * the game first runs; stopServer stops it after each test.
     */
    @Override
    public void startGame() {
        AccountSyncTest.startServer();
        super.startGame();
    }

    @After
    public void stopServer() {
        AgsStandInServer.stop();
    }

    /** An unsigned JWT carrying the given claims, as the stand-in accepts it. */
    static String idToken(String claims) {
        // URL-safe, unpadded, unwrapped Base64 gives the compact form base64url(header) + "." +
        // base64url(claims) + ".", with an empty signature segment.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".";
    }

    AgsApiClient api() {
        return get(view, "api");
    }

    /** Settings → sign-in → "Sign in with Google"; returns the browser intent it started. */
    Intent tapGoogle() {
        // On a first launch the guide covers the home buttons, so it is skipped only when it is
        // the current screen.
        if (screen() == BrikkoGameView.SCR_ONBOARDING) tap("btnOnboardSkip");
        tap("btnHomeSettings");
        frames(1);
        tap("btnSetAuth");
        // The dialog's content is a LinearLayout whose first child is the Google button; clicking
        // it must close the dialog and start the browser activity returned below.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The browser coming back into the app with the redirect. */
    void redirect(String uri) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void googleButtonOpensBrowserAndRedirectSignsInOnlineMergingTheWallet() throws Exception {
        // Gina played on another device: her cloud save holds 640 AGS and a best of 321.
        JSONObject other = AccountSyncTest.ags("POST", "/auth/google", new JSONObject().put("idToken", TOKEN), null);
        AccountSyncTest.ags("PUT", "/games/brikko/progress", new JSONObject().put("saveData",
                new JSONObject().put("localCoins", 640).put("highScore", 321)), AccountSyncTest.token(other));

        Intent browser = tapGoogle();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals("accounts.google.com", page.getHost());
        assertEquals("id_token", page.getQueryParameter("response_type"));
        assertEquals(GoogleOAuthHelper.REDIRECT_URI, page.getQueryParameter("redirect_uri"));
        assertEquals(GoogleOAuthHelper.CLIENT_ID, page.getQueryParameter("client_id"));
        String state = page.getQueryParameter("state");
        // The state in the URL must equal the stored one and is echoed back in the redirect; the
        // last assert checks that a successful sign-in removes it.
        assertEquals(state, prefs().getString("google_oauth_state", ""));

        String back = "com.zentavel.brikko:/oauth2redirect#id_token=" + TOKEN + "&state=" + state;
        Intent fromBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(back)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable intent proves the manifest routes this redirect scheme to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(fromBrowser, 0).activityInfo.name);
        redirect(back);
        until(() -> "Signed in with Google as @Gina".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(api().isOnlineSession());
        assertEquals("gina@brikko.test", api().getEmail());
        // The wallet ends at the cloud's 640, not 120 + 640 = 760; the wait covers the progress
        // arriving after the toast.
        until(() -> prefs().getInt("wallet_coins", 0) == 640);
        assertEquals(640, (int) get(view, "walletAgs"));
        assertEquals(321, prefs().getInt("best_classic", 0));
        assertFalse(prefs().contains("google_oauth_state"));
    }

    @Test
    public void redirectWithServerDownSignsInOffline() {
        String state = tapGoogle().getData().getQueryParameter("state");
        // With the server stopped after the browser opens, sign-in still succeeds, but as a
        // non-online session holding the token's sub and email.
        AgsStandInServer.stop();
        redirect("com.zentavel.brikko:/oauth2redirect#id_token=" + TOKEN + "&state=" + state);
        until(() -> "Signed in with Google as @Gina".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(api().isLoggedIn());
        assertFalse(api().isOnlineSession());
        assertEquals("gina@brikko.test", prefs().getString("ags_email", ""));
        assertEquals("g-1001", prefs().getString("ags_user_id", ""));
    }

    @Test
    public void badRedirectsFailWithAToastAndOtherUrisAreIgnored() {
        String state = tapGoogle().getData().getQueryParameter("state");
        // A state different from the stored one is refused with the mismatch message.
        redirect("com.zentavel.brikko:/oauth2redirect#id_token=" + TOKEN + "&state=forged");
        until(() -> ShadowToast.getTextOfLatestToast().startsWith("Google Sign-In failed"));
        assertEquals("Google Sign-In failed: Sign-in state does not match, please try again", ShadowToast.getTextOfLatestToast());

        // The right state with no id_token in the fragment gives the second message.
        redirect("com.zentavel.brikko:/oauth2redirect#state=" + state);
        until(() -> ShadowToast.getTextOfLatestToast().endsWith("received"));
        assertEquals("Google Sign-In failed: No Google id token received", ShadowToast.getTextOfLatestToast());

        int toasts = ShadowToast.shownToastCount();
        // An https URI is not the app's redirect scheme, so it shows no toast and leaves the
        // client signed out with no access token stored.
        redirect("https://brikko.example/oauth2redirect#id_token=" + TOKEN + "&state=" + state);
        settle(200);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(api().isLoggedIn());
        assertFalse(prefs().contains("ags_access_token"));
    }
}
