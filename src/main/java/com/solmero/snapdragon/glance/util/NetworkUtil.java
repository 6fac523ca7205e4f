/*
 * Static helpers that turn Android telephony network-type codes into display labels and read a
 * signal level from a SignalStrength object by reflection. The methods are independent of each
 * other and share only the logger, so they can be called in any order.
 */
package com.solmero.snapdragon.glance.util;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

/**
 * Utility class for retrieving network-specific info.
 * 
 */
public class NetworkUtil {

	/** GLANCE data Logger instance */
	private static final Logger logger = GlanceLoggerFactory.getLogger();

	/**
	 * This class should not be instantiated
	 * 
	 */
	private NetworkUtil() {
		// Does nothing
	}

	/**
	 * Returns a string representation of the connection type
	 * 
	 * @param type
	 *            connection type
	 * @return String representation of connection type
	 */
	@Nullable
	public static String getNetworkType(int type) {
		// Stays null for any code not listed below, which is why the method is marked nullable and
		// callers must check for null.
		String subTypeName = null;
		// Each case copies a TelephonyManager constant into a readable label. For example,
		// NETWORK_TYPE_HSPAP gives "HSPA+" and NETWORK_TYPE_EVDO_A gives "CDMA - EvDo rev. A".
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			subTypeName = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			subTypeName = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			subTypeName = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			subTypeName = "EHRPD";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			subTypeName = "CDMA - EvDo rev. 0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			subTypeName = "CDMA - EvDo rev. A";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			subTypeName = "CDMA - EvDo rev. B";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			subTypeName = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			subTypeName = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			subTypeName = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			subTypeName = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			subTypeName = "IDEN";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			subTypeName = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			subTypeName = "HSPA+";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			subTypeName = "LTE";
			break;
		// Unlisted codes fall through here and leave the value null.
		default:
			break;
		}

		return subTypeName;
	}

    /**
     * Returns a two or three-letter String representation of a connection subtype.
     *
     * @param subtype connection subtype
     * @return a string representation of the connection subtype
     */
    public static String getNetworkTypeShort(int subtype) {
        // Defaults to an empty string rather than null, unlike getNetworkType, so an unknown
        // subtype yields "" and needs no null check.
        String mobileDataType = "";

        // Several subtypes share one label. EVDO_0, EVDO_A, EVDO_B, UMTS and EHRPD all map to
        // "3G", while HSDPA, HSUPA and HSPA map to "H". There is no default branch, so an unlisted
        // code keeps the empty string.
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                mobileDataType = "G";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                mobileDataType = "E";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                mobileDataType = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                mobileDataType = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                mobileDataType = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                mobileDataType = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                mobileDataType = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                mobileDataType = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                mobileDataType = "H";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                mobileDataType = "H";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                mobileDataType = "H";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                mobileDataType = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                mobileDataType = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                mobileDataType = "H+";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                mobileDataType = "4G";
                break;
        }

        return mobileDataType;
    }
    
    /**
     * Returns mobile signal strength level
     * 
     * @param signalStrength SignalStrength object
     *            
     * @return mobile signal strength level
     */
    public static int getMobileSignalLevel(SignalStrength signalStrength) {
    	
    	// The value -1 is returned whenever the reflective call below fails.
    	int signalLevel = -1;
		
		try {
			// getDeclaredMethod searches only the methods declared on the object's runtime class,
			// not inherited ones. If that class does not declare getLevel, NoSuchMethodException
			// is thrown and the result stays -1.
			Method getLevel = signalStrength.getClass().getDeclaredMethod("getLevel");
			// This lets invoke succeed even when getLevel is not public.
			getLevel.setAccessible(true);
			// invoke returns an Object, which is cast and unboxed. A null return would throw
			// NullPointerException, which the catch below handles.
			signalLevel = (Integer)getLevel.invoke(signalStrength);
		} catch (Exception e) {
			// Any failure is logged and swallowed, including a null signalStrength, which fails at
			// getClass. The caller then receives -1.
			logger.e("NetworkUtil.getMobileSignalLevel(): Error getting signal level by reflection", e);
		}
		
		return signalLevel;
    	
    }
}
