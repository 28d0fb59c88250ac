package il.co.altenia.ernmobileapp.Model;

import org.json.JSONObject;

/**
 * The logged-in user's credentials, kept from the login request so later requests can send them.
 */
public class User {

    private static User instance;

    private String userCode;
    private String password;
    private long imei;
    private int mobileType;
    private String mobileVersion;
    private String deviceToken;

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }

        return instance;
    }

    private User() { }

    /**
     * Takes the params LoginScreen posts to UserLogin.ashx; a missing key leaves its default.
     */
    public void init(JSONObject params) {
        userCode = params.optString("UserCode");
        password = params.optString("Password");
        imei = params.optLong("Imei");
        mobileType = params.optInt("MobileType");
        mobileVersion = params.optString("MobileVersion");
        deviceToken = params.optString("DeviceToken");
    }

    public String getUserCode() {
        return userCode;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Takes the password a change has just set, so the session's later requests send it.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public long getImei() {
        return imei;
    }

    public int getMobileType() {
        return mobileType;
    }

    public String getMobileVersion() {
        return mobileVersion;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
