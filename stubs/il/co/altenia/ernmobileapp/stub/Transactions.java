/*
 * Part of the stand-in for the app's backend (see BackendStub.java): ProcessTransaction,
 * GetPurchaseData and CancelTransaction, with the purchases and the plans awaiting confirmation
 * kept in memory, seeded from stubs/backend-data.json ("Rules", "NextAuthorizationNumber",
 * "Purchases"). Sums travel in agorot in requests and as shekels ("1234.50") in answers.
 */
package il.co.altenia.ernmobileapp.stub;

import static il.co.altenia.ernmobileapp.stub.BackendStub.obj;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Transactions {

    static final DateTimeFormatter SENT = DateTimeFormatter.ofPattern("ddMMuuuu").withResolverStyle(ResolverStyle.STRICT);
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/uuuu");
    static final String[] FIELDS = {"ErnMId", "BankNumber", "BranchNumber", "AccountNumber", "TransactionType", "TotalSum",
            "NumberOfPayments", "CustId", "GuarantorId", "PhoneNumber", "CheckNumber", "DueDate"};
    static final String[] PAYMENT_FIELDS = {"PaymentNumber", "CheckSum", "DueDate", "CheckNumber"};

    private static final Map<Long, JSONObject> purchases = new LinkedHashMap<>();
    private static final Map<Integer, JSONObject> plans = new HashMap<>();
    private static JSONObject rules;
    private static long nextAuthorization;
    private static int nextPlan;

    private Transactions() { }

    static void load(JSONObject data) throws JSONException {
        purchases.clear();
        plans.clear();
        nextPlan = 1;
        rules = data.getJSONObject("Rules");
        nextAuthorization = data.getLong("NextAuthorizationNumber");
        JSONArray seeded = data.getJSONArray("Purchases");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject t = seeded.getJSONObject(i);
            t.put("Payments", plan(t));
            purchases.put(t.getLong("AuthorizationNumber"), t);
        }
    }

    static JSONObject process(JSONObject user, JSONObject retailer, JSONObject q) throws Exception {
        if (q.has("transactionXML") || q.has("transactionJSON")) {
            return confirm(user, q);
        }
        JSONObject t = new JSONObject();
        for (String field : FIELDS) {
            t.put(field, q.get(field));
        }
        String refusal = refusal(retailer, t);
        if (refusal != null) {
            return answer("DECL", refusal, "", null, null);
        }
        if (declined(t.getString("CustId")) || declined(t.getString("GuarantorId"))) {
            return answer("DECL", "העסקה נדחתה: הלקוח אינו מאושר לעסקאות בצ'קים", "", null, null);
        }
        if (t.getLong("TotalSum") > rules.getLong("CallAboveSum")) {
            return answer("CALL", "העסקה דורשת אישור טלפוני, אנא התקשר למוקד", "", null, null);
        }
        t.put("RetailerId", retailer.getInt("RetailerId"));
        t.put("UserCode", user.getString("UserCode"));
        t.put("Payments", plan(t));
        if (t.getInt("NumberOfPayments") == 1) {
            long authorization = store(t);
            return answer("OK", "", String.valueOf(authorization), t.getJSONArray("Payments"), xml(0, t));
        }
        int id = nextPlan++;
        t.put("XML", xml(id, t));
        plans.put(id, t);
        return answer("OK", "", "", t.getJSONArray("Payments"), t.getString("XML"));
    }

    /**
     * The second call of a deal in several payments: the plan back with its check numbers edited.
     * A plan it can't take is answered with a message and neither CALL nor DECL: no customer's decline.
     */
    private static JSONObject confirm(JSONObject user, JSONObject q) throws Exception {
        String xml = q.optString("transactionXML");
        Matcher m = Pattern.compile("^<Transaction Id=\"(\\d+)\"").matcher(xml);
        JSONObject t = m.find() ? plans.get(Integer.parseInt(m.group(1))) : null;
        if (t == null || !t.getString("XML").equals(xml) || !t.getString("UserCode").equals(user.getString("UserCode"))) {
            return answer("ERROR", "העסקה אינה מוכרת, יש להזין אותה מחדש", "", null, null);
        }
        JSONArray plan = t.getJSONArray("Payments");
        JSONArray edited = new JSONArray(q.optString("transactionJSON", "[]"));
        Set<String> checks = new HashSet<>();
        for (int i = 0; i < plan.length(); i++) {
            String check = edited.getJSONObject(i).optString("CheckNumber").trim();
            if (!check.matches("\\d{1,10}") || !checks.add(check)) {
                return answer("ERROR", "מספר הצ'ק בתשלום " + (i + 1) + " חסר, שגוי או כפול", "", null, null);
            }
        }
        for (int i = 0; i < plan.length(); i++) {
            plan.getJSONObject(i).put("CheckNumber", edited.getJSONObject(i).getString("CheckNumber").trim());
        }
        plans.remove(Integer.parseInt(m.group(1)));
        t.remove("XML");
        long authorization = store(t);
        return answer("OK", "", String.valueOf(authorization), plan, xml(0, t));
    }

    /** Why the retailer may not make this deal, or null: the limits the form leaves to the server. */
    private static String refusal(JSONObject retailer, JSONObject t) throws JSONException {
        if (!retailer.getBoolean("ProcessChecks")) {
            return "בית העסק אינו מורשה לעסקאות בצ'קים";
        }
        // The form takes a sum of two characters, so ".5" (50 agorot) reaches the server.
        if (t.getLong("TotalSum") < 100) {
            return "סכום העסקה אינו תקין";
        }
        LocalDate today = LocalDate.now();
        LocalDate due = LocalDate.parse(t.getString("DueDate"), SENT);
        if (due.isAfter(today.plusMonths(retailer.getInt("DeferMonthsLimit")))) {
            return "ניתן לדחות פירעון עד " + retailer.getInt("DeferMonthsLimit") + " חודשים";
        }
        if (due.plusMonths(t.getInt("NumberOfPayments") - 1).isAfter(today.plusDays(retailer.getInt("MaxDeferDaysInPayments")))) {
            return "התשלום האחרון חורג מ-" + retailer.getInt("MaxDeferDaysInPayments") + " ימים";
        }
        return null;
    }

    private static boolean declined(String id) throws JSONException {
        JSONArray ids = rules.getJSONArray("DeclinedIds");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** The sum split in agorot (the remainder on the first), monthly dates, check numbers running on. */
    static JSONArray plan(JSONObject t) throws JSONException {
        int count = t.getInt("NumberOfPayments");
        long total = t.getLong("TotalSum");
        LocalDate first = LocalDate.parse(t.getString("DueDate"), SENT);
        JSONArray payments = new JSONArray();
        for (int i = 0; i < count; i++) {
            long sum = total / count + (i == 0 ? total % count : 0);
            payments.put(obj("PaymentNumber", i + 1, "CheckSum", money(sum), "DueDate", first.plusMonths(i).format(SHOWN),
                    "CheckNumber", String.valueOf(t.getLong("CheckNumber") + i)));
        }
        return payments;
    }

    private static String money(long agorot) {
        return String.format(Locale.US, "%d.%02d", agorot / 100, agorot % 100);
    }

    private static String xml(int id, JSONObject t) throws JSONException {
        StringBuilder b = new StringBuilder("<Transaction Id=\"" + id + "\">");
        for (String field : FIELDS) {
            b.append(tag(field, t.getString(field)));
        }
        b.append("<Payments>");
        JSONArray payments = t.getJSONArray("Payments");
        for (int i = 0; i < payments.length(); i++) {
            b.append("<Payment>");
            for (String field : PAYMENT_FIELDS) {
                b.append(tag(field, payments.getJSONObject(i).getString(field)));
            }
            b.append("</Payment>");
        }
        return b.append("</Payments></Transaction>").toString();
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static long store(JSONObject t) throws JSONException {
        long authorization = nextAuthorization++;
        t.put("AuthorizationNumber", authorization);
        t.put("Cancelled", false);
        purchases.put(authorization, t);
        System.out.println("[stub] purchase " + authorization + " approved: " + money(t.getLong("TotalSum")) + " in " + t.getInt("NumberOfPayments"));
        return authorization;
    }

    private static JSONObject answer(String code, String message, String authorization, JSONArray payments, String xml) {
        return obj("ResponseCode", code, "Message", message, "AuthorizationNumber", authorization,
                "TransactionJSON", payments == null ? "[]" : payments.toString(), "TransactionXML", xml == null ? "" : xml);
    }

    private static JSONObject find(JSONObject retailer, JSONObject q) throws JSONException {
        JSONObject t = purchases.get(q.getLong("AuthorizationNumber"));
        return t != null && t.getInt("RetailerId") == retailer.getInt("RetailerId") ? t : null;
    }

    /** The purchase as SearchPurchaseActivity shows it, or "" (an empty body) when not found. */
    static Object purchaseData(JSONObject retailer, JSONObject q) throws JSONException {
        JSONObject t = find(retailer, q);
        if (t == null) {
            return "";
        }
        JSONArray payments = new JSONArray();
        JSONArray plan = t.getJSONArray("Payments");
        for (int i = 0; i < plan.length(); i++) {
            JSONObject p = plan.getJSONObject(i);
            payments.put(obj("PurchaseOrdinalNumber", p.getInt("PaymentNumber"), "CheckSum", p.getString("CheckSum"),
                    "DueDate", p.getString("DueDate"), "CheckNumber", p.getString("CheckNumber")));
        }
        return obj("PurchaseSum", money(t.getLong("TotalSum")), "DueDate", plan.getJSONObject(0).getString("DueDate"),
                "BankNumber", t.getString("BankNumber"), "BranchNumber", t.getString("BranchNumber"),
                "AccountNumber", t.getString("AccountNumber"), "CheckNumber", plan.getJSONObject(0).getString("CheckNumber"),
                "CustomerId", t.getString("CustId"), "NumberOfPayments", t.getInt("NumberOfPayments"), "Payments", payments);
    }

    static JSONObject cancel(JSONObject retailer, JSONObject q) throws JSONException {
        String authorization = q.getString("AuthorizationNumber");
        if (q.getInt("ErnMId") != retailer.getInt("RetailerId")) {
            return obj("Message", "מספר בית העסק אינו של המשתמש", "AuthorizationNumber", authorization);
        }
        JSONObject t = find(retailer, q);
        if (t == null) {
            return obj("Message", "העסקה לא נמצאה", "AuthorizationNumber", authorization);
        }
        if (t.optBoolean("Cancelled")) {
            return obj("Message", "העסקה כבר בוטלה", "AuthorizationNumber", authorization);
        }
        t.put("Cancelled", true);
        System.out.println("[stub] purchase " + authorization + " cancelled");
        return obj("Message", "", "AuthorizationNumber", authorization);
    }
}
