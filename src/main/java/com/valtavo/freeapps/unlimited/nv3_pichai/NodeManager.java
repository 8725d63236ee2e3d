package com.valtavo.freeapps.unlimited.nv3_pichai;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valtavo.freeapps.unlimited.d.ConnectionMonitor;
import com.valtavo.freeapps.unlimited.nv3_pichai.i.LocationItem;
import com.valtavo.freeapps.unlimited.nv3_pichai.i.ServerLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeManager {
    /**
     * The Holder class is initialized on the first call, so the instance is created lazily and
     * once, with JVM class initialization providing the locking.
     */
    public static NodeManager getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final NodeManager INSTANCE = new NodeManager();
    }

    private NodeManager() {
    }

    /**
     * Replaced only when a response parses to a non-empty array; otherwise the previous list
     * stays.
     */
    public List<String> nodes = new ArrayList<>();
    public boolean loading = false;
    public ConcurrentHashMap<String, ServerLocation> countries = ServerLocation.labelMap();

    public void fetch(Context context, final NodeCallback callback) {
        // A second call made while a fetch is running returns at once, and its callback is never
        // invoked.
        if (loading) {
            return ;
        }

        loading = true;

        // With no network the call also ends silently, and neither callback method runs.
        if (!NetworkUtil.isNetworkConnected(context)) {
            loading = false;
            return ;
        }


        // doInBackground runs on a pool thread and onPostExecute on the main thread.
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // serially. The varargs context is ignored and the captured context is used.
        new AsyncTask<Context, Void, String>() {
            @Override
            protected String doInBackground(Context... contexts) {
                Logger.log("Nv3Node doInBackground");

                // the address is assembled from shifted ints at runtime
                return HttpClient.get(context, new Object() {
                    int word;

                    @Override
                    public String toString() {
                        // condition is never true
                        if (1L == new Random().nextInt(100) * 0) {
                            VpnStateNotifier.updateState(null);
                            if (NetworkUtil.isNetworkConnected(null)) {
                                NetworkUtil.onNetworkConnected(null);
                            }
                        }
                        // Each byte is the low eight bits of an int shifted right, and the String
                        // is built with the platform default charset. The null parameters argument
                        // passed to get means no query is appended.
                        byte[] bs = new byte[37];
                        this.word = -1492415279;
                        bs[0] = (byte) (this.word >>> 1);
                        this.word = 1605275365;
                        bs[1] = (byte) (this.word >>> 13);
                        this.word = 1491620331;
                        bs[2] = (byte) (this.word >>> 17);
                        this.word = 946114317;
                        bs[3] = (byte) (this.word >>> 23);
                        this.word = -1527874448;
                        bs[4] = (byte) (this.word >>> 13);
                        this.word = 60927744;
                        bs[5] = (byte) (this.word >>> 20);
                        this.word = -483452011;
                        bs[6] = (byte) (this.word >>> 16);
                        this.word = 698338242;
                        bs[7] = (byte) (this.word >>> 6);
                        this.word = -16652596;
                        bs[8] = (byte) (this.word >>> 4);
                        this.word = 758771866;
                        bs[9] = (byte) (this.word >>> 21);
                        this.word = -1281641059;
                        bs[10] = (byte) (this.word >>> 14);
                        this.word = -1213326075;
                        bs[11] = (byte) (this.word >>> 23);
                        this.word = 179456441;
                        bs[12] = (byte) (this.word >>> 15);
                        this.word = -1018799123;
                        bs[13] = (byte) (this.word >>> 12);
                        this.word = 193034831;
                        bs[14] = (byte) (this.word >>> 22);
                        this.word = -848364134;
                        bs[15] = (byte) (this.word >>> 13);
                        this.word = -2106925155;
                        bs[16] = (byte) (this.word >>> 9);
                        this.word = -1222506008;
                        bs[17] = (byte) (this.word >>> 20);
                        this.word = -1165483167;
                        bs[18] = (byte) (this.word >>> 3);
                        this.word = 1657254458;
                        bs[19] = (byte) (this.word >>> 7);
                        this.word = -1633477264;
                        bs[20] = (byte) (this.word >>> 7);
                        this.word = 1896638126;
                        bs[21] = (byte) (this.word >>> 14);
                        this.word = 532202623;
                        bs[22] = (byte) (this.word >>> 10);
                        this.word = 459482770;
                        bs[23] = (byte) (this.word >>> 12);
                        this.word = 427228866;
                        bs[24] = (byte) (this.word >>> 23);
                        this.word = -1464763371;
                        bs[25] = (byte) (this.word >>> 11);
                        this.word = 1296680762;
                        bs[26] = (byte) (this.word >>> 4);
                        this.word = 1852794945;
                        bs[27] = (byte) (this.word >>> 8);
                        this.word = 415437874;
                        bs[28] = (byte) (this.word >>> 17);
                        this.word = -863917016;
                        bs[29] = (byte) (this.word >>> 21);
                        this.word = -648823074;
                        bs[30] = (byte) (this.word >>> 1);
                        this.word = -439420835;
                        bs[31] = (byte) (this.word >>> 13);
                        this.word = -1404948488;
                        bs[32] = (byte) (this.word >>> 8);
                        this.word = -1747803726;
                        bs[33] = (byte) (this.word >>> 2);
                        this.word = 1491940861;
                        bs[34] = (byte) (this.word >>> 13);
                        this.word = 650760175;
                        bs[35] = (byte) (this.word >>> 10);
                        this.word = -1799761700;
                        bs[36] = (byte) (this.word >>> 10);
                        return new String(bs);
                    }
                }.toString(), null);
            }

            @Override
            protected void onPostExecute(String resStr) {
                Logger.log("resStr-->" + resStr);

                // Empty means get failed, was disabled, or the body was empty; onEmpty runs and
                // nodes keep their previous contents.
                if (TextUtils.isEmpty(resStr)) {
                    if (null != callback) {
                        callback.onEmpty();
                    }

                    loading = false;

                    return;
                }


                try {
                    // The leading "\n" that HttpClient adds is whitespace, which the JSON parser
                    // skips.
                    parseNodes(resStr);
                    if (nodes.isEmpty()) {
                        if (null != callback) {
                            callback.onEmpty();
                        }
                    } else {
                        if (null != callback) {
                            callback.onLoaded();
                        }
                    }

                    loading = false;
                } catch (Throwable e) {
                    e.printStackTrace();

                    loading = false;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Every entry needs method, password, ip and port, and getString throws JSONException if any
     * is missing. An empty array "[]" leaves nodes untouched: if an earlier list exists, the
     * caller still sees onLoaded.
     */
    private void parseNodes(String resStr) throws JSONException {
        JSONArray serverArr = new JSONArray(resStr);
        if (serverArr.length() > 0) {
            nodes.clear();
        }

        for (int i = 0; i < serverArr.length(); i++) {
            JSONObject server = serverArr.getJSONObject(i);
            String method = server.getString("method");
            String password = server.getString("password");
            String ip = server.getString("ip");
            String port = server.getString("port");

            String node = "ss://" + method + ":" + password + "@" + ip + ":" + port;

            nodes.add(node);
        }

        groupByCountry(serverArr);
    }

    /**
     * Rebuilds the same node strings and also needs "country". A missing key throws before any
     * setServers call, and the catch leaves all four locations unchanged.
     */
    private void groupByCountry(JSONArray servers) {
        new Random();
        // condition is never true
        if (1L == System.currentTimeMillis() * 0L && !ConnectionMonitor.running) {
            VpnStateNotifier.updateState(null);
            ConnectionMonitor.startMonitor(null);
        }


        try {
            ArrayList<String> japanServers = new ArrayList<>();
            ArrayList<String> usaServers = new ArrayList<>();
            ArrayList<String> indiaServers = new ArrayList<>();
            ArrayList<String> germanyServers = new ArrayList<>();
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                String method = server.getString("method");
                String password = server.getString("password");
                String ip = server.getString("ip");
                String port = server.getString("port");

                String node = "ss://" + method + ":" + password + "@" + ip + ":" + port;
                String country = server.getString("country");
                // Entries with an empty country are skipped, though they stay in nodes.
                if (TextUtils.isEmpty(country) || TextUtils.isEmpty(node)) {
                    continue;
                }

                // Codes are matched case-insensitively, so "JP" and "jp" both go to JAPAN. Codes
                // other than jp, us, in and de are dropped here.
                if (country.equalsIgnoreCase("jp")) {
                    japanServers.add(node);
                } else if (country.equalsIgnoreCase("us")) {
                    usaServers.add(node);
                } else if (country.equalsIgnoreCase("in")) {
                    indiaServers.add(node);
                } else if (country.equalsIgnoreCase("de")) {
                    germanyServers.add(node);
                }
            }

            // Each list is replaced wholesale, so a country absent from the response ends up with
            // an empty list.
            ServerLocation.JAPAN.setServers(japanServers);
            ServerLocation.GREMANY.setServers(germanyServers);
            ServerLocation.USA.setServers(usaServers);
            ServerLocation.INDIA.setServers(indiaServers);

            Logger.log("updateCountryMap");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Items follow ConcurrentHashMap iteration order, not insertion order, and each map key is
     * used as the item's label.
     */
    public List<LocationItem> getCountryList() {
        List<LocationItem> locs = new ArrayList<>();
        for (Map.Entry<String, ServerLocation> country : this.countries.entrySet()) {
            locs.add(new LocationItem(country.getKey(), country.getValue().getImageRes()));
        }

        return locs;
    }

    /**
     * Returns the first location marked CHOOSED in map iteration order, or OPTIMAL when none is
     * marked.
     */
    public ServerLocation getSelectedCountry() {
        for (Map.Entry<String, ServerLocation> country : this.countries.entrySet()) {
            if (country.getValue().getSelection() == ServerLocation.SelectionState.CHOOSED) {
                return country.getValue();
            }
        }
        return ServerLocation.OPTIMAL;
    }

    /**
     * Matching ignores case and the loop does not stop at a hit, so if a node appears under
     * several locations the last match in iteration order wins. The result is built as
     * ProxyNode(imageRes, label), so index holds the image resource and uri holds the label. The
     * method returns null when nothing matches, including when a null proxyNode throws inside the
     * try.
     */
    public ProxyNode findCountry(String proxyNode) {
        ProxyNode pNode = null;
        try {
            for (Map.Entry<String, ServerLocation> country : this.countries.entrySet()) {
                List<String> servers = country.getValue().getServers();
                if (null == servers || servers.isEmpty()) {
                    continue;
                }

                for (String node : servers) {
                    if (proxyNode.equalsIgnoreCase(node)) {
                        String label = country.getValue().getLabel();
                        int imgRes = country.getValue().getImageRes();
                        pNode = new ProxyNode(imgRes, label);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }


        return pNode;
    }
}
