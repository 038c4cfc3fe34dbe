package com.bravovik.xoslite_plugin.core.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DnsHelper {
    private static final String TAG = "DnsHelper";

    // 异步方法：获取指定主机名的所有 IPv4 地址
    public static void getIPv4AddressesWithHostName(String hostName, final DnsCallback callback) {
        new AsyncTask<String, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(String... params) {
                List<String> ipv4Addresses = new ArrayList<>();
                try {
                    // 获取指定主机名的所有 IP 地址
                    InetAddress[] addresses = InetAddress.getAllByName(params[0]);
                    for (InetAddress address : addresses) {
                        // Keeps every resolved IPv4 address whose text form is non-empty, in the
                        // order the resolver returned them.
                        if (address instanceof Inet4Address && address.getHostAddress() != null && !address.getHostAddress().isEmpty()) {
                            ipv4Addresses.add(address.getHostAddress());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ipv4Addresses;
            }

            @Override
            protected void onPostExecute(List<String> result) {
                callback.onSuccess(result);
            }
        }.execute(hostName);
    }

    // 定义回调接口，用于处理 DNS 查询结果
    public interface DnsCallback {
        void onSuccess(List<String> ipv4Addresses);
    }

    /**
     * 获取本地 DNS 列表
     * 该方法通过 ConnectivityManager 获取当前活跃网络的 LinkProperties，提取其中的 IPv4 DNS 地址。
     *
     * @param context 上下文，用于获取 ConnectivityManager 服务
     * @return List<String> 本地 DNS IPv4 地址列表，若无有效 DNS 则返回空列表
     */
    public static ArrayList<String> getLocalDns(Context context) {
        ArrayList<String> localDns = new ArrayList<>();
        try {
            // 检查 Android 版本是否大于等于 6.0 (API 23)，以使用最新的网络相关 API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 获取 ConnectivityManager 系统服务，用于管理网络连接
                ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
                // 获取当前活跃网络的 LinkProperties，包含 DNS 等网络配置
                LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
                // 空值检查，确保 lp 不为 null
                if (lp != null) {
                    // 遍历 DNS 服务器地址列表
                    for (InetAddress a : lp.getDnsServers()) {
                        // 仅处理 IPv4 地址（instanceof Inet4Address）
                        if (a instanceof Inet4Address) {
                            // 提取 IPv4 地址字符串（如 "8.8.8.8"）
                            String ip = a.getHostAddress();
                            localDns.add(ip);
                            Log.d(TAG, "getLocalInterfaceDns V4: " + ip);
                        } else {
                            // 忽略 IPv6 地址，仅记录日志
                            Log.d(TAG, "getLocalInterfaceDns V6: " + a.getHostAddress());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 捕获异常，记录错误日志，返回已收集的有效地址（若有）
            Log.e(TAG, "getLocalInterfaceDns V4: " + e);
        }
        return localDns;
    }
}
