/*
 * STAND-IN for the airport dispatch server, written for this project (stubs/server).
 * It is not the real server: it only answers the app's requests from its own data file.
 *
 * Store: the stand-in's data, loaded from <dataDir>/seed.json and changed by the app's writes.
 * Everything lives in memory; a restart goes back to the seed. Times written in the seed as
 * "HH:mm" (or "now-15" / "now+30", minutes from start) are stamped onto today's date at load.
 */
package com.nortaria.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    final File dir;
    final String airport;
    final JSONObject version;
    final boolean autoApprove;
    final JSONObject charts;
    final JSONArray signAirways;

    final List<JSONObject> operators, orgs, sites, flights, tasks, taskTypes, releases,
            faults, supports, charges;

    /** Device verification: AppID -> 0 none, 1 pending, 2 passed, 3 rejected. */
    final Map<String, Integer> devices = new HashMap<String, Integer>();
    final Map<String, JSONObject> deviceForms = new HashMap<String, JSONObject>();
    /** HTTP sessionid -> operator number, and the dept chosen at login. */
    final Map<String, String> sessions = new HashMap<String, String>();
    final Map<String, Integer> sessionDept = new HashMap<String, Integer>();
    /** Uploaded pictures (charge signatures, work-sheet signatures) by file name. */
    final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    /** Work-sheet step signatures: "cmbid|sigtype" -> picture name. */
    final Map<String, String> workSigns = new HashMap<String, String>();
    /** Work-card state per "cmbid|task path": radio, check, edit, images, signs, notices. */
    final Map<String, JSONObject> cards = new HashMap<String, JSONObject>();
    final List<String> log = new ArrayList<String>();

    Store(File dir) throws IOException, JSONException {
        this.dir = dir;
        String text = new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), Http.UTF8);
        JSONObject seed = new JSONObject(text);
        stamp(seed, new Date());
        airport = seed.optString("airport", "NTA");
        version = seed.optJSONObject("version") != null ? seed.optJSONObject("version") : new JSONObject();
        autoApprove = seed.optBoolean("autoApprove", false);
        charts = seed.optJSONObject("charts") != null ? seed.optJSONObject("charts") : new JSONObject();
        signAirways = seed.optJSONArray("signAirways") != null ? seed.optJSONArray("signAirways") : new JSONArray();
        operators = list(seed, "operators");
        orgs = list(seed, "orgs");
        sites = list(seed, "sites");
        flights = list(seed, "flights");
        tasks = list(seed, "tasks");
        taskTypes = list(seed, "taskTypes");
        releases = list(seed, "releases");
        faults = list(seed, "faults");
        supports = list(seed, "supports");
        charges = list(seed, "charges");
        JSONArray approved = seed.optJSONArray("approvedDevices");
        for (int i = 0; approved != null && i < approved.length(); i++) {
            devices.put(approved.getString(i), 2);
        }
    }

    private static List<JSONObject> list(JSONObject seed, String key) throws JSONException {
        List<JSONObject> l = new ArrayList<JSONObject>();
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    // ---------------------------------------------------------------- time helpers

    private static final Pattern HHMM = Pattern.compile("^(\\d{1,2}):(\\d{2})$");
    private static final Pattern REL = Pattern.compile("^now([+-]\\d+)$");

    /** Replaces every "HH:mm" / "now±N" string value in the tree by a full date-time. */
    private static void stamp(Object node, Date base) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            Iterator<String> it = o.keys();
            List<String> keys = new ArrayList<String>();
            while (it.hasNext()) keys.add(it.next());
            for (String k : keys) {
                Object v = o.get(k);
                if (v instanceof String) o.put(k, stampValue((String) v, base));
                else stamp(v, base);
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object v = a.get(i);
                if (v instanceof String) a.put(i, stampValue((String) v, base));
                else stamp(v, base);
            }
        }
    }

    private static String stampValue(String v, Date base) {
        Matcher m = HHMM.matcher(v);
        if (m.matches()) {
            return new SimpleDateFormat("yyyy-MM-dd").format(base)
                    + String.format(" %02d:%s:00", Integer.parseInt(m.group(1)), m.group(2));
        }
        m = REL.matcher(v);
        if (m.matches()) {
            long t = base.getTime() + Long.parseLong(m.group(1)) * 60000L;
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
        }
        return v;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Normalises a time the app sends (digits only, or with separators) to yyyy-MM-dd HH:mm:ss. */
    static String normTime(String s) {
        if (s == null) return "";
        String d = s.replaceAll("[^0-9]", "");
        if (d.length() == 14) {
            return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8) + " "
                    + d.substring(8, 10) + ":" + d.substring(10, 12) + ":" + d.substring(12, 14);
        }
        if (d.length() == 12) return normTime(d + "00");
        return s;
    }

    static String md5(String s) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(Http.UTF8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- look-ups

    static JSONObject find(List<JSONObject> l, String key, String value) {
        for (JSONObject o : l) {
            if (o.optString(key).equalsIgnoreCase(value)) return o;
        }
        return null;
    }

    static JSONObject findInt(List<JSONObject> l, String key, int value) {
        for (JSONObject o : l) {
            if (o.has(key) && o.optInt(key, Integer.MIN_VALUE) == value) return o;
        }
        return null;
    }

    JSONObject operator(String no) {
        return find(operators, "OperatorNo", no);
    }

    String operatorName(String no) {
        JSONObject op = operator(no);
        return op == null ? "" : op.optString("OperatorName");
    }

    JSONObject flight(int cmbid) {
        return findInt(flights, "CmbID", cmbid);
    }

    JSONObject site(String flightSite) {
        return find(sites, "FlightSite", flightSite);
    }

    JSONObject siteByCard(String cardid) {
        if (cardid == null || cardid.isEmpty()) return null;
        return find(sites, "CardID", cardid);
    }

    /** The flight date (yyyy-MM-dd) taken from its arrival, else its departure time. */
    static String flightDate(JSONObject f) {
        String t = f.optString("ArriveTime");
        if (t.length() < 10) t = f.optString("LeaveTime");
        return t.length() >= 10 ? t.substring(0, 10) : "";
    }

    /** The operator of a session, or null when the session is unknown. */
    JSONObject sessionOperator(String sid) {
        String no = sessions.get(sid == null ? "" : sid);
        return no == null ? null : operator(no);
    }

    /** The common flight record used by 9C, A3, 78 and 61. */
    JSONObject flightRecord(JSONObject f) throws JSONException {
        JSONObject r = new JSONObject();
        String[] keys = {"CraftType", "CraftNo", "InFlightID", "OutFlightID", "InFlightNo", "OutFlightNo",
                "FlightSite", "AirLine", "ArriveTime", "LeaveTime", "InFlightState", "OutFlightState"};
        r.put("CmbID", f.getInt("CmbID"));
        for (String k : keys) r.put(k, f.optString(k));
        JSONObject s = site(f.optString("FlightSite"));
        r.put("FlightSiteType", s == null ? 1 : s.optInt("FSiteType", 1));
        String bridge = f.optString("BridgeName");
        if (bridge.isEmpty() && s != null && s.optJSONArray("bridges") != null
                && s.optJSONArray("bridges").length() > 0) {
            bridge = s.optJSONArray("bridges").getJSONObject(0).optString("BridgeName");
        }
        r.put("BridgeName", bridge);
        return r;
    }

    JSONObject card(int cmbid, String task) {
        String key = cmbid + "|" + task;
        JSONObject c = cards.get(key);
        if (c == null) {
            c = new JSONObject();
            try {
                c.put("radio", new JSONObject());
                c.put("check", new JSONObject());
                c.put("edit", new JSONObject());
                c.put("images", new JSONObject());
                c.put("signs", new JSONObject());
                c.put("notices", new JSONArray());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            cards.put(key, c);
        }
        return c;
    }

    void note(String s) {
        log.add(now() + " " + s);
        System.out.println("[stub] " + s);
    }
}
