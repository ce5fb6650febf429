/*
 * Checks for a newer app version on a background thread and offers it to the user in a dialog.
 * init stores a context, checks connectivity and starts a thread that calls updateAPIInfo, which
 * tries update endpoints through updateInfoItem until one returns an api tag, saving that address
 * and the raw response. updateVersionInfo then parses version fields from that response into
 * instance fields, and a FINISH_CHECK message to UpdateHandler runs updateSelf, which compares
 * versions and shows an optional or forced dialog. The singleton's context, response text and
 * parsed fields carry state between these steps, so the later steps depend on an earlier
 * successful updateInfoItem.
 */
package cn.ellarel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import cn.ellarel.R;
import cn.ellarel.helper.SettingHelper;
import cn.ellarel.helper.StringHelper;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Checker {
    private static final String TAG = "Checker";
    /**
     * Readable from any class; it is true only while the check thread runs updateAPIInfo and, on
     * success, updateVersionInfo, and it is reset on both outcomes.
     */
    public static boolean updating = false;
    /**
     * Static and shared by every call on the singleton; setContext replaces it only with a
     * non-null value, so init(null) keeps the last context given.
     */
    private static Context context = null;
    private static Checker instance = null;
    /**
     * Upper bound on response bytes kept by updateInfoItem; anything past 4096 bytes is dropped
     * before decoding.
     */
    private int MAX = 4096;
    // params from api response
    private int VERSION = 0;
    /**
     * Nonzero means a required update: updateSelf then skips the already-notified check and shows
     * the dialog whose negative button ends the process.
     */
    private int FORCE = 0;
    /**
     * Stays null until a response is parsed; updateSelf stops early when it is null or does not
     * match SettingHelper.SYSTEM.
     */
    private String SYSTEM = null;
    private String HTML_TAG = null;
    private String DATE = null;
    private String UPDATE = null;
    private String MESSAGE = null;
    /**
     * Last decoded response body, written by updateInfoItem and read by updateVersionInfo.
     */
    private String responseString = "";
    private final int FINISH_CHECK = 1;
    private Handler handler = null;
    
    private Checker() {
        // A Handler built with no arguments binds to the looper of the current thread, which is
        // the thread that first calls getInstance, so FINISH_CHECK is handled and the dialog is
        // built on that thread, not on the check thread.
        handler = new UpdateHandler();
    }
    
    /**
     * Synchronized so that concurrent first calls still create only one Checker.
     */
    public static synchronized Checker getInstance() {
        // lazy loading
        if (instance == null) {
            instance = new Checker();
        }
        
        return instance;
    }
    
    /**
     * Initialize function.<br>
     * First set context, check network status then get the newest information
     * from api.<br>
     */
    public void init(Context exContext) {
        setContext(exContext);
        try {
            // checkNetwork shows its own toast when offline, so this branch only has to skip
            // starting the thread.
            if(checkNetwork()) {
                // The HTTP work runs off the calling thread, and FINISH_CHECK is posted only on
                // success, so updateSelf never runs after a failed lookup.
                new Thread() {
                    @Override
                    public void run() {
                        updating = true;
                        if (updateAPIInfo()) {
                            updateVersionInfo();
                            updating = false;
                            Message m = new Message();
                            m.what = FINISH_CHECK;
                            handler.sendMessage(m);
                        } else {
                            updating = false;
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * Returns true as soon as any entry from getAllNetworkInfo is CONNECTED; a missing
     * ConnectivityManager or a null array gives false. It uses the context last stored by
     * setContext.
     */
    public boolean isNetworkAvailable() {
        boolean networkStat = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            networkStat = false;
        } else {
            NetworkInfo[] networkinfo = cm.getAllNetworkInfo();
            if (networkinfo != null) {
                for (int i = 0; i < networkinfo.length; i++) {
                    if (networkinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        networkStat = true;
                        break;
                    }
                }
            }
        }
        return networkStat;
    }
    
    public boolean checkNetwork() {
        // check the network, failed
        if (!isNetworkAvailable()) {
            Toast toast = Toast.makeText(context.getApplicationContext(),
                    R.string.errMsg_noNetwork, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
        
        return true;
    }
    
    /**
     * Try to get the response from api server.<br>
     * Try each update api in turn, if completely fail, return false, else true.<br>
     * If get response successfully, save the information privately.<br>
     * @return whether an api address was obtained
     */
    public boolean updateAPIInfo() {
        //if an update api is configured, use only that one
        int confUpdateApi = Integer.parseInt(SettingHelper.getConfUpdateApi());
        // -1 means no fixed endpoint, so every UPDATE_API entry is tried once, starting at the
        // saved index and wrapping around. With 3 entries and saved index 2 it tries 2, 0, 1; a
        // success saves that index, and after a full failure the saved index has wrapped back to
        // 2.
        if (confUpdateApi == -1) {
            //get original index
            int curUpdateApiIndex = Integer.parseInt(SettingHelper.getUpdateApiIndex());
            for (int item = 0; item < SettingHelper.UPDATE_API.length; item ++ ) {
                if (updateInfoItem(curUpdateApiIndex)) {
                    SettingHelper.setUpdateApiIndex(Integer.toString(curUpdateApiIndex));
                    return true;
                }
                curUpdateApiIndex = (curUpdateApiIndex + 1) % SettingHelper.UPDATE_API.length;
                SettingHelper.setUpdateApiIndex(Integer.toString(curUpdateApiIndex));
            }
        } else {
            // A configured index is used alone, with no fallback, and is also stored as the
            // current index.
            SettingHelper.setUpdateApiIndex(Integer.toString(confUpdateApi));
            if (updateInfoItem(confUpdateApi)) {
                return true;
            }
        }
        
        // clear the previous settings
        SettingHelper.setApiAddress("");
        return false;
    }
    
    /**
     * Get full version information from the last api server response.
     */
    public void updateVersionInfo() {
        // Parses the response kept by the last successful updateInfoItem; a blank or missing
        // system tag returns here and leaves the other fields as an earlier parse set them.
        SYSTEM = StringHelper.getFromTag(responseString, "system");
        if (SYSTEM == null || SYSTEM.trim().equals("")) {
            return;
        }
        
        // get all the info. about new version
        VERSION = Integer.parseInt(StringHelper.getFromTag(responseString, "version"));
        HTML_TAG = StringHelper.getFromTag(responseString, "tag");
        DATE = StringHelper.getFromTag(responseString, "date");
        FORCE = Integer.parseInt(StringHelper.getFromTag(responseString, "force"));
        UPDATE = StringHelper.getFromTag(responseString, "update");

        // concatenate the updating info.
        MESSAGE = "最新版本: " + HTML_TAG + "\n更新时间: " + DATE + "\n更新功能: "
                + UPDATE;
    }
    
    private boolean updateInfoItem(int item) {
        // construct url
        String customUpdate = SettingHelper.UPDATE_API[item] + "?version=" + SettingHelper.VERSION + "&system=" + SettingHelper.SYSTEM;
        HttpGet httpRequest = new HttpGet(customUpdate);
        // set timeout
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        HttpProtocolParams.setUserAgent(httpParams, SettingHelper.ROM_VERSION);
        // execute the http request
        HttpResponse httpResponse;
        InputStream inStream;
        try {
            // A connection error, a timeout (5 s to connect, 10 s between reads) or any status
            // other than 200 returns false, so updateAPIInfo moves on to the next endpoint.
            httpResponse = new DefaultHttpClient(httpParams).execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
        
        // read the response
        try {
            inStream = httpResponse.getEntity().getContent();
            // Reads byte by byte into a fixed MAX-sized buffer, stopping at end of stream or at
            // 4096 bytes, then decodes only the bytes read as GB2312; a 5000-byte body keeps only
            // its first 4096 bytes.
            byte[] raw = new byte[MAX];
            int count = 0;
            int c;
            while (count < MAX && ( c = inStream.read()) != -1) {
                raw[count] = (byte)c;
                count++;
            }
            responseString = new String(raw, 0, count, "GB2312");
            // responseString has already been replaced here, so a reply without an api tag still
            // overwrites an earlier endpoint's reply. Only a non-blank api tag counts as success,
            // and it is saved as the api address that Sender reads later.
            String apiAddress = StringHelper.getFromTag(responseString , "api");
            if (apiAddress == null || apiAddress.trim().equals("")) {
                return false;
            }
            
            SettingHelper.setApiAddress(apiAddress);
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Start checking for update.<br>
     * If the server reports a newer android version, notice the user.<br>
     */
    public void updateSelf() {
        // if there is no newer version, return
        if (SYSTEM == null || !SYSTEM.trim().equals(SettingHelper.SYSTEM) || SettingHelper.VERSION >= VERSION) {
            // Reached unless the parsed system matches this build and the server version is
            // strictly higher; for example, local 5 and server 5 return here.
            return;
        }

        // extract the values from setting
        boolean autoCheckTemp = SettingHelper.getUpdateHint();
        int autoCheck = autoCheckTemp ? 1 : 0;
        String checkVersionTemp = SettingHelper.getCheckVersion();
        // Falls back to the running version when no number is stored; a parse failure is swallowed
        // and this default is kept.
        int checkVersion = SettingHelper.VERSION;       
        if (checkVersionTemp != null && !checkVersionTemp.trim().equals("")) {
            try {
                checkVersion = Integer.parseInt(checkVersionTemp);
            } catch (Exception e) {}
        }

        // if not force update and already notice it before, return
        if (autoCheck == 0 && FORCE == 0) {
            // get the version that already check
            if (checkVersion >= VERSION) {
                // With hints off and no forced update, each server version is announced at most
                // once: a stored 7 with server 7 returns here, while server 8 is saved as 8 and
                // then shown.
                return;
            }
            // save the checked version in SharedPreferences
            SettingHelper.setCheckVersion(Integer.toString(VERSION));
        }

        // Builds the dialog on the stored context; the optional dialog's negative button only
        // closes it, while the forced one calls System.exit.
        AlertDialog.Builder updateDialog = new AlertDialog.Builder(context);
        if (FORCE == 0) {
            // optional update
            updateDialog.setTitle(R.string.errMsg_update1);
            updateDialog.setMessage(MESSAGE);
            updateDialog.setPositiveButton("确认下载",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // false: opening the market leaves the app running.
                            clickUpdate(false);
                        }
                    });
            updateDialog.setNegativeButton("暂不更新",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            updateDialog.show();
        } else {
            // set force update
            updateDialog.setTitle(R.string.errMsg_update2);
            updateDialog.setMessage(MESSAGE);
            updateDialog.setPositiveButton("确认下载",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // true: clickUpdate also finishes the Activity once the market is
                            // opened.
                            clickUpdate(true);
                        }
                    });
            updateDialog.setNegativeButton("我不玩了",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    });
            updateDialog.show();
        }
    }

    /**
     * Opens a market search for the app's package. If any step throws, for example when no app
     * handles the market scheme or when exit is true and the context is not an Activity, a toast
     * is shown instead.
     */
    public void clickUpdate(boolean exit) {
        try {
            Uri newVersionUri = Uri
                    .parse("market://search?q=pname:cn.ellarel");
            Intent intent = new Intent(Intent.ACTION_VIEW, newVersionUri);
            context.startActivity(intent);
            // a forced update closes the app once the market is open
            if (exit) {
                ((Activity) context).finish();
            }
        } catch (Exception e) {
            Toast toast = Toast.makeText(context.getApplicationContext(),
                    R.string.errMsg_update3, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Runs on the looper the handler was created on, and acts only on FINISH_CHECK.
     */
    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FINISH_CHECK:
                updateSelf();
                break;
            default:
                // do nothing
                break;
            }
        }
    }

    /**
     * Ignoring null lets Sender's retry path call init(null) and still reuse the earlier context.
     */
    private void setContext(Context _context) {
        if (_context != null) {
            context = _context;
        }
    }
}
