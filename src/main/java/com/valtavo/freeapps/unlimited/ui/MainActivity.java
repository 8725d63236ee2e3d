/*
 * Drives the main VPN screen: a tap on the status image moves VpnStateManager between VPN_OFF,
 * CONTECTING and CONNECTED, asks for VPN permission when needed, then takes the next server from
 * NodeManager and starts LocalVpnService with it. Once the service reports it is running, a
 * ConnectivityChecker test either marks the link CONNECTED or, after one second, sets
 * ON_BUT_NO_CONNECTED, and a later not-running report in that state makes startConnection try the
 * following server. The drawable on the status image is the off check that cuts short each step of
 * this loop. A country panel and list set which ServerLocation is chosen, and banner and
 * interstitial ads load at creation, with one interstitial shown after a connect that needed no
 * permission dialog.
 */
package com.valtavo.freeapps.unlimited.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.valtavo.freeapps.unlimited.R;
import com.valtavo.freeapps.unlimited.ads.AdListener;
import com.valtavo.freeapps.unlimited.ads.AdManager;
import com.valtavo.freeapps.unlimited.core.AppConfig;
import com.valtavo.freeapps.unlimited.core.DebugHelper;
import com.valtavo.freeapps.unlimited.core.LocalVpnService;
import com.valtavo.freeapps.unlimited.d.ConnectivityChecker;
import com.valtavo.freeapps.unlimited.d.ConnectivityListener;
import com.valtavo.freeapps.unlimited.d.VpnStateManager;
import com.valtavo.freeapps.unlimited.myview.CircleImageView;
import com.valtavo.freeapps.unlimited.nv3_pichai.Logger;
import com.valtavo.freeapps.unlimited.nv3_pichai.NetworkUtil;
import com.valtavo.freeapps.unlimited.nv3_pichai.NodeCallback;
import com.valtavo.freeapps.unlimited.nv3_pichai.NodeManager;
import com.valtavo.freeapps.unlimited.nv3_pichai.ProxyNode;
import com.valtavo.freeapps.unlimited.nv3_pichai.VpnStateNotifier;
import com.valtavo.freeapps.unlimited.nv3_pichai.i.LocationAdapter;
import com.valtavo.freeapps.unlimited.nv3_pichai.i.ServerLocation;
import com.valtavo.freeapps.unlimited.nv3_pichai.i.ServerLocation.SelectionState;

import java.util.List;
import java.util.Random;

public class MainActivity extends Activity implements LocalVpnService.VpnStatusListener, View.OnClickListener {

    /**
     * Shared singleton; nextServer consumes its nodes list, or the selected country's server list,
     * one entry at a time.
     */
    public NodeManager serverManager;
    /**
     * Its current drawable doubles as the on/off flag: connection steps return early while it
     * shows nvnv3_off.
     */
    public CircleImageView statusImage;

    /**
     * Passed to startActivityForResult for the VPN permission dialog and matched again in
     * onActivityResult.
     */
    private static final int VPN_REQUEST_CODE = 1990;

    /**
     * Set when the permission dialog returns OK, so that the onResume following that result skips
     * one VpnStateNotifier.updateState while startConnection has just begun.
     */
    private boolean pendingVpnPermission = false;
    /**
     * Set only on the path where no permission dialog was needed; showPendingAd shows one
     * interstitial after the next successful connectivity check and clears it.
     */
    private boolean showAdOnConnect = false;
    InterstitialAd facebookInterstitial;
    private UnifiedNativeAd nativeAd;
    private com.google.android.gms.ads.InterstitialAd googleInterstitial;
    RewardedAd rewardedAd;
    /**
     * Server taken last in Optimal mode; onSuccess uses it to look up and show the country
     * actually reached. Only the Optimal branch of nextServer updates it.
     */
    String lastServerName = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        //初始化广告模块
        initBannerAndInterstitial();
        //应用字体
        applyFonts();
        //设置国家按钮选择
        setupCountryButtons();
        //设置国家列表
        setupCountryList();
        //初始化 注册服务器管理类
        serverManager = NodeManager.getInstance();
        statusImage = findViewById(R.id.statusImg);
        // Starts disabled; nothing in this class enables it again.
        statusImage.setEnabled(false);
        //设置启动/关闭的监听事件
        statusImage.setOnClickListener(this);
        //将当前页面注册到  VpnStateManager 的 views中
        VpnStateManager.getInstance().bindViews(this);
        //注册当前页面为 vpn状态变更监听函数
        LocalVpnService.registerListener(this);

        if (DebugHelper.enabled) {
            new DebugHelper(this);
        }
        // Set only after every view, ad and listener above is in place.
        AppConfig.instance.initialized = true;
    }

    @Override
    protected void onDestroy() {
        // Undoes the registerListener call made in onCreate.
        LocalVpnService.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Right after a granted permission, startConnection is already running, so the state
            // refresh is skipped once and the flag reset.
            if (!pendingVpnPermission) {
                VpnStateNotifier.updateState(this);
            } else {
                pendingVpnPermission = false;
            }
            // With no network available, NodeManager is asked to fetch with a null callback, so no
            // result is reported back here.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                NodeManager.getInstance().fetch(getApplicationContext(),null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            onResumeCleanup();
        }


    }





    private void onResumeCleanup() {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the VPN permission request is handled; on OK the flag keeps onResume from
        // refreshing the state, and a refusal goes to onVpnError as "canceled.".
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                pendingVpnPermission = true;
                startConnection();
            } else {
                onVpnError("canceled.");
            }
        }
    }

    // 启动或停止VPN服务
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.statusImg) {
            VpnStateManager stateManager = VpnStateManager.getInstance();
            // Tapping while CONNECTED or CONTECTING turns the VPN off, tapping while VPN_OFF
            // starts a connection, and other states such as ON_BUT_NO_CONNECTED ignore the tap.
            switch (stateManager.getState()) {

                case CONNECTED:
                case CONTECTING:
                    // The state and LocalVpnService.vpnEnabled both go off; in Optimal mode the
                    // label and flag return to Optimal, since onSuccess replaced them with the
                    // country actually reached.
                    stateManager.setState(VpnStateManager.VpnState.VPN_OFF);
                    LocalVpnService.vpnEnabled = false;
                    if (SelectionState.CHOOSED == ServerLocation.OPTIMAL.getSelection()) {
                        runOnUiThread(()->{
                            ((TextView) findViewById(R.id.country_name)).setText("Optimal");
                            ((ImageView) findViewById(R.id.flag)).setImageResource(R.drawable.nvvn_v3optimal);

                        });

                    }
                    break;
                case VPN_OFF:
                    // Without a network the tap does nothing and the state stays VPN_OFF.
                    if (!NetworkUtil.isNetworkAvailable(this)) {
                        break;
                    }
                    stateManager.setState(VpnStateManager.VpnState.CONTECTING);
                    // prepare returns an Intent only while VPN permission is not yet granted; the
                    // connection then continues in onActivityResult.
                    Intent intent = VpnService.prepare(this);
                    if (intent != null) {
                        startActivityForResult(intent, VPN_REQUEST_CODE);
                    } else {
                        startConnection();
                        showAdOnConnect = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Takes the next server; when none is left it falls back to fetching and polling in
     * waitForServerThenConnect, which calls startVpn itself once a server appears.
     */
    private void startConnection() {
        if (R.drawable.nvnv3_off == statusImage.getImageResource())
            return;
        String server = nextServer();
        if (TextUtils.isEmpty(server)) {
            waitForServerThenConnect(true);
        } else {
            startVpn(server);
        }
    }

    private void startVpn(String server) {
        if (R.drawable.nvnv3_off == statusImage.getImageResource())
            return;
        // The server reaches the service through the static field LocalVpnService.selectedServer,
        // not through the Intent.
        LocalVpnService.selectedServer = server;
        startService(new Intent(this, LocalVpnService.class));
        // Re-asserts CONTECTING, which onVpnStatusChanged needs to see before it runs the
        // connectivity check.
        VpnStateManager.getInstance().setState(VpnStateManager.VpnState.CONTECTING);
    }

    /**
     * While the lists stay empty, this fetches again every second on a new thread. The loop has no
     * limit: it ends only when a server is found, the network is unavailable or the VPN is turned
     * off.
     */
    private void waitForServerThenConnect(boolean connect) {
        // Checked on every round, so turning the VPN off or losing the network ends the polling.
        if(!NetworkUtil.isNetworkAvailable(this) || R.drawable.nvnv3_off == statusImage.getImageResource()){
            return;
        }
        serverManager.fetch(this,new NodeCallback() {
            @Override
            public void onEmpty() {
                // The one-second wait runs on a new thread so the callback's thread is not
                // blocked; the next fetch is then started from that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            waitForServerThenConnect(connect);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onLoaded() {
                // Loaded lists can still yield nothing, for example when the chosen country has no
                // servers, so this polls again the same way.
                String server = nextServer();
                if (TextUtils.isEmpty(server)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                waitForServerThenConnect(connect);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    // With connect false the server is still removed from its list by nextServer
                    // but not used.
                    if (connect) {
                        startVpn(server);
                    }
                }
            }
        });

    }

    /**
     * Removes and returns the head of the list for the current mode, so each call moves on to
     * another server: in Optimal mode the shared nodes list, otherwise the selected country's
     * servers. For example, with nodes [a, b] the first call returns a and leaves [b]. Returns ""
     * when the list is empty or, for a country, null; callers treat that as a reason to fetch
     * again.
     */
    String nextServer() {
        if (SelectionState.CHOOSED == ServerLocation.OPTIMAL.getSelection()) {
            if (!serverManager.nodes.isEmpty()) {
                lastServerName = serverManager.nodes.remove(0);
                return lastServerName;
            }
        } else {

            List<String> servers = serverManager.getSelectedCountry().getServers();
            if (servers != null && !servers.isEmpty()) {
                return servers.remove(0);
            }
        }
        return "";
    }

    @Override
    public void onVpnStatusChanged(String status, Boolean isRunning) {
        VpnStateManager stateManager = VpnStateManager.getInstance();
        // When the service reports it stopped while the state is ON_BUT_NO_CONNECTED, as
        // retryHandler sets it, the next server is tried.
        if (!isRunning && stateManager.getState() == VpnStateManager.VpnState.ON_BUT_NO_CONNECTED) {
            startConnection();
        }
        // A running service counts as connected only after ConnectivityChecker succeeds.
        if (isRunning && stateManager.getState() == VpnStateManager.VpnState.CONTECTING) {
            ConnectivityChecker checker = new ConnectivityChecker();
            checker.check(new ConnectivityListener() {
                // Only the first of onTimeout, onFailure or onSuccess acts; later callbacks are
                // ignored.
                boolean done = false;

                @Override public void onTimeout() {
                    if (!done) {
                        done = true;
                        Logger.log("Testcallback  onTimeOut");
                        if (R.drawable.nvnv3_off == statusImage.getImageResource())
                            return;
                        // After one second retryHandler moves the state to ON_BUT_NO_CONNECTED on
                        // the main thread, unless the VPN was turned off meanwhile.
                        scheduleRetry();
                    }
                }

                @Override public void onFailure() {
                    if (!done) {
                        done = true;
                        Logger.log("Testcallback  onFailure");
                        if (R.drawable.nvnv3_off == statusImage.getImageResource())
                            return;
                        scheduleRetry();
                    }
                }

                @Override public void onSuccess() {
                    if (!done) {
                        done = true;
                        Logger.log("Testcallback  onSuccess");
                        // The off check is repeated inside the posted block because the user may
                        // turn the VPN off between the callback and the UI thread running it.
                        runOnUiThread(()->{
                            if (R.drawable.nvnv3_off == statusImage.getImageResource())
                                return;
                            VpnStateManager.getInstance().setState(VpnStateManager.VpnState.CONNECTED);
                            if(ServerLocation.OPTIMAL.getSelection()==SelectionState.CHOOSED&&
                                    !TextUtils.isEmpty(lastServerName)){
                                // An unknown server gives a placeholder with index -1 and an empty
                                // uri, which the check below skips. Otherwise a uri such as
                                // "JAPAN" is shown as "Japan", with getIndex used as the flag
                                // drawable.
                                ProxyNode node = serverManager.findCountry(lastServerName);
                                if (node == null) node = new ProxyNode(-1, "");
                                String name = node.getUri();
                                int res = node.getIndex();
                                if(!TextUtils.isEmpty(name)&&res!=-1){
                                    String first = name.substring(0, 1).toUpperCase();
                                    String leftName = name.substring(1).toLowerCase();
                                    ((TextView) findViewById(R.id.country_name)).setText(first+leftName);
                                    ((ImageView) findViewById(R.id.flag)).setImageResource(res);
                                }

                            }
                            // Shows the interstitial only if this connect set showAdOnConnect.
                            showPendingAd();
                        });



                    }
                }
            });
        }
    }

    @Override
    public void onVpnError(String message) {
        // Logs the message, such as the "canceled." sent when the permission dialog is refused.
        Logger.log(message);
        message.contains("Vpn Error");
    }


    // 广告
    // 连接vpn服务之后，显示广告
    private void showPendingAd() {
        // The flag is cleared in finally, so at most one ad is tried per connect even if showing
        // throws.
        if (!showAdOnConnect) return;
        try {
            showInterstitial();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            showAdOnConnect = false;
        }
    }

    private void showInterstitial() {
        AdManager instance = AdManager.getInstance();
        // While AdManager is busy nothing is shown and markShown is not called; otherwise
        // markShown runs whether or not the Google interstitial was ready.
        if (instance.isBusy()) {
            Toast.makeText(this, "The ad wasn't loaded yet,Try again later.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (googleInterstitial.isLoaded()) {
            googleInterstitial.show();
        } else {

            Toast.makeText(this, "The ad wasn't loaded yet,Try again later.",
                    Toast.LENGTH_LONG).show();

        }
        instance.markShown();

    }

    private void setupSpeedUpAds() {
        loadRewardedAd();
        loadFacebookInterstitial();
        findViewById(R.id.speedUpR).setOnClickListener((v)->{
            if (facebookInterstitial.isAdLoaded() && facebookInterstitial.isAdInvalidated()
                    || rewardedAd.isLoaded()) {
                showInterstitial();
            } else {
                Toast.makeText(this, "NO Ad Now!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadFacebookInterstitial() {
        facebookInterstitial = new InterstitialAd(this, getString(R.string.Facebook_Ad_Id));
        facebookInterstitial.setAdListener(new AdListener() {
            @Override public void onInterstitialDismissed(Ad ad) {

                super.onInterstitialDismissed(ad);
                facebookInterstitial.loadAd();
            }
        });
        facebookInterstitial.loadAd();
    }

    private void loadRewardedAd() {
        rewardedAd = new RewardedAd(this,
                getString(R.string.Admob_Reward_Id));
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                Logger.log("Admob  admob FailedToLoad " + errorCode);
            }

            @Override
            public void onRewardedAdLoaded() {
                Logger.log("Admob  admob loaded");
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);

    }

    /**
     * Built while the activity is constructed on the main thread, so its messages run there. It
     * moves a failed connectivity check to ON_BUT_NO_CONNECTED and clears vpnEnabled, unless the
     * VPN was turned off meanwhile.
     */
    public Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (R.drawable.nvnv3_off == statusImage.getImageResource())
                return;

            VpnStateManager.getInstance().setState(VpnStateManager.VpnState.ON_BUT_NO_CONNECTED);
            LocalVpnService.vpnEnabled = false;

        }
    };

    private void scheduleRetry() {
        // Sends message 1 after 1000 ms; the handler does not read the what value.
        retryHandler.sendEmptyMessageDelayed(1, 1000);
    }

    private void initBannerAndInterstitial() {
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        //load interstitial
        googleInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        googleInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        googleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override public void onAdClicked() {
            }

            @Override public void onAdFailedToLoad(int errorCode) {
            }

            @Override public void onAdClosed() {
                // Closing one starts a fresh request, so another interstitial is loading.
                googleInterstitial.loadAd(new AdRequest.Builder().build());
            }

            @Override public void onAdLoaded() {
            }

            @Override public void onAdOpened() {
            }

            @Override public void onAdLeftApplication() {
            }
        });
        // First interstitial request; later ones come from onAdClosed.
        googleInterstitial.loadAd(new AdRequest.Builder().build());
        // The speed-up button shows the interstitial directly, with the same busy and not-loaded
        // toasts.
        findViewById(R.id.speedUpR).setOnClickListener((v)->{
            showInterstitial();
        });

    }

    private void setupCountryButtons() {
        // The country list opens only while the status image shows off; otherwise a toast refuses
        // the switch.
        findViewById(R.id.choosR).setOnClickListener((v)->{
            if(R.drawable.nvnv3_off!= statusImage.getImageResource()){
                Toast.makeText(this, "Can't switch country when connection", Toast.LENGTH_LONG).show();
            }else{
                findViewById(R.id.mainnn).setVisibility(View.GONE);
                findViewById(R.id.list_country).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.nodelist_back).setOnClickListener((v)->{
            Object o = null;
            int i = new Random().nextInt(100);
            // 条件恒为假，以下调用不会执行
            if (1 == i * 0) {
                VpnStateNotifier.updateState((Context) o);
                if(NetworkUtil.isNetworkAvailable((Context) o)){
                    NetworkUtil.refreshNetwork((Context) o);
                }
            }
            // Back from the list panel shows the main panel again.
            findViewById(R.id.mainnn).setVisibility(View.VISIBLE);
            findViewById(R.id.list_country).setVisibility(View.GONE);
        });
    }

    private void setupCountryList() {
        // Rows come from NodeManager's country list, each inflated from list_item.
        LocationAdapter adapter = new LocationAdapter(this,
                R.layout.list_item,
                NodeManager.getInstance().getCountryList());
        ListView view = findViewById(R.id.ImageListView);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.log(view.toString());

                ServerLocation location=null;
                try {
                    // The label is read from the row's second child, which must be a TextView
                    // inside a RelativeLayout. Any exception, such as a ClassCastException for
                    // another layout, logs and returns, while finally still closes the list.
                    RelativeLayout child = (RelativeLayout)view;
                    TextView textView=(TextView)child.getChildAt(1);
                    String string = textView.getText().toString().trim();
                    if(!TextUtils.isEmpty(string)){
                       // Labels match case-insensitively against five locations; an empty or
                       // unmatched label leaves location null, so the list closes without changing
                       // the flag or name.
                       if(string.equalsIgnoreCase(ServerLocation.INDIA.getLabel())){
                           ServerLocation.INDIA.setSelection(SelectionState.CHOOSED);
                           location= ServerLocation.INDIA;
                       }else if(string.equalsIgnoreCase(ServerLocation.OPTIMAL.getLabel())){
                           ServerLocation.OPTIMAL.setSelection(SelectionState.CHOOSED);
                           location= ServerLocation.OPTIMAL;
                       }else if(string.equalsIgnoreCase(ServerLocation.USA.getLabel())){
                           ServerLocation.USA.setSelection(SelectionState.CHOOSED);
                           location= ServerLocation.USA;
                       }else if(string.equalsIgnoreCase(ServerLocation.GREMANY.getLabel())){
                           ServerLocation.GREMANY.setSelection(SelectionState.CHOOSED);
                           location= ServerLocation.GREMANY;
                       }else if(string.equalsIgnoreCase(ServerLocation.JAPAN.getLabel())){
                           ServerLocation.JAPAN.setSelection(SelectionState.CHOOSED);
                           location= ServerLocation.JAPAN;
                       }
                       
                    }
                }catch (Throwable t){
                    t.printStackTrace();
                    return;
                }finally {
                    findViewById(R.id.mainnn).setVisibility(View.VISIBLE);
                    findViewById(R.id.list_country).setVisibility(View.GONE);
                }
                if(null!=location){
                    ((ImageView) findViewById(R.id.flag)).setImageResource(location.getImageRes());
                    String label = location.getLabel();
                    // Capitalises only the first letter, so a label such as "JAPAN" shows as
                    // "Japan".
                    String first = label.substring(0,1).toUpperCase();
                    String leftName = label.substring(1).toLowerCase();
                    ((TextView) findViewById(R.id.country_name)).setText(first+leftName);
                }

            }
        });

    }

    private void applyFonts() {
        TextView text = findViewById(R.id.country_name);

        // The ROBOTO.TTF asset is loaded once and shared by all five TextViews.
        Typeface font= Typeface.createFromAsset(getAssets(),"ROBOTO.TTF");
        text.setTypeface(font);
        TextView text2 = findViewById(R.id.country_title);
        text2.setTypeface(font);
        TextView listTitle = findViewById(R.id.list_title);
        listTitle.setTypeface(font);
        TextView viewById2 = findViewById(R.id.tttt);
        viewById2.setTypeface(font);
        TextView viewById3 = findViewById(R.id.bbbb);
        viewById3.setTypeface(font);
    }
}
