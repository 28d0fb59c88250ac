/*
 * Lazily created single holder for retailer settings taken from a JSON object. init copies nine
 * keys into the shared instance through its setters, and the values are then read back through the
 * getters. Until init runs, every field keeps its Java default of 0, null or false.
 */
package il.co.altenia.ernmobileapp.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static Utils instance;

    /**
     * Package-private, like the next five fields, so classes in the Model package can read or
     * change them directly without the setters.
     */
    int RetailerId;
    String RetailerName;
    boolean ProcessChecks;
    int DeferMonthsLimit;
    int MaxNumberOfPayments;
    int MaxDeferDaysInPayments;
    private boolean ReportBouncedChecks;
    private boolean ReportMimunPlus;
    private boolean AllowJoinMimunPlus;

    public static Utils getInstance() {
        if (instance == null) {
            instance = new Utils();
        }

        return instance;
    }

    /**
     * Private, so code outside this class can only obtain the object through getInstance.
     */
    private Utils() { }

    public boolean isAllowJoinMimunPlus() {
        return AllowJoinMimunPlus;
    }

    public void setAllowJoinMimunPlus(boolean allowJoinMimunPlus) {
        AllowJoinMimunPlus = allowJoinMimunPlus;
    }

    public int getRetailerId() {
        return RetailerId;
    }

    public void setRetailerId(int retailerId) {
        RetailerId = retailerId;
    }

    public String getRetailerName() {
        return RetailerName;
    }

    public void setRetailerName(String retailerName) {
        RetailerName = retailerName;
    }

    public boolean isProcessChecks() {
        return ProcessChecks;
    }

    public void setProcessChecks(boolean processChecks) {
        ProcessChecks = processChecks;
    }

    public int getDeferMonthsLimit() {
        return DeferMonthsLimit;
    }

    public void setDeferMonthsLimit(int deferMonthsLimit) {
        DeferMonthsLimit = deferMonthsLimit;
    }

    public int getMaxNumberOfPayments() {
        return MaxNumberOfPayments;
    }

    public void setMaxNumberOfPayments(int maxNumberOfPayments) {
        MaxNumberOfPayments = maxNumberOfPayments;
    }

    public int getMaxDeferDaysInPayments() {
        return MaxDeferDaysInPayments;
    }

    public void setMaxDeferDaysInPayments(int maxDeferDaysInPayments) {
        MaxDeferDaysInPayments = maxDeferDaysInPayments;
    }

    public boolean isReportBouncedChecks() {
        return ReportBouncedChecks;
    }

    public void setReportBouncedChecks(boolean reportBouncedChecks) {
        ReportBouncedChecks = reportBouncedChecks;
    }

    public boolean isReportMimunPlus() {
        return ReportMimunPlus;
    }

    public void setReportMimunPlus(boolean reportMimunPlus) {
        ReportMimunPlus = reportMimunPlus;
    }

    /**
     * Copies keys in this order. If one is missing or of the wrong type, it stops there and the
     * exception goes to the caller, which must not go on with the mix of old and new settings
     * left behind.
     */
    public void init(JSONObject jsonObject) throws JSONException {
        // Writes through getInstance() rather than this, so the values go to the shared instance.
        // That is the object init is called on, because getInstance is the only place an instance
        // is created.
        getInstance().setRetailerId(jsonObject.getInt("RetailerId"));
        getInstance().setRetailerName(jsonObject.getString("RetailerName"));
        getInstance().setProcessChecks(jsonObject.getBoolean("ProcessChecks"));
        getInstance().setDeferMonthsLimit(jsonObject.getInt("DeferMonthsLimit"));
        getInstance().setMaxNumberOfPayments(jsonObject.getInt("MaxNumberOfPayments"));
        getInstance().setMaxDeferDaysInPayments(jsonObject.getInt("MaxDeferDaysInPayments"));
        getInstance().setReportBouncedChecks(jsonObject.getBoolean("ReportBouncedChecks"));
        getInstance().setReportMimunPlus(jsonObject.getBoolean("ReportMimunPlus"));
        // Last key read; only once it succeeds does the shared instance hold a complete new set of
        // settings.
        getInstance().setAllowJoinMimunPlus(jsonObject.getBoolean("AllowJoinMimunPlus"));
    }
}
