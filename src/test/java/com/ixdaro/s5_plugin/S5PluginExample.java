/*
 * Reads a JSON script, builds a FlutterHost whose service can be bound, gives it the script's DNS
 * servers and consent answer, then sends each call in order and prints it. toJava turns the parsed
 * JSON into the maps, lists and plain values that the plugin's handler reads. With consent "given"
 * the host is left as built. "granted" and "refused" make the next start show the consent screen
 * and answer it.
 */
package com.ixdaro.s5_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: a Flutter app's part, played by FlutterHost, for S5Plugin. It sends the calls of a
 * JSON file, {"dns": [...], "consent": "granted" | "refused" | "given", "calls": [{"method": ...,
 * "arguments": {...}}, ...]}, and prints each call with its arguments and reply. Run with
 * {@code mvn test -Dtest=S5PluginExample [-Dcalls=FILE]}; the default file is
 * src/test/resources/example.json.
 */
@RunWith(RobolectricTestRunner.class)
public class S5PluginExample {

  @Test
  @SuppressWarnings("unchecked")
  public void run() throws Exception {
    // The system property calls picks the script. A relative path is resolved against the working
    // directory.
    String file = System.getProperty("calls", "src/test/resources/example.json");
    JSONObject script = new JSONObject(
        new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    FlutterHost host = new FlutterHost(true);
    if (script.has("dns")) {
      host.setDns((List<String>) toJava(script.getJSONArray("dns")));
    }
    // Any value other than "given" or "granted" counts as refused: "no", for example, leads to
    // askConsent(false).
    String consent = script.optString("consent", "given");
    if (!consent.equals("given")) {
      host.askConsent(consent.equals("granted"));
    }
    JSONArray calls = script.getJSONArray("calls");
    for (int i = 0; i < calls.length(); i++) {
      String method = calls.getJSONObject(i).getString("method");
      // opt gives null for a call without arguments, and toJava passes that null through, so the
      // handler then gets no argument map.
      Object arguments = calls.getJSONObject(i).opt("arguments");
      Object reply = host.call(method, (Map<String, Object>) toJava(arguments));
      System.out.println(method + " " + (arguments == null ? "" : arguments + " ") + "-> " + reply);
      // host.call has already run the started services, so after startProxy this is the
      // notification the service put in the foreground. It is printed with the title of its first
      // action.
      Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
      if (method.equals("startProxy") && notification != null) {
        System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
            + " [" + notification.actions[0].title + "]");
      }
    }
  }

  /**
   * Works recursively. A JSONObject becomes a LinkedHashMap in the order its keys iterate, a
   * JSONArray becomes an ArrayList, and strings, numbers and booleans are kept as they are. For
   * example, {"mtu":1400,"apps":["a"]} gives {mtu=1400, apps=[a]}.
   */
  private static Object toJava(Object json) throws JSONException {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toJava(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(toJava(((JSONArray) json).get(i)));
      }
      return list;
    }
    // JSONObject.NULL marks a JSON null. Mapping it to Java null lets {"fileName": null} reach the
    // plugin as a null argument.
    return json == JSONObject.NULL ? null : json;
  }
}
