/*
 * Startup activity that shows a layout matched to the screen orientation, records the display
 * size, registers broadcast receivers and gives a client eight seconds to connect before closing
 * the app. The timeout reads isConnectSuccess, which ATcpSocket sets from its worker threads once
 * any request line arrives. Receivers registered in onCreate are unregistered in onDestroy under
 * the same API-level test, so registration and removal stay paired. When a debugger is attached,
 * the activity also starts FoneService itself on a fixed port. license() builds the agreement text
 * that ATcpSocket returns for "license" requests.
 */
package com.weltator.fonego;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

public class AppStart extends Activity {
    private BatteryReceiver batteryReceiver;
    private ServiceStart startReceiver;
    private USBDiskReceiver usbDiskReceiver;
    private ServiceStop stopReceiver;

    /** 宽度的像素 */
    public static int nScreenWidth;
    /** 高度的像素 */
    public static int nScreenHeight;
    /** 屏幕大小为几寸 */
    public static double fScreenInch;
    /**
     * Volatile because client socket threads write it while the main-thread Handler reads it.
     * Being static, it outlives any one activity instance in the process, and nothing shown here
     * sets it back to false.
     */
    public static volatile boolean isConnectSuccess= false;
    /**
     * If the configuration reports an orientation that is neither landscape nor portrait, no
     * content view is set at all.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_start_land);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_start_port);
        }
        AppManager.getAppManager().addActivity(this);
        StatusBarUtil.setImmersiveStatusBar(this, true);

        /**
         * 8秒内未连接成功则退出
         */
        final Handler handler = new Handler();
        // The Handler is created on the main thread, so this check runs there 8000 ms later. If no
        // client request has arrived by then, AppManager.AppExit is called with this activity.
        handler.postDelayed(() -> {
            if (isConnectSuccess) return;
            AppManager.getAppManager().AppExit(AppStart.this);
        }, 8000);

        // From API 26, most implicit broadcasts no longer reach manifest-declared receivers, so
        // these three are registered at runtime and live only as long as this activity. The stop
        // receiver also listens for the system's power-disconnected broadcast alongside the custom
        // stop action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter startFilter = new IntentFilter();
            startFilter.addAction("com.weltator.fonego.start");
            startReceiver = new ServiceStart();
            registerReceiver(startReceiver, startFilter);
            IntentFilter stopFilter = new IntentFilter();
            stopFilter.addAction("com.weltator.fonego.stop");
            stopFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            stopReceiver = new ServiceStop();
            registerReceiver(stopReceiver, stopFilter);
            IntentFilter usbFilter = new IntentFilter();
            usbFilter.addAction("android.hardware.usb.action.USB_STATE");
            usbDiskReceiver = new USBDiskReceiver();
            registerReceiver(usbDiskReceiver, usbFilter);
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast that can only be received by a receiver
        // registered at runtime, so it is registered on every API level.
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver,batteryFilter);

        // Fills the static screen fields before any service start below, so they are set by the
        // time a client can connect.
        fetchSysInfo();

        // Under a debugger, the activity starts FoneService itself with port 45678. On API 26 and
        // later a service started this way must use startForegroundService, and the service then
        // has to call startForeground within a few seconds.
        if (Debug.isDebuggerConnected())
        {
            Log.d("fonego", "Debugger connected");
            FoneService.mPort = 45678;
            Intent serviceIntent = new Intent(getApplicationContext(), FoneService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundService(serviceIntent);
            }
            else
            {
                startService(serviceIntent);
            }
        }

    }

    /**
     * Reached when the activity handles configuration changes itself instead of being recreated,
     * so the layout for the new orientation is reloaded here by hand.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_start_land);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_start_port);
        }
    }

    /**
     * 系统信息
     */
    protected void fetchSysInfo() {
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        nScreenWidth = dm.widthPixels;
        nScreenHeight = dm.heightPixels;
        int nDPI = dm.densityDpi;
        // The diagonal in inches is sqrt((w/dpi)² + (h/dpi)²). For example, 1080×1920 at 480 dpi
        // gives 2.25 and 4.0 inches, and sqrt(5.0625 + 16) = sqrt(21.0625) ≈ 4.59. densityDpi is a
        // density bucket, not the panel's measured dpi, so the result is approximate.
        fScreenInch = Math.sqrt(Math.pow((double) nScreenWidth / nDPI, 2.0)
                + Math.pow((double) nScreenHeight / nDPI, 2.0));
    }

    /**
     * Posts under notification id 0, so each call replaces the previous one instead of stacking.
     * DEFAULT_ALL requests the default sound, vibration and lights. The suppressed warning covers
     * the deprecated Builder constructor that takes no channel id.
     */
    @SuppressWarnings("deprecation")
    protected void showNotification() {
        // 消息通知栏
        // 定义NotificationManager
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 定义Notification的各种属性
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AppStart.this)
                .setSmallIcon(R.drawable.ic_launcher)// 设置小Icon
                .setContentInfo("contentInfo")// 设置内容内容摘要信息
                .setContentTitle("ContentTitle").setContentText("ContentText")
                .setNumber(0)// 设置个数
                .setDefaults(Notification.DEFAULT_ALL);// 使用默认的声音、震动和灯光
        Notification notification = mBuilder.build();
        mNotificationManager.notify(0, notification);// 启动Notification
    }

    /**
     * Unregisters only what onCreate registered, under the same API-level test. Unregistering a
     * receiver that was never registered throws IllegalArgumentException, which the null checks
     * and version check avoid.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(batteryReceiver !=null){
            unregisterReceiver(batteryReceiver);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (null != startReceiver)
            {
                unregisterReceiver(startReceiver);
            }

            if (null != stopReceiver)
            {
                unregisterReceiver(stopReceiver);
            }

            if (null != usbDiskReceiver)
            {
                unregisterReceiver(usbDiskReceiver);
            }
        }
    }

    /**
     * Only logs the result code; the request code and returned data are not used.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("FoneGo", "activity result " + resultCode);
    }

    /**
     * Builds the agreement text by appending 37 entries in index order. Each entry carries its own
     * trailing newline, so the joined text keeps its paragraph breaks without added separators.
     * The array length must match the highest index used: an unassigned slot would be appended as
     * the text "null", and an index past the end would throw ArrayIndexOutOfBoundsException.
     */
    public static String license()
    {
        String[] license = new String[37];
        StringBuilder contents = new StringBuilder();

        // The title comes first; an entry holding only "\n" produces an empty line between
        // sections.
        license[0] = "End-User License Agreement (EULA)\n";
        license[1] = "\n";

        // The licence type heading, again followed by a blank entry.
        license[2] = "LICENSES: Shareware\n";
        license[3] = "\n";

        license[4] = "IMPORTANT--READ CAREFULLY\n";
        license[5] = "This is a legal agreement between you, the end user, and Acme Software Inc., the developer of the program (\"Acme\"), regarding your use of Acme products (\"Software\"). By installing the Software, you agree to be bound by the terms of this agreement.\n";
        license[6] = "\n";

        // From here on, each section heading is its own entry, followed by one entry per paragraph
        // of body text.
        license[7] = "SOFTWARE PRODUCT LICENSE\n";
        license[8] = "The SOFTWARE PRODUCT is protected by copyright laws and international copyright treaties, as well as other intellectual property laws and treaties. The SOFTWARE PRODUCT is licensed, not sold.\n";

        // Numbered clauses 1 to 4 each use a heading entry and a body entry. Clause 4 instead has
        // two dash-prefixed sub-headings, each with its own body.
        license[9] = "1. GRANT OF LICENSE\n";
        license[10] = "This EULA grants you the following rights with respect to the SOFTWARE PRODUCT:\n";
        license[11] = "Once registered, you are granted a revocable, personal, non-exclusive and nontransferable license to install and activate the Software on only one computer for your personal and non-commercial use. You may not make the Software available on a network, or in any way provide the Software to multiple users, unless you have first purchased at least a MULTI-USER license from Acme Software Inc..\n";

        license[12] = "2. COPYRIGHT\n";
        license[13] = "All title and copyrights in and to the SOFTWARE PRODUCT (including but not limited to any images, photographs, animations, video, audio, music, and text incorporated into the SOFTWARE PRODUCT), the accompanying printed materials, and any copies of the SOFTWARE PRODUCT are owned by Acme Software Inc. or its suppliers. The SOFTWARE PRODUCT is protected by copyright laws and international treaty provisions. Therefore, you must treat the SOFTWARE PRODUCT like any other copyrighted material, and may not remove or conceal any proprietary notices, labels or marks from the Software.\n";

        license[14] = "3. RESTRICTIONS\n";
        license[15] = "You may not, and you may not permit others to (a) reverse engineer, decompile, decode, decrypt, disassemble, or in any way derive source code from the object code portions of the SOFTWARE PRODUCT, except and only to the extent that such activity is expressly permitted by applicable law notwithstanding this limitation; (b) modify, distribute, or create derivative works of the SOFTWARE PRODUCT; (c) copy (other than one back-up copy), distribute, publicly display, transmit, sell, rent, lease or otherwise exploit the SOFTWARE PRODUCT.\n";

        license[16] = "4. DESCRIPTION OF OTHER RIGHTS AND LIMITATIONS.\n";
        license[17] = "- COVER CD.\n";
        license[18] = "The reproduction and distribution of Acme Software Inc. (evaluation copy only) in various Cover CDs published by associated magazines are allowed. However a copy of magazine with CD is required to be sent to Acme Software Inc..\n";
        license[19] = "- TERM\n";
        license[20] = "This License is effective until terminated. You may terminate it at any time by destroying the SOFTWARE PRODUCT, together with all copies thereof. This License will also terminate if you fail to comply with any term or condition of this Agreement. Upon such termination, you agree to destroy the SOFTWARE PRODUCT, together with all copies thereof.\n";

        license[21] = "\n";
        // The warranty part stacks two headings before its single body entry.
        license[22] = "LIMITED WARRANTY\n";
        license[23] = "NO WARRANTIES\n";
        license[24] = "Acme Software Inc. expressly disclaims any warranty for the SOFTWARE PRODUCT. The SOFTWARE PRODUCT and any related documentation is provided \"as is\" without warranty of any kind, either express or implied, including, without limitation, the implied warranties or merchantability, fitness for a particular purpose, or non-infringement. The entire risk arising out of use or performance of the SOFTWARE PRODUCT remains with you.\n";

        // Severability ends with a blank entry, so the damages section starts after an empty line.
        license[25] = "SEVERABILITY\n";
        license[26] = "In the event that any provision of this Agreement is declared invalid or void by statute or judicial decision, the parties agree that all other provisions not declared invalid or void shall remain in full force and effect. \n";
        license[27] = "\n";

        license[28] = "NO LIABILITY FOR DAMAGES\n";
        license[29] = "In no event shall Acme Software Inc. or its suppliers be liable for any damages whatsoever (including, without limitation, damages for loss of business profits, business interruption, loss of business information, or any other pecuniary loss) arising out of the use of or inability to use this Acme product, even if Acme Software Inc. has been advised of the possibility of such damages.\n";

        // The miscellaneous section's two numbered points are separate entries, and the second is
        // followed by a blank entry.
        license[30] = "MISCELLANEOUS\n";
        license[31] = "1. Acme Software Inc. does not allow you to utilize our SOFTWARE PRODUCT to do anything that violates the local law. If you utilize our SOFTWARE PRODUCT to do the illegal activity, the consequent result shall be on your own responsibility. If you disagree with this item, please don't install and/or use the SOFTWARE PRODUCT.\n";

        license[32] = "2. The final interpretation is left to our discretion. Should you have any questions concerning this EULA, or if you desire to contact Acme Software Inc. for any reason, please write to support@acme.example.\n";

        license[33] = "\n";

        license[34] = "PRIVACY STATEMENT\n";
        // The privacy statement is one slot built by string concatenation, so its several
        // paragraphs and numbered conditions count as a single array element.
        license[35] = "Please note and agree as follows: \"users privacy\" is defined as User Name, Address, Phone Number and personal information, while privacy excludes the personal information (includes but not limits objective data generates from using and improving App).\n" +
                "Acme Software Inc. respects and protects users privacy, and will not share, sell, use or disclose your personal information to any third-parties, unless your written agreement under related law and regulation. \n" +
                "Under the following conditions, Acme Software Inc. will disclose users' personal information based on the user's will or the laws. Users themselves will be responsible for the resulting problems.\n" +
                "1. Obtain user's prior authorization;\n" +
                "2. Reveal the user's personal information to offer products and services requested by the user;\n" +
                "3. According to relevant laws, regulations or requirements of the relevant government agencies;\n" +
                "4. To protect Acme Software Inc. Legitimate rights and interests;\n" +
                "5. The user violates the provisions of Acme Software Inc. Terms of Service or any other products and services of use;\n" +
                "Adolescents may not use the services provided by Acme Software Inc. to browse the content of any illegal, obscene, pornographic and other violations of public order and morals.\n" +
                "\n";

        // The last slot also joins several paragraphs. Its text ends with "\n", so the returned
        // string ends with a newline.
        license[36] = "OTHER TERMS\n" +
                "Acme Software Inc. holds right to modify this agreement without notification, according to the change of related law, regulation and business strategy. The modified version will be released on our site. If you disagree with any terms in this agreement, please terminate to use the SOFTWARE PRODUCT; your continued use is deemed to accept this agreement. \n" +
                "Acme Software Inc. has the power to make the final interpretation and revision of this agreement to the maximum extent permitted by law.\n";
        // Appends strictly in index order, so moving an entry means changing its index, not just
        // its position in the source.
        for (int i = 0; i < license.length; i++)
        {
            contents.append(license[i]);
        }

        return contents.toString();
    }
}
