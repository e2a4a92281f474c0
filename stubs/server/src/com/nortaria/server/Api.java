/*
 * STAND-IN for the airport dispatch server, written for this project (stubs/server).
 * It is not the real server: it only answers the app's requests from its own data file.
 *
 * Api: the dispatch port (default 8008). `/?sessionid=..&cmd=XX&..` (GET query or POST form,
 * octet-stream or multipart uploads), `/JwFxProcess` (JSON POST), `/download?file=` (update package).
 * Reply shapes follow the app's readers: mostly {"head":{"errorcode","errormsg"},"body":{..}},
 * flat {"errorcode",..} where the app reads top-level keys (78 for dept 8, C4, C5, 60 swipe).
 */
package com.nortaria.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Routes each request to a handler that reads or changes the shared Store and builds a JSON reply,
 * either in the head/body shape or in the flat shape with top-level errorcode.
 */
final class Api {
    /**
     * Holds the flights, tasks, releases, charges, faults, sessions and pictures that every
     * handler reads and changes; handle locks on this object.
     */
    private final Store st;
    /**
     * Used by login for the push port and the Longcn/Jpush flags, and by the charge signature to
     * queue a push message.
     */
    private final StubServer srv;

    Api(Store st, StubServer srv) {
        this.st = st;
        this.srv = srv;
    }

    // ---------------------------------------------------------------- reply helpers

    static JSONObject ok(JSONObject body) throws JSONException {
        // Success reply: head carries errorcode 0 and an empty errormsg, and a null body becomes
        // an empty object, so readers always find a body key.
        JSONObject head = new JSONObject();
        head.put("errorcode", 0);
        head.put("errormsg", "");
        JSONObject o = new JSONObject();
        o.put("head", head);
        o.put("body", body == null ? new JSONObject() : body);
        return o;
    }

    /** An error in both shapes, so head/body readers and flat readers both see it. */
    static JSONObject err(int code, String msg) throws JSONException {
        // Starts from a success reply and overwrites the head's code and message, then copies both
        // to the top level (the message also as errordesc); e.g. err(21, m) gives head.errorcode
        // 21 and errorcode 21.
        JSONObject o = ok(null);
        o.getJSONObject("head").put("errorcode", code);
        o.getJSONObject("head").put("errormsg", msg);
        o.put("errorcode", code);
        o.put("errormsg", msg);
        o.put("errordesc", msg);
        return o;
    }

    /**
     * Success reply with only top-level keys, used where the app's reader looks at top-level
     * errorcode (release list, C4, C5, the JwFxProcess path).
     */
    static JSONObject flat() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("errorcode", 0);
        o.put("errormsg", "");
        return o;
    }

    /**
     * Wraps one key and value as a reply body, e.g. body("type", 7) gives {"type":7}.
     */
    private static JSONObject body(String key, Object value) throws JSONException {
        JSONObject b = new JSONObject();
        b.put(key, value);
        return b;
    }

    // ---------------------------------------------------------------- entry

    Http.Reply handle(Http.Req r) throws JSONException {
        // All dispatch runs while holding the store's monitor, so two requests handled here cannot
        // interleave read-then-write steps such as taking the highest TaskID and adding one.
        synchronized (st) {
            if (r.path.equals("/JwFxProcess")) return Http.Reply.json(jwfx(r));
            if (r.path.equals("/download")) return download(r.s("file"));
            if (r.path.equals("/") && r.p.containsKey("cmd")) {
                // The command is upper-cased, so "b3" and "B3" are the same; B3 answers with raw
                // image bytes rather than JSON, so it is split off before cmd().
                String cmd = r.s("cmd").toUpperCase();
                if (cmd.equals("B3")) return picture(r.s("picpath"));
                return Http.Reply.json(cmd(cmd, r));
            }
            // Any other path, or the root path without a cmd parameter, gives a 404 carrying the
            // error JSON.
            return new Http.Reply(404, "application/json; charset=utf-8",
                    err(404, "no such path").toString().getBytes(Http.UTF8));
        }
    }

    /**
     * One test per command code; an unrecognised code gives errorcode 99 naming the code.
     */
    private JSONObject cmd(String cmd, Http.Req r) throws JSONException {
        if (cmd.equals("72")) return verifyStatus(r);
        if (cmd.equals("73")) return verifySubmit(r);
        if (cmd.equals("76")) return login(r);
        // Session check: succeeds only while the sessionid is still mapped to an operator,
        // otherwise error 21.
        if (cmd.equals("77")) return st.sessions.containsKey(r.s("sessionid")) ? ok(null) : err(21, "会话已失效");
        if (cmd.equals("75")) {
            // Logging out drops the session mapping; the entry in sessionDept is left as it is.
            st.sessions.remove(r.s("sessionid"));
            return ok(null);
        }
        if (cmd.equals("74")) return changePassword(r);
        if (cmd.equals("GV")) return versionInfo();
        if (cmd.equals("9A")) return orgs();
        if (cmd.equals("9B")) return sites(r);
        if (cmd.equals("9C")) return flightsBySite(r);
        if (cmd.equals("A3")) return flightSearch(r);
        if (cmd.equals("96")) return chart(r);
        // Code 78 serves two lists: the presence of startpos selects the paged dispatch-task list
        // for depts 1-3, otherwise the flat release list is returned.
        if (cmd.equals("78")) return r.p.containsKey("startpos") ? dispTasks(r) : releaseList(r);
        if (cmd.equals("07")) return cmdResult(r);
        if (cmd.equals("60")) return cardSwipe(r);
        if (cmd.equals("61")) return cardTasks(r);
        if (cmd.equals("62")) return cardTaskSign(r);
        if (cmd.equals("57")) return locateCheckin(r);
        if (cmd.equals("B1")) return chargeInfo(r);
        if (cmd.equals("B2")) return chargeSign(r);
        if (cmd.equals("B4")) return chargeOptions(r);
        if (cmd.equals("BF")) return chargeRecord(r);
        if (cmd.equals("BC")) return workSheetSign(r);
        if (cmd.equals("BD")) return workSheetSignGet(r);
        if (cmd.equals("C4")) {
            JSONObject o = flat();
            o.put("signAirways", st.signAirways);
            return o;
        }
        if (cmd.equals("C5")) return releaseAdd(r);
        if (cmd.equals("7A")) return faults(r);
        if (cmd.equals("0B")) return faultDetail(r);
        if (cmd.equals("81")) return supportHistory(r);
        if (cmd.equals("82")) return supportAdd(r);
        if (cmd.equals("50")) return siteStatus(r);
        if (cmd.equals("51") || cmd.equals("52")) return reboot(cmd, r);
        return err(99, "unknown cmd " + cmd);
    }

    // ---------------------------------------------------------------- device, login, version

    private JSONObject verifyStatus(Http.Req r) throws JSONException {
        // Device state: 0 when the AppID has never submitted, else the stored value, 1 when
        // awaiting approval and 2 when approved (login accepts only 2).
        Integer s = st.devices.get(r.s("AppID"));
        return ok(body("result", s == null ? 0 : s));
    }

    private JSONObject verifySubmit(Http.Req r) throws JSONException {
        String app = r.s("AppID");
        if (app.isEmpty()) return err(1, "AppID missing");
        Integer s = st.devices.get(app);
        // A device already in state 1 or 2 cannot resubmit (error 23); any other stored state may
        // submit again and is overwritten.
        if (s != null && (s == 1 || s == 2)) return err(23, "设备已提交验证");
        JSONObject form = new JSONObject();
        // Copies the nine form fields as strings, so absent fields are stored as whatever r.s
        // gives for them.
        for (String k : new String[]{"AppID", "PhoneNum", "AirPort", "Dept", "latitude", "longitude",
                "country", "province", "city"}) {
            form.put(k, r.s(k));
        }
        form.put("SubmitTime", Store.now());
        st.deviceForms.put(app, form);
        // With autoApprove the device goes straight to state 2 and can log in at once; otherwise
        // it waits in state 1 and the note tells how to approve it.
        st.devices.put(app, st.autoApprove ? 2 : 1);
        st.note("device " + app + " submitted verification (" + r.s("PhoneNum") + ")"
                + (st.autoApprove ? ", approved" : "; type: approve " + app));
        return ok(null);
    }

    /** The MD5 that login expects: the one set by cmd 74, else that of the seed's password. */
    private static String passwordMd5(JSONObject op) {
        // The stored PasswordMd5 wins when present; otherwise the plain Password from the seed is
        // hashed on each call, and callers compare case-insensitively.
        return op.optString("PasswordMd5", Store.md5(op.optString("Password")));
    }

    /** cmd 74: the session's operator changes the password; old and new arrive as MD5. */
    private JSONObject changePassword(Http.Req r) throws JSONException {
        // Checks in order: the session must exist (21), its operator must match operatorno (1),
        // and the old MD5 must match (2).
        String no = st.sessions.get(r.s("sessionid"));
        if (no == null) return err(21, "会话已失效");
        if (!no.equals(r.s("operatorno"))) return err(1, "工号不符");
        JSONObject op = st.operator(no);
        if (!passwordMd5(op).equalsIgnoreCase(r.s("oldpassword"))) return err(2, "原密码错误");
        // The new value arrives already hashed and is stored lower-cased without rehashing, so
        // later logins compare it directly with passwordMd5.
        op.put("PasswordMd5", r.s("newpassword").toLowerCase());
        st.note("password changed for " + no);
        return ok(null);
    }

    private JSONObject login(Http.Req r) throws JSONException {
        // Checks in order: device approved (20), operator exists (1), password MD5 matches (2),
        // and logtype equals the operator's Dept (3); the first failure is returned.
        Integer dev = st.devices.get(r.s("appid"));
        if (dev == null || dev != 2) return err(20, "设备未验证");
        JSONObject op = st.operator(r.s("operatorno"));
        if (op == null) return err(1, "工号不存在");
        if (!passwordMd5(op).equalsIgnoreCase(r.s("password"))) return err(2, "密码错误");
        int dept = r.i("logtype", 0);
        if (dept != op.optInt("Dept")) return err(3, "部门不符");
        // The session id is the one sent by the client, not generated here; it is bound to the
        // operator number and the dept, and dispTasks later filters by that dept.
        st.sessions.put(r.s("sessionid"), op.optString("OperatorNo"));
        st.sessionDept.put(r.s("sessionid"), dept);
        JSONObject b = new JSONObject();
        b.put("airport", st.airport);
        // The push port and the two flags come from the server object, so the app learns where and
        // how to receive pushes from the login reply.
        b.put("l_port", srv.getPushPort());
        b.put("UseLongcn", srv.useLongcn ? 1 : 0);
        b.put("UseJpush", srv.useJpush ? 1 : 0);
        b.put("operatorname", op.optString("OperatorName"));
        b.put("onduty", op.optInt("onduty", 0));
        b.put("deptid", op.optInt("Dept"));
        st.note("login " + op.optString("OperatorNo") + " dept " + dept);
        return ok(b);
    }

    String verFile() {
        // Package file name built from the configured version name, e.g. vername 3.2.190 gives
        // gseclient-cgo-3.2.190.apk; versionInfo and download both depend on this name.
        return "gseclient-cgo-" + st.version.optString("vername", "3.2.190") + ".apk";
    }

    private JSONObject versionInfo() throws JSONException {
        JSONObject b = new JSONObject();
        b.put("vername", st.version.optString("vername", "3.2.190"));
        b.put("verfile", verFile());
        // vercode defaults to 1 and verdesc to empty when the version data lacks them.
        b.put("vercode", st.version.optInt("vercode", 1));
        b.put("verdesc", st.version.optString("verdesc", ""));
        return ok(b);
    }

    private Http.Reply download(String name) throws JSONException {
        // The name is resolved inside st.dir; an empty name, one containing a slash or backslash,
        // one starting with a dot, or one that is not a regular file gets a JSON 404.
        File f = new File(st.dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !f.isFile()) {
            return new Http.Reply(404, "application/json; charset=utf-8",
                    err(404, "no such file").toString().getBytes(Http.UTF8));
        }
        try {
            // The whole file is read into memory and sent with the Android package content type; a
            // read failure becomes a 500 carrying the exception text.
            return new Http.Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return new Http.Reply(500, "text/plain", e.toString().getBytes(Http.UTF8));
        }
    }

    private Http.Reply picture(String name) {
        // Pictures live in the in-memory map filled by the B2 and BC signature uploads; an unknown
        // name gives a 404 with an empty body.
        byte[] b = st.pictures.get(name);
        if (b == null) return new Http.Reply(404, "image/png", new byte[0]);
        return new Http.Reply(200, "image/png", b);
    }

    // ---------------------------------------------------------------- orgs, stands, flights, chart

    private JSONObject orgs() throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : st.orgs) {
            JSONObject x = new JSONObject();
            // Each organisation is copied with its four fields as strings, whatever their stored
            // type.
            for (String k : new String[]{"OrganID", "OrganName", "OrganDesc", "UpOrganID"}) x.put(k, o.optString(k));
            a.put(x);
        }
        return ok(body("orginfo", a));
    }

    private JSONObject sites(Http.Req r) throws JSONException {
        String org = r.s("OrganID");
        JSONArray a = new JSONArray();
        for (JSONObject s : st.sites) {
            // An empty OrganID lists every stand; otherwise only stands of that organisation are
            // returned.
            if (!org.isEmpty() && !org.equals(s.optString("OrganID"))) continue;
            JSONObject x = new JSONObject();
            for (String k : new String[]{"FSiteID", "FlightSite", "FSiteName", "OrganID", "Latitude", "Longitude"}) {
                x.put(k, s.optString(k));
            }
            a.put(x);
        }
        return ok(body("fltsiteinfo", a));
    }

    /**
     * An empty date selects all flights; the result is sorted by CmbID ascending, which the
     * CmbID-based paging in flightsBySite and the "first" in flightAt depend on.
     */
    private List<JSONObject> flightsOn(String date) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject f : st.flights) {
            if (date.isEmpty() || date.equals(Store.flightDate(f))) l.add(f);
        }
        Collections.sort(l, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optInt("CmbID") - b.optInt("CmbID");
            }
        });
        return l;
    }

    private JSONObject flightsBySite(Http.Req r) throws JSONException {
        // flightsite holds stand names joined by '*', e.g. "A1*A2" gives {A1, A2}; startpos is a
        // lower bound on CmbID, not an index, and requestnum (default 20) caps the count.
        Set<String> want = new HashSet<String>(Arrays.asList(r.s("flightsite").split("\\*")));
        int start = r.i("startpos", 0);
        int num = r.i("requestnum", 20);
        JSONArray a = new JSONArray();
        for (JSONObject f : flightsOn(r.s("date"))) {
            // The cap is tested before the filters, so it counts only flights actually added.
            if (a.length() >= num) break;
            if (f.optInt("CmbID") < start || !want.contains(f.optString("FlightSite"))) continue;
            a.put(st.flightRecord(f));
        }
        return ok(body("flightinfolist", a));
    }

    private JSONObject flightSearch(Http.Req r) throws JSONException {
        // QueryType "0" searches CraftNo, any other value searches the arrival or departure flight
        // number; matching is case-insensitive substring, e.g. "cz3" hits "CZ3101", and an empty
        // query returns nothing.
        String q = r.s("QueryContext").trim().toUpperCase();
        boolean byCraft = r.s("QueryType").equals("0");
        JSONArray a = new JSONArray();
        for (JSONObject f : flightsOn("")) {
            boolean hit = byCraft ? f.optString("CraftNo").toUpperCase().contains(q)
                    : f.optString("InFlightNo").toUpperCase().contains(q)
                    || f.optString("OutFlightNo").toUpperCase().contains(q);
            if (!q.isEmpty() && hit) a.put(st.flightRecord(f));
        }
        return ok(body("flightinfolist", a));
    }

    private JSONObject chart(Http.Req r) throws JSONException {
        // Charts are looked up by charttype, falling back to the "default" entry, and to an empty
        // array when neither exists.
        JSONArray a = st.charts.optJSONArray(r.s("charttype"));
        if (a == null) a = st.charts.optJSONArray("default");
        return ok(body("chartinfo", a == null ? new JSONArray() : a));
    }

    // ---------------------------------------------------------------- dispatch tasks (depts 1-3)

    private JSONObject dispTasks(Http.Req r) throws JSONException {
        // Tasks are taken in TaskID order from startpos (a TaskID lower bound); requestnum
        // (default 10) counts tasks, not flights, and the session's dept filters only when the
        // session has one.
        int start = r.i("startpos", 0);
        int num = r.i("requestnum", 10);
        Integer dept = st.sessionDept.get(r.s("sessionid"));
        String date = r.s("date");
        List<JSONObject> picked = new ArrayList<JSONObject>();
        List<JSONObject> sorted = new ArrayList<JSONObject>(st.tasks);
        Collections.sort(sorted, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optInt("TaskID") - b.optInt("TaskID");
            }
        });
        for (JSONObject t : sorted) {
            if (picked.size() >= num) break;
            if (t.optInt("TaskID") < start) continue;
            if (dept != null && t.optInt("Dept") != dept) continue;
            JSONObject f = st.flight(t.optInt("CmbID"));
            // Tasks whose flight is missing, or on a date other than the requested one, are
            // skipped and do not count toward requestnum.
            if (f == null || (!date.isEmpty() && !date.equals(Store.flightDate(f)))) continue;
            picked.add(t);
        }
        JSONArray list = new JSONArray();
        // Groups the picked tasks by CmbID in order of first appearance; e.g. tasks 5 (cmb 9), 6
        // (cmb 3), 7 (cmb 9) give two records, cmb 9 holding tasks 5 and 7, then cmb 3 holding
        // task 6.
        List<Integer> order = new ArrayList<Integer>();
        for (JSONObject t : picked) if (!order.contains(t.optInt("CmbID"))) order.add(t.optInt("CmbID"));
        for (int cmb : order) {
            JSONArray elems = new JSONArray();
            for (JSONObject t : picked) if (t.optInt("CmbID") == cmb) elems.put(taskElem(t));
            JSONObject rec = taskRecord(cmb);
            rec.put("TaskInfo", elems);
            list.put(rec);
        }
        return ok(body("TaskInfoList", list));
    }

    /**
     * Flight record plus Signed (set to 1 by the charge signature) and the bridge position fields
     * only when the flight has them; callers here pass only CmbIDs whose flight was found.
     */
    JSONObject taskRecord(int cmb) throws JSONException {
        JSONObject f = st.flight(cmb);
        JSONObject rec = st.flightRecord(f);
        rec.put("Signed", f.optInt("Signed", 0));
        for (String k : new String[]{"BridgeHeight", "PortAngle", "WheelAngle"}) {
            if (f.has(k)) rec.put(k, f.optString(k));
        }
        return rec;
    }

    /**
     * Builds one task entry with the operator's name looked up by number; CmdIndex, ExcuteResult
     * and WorkCard default to 0 when the task lacks them.
     */
    JSONObject taskElem(JSONObject t) throws JSONException {
        JSONObject e = new JSONObject();
        e.put("TaskID", t.optInt("TaskID"));
        e.put("TaskTypeID", t.optInt("TaskTypeID"));
        for (String k : new String[]{"TaskName", "BridgeID", "BridgeName", "OperatorNo", "SendTime"}) {
            e.put(k, t.optString(k));
        }
        e.put("OperatorName", st.operatorName(t.optString("OperatorNo")));
        e.put("CmdIndex", t.optInt("CmdIndex", 0));
        e.put("ExcuteResult", t.optInt("ExcuteResult", 0));
        e.put("WorkCard", t.optInt("WorkCard", 0));
        return e;
    }

    /**
     * The presence of FlightID selects the release path, keyed by CmbID; otherwise the task is
     * found by TaskID.
     */
    private JSONObject cmdResult(Http.Req r) throws JSONException {
        int cmb = r.i("CmbID", 0);
        int res = r.i("ExcuteResult", 0);
        if (r.p.containsKey("FlightID")) {   // release (dept 8) command
            JSONObject rel = Store.findInt(st.releases, "CmbID", cmb);
            if (rel == null) return err(4, "无此放行任务");
            rel.put("ExcuteResult", res);
            // On the release path CmdIndex falls back to 0 when absent, whereas the task path
            // below keeps the task's current CmdIndex.
            rel.put("CmdIndex", r.i("CmdIndex", 0));
            st.note("release " + cmb + " command " + r.s("CmdType") + " result " + res);
            JSONObject o = ok(null);
            // A top-level errorcode is added because release readers read flat keys.
            o.put("errorcode", 0);
            return o;
        }
        JSONObject t = Store.findInt(st.tasks, "TaskID", r.i("TaskID", 0));
        if (t == null) return err(4, "无此任务");
        t.put("ExcuteResult", res);
        t.put("CmdIndex", r.i("CmdIndex", t.optInt("CmdIndex")));
        st.note("task " + t.optInt("TaskID") + " command result " + res);
        return ok(null);
    }

    // ---------------------------------------------------------------- cards and check-ins

    /** Cmd 60: a task swipe (cmbid/taskid given), a release swipe, or a duty swipe. */
    private JSONObject cardSwipe(Http.Req r) throws JSONException {
        // Checks in order: operator exists (1), card registered to a stand (5); then exactly one
        // of three branches decides the swipe type.
        JSONObject op = st.operator(r.s("operatorno"));
        if (op == null) return err(1, "工号不存在");
        String cardid = r.s("cardid");
        int type;
        int cmbOut = 0;
        int taskid = r.i("taskid", 0);
        JSONObject site = st.siteByCard(cardid);
        if (site == null) return err(5, "卡片未登记");
        // Task swipe: the task's flight must stand where the card is registered (error 7); it
        // marks the task's card as done and reports type 1 with that flight's CmbID.
        if (r.p.containsKey("taskid") && taskid > 0) {
            JSONObject t = Store.findInt(st.tasks, "TaskID", taskid);
            if (t == null) return err(4, "无此任务");
            JSONObject f = st.flight(t.optInt("CmbID"));
            if (f == null || !f.optString("FlightSite").equals(site.optString("FlightSite")))
                return err(7, "不是本任务机位的卡片");
            t.put("WorkCard", 1);
            type = 1;
            cmbOut = t.optInt("CmbID");
        } else if (!r.p.containsKey("taskid") && releaseAt(site.optString("FlightSite")) != null) {
            JSONObject rel = releaseAt(site.optString("FlightSite"));
            rel.put("OptStatus", 1);
            type = 3;
            cmbOut = rel.optInt("CmbID");
        } else {
            // Duty toggle: an operator with onduty 1 goes off duty and gets type 6, any other
            // value goes on duty and gets type 5; cmbid stays 0.
            int duty = op.optInt("onduty", 0) == 1 ? 0 : 1;
            op.put("onduty", duty);
            type = duty == 1 ? 5 : 6;
        }
        st.note("card " + cardid + " swiped by " + op.optString("OperatorNo") + " type " + type);
        // type is sent both in the body and at the top level, with cmbid at the top level, so
        // head/body and flat readers both see it.
        JSONObject o = ok(body("type", type));
        o.put("errorcode", 0);
        o.put("type", type);
        o.put("cmbid", cmbOut);
        return o;
    }

    /** The release card at a stand whose flight has not left yet (first by time). */
    private JSONObject releaseAt(String flightSite) {
        // Scans releases in stored order and returns the first whose flight is at the stand, whose
        // Complete is 0 and whose departure state is not the departed value.
        for (JSONObject rel : st.releases) {
            JSONObject f = st.flight(rel.optInt("CmbID"));
            if (f != null && f.optString("FlightSite").equals(flightSite) && rel.optInt("Complete", 0) == 0
                    && !f.optString("OutFlightState").equals("起飞")) return rel;
        }
        return null;
    }

    /** The stand's current flight: the first of today that has not left. */
    private JSONObject flightAt(String flightSite) {
        // Only today's flights are searched, in CmbID order, so "first" means the lowest CmbID at
        // the stand that has not departed.
        for (JSONObject f : flightsOn(Store.today())) {
            if (f.optString("FlightSite").equals(flightSite) && !f.optString("OutFlightState").equals("起飞")) return f;
        }
        return null;
    }

    /**
     * Resolves operator, card and the stand's current flight in turn (errors 1, 5, 6), then lists
     * that flight's tasks for the operator's dept.
     */
    private JSONObject cardTasks(Http.Req r) throws JSONException {
        JSONObject op = st.operator(r.s("OperatorNo"));
        if (op == null) return err(1, "工号不存在");
        JSONObject site = st.siteByCard(r.s("CardID"));
        if (site == null) return err(5, "卡片未登记");
        JSONObject f = flightAt(site.optString("FlightSite"));
        if (f == null) return err(6, "机位当前无航班");
        int dept = op.optInt("Dept");
        JSONObject info = st.flightRecord(f);
        JSONArray ts = new JSONArray();
        for (JSONObject t : st.tasks) {
            if (t.optInt("CmbID") == f.optInt("CmbID") && t.optInt("Dept") == dept) ts.put(taskElem(t));
        }
        if (ts.length() == 0) {   // nothing assigned yet: offer the dept's task types with TaskID 0 and no operator
            for (JSONObject tt : st.taskTypes) {
                if (tt.optInt("Dept") != dept) continue;
                JSONObject e = new JSONObject();
                e.put("TaskID", 0);
                e.put("TaskTypeID", tt.optInt("TaskTypeID"));
                e.put("TaskName", tt.optString("TaskName"));
                e.put("OperatorNo", "");
                e.put("OperatorName", "");
                e.put("BridgeName", info.optString("BridgeName"));
                ts.put(e);
            }
        }
        info.put("TaskInfo", ts);
        return ok(body("NfcCardTaskInfo", info));
    }

    /**
     * With TaskID > 0 an existing task is signed; otherwise a new task is created for CmbID and
     * signed, so repeated calls with TaskID 0 create new tasks each time.
     */
    private JSONObject cardTaskSign(Http.Req r) throws JSONException {
        JSONObject op = st.operator(r.s("OperatorNo"));
        if (op == null) return err(1, "工号不存在");
        int taskid = r.i("TaskID", 0);
        JSONObject t;
        if (taskid > 0) {
            t = Store.findInt(st.tasks, "TaskID", taskid);
            if (t == null) return err(4, "无此任务");
        } else {
            int cmb = r.i("CmbID", 0);
            JSONObject f = st.flight(cmb);
            if (f == null) return err(4, "无此航班");
            JSONObject tt = Store.findInt(st.taskTypes, "TaskTypeID", r.i("TaskTypeID", 0));
            int max = 0;
            // The new TaskID is one above the largest existing, e.g. tasks 1, 4, 7 give 8; with no
            // tasks it is 1.
            for (JSONObject x : st.tasks) max = Math.max(max, x.optInt("TaskID"));
            t = new JSONObject();
            t.put("TaskID", max + 1);
            t.put("CmbID", cmb);
            // Dept comes from DeptID when sent, else from the operator; an unknown TaskTypeID
            // still creates the task with the fallback name.
            t.put("Dept", r.i("DeptID", op.optInt("Dept")));
            t.put("TaskTypeID", r.i("TaskTypeID", 0));
            t.put("TaskName", tt == null ? "任务" : tt.optString("TaskName"));
            JSONObject rec = st.flightRecord(f);
            t.put("BridgeID", "");
            t.put("BridgeName", rec.optString("BridgeName"));
            t.put("OperatorNo", op.optString("OperatorNo"));
            t.put("CmdIndex", 0);
            t.put("ExcuteResult", 4);
            t.put("SendTime", Store.now());
            st.tasks.add(t);
        }
        t.put("WorkCard", 1);
        st.note("card task sign: task " + t.optInt("TaskID") + " by " + op.optString("OperatorNo"));
        return ok(null);
    }

    /**
     * taskid > 0 marks that task's card as done; otherwise the release for cmbid is marked as
     * started; the reply type is 7 in both cases.
     */
    private JSONObject locateCheckin(Http.Req r) throws JSONException {
        JSONObject op = st.operator(r.s("operatorno"));
        if (op == null) return err(1, "工号不存在");
        int taskid = r.i("taskid", 0);
        if (taskid > 0) {
            JSONObject t = Store.findInt(st.tasks, "TaskID", taskid);
            if (t == null) return err(4, "无此任务");
            t.put("WorkCard", 1);
        } else {
            JSONObject rel = Store.findInt(st.releases, "CmbID", r.i("cmbid", 0));
            if (rel == null) return err(4, "无此放行任务");
            rel.put("OptStatus", 1);
        }
        st.note("location check-in by " + op.optString("OperatorNo") + " cmbid " + r.s("cmbid") + " task " + taskid);
        return ok(body("type", 7));
    }

    // ---------------------------------------------------------------- release cards (dept 8)

    JSONObject releaseCard(JSONObject rel) throws JSONException {
        // Builds a release card from the flight record; precondition: the release's flight exists,
        // which both callers here ensure.
        JSONObject f = st.flight(rel.optInt("CmbID"));
        JSONObject c = st.flightRecord(f);
        c.put("TaskType", rel.optString("TaskType"));
        c.put("DailyTask", rel.optString("DailyTask"));
        c.put("Airways", rel.optString("Airways"));
        String no = rel.optString("FlightNo");
        // FlightNo prefers the release's own number, then the departure number, then the arrival
        // number.
        if (no.isEmpty()) no = f.optString("OutFlightNo").isEmpty() ? f.optString("InFlightNo") : f.optString("OutFlightNo");
        c.put("FlightNo", no);
        c.put("Complete", rel.optInt("Complete", 0));
        // HandlePhone carries the flight's stand name.
        c.put("HandlePhone", f.optString("FlightSite"));
        // The release keeps one status, so the same OptStatus, CmdIndex and ExcuteResult are
        // copied to both legs, e.g. InOptStatus and OutOptStatus are always equal.
        for (String leg : new String[]{"In", "Out"}) {
            c.put(leg + "OptStatus", rel.optInt("OptStatus", 0));
            c.put(leg + "CmdIndex", rel.optInt("CmdIndex", 0));
            c.put(leg + "ExcuteResult", rel.optInt("ExcuteResult", 0));
        }
        return c;
    }

    private JSONObject releaseList(Http.Req r) throws JSONException {
        String date = r.s("date");
        JSONArray a = new JSONArray();
        // Releases whose flight is missing are skipped; an empty date keeps all others.
        for (JSONObject rel : st.releases) {
            JSONObject f = st.flight(rel.optInt("CmbID"));
            if (f != null && (date.isEmpty() || date.equals(Store.flightDate(f)))) a.put(releaseCard(rel));
        }
        JSONObject o = flat();
        o.put("dispatchlist", a);
        return o;
    }

    private JSONObject releaseAdd(Http.Req r) throws JSONException {
        String no = r.s("flightNo").trim();
        String plane = r.s("planeNo").trim();
        // The task code maps 1 to HQ, 2 to HH and 4 to DT; anything else is error 7.
        String task = r.s("task").equals("1") ? "HQ" : r.s("task").equals("2") ? "HH" : r.s("task").equals("4") ? "DT" : "";
        if (task.isEmpty()) return err(7, "任务类型错误");
        JSONObject f = null;
        // A flight matches on arrival or departure number and on craft number, case-insensitively,
        // and on date when one is given; the loop does not stop, so the last match wins.
        for (JSONObject x : st.flights) {
            if ((x.optString("InFlightNo").equalsIgnoreCase(no) || x.optString("OutFlightNo").equalsIgnoreCase(no))
                    && x.optString("CraftNo").equalsIgnoreCase(plane)
                    && (r.s("date").isEmpty() || r.s("date").equals(Store.flightDate(x)))) f = x;
        }
        if (f == null) return err(8, "未找到该航班");
        String path = "jwfx/" + task;
        JSONObject rel = null;
        // An existing release for the same flight and task path is reused, so adding the same
        // release twice returns the stored card rather than a duplicate.
        for (JSONObject x : st.releases) {
            if (x.optInt("CmbID") == f.optInt("CmbID") && x.optString("TaskType").equals(path)) rel = x;
        }
        if (rel == null) {
            rel = new JSONObject();
            rel.put("CmbID", f.optInt("CmbID"));
            rel.put("TaskType", path);
            rel.put("DailyTask", path);
            // Airways is the first two characters of the flight number upper-cased, e.g. "cz3101"
            // gives "CZ"; a shorter number gives empty.
            rel.put("Airways", no.length() >= 2 ? no.substring(0, 2).toUpperCase() : "");
            rel.put("FlightNo", no.toUpperCase());
            rel.put("Complete", 0);
            rel.put("ExcuteResult", 4);
            st.releases.add(rel);
            st.note("release card added (补录) for " + no + " " + path);
        }
        JSONObject o = flat();
        o.put("dispatchlist", new JSONArray().put(releaseCard(rel)));
        return o;
    }

    private JSONObject jwfx(Http.Req r) throws JSONException {
        JSONObject in;
        // A body that does not parse gets a flat reply with errorcode 1.
        try {
            in = new JSONObject(new String(r.body, Http.UTF8));
        } catch (JSONException e) {
            JSONObject o = flat();
            o.put("errorcode", 1);
            o.put("errormsg", "bad json");
            return o;
        }
        int cmb = 0;
        try {
            // cmbid is read as a string and parsed; a non-numeric value leaves it at 0.
            cmb = Integer.parseInt(in.optString("cmbid", "0").trim());
        } catch (NumberFormatException ignored) {
        }
        String t = in.optString("tasktype");
        // Same task code mapping as releaseAdd, but an unknown code gives an empty path here
        // instead of an error.
        String path = t.equals("1") ? "jwfx/HQ" : t.equals("2") ? "jwfx/HH" : t.equals("4") ? "jwfx/DT" : "";
        JSONArray notices = st.card(cmb, path).getJSONArray("notices");
        String pos = in.optString("position");
        boolean dup = false;
        // A notice counts as a repeat when its position equals one already recorded for this card
        // and path.
        for (int i = 0; i < notices.length(); i++) {
            if (notices.getJSONObject(i).optString("position").equals(pos)) dup = true;
        }
        if (!dup) {   // the app resends until it sees errorcode 0, so repeats are ignored
            JSONObject n = new JSONObject();
            n.put("position", pos);
            n.put("operatorno", in.optString("operatorno"));
            n.put("time", Store.now());
            notices.put(n);
            st.note("work-card progress cmbid " + cmb + " " + path + " position " + pos);
        }
        return flat();
    }

    // ---------------------------------------------------------------- charges and signatures

    private JSONObject charge(int cmb) throws JSONException {
        JSONObject c = Store.findInt(st.charges, "CmbID", cmb);
        if (c == null) {
            c = new JSONObject();
            c.put("CmbID", cmb);
            c.put("ChgID", 1000 + cmb);
            st.charges.add(c);
        }
        return c;
    }

    /**
     * Flight fields go out as strings, the six counters default to 0 and the four list fields
     * default to empty arrays, so the app always gets every key.
     */
    private JSONObject chargeInfo(Http.Req r) throws JSONException {
        int cmb = r.i("cmbid", 0);
        JSONObject f = st.flight(cmb);
        if (f == null) return err(4, "无此航班");
        JSONObject c = charge(cmb);
        JSONObject b = new JSONObject();
        b.put("ChgID", c.optInt("ChgID", 1000 + cmb));
        b.put("CmbID", cmb);
        for (String k : new String[]{"CraftType", "CraftNo", "FlightSite", "InFlightNo", "OutFlightNo",
                "ArriveTime", "LeaveTime", "AirLine"}) {
            b.put(k, f.optString(k));
        }
        b.put("Airways", f.optString("Airways"));
        b.put("ChgBdgPic", c.optString("ChgBdgPic"));
        for (String k : new String[]{"MtcServ", "Rls", "GCUseCount", "QYUseCount", "DivRN", "WideBodyCft"}) {
            b.put(k, c.optInt(k, 0));
        }
        for (String k : new String[]{"Bdg", "Dev", "FSite", "MobileDev"}) {
            b.put(k, c.optJSONArray(k) == null ? new JSONArray() : c.optJSONArray(k));
        }
        return ok(b);
    }

    private JSONObject chargeOptions(Http.Req r) throws JSONException {
        int cmb = r.i("cmbid", 0);
        if (st.flight(cmb) == null) return err(4, "无此航班");
        JSONObject c = charge(cmb);
        // Only counters present in the request are overwritten; the others keep their stored
        // values.
        for (String k : new String[]{"MtcServ", "Rls", "GCUseCount", "QYUseCount", "DivRN", "WideBodyCft"}) {
            if (r.p.containsKey(k)) c.put(k, r.i(k, 0));
        }
        st.note("charge options saved for cmbid " + cmb + " by " + r.s("operatorno"));
        return ok(null);
    }

    private JSONObject chargeRecord(Http.Req r) throws JSONException {
        int cmb = r.i("CmbID", 0);
        if (st.flight(cmb) == null) return err(4, "无此航班");
        JSONObject c = charge(cmb);
        // Keeps one stand-usage entry per SvrType: an existing entry for the SvrType is updated,
        // otherwise a new one gets the next ID (largest plus one, or 1 when empty).
        JSONArray fs = c.optJSONArray("FSite");
        if (fs == null) {
            fs = new JSONArray();
            c.put("FSite", fs);
        }
        int svr = r.i("SvrType", 0);
        JSONObject rec = null;
        int max = 0;
        for (int i = 0; i < fs.length(); i++) {
            JSONObject x = fs.getJSONObject(i);
            max = Math.max(max, x.optInt("ID"));
            if (x.optInt("SvrType") == svr) rec = x;
        }
        if (rec == null) {
            rec = new JSONObject();
            rec.put("ID", max + 1);
            rec.put("SvrType", svr);
            fs.put(rec);
        }
        // Every field is rewritten from the request, so a field left out of the request replaces
        // the stored value with the default.
        rec.put("ChgType", r.i("ChgType", 0));
        rec.put("UseCount", r.i("UseCount", 0));
        rec.put("UseStartTime", Store.normTime(r.s("UseStartTime")));
        rec.put("UseEndTime", Store.normTime(r.s("UseEndTime")));
        rec.put("UseStartData", r.s("UseStartData"));
        rec.put("UseEndData", r.s("UseEndData"));
        rec.put("Remark", r.s("Remark"));
        rec.put("OperatorNo", r.s("OperatorNo"));
        st.note("charge record cmbid " + cmb + " SvrType " + svr);
        return ok(null);
    }

    private JSONObject chargeSign(Http.Req r) throws JSONException {
        int cmb = r.i("cmbid", 0);
        JSONObject f = st.flight(cmb);
        if (f == null) return err(4, "无此航班");
        // An empty upload is refused with error 9; picname defaults to CmbID plus ".png", e.g.
        // 42.png, and an upload under an existing name replaces that picture.
        if (r.file == null || r.file.length == 0) return err(9, "签名文件为空");
        String name = r.s("picname").isEmpty() ? cmb + ".png" : r.s("picname");
        st.pictures.put(name, r.file);
        charge(cmb).put("ChgBdgPic", name);
        // Marks the flight as signed, which taskRecord reports, and queues a push with msg 196
        // telling clients the flight is now signed.
        f.put("Signed", 1);
        st.note("charge signature " + name + " (" + r.file.length + " bytes) for cmbid " + cmb);
        JSONObject push = new JSONObject();
        push.put("head", new JSONObject().put("msg", 196).put("errorcode", 0).put("errormsg", ""));
        push.put("body", new JSONObject().put("CmbID", cmb).put("Signed", 1));
        srv.pushLater(push.toString());
        return ok(null);
    }

    private JSONObject workSheetSign(Http.Req r) throws JSONException {
        int cmb = r.i("CmbID", 0);
        if (st.flight(cmb) == null) return err(4, "无此航班");
        if (r.file == null || r.file.length == 0) return err(9, "签名文件为空");
        String name = r.s("SigPicName").isEmpty() ? cmb + "_" + r.s("SigType") + ".png" : r.s("SigPicName");
        st.pictures.put(name, r.file);
        // Signatures are keyed by CmbID and SigType joined with '|', e.g. CmbID 42 and SigType 2
        // give "42|2", with default picture name 42_2.png.
        st.workSigns.put(cmb + "|" + r.i("SigType", 0), name);
        st.note("work-sheet signature " + name + " for cmbid " + cmb);
        return ok(null);
    }

    private JSONObject workSheetSignGet(Http.Req r) throws JSONException {
        // Looks up the same "CmbID|SigType" key; with no signature stored, the single entry
        // carries an empty picture name.
        String name = st.workSigns.get(r.i("CmbID", 0) + "|" + r.i("SigType", 0));
        JSONObject pic = new JSONObject().put("SigChgPic", name == null ? "" : name);
        return ok(body("SigDevPic", new JSONArray().put(pic)));
    }

    // ---------------------------------------------------------------- maintenance (dept 400)

    private JSONObject faults(Http.Req r) throws JSONException {
        // Faults are paged in ID order from startpos (an ID lower bound), at most requestnum
        // (default 10), and a date keeps only faults whose FaultTime starts with it.
        int start = r.i("startpos", 0);
        int num = r.i("requestnum", 10);
        String date = r.s("date");
        List<JSONObject> l = new ArrayList<JSONObject>(st.faults);
        Collections.sort(l, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optInt("ID") - b.optInt("ID");
            }
        });
        JSONArray a = new JSONArray();
        for (JSONObject x : l) {
            if (a.length() >= num) break;
            if (x.optInt("ID") < start) continue;
            if (!date.isEmpty() && !x.optString("FaultTime").startsWith(date)) continue;
            JSONObject o = new JSONObject();
            o.put("ID", x.optInt("ID"));
            for (String k : new String[]{"EventID", "BridgeName", "DeviceName", "Description", "FaultTime", "RelieveTime"}) {
                o.put(k, x.optString(k));
            }
            o.put("Relieve", x.optInt("Relieve", 0));
            a.put(o);
        }
        return ok(body("faultlist", a));
    }

    private JSONObject faultDetail(Http.Req r) throws JSONException {
        // Looks the fault up by its EventID string and returns only its cause, tool and solution.
        JSONObject x = Store.find(st.faults, "EventID", r.s("EventID"));
        if (x == null) return err(10, "无此故障");
        JSONObject b = new JSONObject();
        for (String k : new String[]{"FailureCause", "SupportTool", "FailureSolution"}) b.put(k, x.optString(k));
        return ok(b);
    }

    private JSONObject supportHistory(Http.Req r) throws JSONException {
        // maxid is an inclusive lower bound on id; at most num entries (default 5) for the event
        // are returned in ascending id.
        String ev = r.s("eventid");
        int from = r.i("maxid", 0);
        int num = r.i("num", 5);
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject s : st.supports) if (s.optString("EventID").equals(ev) && s.optInt("id") >= from) l.add(s);
        Collections.sort(l, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optInt("id") - b.optInt("id");
            }
        });
        JSONArray a = new JSONArray();
        for (JSONObject s : l) {
            if (a.length() >= num) break;
            JSONObject o = new JSONObject();
            o.put("id", s.optInt("id"));
            for (String k : new String[]{"EventID", "AirPort", "OperatorNo", "OperatorName", "OperatorPhone",
                    "BridgeName", "SupportTime", "FailureCause", "FailureSolution", "SupportTool"}) {
                o.put(k, s.optString(k));
            }
            a.put(o);
        }
        return ok(body("supportinfolist", a));
    }

    private JSONObject supportAdd(Http.Req r) throws JSONException {
        JSONObject x = Store.find(st.faults, "EventID", r.s("EventID"));
        if (x == null) return err(10, "无此故障");
        // An unknown operator still gets a record, with empty name and phone.
        JSONObject op = st.operator(r.s("OperatorNo"));
        int max = 0;
        // The new id is one above the largest existing id, or 1 when there are none.
        for (JSONObject s : st.supports) max = Math.max(max, s.optInt("id"));
        JSONObject s = new JSONObject();
        s.put("id", max + 1);
        s.put("EventID", x.optString("EventID"));
        s.put("AirPort", st.airport);
        s.put("OperatorNo", r.s("OperatorNo"));
        s.put("OperatorName", op == null ? "" : op.optString("OperatorName"));
        s.put("OperatorPhone", op == null ? "" : op.optString("Phone"));
        s.put("BridgeName", r.s("BridgeName").isEmpty() ? x.optString("BridgeName") : r.s("BridgeName"));
        s.put("SupportTime", Store.now());
        // The three answers are stored both on the new support record and on the fault itself, so
        // faultDetail then shows the latest solution.
        for (String k : new String[]{"FailureCause", "SupportTool", "FailureSolution"}) {
            s.put(k, r.s(k));
            x.put(k, r.s(k));
        }
        st.supports.add(s);
        // Adding a solution marks the fault as relieved, which removes it from the counts in
        // openFaults.
        x.put("Relieve", 1);
        x.put("RelieveTime", Store.now());
        st.note("fault " + x.optString("EventID") + " solution added by " + r.s("OperatorNo"));
        return ok(null);
    }

    /**
     * Counts unrelieved faults on a bridge by name; a null device counts all of the bridge's
     * devices, otherwise only the named device.
     */
    private int openFaults(String bridge, String device) {
        int n = 0;
        for (JSONObject x : st.faults) {
            if (x.optInt("Relieve", 0) == 0 && x.optString("BridgeName").equals(bridge)
                    && (device == null || x.optString("DeviceName").equals(device))) n++;
        }
        return n;
    }

    private JSONObject siteStatus(Http.Req r) throws JSONException {
        // startpos is the last FSiteID already seen, compared as a string; with it empty, every
        // non-empty FSiteID sorts after it and is listed.
        String start = r.s("startpos");
        int num = r.i("requestnum", 10);
        List<JSONObject> l = new ArrayList<JSONObject>(st.sites);
        Collections.sort(l, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("FSiteID").compareTo(b.optString("FSiteID"));
            }
        });
        JSONArray a = new JSONArray();
        for (JSONObject s : l) {
            if (a.length() >= num) break;
            if (s.optString("FSiteID").compareTo(start) <= 0) continue;   // startpos = last FSiteID seen
            JSONObject o = new JSONObject();
            o.put("FSiteID", s.optString("FSiteID"));
            o.put("FSiteName", s.optString("FSiteName"));
            o.put("FSiteType", s.optInt("FSiteType", 1));
            JSONArray bdgs = new JSONArray();
            JSONArray src = s.optJSONArray("bridges");
            for (int i = 0; src != null && i < src.length(); i++) {
                JSONObject b = src.getJSONObject(i);
                String bn = b.optString("BridgeName");
                JSONObject bo = new JSONObject();
                bo.put("BridgeID", b.optString("BridgeID"));
                bo.put("BridgeName", bn);
                // Bridges and devices default to Online 1 and Used 0, and their FaultNum is
                // counted live from the open faults.
                bo.put("Online", b.optInt("Online", 1));
                bo.put("FaultNum", openFaults(bn, null));
                bo.put("Used", b.optInt("Used", 0));
                JSONArray devs = new JSONArray();
                JSONArray ds = b.optJSONArray("devices");
                for (int j = 0; ds != null && j < ds.length(); j++) {
                    JSONObject d = ds.getJSONObject(j);
                    JSONObject dob = new JSONObject();
                    dob.put("BridgeID", b.optString("BridgeID"));
                    dob.put("DeviceID", d.optString("DeviceID"));
                    dob.put("DeviceName", d.optString("DeviceName"));
                    dob.put("Online", d.optInt("Online", 1));
                    dob.put("FaultNum", openFaults(bn, d.optString("DeviceName")));
                    dob.put("Used", d.optInt("Used", 0));
                    dob.put("DeviceType", d.optString("DeviceType"));
                    devs.put(dob);
                }
                bo.put("DevInfo", devs);
                bdgs.put(bo);
            }
            o.put("BdgInfo", bdgs);
            a.put(o);
        }
        return ok(body("FSiteInfo", a));
    }

    private JSONObject reboot(String cmd, Http.Req r) throws JSONException {
        // Searches every stand for the first bridge with this BridgeID; code 51 records a process
        // reboot and 52 a device reboot, both setting the bridge online; no match is error 11.
        String id = r.s("BridgeID");
        for (JSONObject s : st.sites) {
            JSONArray src = s.optJSONArray("bridges");
            for (int i = 0; src != null && i < src.length(); i++) {
                JSONObject b = src.getJSONObject(i);
                if (b.optString("BridgeID").equals(id)) {
                    b.put("Online", 1);
                    b.put("LastReboot", (cmd.equals("51") ? "process " : "device ") + Store.now());
                    st.note((cmd.equals("51") ? "reboot process" : "reboot device") + " on bridge " + id);
                    return ok(null);
                }
            }
        }
        return err(11, "无此登机桥");
    }
}
