/*
 * Sends a text message to one or more receivers through the api address that Checker saved, and
 * turns the server's numeric reply into a readable report for each receiver. sendMessage validates
 * its input, starts a one-time preload command through sendCmd on a background thread, and builds
 * a GBK-encoded GET request. On HTTP failure it advances the update-endpoint index and reruns
 * Checker.init before returning an error text. The static success and total counters are
 * overwritten by each call, and each successful receiver gets the message stored as sent and its
 * status reset.
 */
package cn.ellarel.common;

import android.content.Context;
import android.util.Log;

import cn.ellarel.helper.MessageHelper;
import cn.ellarel.helper.SettingHelper;
import cn.ellarel.helper.StringHelper;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class Sender {
    private final static String TAG = "Sender"; 
    
    // number of success and total
    public static int success = 0;
    /**
     * success is reset at the start of every call, but total is set only once the reply yields
     * numbers, so after an early return it still holds the previous call's value.
     */
    public static int total = 0;
    
    /**
     * Always returns text: either a single RESPONSE_CODE entry for an early failure, or the joined
     * "receiver: text" pieces for receivers that have a matching number in the reply.
     */
    public static String sendMessage(Context context, String apiAddress, String receivers, String msg) {
        String result = "";
        
        success = 0;
        // Blank receivers and a null api address are rejected before anything is sent, and a null
        // message is sent as empty text.
        if (receivers == null || receivers.trim().equals("")) {
            result = SettingHelper.RESPONSE_CODE.get(37);
            return result;
        }
        
        if (apiAddress == null) {
            result = SettingHelper.RESPONSE_CODE.get(36);
            return result;
        }
        
        if (msg == null) {
            msg = "";
        }
        
        final String myPhone = SettingHelper.getPhoneNumber();
        final String pw = SettingHelper.getFetionPassword();
        boolean preload = SettingHelper.getPreload();
        // sendCmd returns true whenever its request completes, so the preload flag is set after
        // the first completed request and the command is retried on each send until then. It runs
        // alongside this send and never affects the result.
        if (!preload) {
            new Thread() {
                @Override
                public void run() {
                    if (sendCmd(myPhone, pw, "", SettingHelper.CMD_PRELOAD)) {
                        SettingHelper.setPreload(true);
                    }
                }
            }.start();
        }
        
        String getApi = apiAddress + "?";
        try {
            // Each value is URL-encoded as GBK and joined with PARAMS_NAME entries 0 to 3; an
            // encoding failure returns a fixed message text instead of a RESPONSE_CODE entry.
            getApi = getApi + SettingHelper.PARAMS_NAME[0] + URLEncoder.encode(myPhone, "GBK") + SettingHelper.PARAMS_NAME[1]
                    + URLEncoder.encode(pw, "GBK") + SettingHelper.PARAMS_NAME[2] + URLEncoder.encode(receivers, "GBK") + SettingHelper.PARAMS_NAME[3]
                    + URLEncoder.encode(msg, "GBK");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result = "您发送的信息包含特殊编码";
            return result;
        }
        
        // construct http request
        HttpGet httpRequest = new HttpGet(getApi);
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        // The 40 s read timeout is much longer than the 10 s that Checker uses for update lookups.
        HttpConnectionParams.setSoTimeout(httpParams, 40000);
        HttpProtocolParams.setUserAgent(httpParams, SettingHelper.ROM_VERSION);
        
        // do sending
        HttpResponse httpResponse;
        try {
            httpResponse = new DefaultHttpClient(httpParams).execute(httpRequest);
            // A non-200 reply and a thrown exception are handled the same way. When offline, the
            // result is code 39, and checkNetwork also shows a toast. Otherwise the saved update
            // index moves one step (index 2 of 3 wraps to 0), Checker.init(null) restarts the
            // lookup in the background with its last context, and code 34 is returned without
            // retrying this send.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Checker checker = Checker.getInstance();
                if (!checker.checkNetwork()) {
                    result = SettingHelper.RESPONSE_CODE.get(39);
                    return result;
                }
                
                //try next address
                int curUpdateApiIndex = Integer.parseInt(SettingHelper.getUpdateApiIndex());
                curUpdateApiIndex = (curUpdateApiIndex + 1) % SettingHelper.UPDATE_API.length;
                SettingHelper.setUpdateApiIndex(Integer.toString(curUpdateApiIndex));
                //update immediately, so do not need check the return value
                checker.init(null);
                result = SettingHelper.RESPONSE_CODE.get(34);
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            Checker checker = Checker.getInstance();
            if (!checker.checkNetwork()) {
                result = SettingHelper.RESPONSE_CODE.get(39);
                return result;
            }
            
            //try next address
            int curUpdateApiIndex = Integer.parseInt(SettingHelper.getUpdateApiIndex());
            curUpdateApiIndex = (curUpdateApiIndex + 1) % SettingHelper.UPDATE_API.length;
            SettingHelper.setUpdateApiIndex(Integer.toString(curUpdateApiIndex));
            //update immediately, so do not need check the return value
            checker.init(null);
            result = SettingHelper.RESPONSE_CODE.get(34);
            return result;
        }
        
        String responseString;
        try {
            responseString = EntityUtils.toString(httpResponse.getEntity());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Code 38 is returned when the response body cannot be read.
            result = SettingHelper.RESPONSE_CODE.get(38);
            return result;
        }
        
        // process the response
        responseString = StringHelper.getPureResponse(responseString);
        // Both the receiver list and the cleaned reply are split into number strings. The i-th
        // reply number is the result for the i-th receiver, and pairing stops at the shorter list,
        // so extra receivers get no line.
        String[] receiverArr = StringHelper.getNumbers(receivers);
        if (receiverArr.length == 0) {
            result = SettingHelper.RESPONSE_CODE.get(37);
            return result;
        }
        
        String[] responseArr = StringHelper.getNumbers(responseString);
        // A reply without numbers is reported with code 36, the same code used for a null api
        // address.
        if (responseArr.length == 0) {
            result = SettingHelper.RESPONSE_CODE.get(36);
            return result;
        }
        
        total = receiverArr.length;
        int responseInt = 0;
        int i = 0;
        int max = Math.min(receiverArr.length, responseArr.length);
        while(i < max) {
            try {
                // Reply 0 counts as a success, saves the message as sent and sets the person
                // status to 0, and reply 8 sets status 1. A failed save turns the code into 35,
                // and an unparsable number turns it into 36.
                responseInt = Integer.parseInt(responseArr[i]);
                if (responseInt == 0) {
                    success ++;
                    try {
                        // save the sent message and reset the receiver's status
                        MessageHelper.saveMessage(context, receiverArr[i], 0, -1, MessageHelper.MESSAGE_TYPE_SENT, msg);
                        SettingHelper.setPersonStatus(receiverArr[i], 0);
                    } catch (Exception e) {
                        responseInt = 35;
                    }
                } else if (responseInt == 8) {
                    // mark the receiver's status
                    SettingHelper.setPersonStatus(receiverArr[i], 1);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                responseInt = 36;
            }
            
            // DEFAULT_ERROR is the largest response number
            responseInt = Math.min(responseInt, SettingHelper.DEFAULT_ERROR);
            
            // No separator is added between receivers here, so any spacing must come from the
            // RESPONSE_CODE text.
            result += receiverArr[i] + ": "+ SettingHelper.RESPONSE_CODE.get(responseInt);
            i ++;
        }
        
        return result;
    }
    
    /**
     * Returns true whenever the request completes without an exception, whatever its HTTP status.
     * It returns false for missing credentials, no saved api address, an encoding failure or a
     * network error. It uses 5 s timeouts and sets no user agent.
     */
    public static boolean sendCmd(String myPhone, String pw, String dest, int cmd) {
        boolean result = false;
        
        if (myPhone == null || pw == null || myPhone.equals("") || pw.equals("")) {
            return result;
        }
        
        String apiAddress = SettingHelper.getApiAddress();
        if (apiAddress == null || apiAddress.equals("")) {
            return result;
        }
        
        // request for cmd
        String getApi;
        try {
            // Uses the same parameter layout as sendMessage, but PARAMS_NAME[4] carries the
            // numeric command in place of a message.
            getApi = apiAddress + "?" + SettingHelper.PARAMS_NAME[0] + URLEncoder.encode(myPhone, "GBK")
                    + SettingHelper.PARAMS_NAME[1] + URLEncoder.encode(pw, "GBK") + SettingHelper.PARAMS_NAME[2] + URLEncoder.encode(dest, "GBK")
                    + SettingHelper.PARAMS_NAME[4] + cmd;
        } catch (Exception e) {
            return result;
        }
        // construct http request
        HttpGet httpRequest = new HttpGet(getApi);
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        
        try {
            new DefaultHttpClient(httpParams).execute(httpRequest);
            result = true;
        } catch (Exception e) {}
        
        return result;
    }
}
