/*
 * Turns JSON strings from the game into analytics records and posts each one to a log server on
 * its own background thread. Each public send method parses its input and wraps it in an object
 * with a "logtype" and a "value". It then hands that object to sendData, which starts a
 * SendDataRoutine; the routine form-encodes the object through CreateQuery and POSTs it. Five
 * senders also store their raw input in a shared static string. The two back-key senders, the
 * purchase sender and the URL-error sender copy that stored record and overwrite some fields, and
 * they do nothing until one of the five has run.
 */
package org.cocos2dx.weblog;

import android.text.TextUtils;
import android.util.Pair;

import com.sysavel.DoubleUCasino.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeblogPlugin
{
    private static WeblogPlugin instance_ = null;

    private static final String TAG = "WeblogPlugin";
    /**
     * Read once when the class is initialised: the system property weblog.server.url if it is set,
     * otherwise the built-in default. Changing the property later has no effect.
     */
    private static final String SERVER_URL  = getServerUrl();

    /**
     * Raw JSON of the last action, install, first-login, sound or promotion log. It is stored
     * before parsing, so even text that fails to parse replaces it. The derived senders then hit
     * JSONException on that text and send nothing until valid JSON is stored again.
     */
    private static String mLastestJsonData = null;


    private WeblogPlugin() {
    }

    /**
     * Creates the instance on the first call. The object has no fields of its own; all shared data
     * is static.
     */
    public static WeblogPlugin getInstance() {

        if (instance_ == null)
            instance_ = new WeblogPlugin();

        return instance_;
    }

    // On an encoding failure the pairs encoded so far are still returned.
    public static byte[] CreateQuery(List<Pair<String, String>> nameVal, String param) {
    	boolean first = true;
        StringBuilder result = new StringBuilder();

        try {
        	for (Pair<String, String> pair : nameVal) {
        		 // first suppresses the separator before the first pair only.
        		 if (first)
        			 first = false;
        		 else 
        			 result.append('&');

        		 result.append(URLEncoder.encode(pair.first,param));
        		 result.append('=');
        		 result.append(URLEncoder.encode(pair.second,param));
        	 }
        } catch (Exception e) {

        }
        
        return result.toString().getBytes();
    }

    // 엑션로그 전송
    //
    public void sendActionLog(String clogJsonData)
    {
        try {
            // Stored before parsing, so this becomes the template for later derived logs even if
            // parsing below fails.
            mLastestJsonData = clogJsonData;

            JSONObject camsort = new JSONObject(clogJsonData);

            // The sent payload is {"logtype":"actionlog","value":<parsed input>}. On bad JSON the
            // stack trace is printed and nothing is sent.
            JSONObject biLog = new JSONObject();
            biLog.put("logtype"         , "actionlog");
            biLog.put("value"           , camsort);

            sendData(biLog);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Backkey action log
     */
    public void sendBackkeyActionLog(String coin, String actionInfo) {

        // Needs a template from an earlier action-style log; until one is stored, this silently
        // sends nothing.
        if (TextUtils.isEmpty(mLastestJsonData))
            return;

        try {
            // Parses a fresh copy of the stored string, so the overrides below never change the
            // template itself.
            JSONObject camsort = new JSONObject(mLastestJsonData);
            camsort.put("category"      , "Activity");
            camsort.put("category_info" , "");
            camsort.put("action"        , "Back Key");
            // For example, actionInfo "exit" gives "Show Popup/exit".
            camsort.put("action_info"   , "Show Popup/" + actionInfo);
            camsort.put("staytime"   , "");
            camsort.put("isplaynow"   , "");
            camsort.put("coin"          , coin);

            JSONObject biLog = new JSONObject();
            biLog.put("logtype"         , "actionlog");
            biLog.put("value"           , camsort);

            sendData(biLog);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Runs one POST for one wrapped log on its worker thread. obj_ is set once by the constructor
     * and only read in run.
     */
    private class SendDataRoutine implements Runnable {

        JSONObject obj_;

        public SendDataRoutine(JSONObject jsonObj) {
            this.obj_ = jsonObj;
        }

        public void run() {

            HttpURLConnection con = null;
            try {
                // The body is {"data":[obj_]}, a one-element array, form-encoded as the single
                // field json_list, e.g. json_list=%7B%22data%22%3A%5B...%5D%7D.
                JSONArray array = new JSONArray();
                array.put(obj_);

                JSONObject temp = new JSONObject();

                try  {
                    temp.put("data", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                params.add(new Pair<String, String>("json_list", temp.toString()));

                byte[] postDataBytes = WeblogPlugin.CreateQuery(params, "UTF-8");

                try {
                    Logger.d(TAG, "json: " + temp.toString());

                    URL url = new URL(SERVER_URL);

                    con = (HttpURLConnection)url.openConnection();

                    con.setDoOutput(true);
                    con.setRequestMethod("POST");


                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                    // Declares the exact body length up front, so the request streams without
                    // buffering. This must come before connect, and the bytes written must match
                    // postDataBytes.length exactly or the write fails.
                    con.setFixedLengthStreamingMode(postDataBytes.length);

                    con.connect();

                    OutputStream os = con.getOutputStream();
                    try {
                        os.write(postDataBytes);
                    } catch (Throwable t) {
                        // close quietly so the write failure is the one reported
                        if (os != null) {
                            try {
                                os.close();
                            } catch (Throwable ignored) {
                            }
                        }
                        throw t;
                    }
                    os.close();

                    // getResponseCode blocks until the server answers. Later calls return the same
                    // cached code, so the second check makes no extra request.
                    if (HttpURLConnection.HTTP_OK != con.getResponseCode()) {
                        Logger.d(TAG, "Not Ok : " + con.getResponseCode());
                    }

                    // The body of a 200 reply is read fully into response and then dropped;
                    // nothing here parses it.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        InputStreamReader isr = new InputStreamReader(con.getInputStream());
                        BufferedReader in = new BufferedReader(isr);

                        String inputLine;
                        StringBuffer response = new StringBuffer();

                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine + "\n");
                        }

                        in.close();
                    } else {
                        Logger.e(TAG, "log test2: " + con.getResponseMessage());
                    }

                } catch (Exception e) {
                    Logger.d(TAG, "sending failed: " + SERVER_URL);
                    e.printStackTrace();
                }
            } finally {
                // Runs on every path, on success or failure, to release the connection.
                if (con != null)
                    con.disconnect();
            }
        }
    };

    private void sendData(JSONObject jobj) {

        // Each call starts a new thread, so logs sent close together may reach the server in any
        // order. The caller never waits and never learns whether the send worked.
        new Thread(new SendDataRoutine(jobj)).start();
    }

    /**
     * Called from the static initialiser of SERVER_URL, so it runs exactly once per class load.
     */
    private static String getServerUrl() {
        return System.getProperty("weblog.server.url", "https://analytics.example/mobile/log/m_analysis_log.php");
    }



    /**
     * Common log
     */
    public void sendCommonLog(String logJson) {
        // Unlike the template-setting senders, this one leaves mLastestJsonData unchanged.
        try {
            JSONObject camsort = new JSONObject(logJson);

            JSONObject biLog = new JSONObject();
            biLog.put("logtype"         , "commlog");
            biLog.put("value"           , camsort);

            sendData(biLog);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Install log
     */
    public void sendInstallLog(String installJsonData)
    {
        try {
            // Stored even before parsing, so an install log becomes the template copied by the
            // back-key, purchase and URL-error senders.
            mLastestJsonData = installJsonData;

            JSONObject camsort = new JSONObject(installJsonData);

            JSONObject biLog = new JSONObject();
            biLog.put("logtype"         , "installlog");
            biLog.put("value"           , camsort);

            sendData(biLog);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * 기기 가입 전용로그(처음 로그인 버튼 클릭 로그)
     */
    public void sendFirstLoginLog(String mDataJson)
    {
        try {
            // This first-login record also replaces the shared template.
            mLastestJsonData = mDataJson;

            JSONObject camsort = new JSONObject(mDataJson);

            JSONObject biLog = new JSONObject();
            biLog.put("logtype"         , "device_login_click_log");
            biLog.put("value"           , camsort);

            sendData(biLog);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * 소리 설정 관련 로그
     */
    public void sendSoundLog(String mDataJson)
    {
        try {
            // A sound log likewise replaces the shared template.
            mLastestJsonData = mDataJson;

            JSONObject camsort = new JSONObject(mDataJson);

            JSONObject biLog = new JSONObject();
            biLog.put("logtype"         , "soundlog");
            biLog.put("value"           , camsort);

            sendData(biLog);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * 프로모션 로그
     */
    public void sendPromotionLog(String mDataJson)
    {
        try {
            // A promotion log likewise replaces the shared template.
            mLastestJsonData = mDataJson;

            JSONObject camsort = new JSONObject(mDataJson);

            JSONObject biLog = new JSONObject();
            biLog.put("logtype"         , "promotionlog");
            biLog.put("value"           , camsort);

            sendData(biLog);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Purcahse action log
     */
    public void sendPurchaseActionLog(String category_info, String productId, String receiptData) {

        if (TextUtils.isEmpty(mLastestJsonData))
            return;

        String actionInfo = "";
        if (!TextUtils.isEmpty(productId) ) {
            actionInfo += "R(" + "null" + ")";
        } else {
            actionInfo += "R(" + "null" + ")";
        }

        // 영수증 데이터 형식.
        String actionInfoReceipt = "";
        // Keeps at most 8 receipt characters plus the full length. For example, "ABCDEFGHIJ" gives
        // "S(ABCDEFGH./10)", "abc" gives "S(abc/3)", and null or "" gives "S(null)".
        if (!TextUtils.isEmpty(receiptData)) {
            int receiptLen = receiptData.length();
            if (receiptLen > 8) {
                actionInfoReceipt = "S(" + receiptData.substring(0, 8) + "./" + receiptLen + ")";
            } else {
                actionInfoReceipt = "S(" + receiptData + "/" + receiptLen + ")";
            }
        } else {
            actionInfoReceipt = "S(null)";
        }

        // The two parts are joined with '/', giving, for example, "R(null)/S(abc/3)".
        actionInfo += "/" + actionInfoReceipt;


        try {
            JSONObject camsort = new JSONObject(mLastestJsonData);
            // The purchase log sets staytime, isplaynow and coin to the string "0", where the
            // back-key and URL-error logs use "" or the caller's coin.
            camsort.put("category"      , "PURCHASE");
            camsort.put("category_info" , category_info);
            camsort.put("action"        , "ENTER(P)");
            camsort.put("action_info"   , actionInfo);
            camsort.put("staytime"   , "0");
            camsort.put("isplaynow"   , "0");
            camsort.put("coin"          , "0");

            JSONObject biLog = new JSONObject();
            biLog.put("logtype"         , "actionlog");
            biLog.put("value"           , camsort);

            sendData(biLog);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Send error url request action log
     */
    public void sendUrlErrorActionLog(String errorTitle, String urlString, String coin, String errorMessage) {

        if (TextUtils.isEmpty(mLastestJsonData))
            return;

        try {
            JSONObject camsort = new JSONObject(mLastestJsonData);
            camsort.put("category"      , "UrlError");
            camsort.put("category_info" , "");
            camsort.put("action"        , errorTitle);
            camsort.put("action_info"   , urlString + "/" + errorMessage);
            camsort.put("staytime"   , "");
            camsort.put("isplaynow"   , "");
            camsort.put("coin"          , coin);

            JSONObject biLog = new JSONObject();
            biLog.put("logtype"         , "actionlog");
            biLog.put("value"           , camsort);

            sendData(biLog);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Backkey cancel action log
     */
    public void sendBackkeyCancelActionLog(String coin, String actionInfo) {

        if (TextUtils.isEmpty(mLastestJsonData))
            return;

        try {
            // Same as the back-key log, except that action_info starts with "Cancel/" instead of
            // "Show Popup/".
            JSONObject camsort = new JSONObject(mLastestJsonData);
            camsort.put("category"      , "Activity");
            camsort.put("category_info" , "");
            camsort.put("action"        , "Back Key");
            camsort.put("action_info"   , "Cancel/" + actionInfo);
            camsort.put("staytime"   , "");
            camsort.put("isplaynow"   , "");
            camsort.put("coin"          , coin);

            JSONObject biLog = new JSONObject();
            biLog.put("logtype"         , "actionlog");
            biLog.put("value"           , camsort);

            sendData(biLog);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }




}
