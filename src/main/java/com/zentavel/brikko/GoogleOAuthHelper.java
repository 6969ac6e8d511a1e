/*
 * Google sign-in through the browser: startSignIn opens Google's OAuth page asking for an OpenID
 * id_token, and Google sends the browser back into the app at REDIRECT_URI, which MainActivity
 * passes to BrikkoGameView.handleOAuthRedirect. handleRedirectUri checks the state kept in prefs
 * and signs in to the game server with the id_token; when the server can't be reached it keeps an
 * offline session built from the token's own claims.
 */
package com.zentavel.brikko;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public final class GoogleOAuthHelper {

    public static final String CLIENT_ID = "YOUR_GOOGLE_OAUTH_CLIENT_ID";
    public static final String REDIRECT_SCHEME = "com.zentavel.brikko";
    public static final String REDIRECT_PATH = "/oauth2redirect";
    public static final String REDIRECT_URI = REDIRECT_SCHEME + ":" + REDIRECT_PATH;
    private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String KEY_STATE = "google_oauth_state";
    private static final String KEY_NONCE = "google_oauth_nonce";

    private GoogleOAuthHelper() {}

    /** The auth dialog's "Sign in with Google" button; a tap runs onClick. */
    public static View buildGoogleButton(Context ctx, final Runnable onClick) {
        Button b = new Button(ctx);
        b.setText("Sign in with Google");
        b.setAllCaps(false);
        b.setTextColor(Color.rgb(31, 31, 31));
        b.setBackgroundColor(Color.WHITE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onClick.run(); }
        });
        return b;
    }

    /** Keeps a fresh state and nonce in prefs, then opens Google's authorization page in the browser. */
    public static void startSignIn(Context ctx, SharedPreferences prefs) {
        String state = UUID.randomUUID().toString();
        String nonce = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_STATE, state).putString(KEY_NONCE, nonce).apply();
        Uri uri = Uri.parse(AUTH_URL).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "id_token")
                .appendQueryParameter("scope", "openid email profile")
                .appendQueryParameter("state", state)
                .appendQueryParameter("nonce", nonce)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(ctx, "No browser available for Google Sign-In", Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isGoogleRedirect(Uri uri) {
        return uri != null && REDIRECT_SCHEME.equals(uri.getScheme()) && REDIRECT_PATH.equals(uri.getPath());
    }

    /**
     * Reads id_token and state from the redirect (the fragment, as Google sends it, or the query).
     * The kept state is used once. Online sign-in goes through the game server; if that fails and
     * the server does not even accept a connection, the session is kept offline instead.
     */
    public static void handleRedirectUri(Uri uri, SharedPreferences prefs, final AgsApiClient api, final AgsApiClient.ApiCallback cb) {
        final String idToken = param(uri, "id_token");
        String state = param(uri, "state");
        String expected = prefs.getString(KEY_STATE, "");
        if (idToken == null || idToken.isEmpty()) {
            String err = param(uri, "error");
            cb.onError(err != null ? err : "No Google id token received");
            return;
        }
        if (expected.isEmpty() || !expected.equals(state)) {
            cb.onError("Sign-in state does not match, please try again");
            return;
        }
        prefs.edit().remove(KEY_STATE).remove(KEY_NONCE).apply();
        api.loginWithGoogleIdToken(idToken, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) { cb.onSuccess(data); }
            @Override public void onError(final String message) {
                // The callback carries only a message, so a plain connect tells "server down"
                // apart from "server said no".
                new Thread(new Runnable() {
                    @Override public void run() {
                        final boolean reachable = serverReachable(api.getServerUrl());
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                                JSONObject claims = reachable ? null : claims(idToken);
                                if (claims == null || !claims.optString("email", "").contains("@")) {
                                    cb.onError(message);
                                    return;
                                }
                                cb.onSuccess(api.saveOfflineGoogleSession(claims.optString("email", ""),
                                        claims.optString("name", ""), claims.optString("sub", "")));
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private static String param(Uri uri, String name) {
        String fragment = uri.getEncodedFragment();
        if (fragment != null && !fragment.isEmpty()) {
            for (String pair : fragment.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && name.equals(Uri.decode(pair.substring(0, eq)))) return Uri.decode(pair.substring(eq + 1));
            }
        }
        return uri.getQueryParameter(name);
    }

    // The payload of an id token (header.payload.signature), base64url JSON; null if unreadable.
    private static JSONObject claims(String idToken) {
        try {
            byte[] json = Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean serverReachable(String serverUrl) {
        try (Socket s = new Socket()) {
            URL url = new URL(serverUrl);
            s.connect(new InetSocketAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort()), 3000);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
