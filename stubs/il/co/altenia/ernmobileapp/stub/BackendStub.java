/*
 * Stand-in for the app's backend (the MobileAPIChannel .ashx calls), which can't be had. A small
 * HTTP server on 127.0.0.1 that keeps its state in memory, seeded on each start() from
 * stubs/backend-data.json. Its log (System.out) is also the SMS stand-in; see lastSms().
 * Transactions and purchases live in Transactions.java.
 */
package il.co.altenia.ernmobileapp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStub {

    static final String PREFIX = "/MobileAPIChannel/";
    static final String[] SETTINGS = {"RetailerId", "RetailerName", "ProcessChecks", "DeferMonthsLimit",
            "MaxNumberOfPayments", "MaxDeferDaysInPayments", "ReportBouncedChecks", "ReportMimunPlus", "AllowJoinMimunPlus"};
    static final String[] MESSAGE_FIELDS = {"Push_Message_Id", "Sys_Entry_Date", "Message_Content", "Read_Date"};
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final Random RANDOM = new SecureRandom();

    private static HttpServer server;
    private static String base;
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();
    private static final Map<Integer, JSONObject> retailers = new HashMap<>();
    private static final Map<String, JSONObject> users = new LinkedHashMap<>();
    private static final Map<String, JSONObject> registrations = new HashMap<>();
    private static final List<JSONObject> messages = new ArrayList<>();
    private static JSONArray ads;
    private static int reports;
    private static volatile String lastReport;

    private BackendStub() { }

    /** Starts on a free port (a running one is stopped first); returns the base address. */
    public static synchronized String start() throws Exception {
        return start(0);
    }

    public static synchronized String start(int port) throws Exception {
        stop();
        System.setProperty("java.awt.headless", "true");
        load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, BackendStub::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
        System.out.println("[stub] backend stand-in at " + base);
        return base;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The last SMS "sent" to this user; its secret (code or password) follows the last ": ". */
    public static String lastSms(String userCode) {
        return SMS.get(userCode);
    }

    /** The MessageDescription of the last image upload's answer (check or bank output report). */
    public static String lastReport() {
        return lastReport;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    }

    private static void load() throws Exception {
        String path = System.getProperty("stub.data", new File("stubs/backend-data.json").exists()
                ? "stubs/backend-data.json" : "backend-data.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        retailers.clear();
        users.clear();
        registrations.clear();
        messages.clear();
        SMS.clear();
        reports = 0;
        lastReport = null;
        JSONArray list = data.getJSONArray("Retailers");
        for (int i = 0; i < list.length(); i++) {
            retailers.put(list.getJSONObject(i).getInt("RetailerId"), list.getJSONObject(i));
        }
        list = data.getJSONArray("Users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("UserCode"), list.getJSONObject(i));
        }
        list = data.getJSONArray("Messages");
        for (int i = 0; i < list.length(); i++) {
            messages.add(list.getJSONObject(i));
        }
        ads = data.getJSONArray("Ads");
        Transactions.load(data);
    }

    private static void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String who = "";
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(PREFIX + "ads/")) {
                out = adImage(name);
                type = "image/png";
            } else if ("POST".equals(exchange.getRequestMethod()) && name.endsWith(".ashx")) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                who = " " + request.optString("UserCode");
                out = String.valueOf(call(name.substring(0, name.length() - 5), request)).getBytes(StandardCharsets.UTF_8);
            } else {
                throw new Fail(404, "לא נמצא: " + path);
            }
        } catch (Fail f) {
            status = f.status;
            out = f.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            out = obj("MessageDescription", "בקשה שגויה: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                exchange.getResponseBody().write(out);
            }
        } catch (Exception e) {
            System.out.println("[stub] answer not sent: " + e);
        } finally {
            exchange.close();
        }
        System.out.println("[stub] " + exchange.getRequestMethod() + " " + name + who + " -> " + status + " " + out.length + "b");
    }

    private static Object call(String name, JSONObject q) throws Exception {
        switch (name) {
            case "UserRegister": return register(q);
            case "UserValidate": return validate(q);
            case "UserLogin": return login(q);
            case "UserPasswordRecovery": return recovery(q);
            case "UserPasswordChange": return changePassword(q);
            default: break;
        }
        JSONObject user = users.get(q.optString("UserCode").trim());
        if (user == null) {
            throw fail("משתמש לא קיים");
        }
        if (q.has("Password") && !user.getString("Password").equals(q.getString("Password"))) {
            throw fail("סיסמה שגויה");
        }
        JSONObject retailer = retailers.get(user.getInt("RetailerOrChainId"));
        switch (name) {
            case "GetAds": return ads();
            case "GetUnreadPushMessagesByUserId": return obj("ResponseCode", 1, "MessageDescription", String.valueOf(unread(user)));
            case "GetAllPushMessagesByUserCode": return messages(user, q);
            case "GetPushMessageById": return new JSONArray().put(new JSONObject(message(user, q), MESSAGE_FIELDS));
            case "UpdatePushMessageStatus": return updateMessage(user, q);
            case "ProcessTransaction": return Transactions.process(user, retailer, q);
            case "GetPurchaseData": return Transactions.purchaseData(retailer, q);
            case "CancelTransaction": return Transactions.cancel(retailer, q);
            case "ImagesUpload": return report(imagesUpload(retailer, q));
            case "BankOutputImagesUpload": return report(bankOutputUpload(retailer, q));
            default: throw new Fail(404, "פעולה לא מוכרת: " + name);
        }
    }

    // ---- users

    private static JSONObject userOf(JSONObject q) throws JSONException {
        JSONObject user = users.get(q.optString("UserCode").trim());
        boolean match = user != null && user.getString("RetailerOrChainId").equals(q.optString("RetailerOrChainId").trim());
        return match ? user : null;
    }

    private static JSONObject register(JSONObject q) throws Exception {
        JSONObject user = userOf(q);
        if (user == null) {
            throw fail("מספר בית העסק או קוד המשתמש אינם מוכרים");
        }
        String phone = phone(q.optString("PhoneNumber"));
        if (phone == null) {
            throw fail("מספר הטלפון אינו תקין");
        }
        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
        registrations.put(user.getString("UserCode"), obj("Phone", phone, "Code", code));
        sms(user.getString("UserCode"), phone, "קוד האימות שלך: " + code);
        return obj("MessageDescription", "קוד אימות נשלח ב-SMS למספר " + masked(phone));
    }

    private static JSONObject validate(JSONObject q) throws Exception {
        JSONObject user = userOf(q);
        JSONObject pending = user == null ? null : registrations.get(user.getString("UserCode"));
        if (pending == null || !pending.getString("Phone").equals(phone(q.optString("PhoneNumber")))) {
            return obj("ResponseCode", 0, "MessageDescription", "לא נמצאה בקשת הרשמה, יש להירשם מחדש");
        }
        if (!pending.getString("Code").equals(q.optString("VerificationCode").trim())) {
            return obj("ResponseCode", 0, "MessageDescription", "קוד האימות שגוי");
        }
        registrations.remove(user.getString("UserCode"));
        user.put("Phone", pending.getString("Phone"));
        return obj("ResponseCode", 1, "MessageDescription", "ההרשמה הושלמה, מספר הטלפון אומת");
    }

    private static JSONObject login(JSONObject q) throws Exception {
        JSONObject user = users.get(q.optString("UserCode").trim());
        if (user == null || !user.getString("Password").equals(q.optString("Password"))) {
            throw new Fail(400, obj("MessageDescription", "קוד משתמש או סיסמה שגויים", "MessageId", 1));
        }
        if (user.optBoolean("MustChangePassword")) {
            throw new Fail(400, obj("MessageDescription", "יש להחליף את הסיסמה לפני הכניסה", "MessageId", 7));
        }
        return new JSONObject(retailers.get(user.getInt("RetailerOrChainId")), SETTINGS);
    }

    private static JSONObject recovery(JSONObject q) throws Exception {
        JSONObject user = userOf(q);
        if (user == null) {
            throw fail("מספר בית העסק או קוד המשתמש אינם מוכרים");
        }
        String password = "Tmp" + (10000 + RANDOM.nextInt(90000));
        user.put("Password", password);
        user.put("MustChangePassword", true);
        sms(user.getString("UserCode"), user.getString("Phone"), "הסיסמה הזמנית שלך: " + password);
        return obj("MessageDescription", "סיסמה זמנית נשלחה ב-SMS למספר " + masked(user.getString("Phone")));
    }

    private static JSONObject changePassword(JSONObject q) throws Exception {
        JSONObject user = users.get(q.optString("UserCode").trim());
        if (user == null || !user.getString("Password").equals(q.optString("OldPassword"))) {
            return obj("ResponseCode", 0, "MessageDescription", "קוד המשתמש או הסיסמה הקודמת שגויים");
        }
        user.put("Password", q.optString("NewPassword"));
        user.put("MustChangePassword", false);
        return obj("ResponseCode", 1, "MessageDescription", "הסיסמה שונתה בהצלחה");
    }

    /** A mobile number as 05XXXXXXXX, from the form with or without its leading 0; null if not one. */
    static String phone(String text) {
        String digits = text.trim().replaceFirst("^0", "");
        return digits.matches("5\\d{8}") ? "0" + digits : null;
    }

    private static String masked(String phone) {
        return "***" + phone.substring(phone.length() - 4);
    }

    private static void sms(String userCode, String phone, String text) {
        SMS.put(userCode, text);
        System.out.println("[stub] SMS to " + phone + ": " + text);
    }

    // ---- messages and ads

    private static int unread(JSONObject user) throws JSONException {
        int count = 0;
        for (JSONObject m : messages) {
            if (mine(user, m) && m.isNull("Read_Date")) {
                count++;
            }
        }
        return count;
    }

    private static boolean mine(JSONObject user, JSONObject m) throws JSONException {
        return m.getString("UserCode").equals(user.getString("UserCode")) && !m.optBoolean("Deleted");
    }

    private static JSONArray messages(JSONObject user, JSONObject q) throws JSONException {
        long below = q.has("FromPushMessageId") ? q.getLong("FromPushMessageId") : Long.MAX_VALUE;
        List<JSONObject> page = new ArrayList<>();
        for (JSONObject m : messages) {
            if (mine(user, m) && m.getLong("Push_Message_Id") < below) {
                page.add(m);
            }
        }
        page.sort((a, b) -> Long.compare(b.optLong("Push_Message_Id"), a.optLong("Push_Message_Id")));
        JSONArray answer = new JSONArray();
        for (JSONObject m : page.subList(0, Math.min(20, page.size()))) {
            answer.put(new JSONObject(m, MESSAGE_FIELDS));
        }
        return answer;
    }

    private static JSONObject message(JSONObject user, JSONObject q) throws JSONException {
        for (JSONObject m : messages) {
            if (mine(user, m) && m.getLong("Push_Message_Id") == q.getLong("PushMessageId")) {
                return m;
            }
        }
        throw fail("ההודעה לא נמצאה");
    }

    private static JSONObject updateMessage(JSONObject user, JSONObject q) throws JSONException {
        JSONObject m = message(user, q);
        boolean read = flag(q, "IsReaded");
        boolean deleted = flag(q, "IsDeleted");
        if (!read && !deleted) {
            throw fail("לא צוין עדכון");
        }
        if (read && m.isNull("Read_Date")) {
            m.put("Read_Date", LocalDateTime.now().format(ISO));
        }
        if (deleted) {
            m.put("Deleted", true);
        }
        return obj("ResponseCode", 1, "MessageDescription", deleted ? "ההודעה נמחקה" : "ההודעה סומנה כנקראה");
    }

    static boolean flag(JSONObject q, String key) {
        String value = q.optString(key).trim();
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    private static JSONArray ads() throws JSONException {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
            int id = ads.getJSONObject(i).getInt("AdId");
            answer.put(obj("AdId", id, "ImageUrl", base + "ads/" + id + ".png"));
        }
        return answer;
    }

    /** The ad's picture: its colour with a white disc, as a PNG. */
    private static byte[] adImage(String file) throws Exception {
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (file.equals(ad.getInt("AdId") + ".png")) {
                int colour = Integer.parseInt(ad.getString("Color").substring(1), 16);
                BufferedImage image = new BufferedImage(480, 200, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 200; y++) {
                    for (int x = 0; x < 480; x++) {
                        boolean disc = (x - 240) * (x - 240) + (y - 100) * (y - 100) < 70 * 70;
                        image.setRGB(x, y, disc ? 0xFFFFFF : colour);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return png.toByteArray();
            }
        }
        throw new Fail(404, "אין פרסומת " + file);
    }

    // ---- uploads

    private static void sameRetailer(JSONObject retailer, JSONObject q) throws JSONException {
        if (!retailer.getString("RetailerId").equals(q.optString("RetailerOrChainId").trim())) {
            throw fail("בית העסק אינו של המשתמש");
        }
    }

    private static JSONObject imagesUpload(JSONObject retailer, JSONObject q) throws Exception {
        sameRetailer(retailer, q);
        boolean typed = q.has("BankNumber") || q.has("BranchNumber") || q.has("AccountNumber") || q.has("CheckNumber");
        String[] names = {"FrontImage", "RearImage", "MicrImage"};
        String[] labels = {"חזית הצ'ק", "גב הצ'ק", "פס ה-MICR"};
        for (int i = 0; i < names.length; i++) {
            BufferedImage image = decode(q.optString(names[i]));
            if (image == null) {
                return obj("ResponseCode", 0, "MessageDescription", "תמונת " + labels[i] + " אינה תמונה תקינה");
            }
            // Typed details stand in for what the scans failed to show, so blank scans pass then.
            if (!typed && blank(image)) {
                return obj("ResponseCode", 0, "MessageDescription", "תמונת " + labels[i] + " ריקה, צלם שנית");
            }
        }
        if (typed) {
            String[][] rules = {{"BankNumber", "1", "2", "מספר בנק"}, {"BranchNumber", "1", "3", "מספר סניף"},
                    {"AccountNumber", "5", "10", "מספר חשבון"}, {"CheckNumber", "1", "10", "מספר צ'ק"}};
            for (String[] rule : rules) {
                if (!q.optString(rule[0]).trim().matches("\\d{" + rule[1] + "," + rule[2] + "}")) {
                    return obj("ResponseCode", 0, "MessageDescription", rule[3] + " אינו תקין");
                }
            }
        }
        boolean mimunPlus = flag(q, "IsMimunPlus");
        String number = " (מס' " + (++reports) + ")";
        System.out.println("[stub] check report" + number + " by " + q.optString("UserCode") + (mimunPlus ? ", Funding Plus" : "")
                + (typed ? ", typed " + q.optString("BankNumber") + "-" + q.optString("BranchNumber") + "-" + q.optString("AccountNumber") + " #" + q.optString("CheckNumber") : ""));
        return obj("ResponseCode", 1, "MessageDescription", (mimunPlus ? "הדיווח למימון פלוס התקבל"
                : "דיווח הצ'ק החוזר התקבל") + number);
    }

    private static JSONObject bankOutputUpload(JSONObject retailer, JSONObject q) throws Exception {
        sameRetailer(retailer, q);
        BufferedImage image = decode(q.optString("Image"));
        if (image == null) {
            return obj("ResponseCode", 0, "MessageDescription", "הקובץ שנשלח אינו תמונה תקינה");
        }
        if (blank(image)) {
            return obj("ResponseCode", 0, "MessageDescription", "התמונה ריקה, צלם שנית");
        }
        String number = " (מס' " + (++reports) + ")";
        System.out.println("[stub] bank output report" + number + " by " + q.optString("UserCode") + ", " + image.getWidth() + "x" + image.getHeight());
        return obj("ResponseCode", 1, "MessageDescription", "פלט הבנק התקבל" + number);
    }

    private static JSONObject report(JSONObject answer) {
        lastReport = answer.optString("MessageDescription");
        return answer;
    }

    static BufferedImage decode(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (Exception e) {
            return null;
        }
    }

    /** One colour: no channel varies by more than 8 over a grid of samples. */
    static boolean blank(BufferedImage image) {
        int[] min = {255, 255, 255};
        int[] max = {0, 0, 0};
        int stepX = Math.max(1, image.getWidth() / 200);
        int stepY = Math.max(1, image.getHeight() / 200);
        for (int y = 0; y < image.getHeight(); y += stepY) {
            for (int x = 0; x < image.getWidth(); x += stepX) {
                int rgb = image.getRGB(x, y);
                for (int c = 0; c < 3; c++) {
                    int v = (rgb >> (16 - 8 * c)) & 0xFF;
                    min[c] = Math.min(min[c], v);
                    max[c] = Math.max(max[c], v);
                }
            }
        }
        return max[0] - min[0] <= 8 && max[1] - min[1] <= 8 && max[2] - min[2] <= 8;
    }

    // ---- plumbing

    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static Fail fail(String description) {
        return new Fail(400, obj("MessageDescription", description));
    }

    /** A refusal: a non-2xx answer whose JSON body the caller reads. */
    static final class Fail extends RuntimeException {
        final int status;
        final JSONObject body;

        Fail(int status, JSONObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }

        Fail(int status, String description) {
            this(status, obj("MessageDescription", description));
        }
    }
}
