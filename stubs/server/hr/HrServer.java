// Stand-in for the HR attendance server (stubs/, see README): the real one can't be had here.
// It answers the calls the app makes (../shared/HR_API.md) from hr_data.json and its own state, on
// the JDK's HttpsServer at 127.0.0.1:443; stubs/server/hosts and trust.p12 send the app's fixed
// https hosts here. Each request is logged on standard output.
package hr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HrServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static HrServer running;

    final JSONObject data;
    /** Login challenges by tkey: their ts and, once signed in, the employee. */
    final Map<String, JSONObject> challenges = new HashMap<>();
    /** Registered devices by akey; an employee has one at most. */
    final Map<String, Device> devices = new HashMap<>();
    final Map<JSONObject, List<LocalDateTime>> punches = new HashMap<>();
    /** pushids each employee has clicked. */
    final Map<JSONObject, Set<String>> read = new HashMap<>();
    /** Each request, with its path and its answer's status, in order. */
    final List<JSONObject> log = new ArrayList<>();

    static class Device {
        JSONObject company, employee;
        String akey = key(), skey = key(), vkey = key(), no = key(), token;
    }

    /** Starts the server once per class loader and returns it. */
    public static synchronized HrServer start() throws Exception {
        if (running == null) {
            running = new HrServer(new JSONObject(new String(
                    Files.readAllBytes(Paths.get("stubs/server/hr_data.json")), StandardCharsets.UTF_8)));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(new FileInputStream("stubs/server/server.p12"), "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", running::handle);
            server.start();
        }
        return running;
    }

    HrServer(JSONObject data) {
        this.data = data;
    }

    void handle(HttpExchange exchange) throws IOException {
        System.out.println("HR server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = "application/json; charset=utf-8";
        String answer;
        int code = 200;
        try {
            if (path.startsWith("/web/")) {
                type = "text/html; charset=utf-8";
                answer = "<html><body>" + path + "</body></html>";
            } else {
                JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                synchronized (this) {
                    answer = answer(path, in, exchange.getRemoteAddress().getAddress().getHostAddress()).toString();
                }
            }
        } catch (JSONException e) {
            code = 400;
            answer = "{\"status\":\"400\",\"message\":\"" + e.getMessage().replace("\"", "'") + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    JSONObject answer(String path, JSONObject in, String ip) throws JSONException {
        JSONObject answer = call(path, in, ip);
        log.add(new JSONObject(in.toString()).put("path", path).put("status", answer.optString("status")));
        return answer;
    }

    JSONObject call(String path, JSONObject in, String ip) throws JSONException {
        switch (path) {
            case "/API/Get_ts.asp":
                String tkey = key();
                challenges.put(tkey, new JSONObject().put("ts", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))));
                return new JSONObject().put("ts", challenges.get(tkey).getString("ts")).put("tkey", tkey);
            case "/Config/message_obj.json":
                return new JSONObject().put("message_obj", data.getJSONArray("message_obj"));
            case "/API/SignEmpHR.asp":
                return sign(in);
            case "/API/ConfigCreateHR.asp":
                JSONObject company = company("p_id", in.optString("p_id"));
                if (company == null || !company.getString("p_co_id").equals(in.optString("p_co_id"))
                        || !company.getString("p_sub_id").equals(in.optString("p_sub_id"))) {
                    return status("404", "查無公司設定");
                }
                return new JSONObject(company.getJSONObject("config").toString()).put("status", "200");
            case "/API/SaveEmpHR.asp":
                return save(in);
        }
        Device device = devices.get(in.optString("akey"));
        if (device == null || !device.no.equals(in.optString("no"))
                || !device.company.getString("p_sub_id").equals(in.optString("p_sub_id"))
                || !md5(device.akey + in.optString("p_sub_id") + device.skey).equals(in.optString("sign"))) {
            return status("401", "此帳號已在其他裝置登入，請重新登入");
        }
        return signed(path, device, in, ip);
    }

    JSONObject signed(String path, Device device, JSONObject in, String ip) throws JSONException {
        List<LocalDateTime> times = punches.computeIfAbsent(device.employee, e -> new ArrayList<>());
        Set<String> clicked = read.computeIfAbsent(device.employee, e -> new HashSet<>());
        switch (path) {
            case "/API/update_token_hr.asp":
                device.token = in.optString("token");
                return status("200", "");
            case "/API/PunchInHR2.asp":
                if (in.optDouble("emp_lat", 0) == 0 && in.optDouble("emp_lon", 0) == 0) {
                    return status("400", "無法取得您的位置，請開啟定位").put("type", "gps");
                }
                if (!nearOffice(device, in)) {
                    return status("403", "請在公司範圍內打卡");
                }
                times.add(LocalDateTime.now());
                return record(times).put("ip", ip).put("punch_time", times.get(times.size() - 1).format(TIME));
            case "/API/PunchRecordHR2.asp":
                return record(times);
            case "/API/UnreadNumHR.asp":
                int unread = 0;
                JSONArray messages = device.employee.getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++) {
                    unread += clicked.contains(messages.getString(i)) ? 0 : 1;
                }
                return status("200", "").put("unread_num", unread == 0 ? "" : String.valueOf(unread));
            case "/API/DoorUnlockHR.asp":
                if (!device.company.getJSONObject("config").getJSONArray("com_fun").getString(4).equals("1")) {
                    return status("403", "此公司未開放開門");
                }
                if (!nearOffice(device, in)) {
                    return status("403", "請在公司範圍內開門");
                }
                return status("200", "");
            case "/API/click_log_hr.asp":
                if (in.optString("the_type").equals("click")) {
                    clicked.add(in.optString("pushid"));
                }
                return status("200", "");
        }
        return status("404", "unknown call " + path);
    }

    JSONObject sign(JSONObject in) throws JSONException {
        JSONObject challenge = challenges.get(in.optString("tkey"));
        if (challenge == null || !challenge.getString("ts").equals(in.optString("ts"))) {
            return status("400", "登入逾時，請重新登入");
        }
        JSONObject company = company("p_idno", in.optString("p_idno"));
        if (company == null) {
            return status("400", "公司統編錯誤");
        }
        JSONArray employees = company.getJSONArray("employees");
        for (int i = 0; i < employees.length(); i++) {
            JSONObject employee = employees.getJSONObject(i);
            if (employee.getString("emp_id").equals(in.optString("emp_id"))
                    && employee.getString("emp_pwd").equals(in.optString("emp_pwd"))) {
                challenge.put("employee", employee).put("company", company);
                return status("200", "").put("emp_id", employee.getString("emp_id"))
                        .put("emp_name", employee.getString("emp_name")).put("emp_dep", employee.getString("emp_dep"))
                        .put("p_id", company.getString("p_id")).put("p_sub_id", company.getString("p_sub_id"))
                        .put("p_co_id", company.getString("p_co_id"));
            }
        }
        return status("400", "員工代號或密碼錯誤");
    }

    JSONObject save(JSONObject in) throws JSONException {
        JSONObject challenge = challenges.get(in.optString("tkey"));
        if (challenge == null || !challenge.getString("ts").equals(in.optString("ts")) || !challenge.has("employee")
                || !challenge.getJSONObject("company").getString("p_id").equals(in.optString("p_id"))
                || !challenge.getJSONObject("company").getString("p_sub_id").equals(in.optString("p_sub_id"))) {
            return status("400", "登入逾時，請重新登入");
        }
        challenges.remove(in.optString("tkey"));
        Device device = new Device();
        device.company = challenge.getJSONObject("company");
        device.employee = challenge.getJSONObject("employee");
        device.token = in.optString("token");
        devices.values().removeIf(d -> d.employee == device.employee);
        devices.put(device.akey, device);
        return status("200", "").put("akey", device.akey).put("skey", device.skey)
                .put("vkey", device.vkey).put("no", device.no);
    }

    /** Where the company requires a beacon (com_fun[2] "1"), emp_uuid must be one of com_uuid. */
    boolean nearOffice(Device device, JSONObject in) throws JSONException {
        JSONObject config = device.company.getJSONObject("config");
        if (!config.getJSONArray("com_fun").getString(2).equals("1")) {
            return true;
        }
        JSONArray uuids = config.getJSONArray("com_uuid");
        for (int i = 0; i < uuids.length(); i++) {
            if (uuids.getString(i).equalsIgnoreCase(in.optString("emp_uuid"))) {
                return true;
            }
        }
        return false;
    }

    JSONObject record(List<LocalDateTime> times) throws JSONException {
        List<LocalDateTime> today = new ArrayList<>();
        for (LocalDateTime time : times) {
            if (time.toLocalDate().equals(LocalDate.now())) {
                today.add(time);
            }
        }
        return status("200", "").put("earliest", today.isEmpty() ? "" : today.get(0).format(TIME))
                .put("latest", today.isEmpty() ? "" : today.get(today.size() - 1).format(TIME));
    }

    JSONObject company(String field, String value) throws JSONException {
        JSONArray companies = data.getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) {
            if (companies.getJSONObject(i).getString(field).equals(value)) {
                return companies.getJSONObject(i);
            }
        }
        return null;
    }

    /** The company's config as this server answers it; a test may change it. */
    public synchronized JSONObject config(String p_idno) throws JSONException {
        return company("p_idno", p_idno).getJSONObject("config");
    }

    public synchronized List<JSONObject> log() {
        return new ArrayList<>(log);
    }

    static JSONObject status(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    static String key() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String md5(String text) {
        try {
            String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
            return "0".repeat(32 - md5.length()) + md5;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
