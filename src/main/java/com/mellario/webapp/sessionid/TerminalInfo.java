/*
 * Gathers device, network, location and app identifiers once into a lazily created singleton and
 * serializes them for the session request. The constructor copies every value from WaTerminalInfo
 * and PreferencesManager. toString writes the fields as JSON with Gson, encrypts that JSON with
 * CryptosUtils.encodeAES and turns the bytes into a string. The snapshot is taken only once, so
 * later changes such as network type or cell location do not show up while the instance lives.
 */
package com.mellario.webapp.sessionid;

import android.util.Log;

import com.google.gson.Gson;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.utils.ApplicationUtils;
import com.mellario.webapp.utils.CryptosUtils;
import com.mellario.webapp.utils.WaTerminalInfo;

import java.io.UnsupportedEncodingException;

public class TerminalInfo {

    private static TerminalInfo mInstance = null;

    // 用户手机IMSI
    private String is = "";

    // 用户手机IMEI
    private String ie = "";

    // 用户手机的mac地址
    private String ma = "";
    // 用户手机的制造商
    private String hm = "";

    // 用户手机的型号
    private String hs = "";

    // SDK版本
    private String sv = "";

    // 用户手机操作系统版本
    private int sd = -1;

    // 用户手机联网方式
    private int nw = -1;

    // 用户手机运营商
    private int pi = -1;

    // 手机屏幕宽度
    private int w = -1;

    // 手机屏幕高度
    private int h = -1;

    // 手机机身容量
    private long ro = -1;

    // 手机内存总容量
    private long ra = -1;

    // 用户手机当前所在基站的CID
    private int ce = -1;

    // 用户手机当前所在基站的LAC
    private int la = -1;

    // 程序ID
    private int ai = -1;

    // APK版本号
    private long fv = -1;

    // 手机WEBKIT版本号
    private long wv = -1;

    private TerminalInfo () {

        // All fields are filled here in one pass; the initial "" and -1 values remain only where a
        // getter returns them.
        getTerminalInfo();
    }

    private void getTerminalInfo() {

        ma = WaTerminalInfo.getMac();
        is = WaTerminalInfo.getImsi();
        ie = WaTerminalInfo.getImei();
        hm = WaTerminalInfo.getManufacturerName();
        hs = WaTerminalInfo.getModelName();
        sv = WaTerminalInfo.getSDKVersion();
        sd = WaTerminalInfo.getOsVersion();
        nw = WaTerminalInfo.getNetworkAccess();
        pi = WaTerminalInfo.getOperator();
        w = WaTerminalInfo.getScreenWidth();
        h = WaTerminalInfo.getScreenHeight();
        ro = WaTerminalInfo.getTotalROMSize();
        ra = WaTerminalInfo.getTotalRAMSize();
        ce = WaTerminalInfo.getLocationCid();
        la = WaTerminalInfo.getLocationLac();
        ai = PreferencesManager.getAppId();
        fv = PreferencesManager.getApkVersion();
        // wv is always sent as -1.
        wv = -1;
    }

    public static TerminalInfo getInstance(){
        if(null == mInstance){
            mInstance = new TerminalInfo();
        }
        return mInstance;
    }

    @Override
    public String toString() {

        Gson gson = new Gson();
        Log.d("YJP","SessionIdRequest : 终端信息");
        String info = null;
        // Gson writes the instance fields under their short names (is, ie, ma, and so on); the
        // static mInstance is excluded from the output.
        byte[] encrypted = CryptosUtils.encodeAES(gson.toJson(this), ApplicationUtils.context);
        try {
            // ISO-8859-1 maps each byte 0–255 to exactly one char, so the ciphertext bytes carry
            // over into the String one-to-one.
            info = new String(encrypted,"ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return info;
    }

}
