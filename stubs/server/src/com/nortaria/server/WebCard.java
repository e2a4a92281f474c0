/*
 * STAND-IN for the airport dispatch server, written for this project (stubs/server).
 * It is not the real server: it only answers the app's requests from its own data file.
 *
 * WebCard: the work-card web server (port 8009 in the app). Serves `/<task path>/index` as a
 * plain page that calls the app's JavaScript bridge `window.jsObj` (goAppCamera, goSigned,
 * goNoticeMessage, goRadio, goCheck, goEdit) and defines `cameraResult(code, dataUrl)`, and
 * takes the app's uploads under `/upload/infor/...`. What is posted is shown again on reload.
 */
package com.nortaria.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WebCard {
    private final Store st;

    WebCard(Store st) {
        this.st = st;
    }

    /** Check items, edit fields and signature slots of each task kind (last path part). */
    private static String[][] items(String kind) {
        if (kind.equals("DT")) {
            return new String[][]{{"外观检查", "滑油检查", "轮胎检查"}, {"滑油量(qt)"}, {"检查人签字", "放行签字"}};
        }
        if (kind.equals("HH")) {
            return new String[][]{{"客舱检查", "外观检查", "技术记录本检查", "起落架检查"}, {"故障记录"},
                    {"检查人签字", "放行签字"}};
        }
        return new String[][]{{"外观检查", "轮胎检查", "油量确认", "舱门检查"}, {"燃油量(kg)"}, {"检查人签字", "放行签字"}};
    }

    Http.Reply handle(Http.Req r) throws JSONException {
        synchronized (st) {
            String path = r.path;
            if (path.startsWith("/upload/infor/")) {
                if (!st.sessions.containsKey(r.s("sessionid")))   // uploads need a logged-in session
                    return new Http.Reply(403, "application/json; charset=utf-8", code(403).toString().getBytes(Http.UTF8));
                return Http.Reply.json(upload(path.substring(14), r));
            }
            if (path.endsWith("/index")) return Http.Reply.html(page(path.substring(1, path.length() - 6), r));
            return new Http.Reply(404, "text/plain; charset=utf-8", "not found".getBytes(Http.UTF8));
        }
    }

    private static JSONObject code(int c) throws JSONException {
        return new JSONObject().put("code", c);
    }

    private int cmb(Http.Req r) {
        return r.i("flightNo", 0);   // the app sends the CmbID under this name on uploads
    }

    private JSONObject upload(String what, Http.Req r) throws JSONException {
        String task = r.s("maintenanceTask");
        JSONObject card = st.card(cmb(r), task);
        if (what.equals("uploadImage")) {
            if (r.file == null || r.file.length == 0) return code(1);
            String id = r.s("imageID");
            String name = "card_" + cmb(r) + "_" + task.replace('/', '_') + "_" + id + "." + r.s("imageType");
            st.pictures.put(name, r.file);
            JSONObject img = new JSONObject();
            img.put("file", name);
            img.put("type", r.s("imageType"));
            img.put("action", r.s("imageAction"));
            img.put("operatorNo", r.s("operatorNo"));
            img.put("time", Store.now());
            card.getJSONObject("images").put(id, img);
            st.note("work-card image " + name + " (" + r.file.length + " bytes)");
            return code(0);
        }
        if (what.equals("uploadSignEvent")) {
            JSONObject s = new JSONObject();
            s.put("operatorNo", r.s("operatorNo"));
            s.put("isNa", r.s("isNa"));
            s.put("time", Store.now());
            card.getJSONObject("signs").put(r.s("signID"), s);
            st.note("work-card sign " + r.s("signID") + " cmbid " + cmb(r) + " isNa " + r.s("isNa"));
            if (r.s("signID").equals("sign_2")) {   // the release signature completes the card
                for (JSONObject rel : st.releases) {
                    if (rel.optInt("CmbID") == cmb(r) && rel.optString("TaskType").equals(task)) rel.put("Complete", 1);
                }
            }
            return code(0);
        }
        String[] kinds = {"Radio", "Check", "Edit"};
        for (String k : kinds) {
            if (what.equals("upload" + k)) {
                String lk = k.toLowerCase();
                card.getJSONObject(lk).put(r.s(lk + "ID"), r.s(lk + "Value"));
                st.note("work-card " + lk + " " + r.s(lk + "ID") + "=" + r.s(lk + "Value") + " cmbid " + cmb(r));
                return code(0);
            }
        }
        return code(404);
    }

    /** Page image source: the stored picture as a data URL, so the page needs no extra request. */
    private String dataUrl(JSONObject img) {
        byte[] b = st.pictures.get(img.optString("file"));
        if (b == null) return "";
        String mime = img.optString("type").equals("png") ? "image/png" : "image/jpeg";
        return "data:" + mime + ";base64," + java.util.Base64.getEncoder().encodeToString(b);
    }

    private String page(String task, Http.Req r) throws JSONException {
        String flightNo = r.s("flightNo");
        String bridge = r.s("Bridge");
        JSONObject rel = null;
        for (JSONObject x : st.releases) {
            JSONObject f = st.flight(x.optInt("CmbID"));
            if (f == null || !x.optString("DailyTask", x.optString("TaskType")).contains(task)
                    && !x.optString("TaskType").equals(task)) continue;
            boolean no = flightNo.equalsIgnoreCase(x.optString("FlightNo"))
                    || flightNo.equalsIgnoreCase(f.optString("InFlightNo"))
                    || flightNo.equalsIgnoreCase(f.optString("OutFlightNo"));
            if (no && (bridge.isEmpty() || bridge.equals(f.optString("FlightSite")))) rel = x;
        }
        int cmb = rel == null ? 0 : rel.optInt("CmbID");
        JSONObject f = st.flight(cmb);
        JSONObject card = st.card(cmb, task);
        String kind = task.contains("/") ? task.substring(task.lastIndexOf('/') + 1) : task;
        String[][] it = items(kind);
        JSONObject radio = card.getJSONObject("radio"), check = card.getJSONObject("check");
        JSONObject edit = card.getJSONObject("edit"), images = card.getJSONObject("images");
        JSONObject signs = card.getJSONObject("signs");

        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html><!-- Work card page of the dispatch-server STAND-IN (stubs/server). -->")
                .append("<html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>")
                .append("<title>工作单</title><style>body{font-family:sans-serif;font-size:14px;margin:8px}")
                .append("table{border-collapse:collapse;width:100%}td{border:1px solid #999;padding:4px}")
                .append("img{max-width:160px;display:block}button{margin:2px}</style></head><body>");
        h.append("<h3>").append(Http.esc(kind)).append(" 工作单</h3>");
        h.append("<p>航班 ").append(Http.esc(flightNo)).append(" · 机位 ").append(Http.esc(bridge))
                .append(" · 工号 ").append(Http.esc(r.s("Operator")));
        if (f != null) h.append(" · 机号 ").append(Http.esc(f.optString("CraftNo")))
                .append(" · 机型 ").append(Http.esc(f.optString("CraftType")));
        h.append("</p>");
        if (rel == null) h.append("<p><b>未找到对应的放行任务</b></p>");
        else if (rel.optInt("Complete", 0) == 1) h.append("<p><b>已完成</b></p>");

        h.append("<p><button onclick=\"call('goNoticeMessage','start')\">开始工作</button>")
                .append("<button onclick=\"call('goNoticeMessage','end')\">完成工作</button> 进度: ");
        JSONArray notices = card.getJSONArray("notices");
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.getJSONObject(i);
            h.append("[").append(Http.esc(n.optString("position"))).append(" ")
                    .append(Http.esc(n.optString("time"))).append("] ");
        }
        h.append("</p><table>");
        for (int i = 0; i < it[0].length; i++) {
            String id = "radio_" + (i + 1);
            String v = radio.optString(id);
            h.append("<tr><td>").append(Http.esc(it[0][i])).append("</td><td>");
            h.append("<label><input type='radio' name='").append(id).append("' value='1'")
                    .append(v.equals("1") ? " checked" : "").append(" onclick=\"call('goRadio','").append(id)
                    .append("','1')\">正常</label> ");
            h.append("<label><input type='radio' name='").append(id).append("' value='0'")
                    .append(v.equals("0") ? " checked" : "").append(" onclick=\"call('goRadio','").append(id)
                    .append("','0')\">异常</label>");
            h.append("</td></tr>");
        }
        String cv = check.optString("check_1");
        h.append("<tr><td>已告知机组</td><td><input type='checkbox' id='check_1'").append(cv.equals("1") ? " checked" : "")
                .append(" onclick=\"call('goCheck','check_1',this.checked?'1':'0')\"></td></tr>");
        for (int i = 0; i < it[1].length; i++) {
            String id = "edit_" + (i + 1);
            h.append("<tr><td>").append(Http.esc(it[1][i])).append("</td><td><input id='").append(id)
                    .append("' value='").append(Http.esc(edit.optString(id)))
                    .append("' onchange=\"call('goEdit','").append(id).append("',this.value)\"></td></tr>");
        }
        JSONObject photo = images.optJSONObject("photo_1");
        h.append("<tr><td>外观照片 <button onclick=\"pending='photo_1';call('goAppCamera','外观照片','photo_1')\">拍照</button>")
                .append("</td><td><img id='img_photo_1' src='").append(photo == null ? "" : dataUrl(photo))
                .append("'").append(photo == null ? " style='display:none'" : "").append("></td></tr>");
        for (int i = 0; i < it[2].length; i++) {
            String id = "sign_" + (i + 1);
            JSONObject img = images.optJSONObject(id);
            JSONObject ev = signs.optJSONObject(id);
            h.append("<tr><td>").append(Http.esc(it[2][i])).append(" ")
                    .append("<button onclick=\"signing='").append(id).append("';call('goSigned','").append(id)
                    .append("','1','").append(id).append("')\">签字</button>")
                    .append("<button onclick=\"call('goSigned','").append(id).append("','0','").append(id)
                    .append("')\">确认</button>")
                    .append("<button onclick=\"call('goSigned','").append(id).append("','2','").append(id)
                    .append("')\">不适用</button>");
            if (ev != null) {
                h.append(" <i>").append(ev.optString("isNa").equals("1") ? "不适用" : "已签")
                        .append(" ").append(Http.esc(ev.optString("operatorNo"))).append(" ")
                        .append(Http.esc(ev.optString("time"))).append("</i>");
            }
            h.append("</td><td><img id='img_").append(id).append("' src='").append(img == null ? "" : dataUrl(img))
                    .append("'").append(img == null ? " style='display:none'" : "").append("></td></tr>");
        }
        h.append("</table>");
        h.append("<script>var pending='photo_1',signing='sign_1';")
                .append("function call(m){var a=Array.prototype.slice.call(arguments,1);")
                .append("var o=window.jsObj;if(o&&o[m]){if(a.length==1)o[m](a[0]);else if(a.length==2)o[m](a[0],a[1]);")
                .append("else o[m](a[0],a[1],a[2]);}")
                .append("else{console.log('jsObj.'+m+'('+a.join(',')+')');}}")
                .append("function cameraResult(code,dataUrl){var id=(code=='1')?pending:signing;")
                .append("var e=document.getElementById('img_'+id);if(e){e.src=dataUrl;e.style.display='block';}}")
                .append("</script></body></html>");
        return h.toString();
    }
}
