/*
 * Runs the launch screen: starts the chat connector service, then on a worker thread checks a
 * saved flag to decide whether the category data still has to be loaded. On first start it shows a
 * progress dialog, parses the bundled XML, and the parser hands the category list back through
 * mHandler. The list is saved on another worker thread, the flag is set, and message 1 is posted.
 * Message 1 closes the dialog and opens the login or main screen, depending on whether a phone
 * number is saved. When the data is already loaded, message 1 is posted after a two second delay
 * instead.
 */
package com.zenvator.coberim;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenvator.coberim.parse.MenuDataWithoutGroupParser;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;

import org.brileno.lib.CChatConnectorService;
import org.brileno.lib.bean.StateCategory;

public class SplashActivity extends Activity {

    /**
     * Assigned only when message 2 arrives, so it stays null on the already-loaded path;
     * hideRemLoading checks for null.
     */
    private ProgressDialog pd;

    /**
     * Built during field initialisation in onCreate's thread, so it runs on the UI thread. Worker
     * threads send 0 with the parsed list, 1 to finish and route, and 2 to show the dialog.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Unchecked cast: relies on whoever sends what 0 putting a List<StateCategory>
                    // in obj.
                    List<StateCategory> cateList = (List<StateCategory>) msg.obj;
                    if (null != cateList && cateList.size() > 0) {
                        // The break sits inside the if, so a non-empty list stops here and waits
                        // for readyToInitDB to post 1.
                        readyToInitDB(cateList);
                        break;
                    }
                    // No categories parsed: go straight on to the next screen

                case 1:
                    hideRemLoading();

                    // Without a saved phone number the user has to log in first
                    String phoneNumber = SettingUtils.getInstance(SplashActivity.this).getTelephoneNumber();
                    if (StringUtils.GetInstance(SplashActivity.this).IsEmpty(phoneNumber)) {
                        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    } else {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));

                    }
                    // Removing the splash from the back stack keeps Back from returning to it.
                    finish();
                    break;

                case 2:
                    showRemLoading();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        startSocketService();

        // Load the category data into the database on first start, then move on
        readyToCheckDB();

    }


    // Sends a signed request to the ad endpoint; the response is not used
    private void getImage() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The signature is the MD5 of timestamp, "echostr" and "4" joined, so timestamp T
                // gives md5(T + "echostr4").
                String timestamp = String.valueOf(System.currentTimeMillis());
                String echostr = "echostr";
                int nonce = 4;
                String decodeStr = timestamp + echostr + nonce;
                String signature = md5(decodeStr);

                String baseURL = "http://203.0.113.10:6789/cusad";
                String url = baseURL
                        + "?timestamp=" + timestamp
                        + "&echostr=" + echostr
                        + "&nonce=" + nonce
                        + "&signature=" + signature;

                // getSync blocks until the response arrives, which is why this runs on its own
                // thread.
                FinalHttp fh = new FinalHttp();
                Object responseObj = fh.getSync(url);
                if (null != responseObj) {
                    String result = responseObj.toString();
                }
            }
        }).start();

    }

    /**
     * Returns 32 lowercase hex characters, two per digest byte. Both checked exceptions are
     * rethrown unchecked, so callers need no try block.
     */
    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // b & 0xFF maps the signed byte to 0..255: byte -1 becomes 255, giving "ff". Values
            // below 16 get a leading zero, so 5 becomes "05" and not "5".
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }


    /**
     * The database writes run off the UI thread. The list is read only here after being handed
     * over from the handler.
     */
    private void readyToInitDB(final List<StateCategory> cateList) {
        new Thread() {
            @Override
            public void run() {
                FinalDb fb = FinalDb.create(SplashActivity.this);

                for (StateCategory cate : cateList) {
                    // Only categories that have a parent are stored
                    if (StringUtils.GetInstance(SplashActivity.this).IsEmpty(cate.getParentCateId())) {
                        continue;
                    }

                    fb.save(cate);
                }

                // The flag is set only after the loop, so the next launch parses again unless
                // every save was reached. Message 1 follows, so the screen changes after the data
                // is stored.
                SettingUtils.getInstance(SplashActivity.this).setDBInitied(true);
                mHandler.sendEmptyMessage(1);
            }
        }.start();
    }


    /**
     * The flag read and the asset parsing happen on a worker thread; all UI work goes back through
     * mHandler.
     */
    private void readyToCheckDB() {
        new Thread() {
            @Override
            public void run() {
                boolean isDBInited = SettingUtils.getInstance(SplashActivity.this).isDBInitied();

                if(!isDBInited)
                {
                    // Posted before parsing starts, so the dialog is queued ahead of the list
                    // message and shows first.
                    mHandler.sendEmptyMessage(2);
                    // The handler and code 0 passed here match case 0, which expects the category
                    // list in obj.
                    MenuDataWithoutGroupParser parser = new MenuDataWithoutGroupParser(SplashActivity.this, mHandler, 0);
                    try {
                        InputStream in = getAssets().open("enterprise_config.xml");
                        parser.parseMenu(in);
                    } catch (IOException e) {
                        // Failures are only printed here; no message is sent from this block.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    // The delay keeps the splash visible for about two seconds when nothing needs
                    // loading.
                    mHandler.sendEmptyMessageDelayed(1, 2000);
                }
            }
        }.start();
    }

    /**
     * Called from onCreate before the database check, so the connection starts in parallel with
     * loading.
     */
    private void startSocketService() {
        Intent serviceIntent = new Intent(this, CChatConnectorService.class);
        startService(serviceIntent);
    }

    private void stopSocketService() {
        Intent serviceIntent = new Intent(this, CChatConnectorService.class);
        stopService(serviceIntent);
    }

    private void showRemLoading() {
        pd = ProgressDialog.show(this, "", "正在初始化...");
    }

    private void hideRemLoading() {
        if (null != pd && pd.isShowing()) {
            // Runs on the UI thread through message 1, which is where the dialog was created.
            pd.cancel();
        }
    }
}
