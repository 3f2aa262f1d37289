/*
 * Stand-in for the old Facebook SDK session class (a sign-in service, not served by any registry).
 * It holds the access token and its expiry as the SDK's session did. authorize shows a plain
 * sign-in dialog where a typed name stands for the account, and request answers the Graph calls
 * the app makes ("me", "<user>/feed", "apprequests") from the session; nothing leaves the device.
 */
package com.facebook.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    /** Told how the sign-in dialog closed. */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onCancel();
    }

    /** Lifetime of a session in seconds, as the service's expires_in. */
    private static final long EXPIRES_IN = 60L * 24 * 60 * 60;
    /** The stand-in service's state: account names by id, revoked tokens, posts made. */
    private static final Map<String, String> names = new HashMap<String, String>();
    private static final Set<String> revoked = new HashSet<String>();
    private static int posts;

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** Shows the sign-in dialog; a name signs in to the account of that name. */
    public void authorize(Context context, String[] permissions, final DialogListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Facebook (stand-in) " + appId);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(context);
        name.setId(android.R.id.edit);
        name.setHint("Name");
        Button login = new Button(context);
        login.setId(android.R.id.button1);
        login.setText("Log in");
        Button cancel = new Button(context);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        box.addView(name);
        box.addView(login);
        box.addView(cancel);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String n = name.getText().toString().trim();
                if (n.isEmpty()) {
                    return;
                }
                String id = String.valueOf(100000000000L + (n.hashCode() & 0x7fffffffL));
                synchronized (names) {
                    names.put(id, n);
                }
                accessToken = id + "." + UUID.randomUUID();
                accessExpires = System.currentTimeMillis() + EXPIRES_IN * 1000;
                dialog.dismiss();
                Bundle values = new Bundle();
                values.putString("access_token", accessToken);
                values.putString("expires_in", String.valueOf(EXPIRES_IN));
                listener.onComplete(values);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel();
            }
        });
        dialog.setContentView(box);
        dialog.show();
    }

    public String request(String graphPath) {
        return request(graphPath, new Bundle(), "GET");
    }

    /** Answers a Graph call for the session's user as JSON text; a failure is {"error":{...}}. */
    public String request(String graphPath, Bundle params, String httpMethod) {
        try {
            int dot = accessToken == null ? -1 : accessToken.indexOf('.');
            String user = dot > 0 ? accessToken.substring(0, dot) : null;
            synchronized (names) {
                if (user == null || !isSessionValid() || revoked.contains(accessToken)) {
                    return error("OAuthException", "Invalid or expired access token");
                }
                if (graphPath.equals("me")) {
                    return new JSONObject().put("id", user).put("name", names.get(user)).toString();
                }
                if (!"POST".equals(httpMethod)) {
                    return error("GraphMethodException", "Unsupported get request");
                }
                if (graphPath.equals("me/feed") || graphPath.equals(user + "/feed")) {
                    if (params.getString("message", "").isEmpty() && params.getString("link", "").isEmpty()) {
                        return error("OAuthException", "An empty post");
                    }
                    return new JSONObject().put("id", user + "_" + (++posts)).toString();
                }
                if (graphPath.endsWith("/feed")) {
                    return error("OAuthException", "No permission to post on " + graphPath);
                }
                if (graphPath.equals("apprequests")) {
                    String to = params.getString("to", "");
                    if (to.isEmpty() || to.equals(user)) {
                        return error("OAuthException", "No recipient");
                    }
                    return new JSONObject().put("request", String.valueOf(++posts))
                            .put("to", new JSONArray().put(to)).toString();
                }
                return error("GraphMethodException", "Unknown path " + graphPath);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the session: its token is refused from now on. */
    public void logout(Context context) {
        if (accessToken != null) {
            synchronized (names) {
                revoked.add(accessToken);
            }
        }
        accessToken = null;
        accessExpires = 0;
    }

    private static String error(String type, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
    }
}
