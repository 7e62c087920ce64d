/*
 * Reports device and network facts through static getters that mostly query Android system
 * services: identifiers, cell location, carrier, connection type, OS and build details, screen
 * size, and total storage and memory. init stores the Context that every service lookup uses, so
 * it must run before any getter that reads mContext; until then those getters throw
 * NullPointerException. init also runs one-time data parsing and records the app start time.
 * getNetworkAccess hands a connected mobile link to the private getNetworkStandard to grade it.
 */
package com.mellario.webapp.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.mellario.webapp.base.WaShareKeyParser;
import com.mellario.webapp.base.WaWebDataParser;
import com.mellario.webapp.main.WaUtils;
import com.mellario.webapp.preference.PreferencesManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

/***
 * 终端信息.
 */
public class WaTerminalInfo
{
	/** 未知 */
	static final int OPERATOR_TYPE_UNKNOWN = 0;
	/** 移动 */
	static final int OPERATOR_TYPE_MOBILE = 1;
	/** 联通 */
	static final int OPERATOR_TYPE_UNICOM = 2;
	/** 电信 */
	static final int OPERATOR_TYPE_TELECOM = 3;

	/** 未知 */
	public static final int NETWORK_STANDARD_UNKNOWN = 0;
	/** WIFI. */
	public static final int NETWORK_STANDARD_WIFI = 1;
	/** 2G */
	public static final int NETWORK_STANDARD_2G = 2;
	/** 3G */
	public static final int NETWORK_STANDARD_3G = 3;

	/** Context */
	static Context mContext;

	/**
	 * Stores the context for later lookups. When PreferencesManager.getSetup() returns 1, it
	 * parses the web data and the share-key data and then calls setSetup. The start time, in
	 * milliseconds since the epoch, is written on every call.
	 */
	public static void init(Context con)
	{
		mContext = con;
		if (1 == PreferencesManager.getSetup())
		{
			WaWebDataParser.parseWebData(con);
			WaShareKeyParser.parseShareKeyData(con);
			PreferencesManager.setSetup();
		}

		PreferencesManager.setAppStartTime((new Date()).getTime());
	}

	/**
	 * MAC标识.
	 * 
	 * @return
	 */
	public static String getMac()
	{
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}

	/**
	 * IMEI标识.
	 * 
	 * @return
	 */
	public static String getImei()
	{
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		return tm.getDeviceId();
	}

	/**
	 * IMSI标识.
	 * 
	 * @return
	 */
	public static String getImsi()
	{
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		return tm.getSubscriberId();
	}

	/**
	 * 操作系统版本
	 * 
	 * @return
	 */
	public static int getOsVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * cell id.
	 * 
	 * @return
	 */
	public static int getLocationCid()
	{
		TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		CellLocation cl = manager.getCellLocation();
		// Only a GSM phone is cast to GsmCellLocation, so the phone-type test guards the cast.
		// Other phone types, or a null location, return 0.
		if (null != cl && TelephonyManager.PHONE_TYPE_GSM == manager.getPhoneType())
		{
			GsmCellLocation loc = (GsmCellLocation) cl;
			return loc.getCid();
		}

		return 0;
	}

	/**
	 * location LAC.
	 * 
	 * @return
	 */
	public static int getLocationLac()
	{
		TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation cl = manager.getCellLocation();
		// Uses the same guard as getLocationCid, returning 0 outside GSM or when there is no cell
		// location.
		if (null != cl && TelephonyManager.PHONE_TYPE_GSM == manager.getPhoneType())
		{
			GsmCellLocation loc = (GsmCellLocation) cl;
			return loc.getLac();
		}

		return 0;
	}

	/***
	 * 获取屏幕宽度
	 * 
	 * @return
	 */
	public static int getScreenWidth()
	{
		return WaUtils.getDisplayWidth();
	}

	/***
	 * 获取屏幕高度
	 * 
	 * @return
	 */
	public static int getScreenHeight()
	{
		return WaUtils.getDisplayHeight();
	}

	/**
	 * 服务提供商 operator...1-移动 2-联通 3-电信.
	 * 
	 * @return
	 */
	public static int getOperator()
	{
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		String imsi = tm.getSubscriberId();

		// A null subscriber id falls through to unknown.
		if (null != imsi)
		{
			// The unicom and telecom prefixes must be tested before the broader 4600.
			// "46000..." and "46002..." give mobile, "46001..." gives unicom, and "46011..." gives
			// unknown.
			if (imsi.startsWith("46001") || imsi.startsWith("46006") || imsi.startsWith("46009"))
			{
				return OPERATOR_TYPE_UNICOM;
			}
			else if (imsi.startsWith("46003") || imsi.startsWith("46005"))
			{
				return OPERATOR_TYPE_TELECOM;
			}
			else if (imsi.startsWith("4600"))
			{
				return OPERATOR_TYPE_MOBILE;
			}
		}

		return OPERATOR_TYPE_UNKNOWN;
	}

	/**
	 * manufacturer name.
	 * 
	 * @return
	 */
	public static String getManufacturerName()
	{
		return Build.MANUFACTURER;
	}

	/**
	 * model name.
	 * 
	 * @return
	 */
	public static String getModelName()
	{
		return Build.MODEL;
	}

	/**
	 * SDK版本.
	 * 
	 * @return
	 */
	public static String getSDKVersion()
	{
		return Build.VERSION.RELEASE;
	}

	/***
	 * 网络连接方式. return 0(未知)||1(wifi)||2(2g)||3(3g)
	 * 
	 * @return
	 */
	public static int getNetworkAccess()
	{
		// Wi-Fi is checked first, so a device connected to both Wi-Fi and mobile reports 1. A
		// connected mobile link is graded by getNetworkStandard, and no connection stays 0.
		int iNetAccess = NETWORK_STANDARD_UNKNOWN;

		ConnectivityManager connMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMan != null)
		{
			NetworkInfo wifi = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
			{
				iNetAccess = NETWORK_STANDARD_WIFI;
			}
			else
			{
				NetworkInfo mobile = connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
				{
					iNetAccess = getNetworkStandard();
				}
			}
		}
		return iNetAccess;
	}

	/**
	 * Maps the telephony network type to 2 or 3 only when READ_PHONE_STATE is granted. Without
	 * that permission, or for any type not listed (LTE, for example), the result is 0. Exceptions
	 * from the services are printed and also give 0.
	 */
	private static int getNetworkStandard()
	{
		int iNetStandard = NETWORK_STANDARD_UNKNOWN;
		PackageManager pm = mContext.getPackageManager();
		try
		{
			int iState = pm.checkPermission(android.Manifest.permission.READ_PHONE_STATE, mContext.getPackageName());

			if (iState == PackageManager.PERMISSION_GRANTED)
			{
				TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

				int iNetworkType = tm.getNetworkType();

				if (iNetworkType == TelephonyManager.NETWORK_TYPE_EDGE || iNetworkType == TelephonyManager.NETWORK_TYPE_GPRS
						|| iNetworkType == TelephonyManager.NETWORK_TYPE_CDMA)
				{
					iNetStandard = NETWORK_STANDARD_2G;
				}
				else if (iNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA || iNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_B
						|| iNetworkType == TelephonyManager.NETWORK_TYPE_UMTS || iNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_0
						|| iNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP || iNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_A
						|| iNetworkType == TelephonyManager.NETWORK_TYPE_HSPA || iNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA)
				{
					iNetStandard = NETWORK_STANDARD_3G;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return iNetStandard;
	}

	/***
	 * 获取ROM的总存储空间
	 * 
	 * @return
	 */
	public static long getTotalROMSize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Block size times block count gives the total in bytes. Both values are held as long, so
		// the product is computed in long. For example, 1,000,000 blocks of 4096 bytes is
		// 4,096,000,000 bytes, which is 3906 MB after two divisions by 1024.
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();

		if (blockSize == 0 || totalBlocks == 0)
		{
			return 0;
		}

		return (totalBlocks * blockSize) / 1024 / 1024;// MB， 向下取整
	}

	/***
	 * 获取RAM 总内存
	 * 
	 * @return
	 */
	public static long getTotalRAMSize()
	{
		String path = "/proc/meminfo";
		String memTotalKb = null;
		int totalRamSize = 0;
		try
		{
			FileReader fileReader = new FileReader(path);

			BufferedReader br = new BufferedReader(fileReader, 8192);

			// Takes the first line of /proc/meminfo. Splitting "MemTotal:    2048000 kB" on runs
			// of whitespace puts "2048000" at index 1, which becomes 2000 MB.
			memTotalKb = br.readLine().split("\\s+")[1];
			totalRamSize = Integer.parseInt(memTotalKb) / 1024;// by MB

			br.close();
		}
		catch (IOException e)
		{
			// A missing or unreadable file gives 0.
			return 0;
		}

		return totalRamSize;
	}

}
