package app.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.melbetro.saferi.SaferiApplication;
import com.melbetro.saferi.ConfigStore;
import com.melbetro.saferi.AppUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {
    public final int len5 = 5;
    // size of the binary header written by writeHeader
    public final byte headerSize = 50;
    public final byte len50 = 50;
    public final byte len4 = 4;
    public final byte len100 = 100;
    public final byte len16 = 16;
    public final byte len10 = 10;
    public final byte len1 = 1;
    public final byte len11 = 11;
    public final short len176 = 176;
    public final short len83 = 83;
    public final byte len2 = 2;
    public final byte len24 = 24;
    public final short len182 = 182;
    public final short len137 = 137;
    public final byte len58 = 58;
    public final byte len109 = 109;
    public final byte len51 = 51;
    public final byte len55 = 55;
    public final short len159 = 159;
    public final byte len74 = 74;
    public final byte len28 = 28;
    public final short len376 = 376;
    public final byte len100b = 100;
    public final short len159b = 159;
    public final short len157 = 157;
    public final byte len77 = 77;
    public final byte len70 = 70;
    public final byte len8 = 8;
    public final short len210 = 210;
    public final short len76 = 76;
    public final byte len3 = 3;
    public final byte len72 = 72;
    public final short len39 = 39;
    public final byte len3b = 3;
    public final byte len100c = 100;
    public final short len63 = 63;
    public final byte len7 = 7;
    public final byte len62 = 62;
    public final byte len1b = 1;
    public final byte len44 = 44;
    public final byte len19 = 19;
    public final byte len24b = 24;
    public final byte len15 = 15;
    public final byte len58b = 58;
    public final byte len53 = 53;
    public final short len218 = 218;
    public final byte len47 = 47;
    public final byte len7b = 7;
    public final byte len19b = 19;
    public final byte len17 = 17;
    public final byte len52 = 52;
    public final byte len6 = 6;
    public final byte len10b = 10;
    public final byte len27 = 27;
    public final byte len39b = 39;
    public final byte len27b = 27;
    public final byte len3c = 3;
    public final byte len27c = 27;
    public final byte len3d = 3;
    public final byte len27d = 27;
    public final byte len3e = 3;
    public final byte len27e = 27;
    public final byte len3f = 3;
    public final byte len13 = 13;
    public final byte len14 = 14;
    public final byte len107 = 107;
    public final byte len8b = 8;
    public final byte len5b = 5;
    public final byte len99 = 99;
    public final byte len93 = 93;
    public final short len150 = 150;
    public final byte len65 = 65;
    public final byte len10c = 10;

    public Context appContext = null;

    public List<String> requiredPermissions = null;

    public short appVersionCode = 0;
    public String appVersionName = "";

    public String termTypeCode = "g";   // term type, "g" or "s"
    public String buildTypeFlag = "R";  // "D" or "R"
    public String carrierName = "";
    public int networkType = 0;

    public String languageCode = "";

    public String encKey = "YOUR_ENCRYPTION_KEY";

    public String errorMessage = "";

    public DeviceInfo(Context context) {
        appContext = context;

        requiredPermissions = new ArrayList<String>();
        requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
        requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        // Activity recognition is requested only on API 29 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requiredPermissions.add("android.permission.ACTIVITY_RECOGNITION");
        }
    }

    /**
     * Returns -1 only when the package lookup fails, and then version, term type and language keep
     * their defaults. A telephony failure only sets errorMessage and still returns 0.
     */
    public int loadAppInfo() {
        PackageInfo packageInfo = null;

        try {
            PackageManager packageMgr = appContext.getPackageManager();
            packageInfo = packageMgr.getPackageInfo(appContext.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Only the low 16 bits of the version code are kept: 70000 becomes 4464.
                appVersionCode = (short)packageInfo.getLongVersionCode();
            } else {
                appVersionCode = (short)packageInfo.versionCode;
            }

            appVersionName = packageInfo.versionName;
        } catch(Exception e) {
            errorMessage = "ERR[-2], MSG[Read packetmanager versioncode ERR!! :" + e.getMessage() + "]";
            logMessage(errorMessage);
            return -1;
        }

        // "gnali" is tested first; a package name matching neither keeps the default "g".
        if (appContext.getPackageName().contains("gnali")) {
            termTypeCode = "g";
        } else if(appContext.getPackageName().contains("saferi")) {
            termTypeCode = "s";
        }

        String language = appContext.getResources().getConfiguration().locale.getLanguage();
        // An empty language becomes "00", which writeHeader still sends as two ASCII bytes.
        languageCode = (language != null && !language.equals("")) ? language.toLowerCase() : "00";

        boolean isDebuggable = ( 0 != ( appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );

        buildTypeFlag = isDebuggable ? "D" : "R";

        try {
            // device carrier
            TelephonyManager telMgr = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = telMgr.getNetworkOperatorName();
            networkType = telMgr.getNetworkType();
        } catch(Exception e) {
            errorMessage = "ERR[-1], MSG[Read TELECOM ERR!! :" + e.getMessage() + "]";
        }

        // Keeps carrierName non-null for later string use.
        if (carrierName == null) {
            carrierName = "";
        }

        return 0;
    }

    /**
     * Text form of the fields writeHeader packs, in the same order; RESULT=N matches the trailing
     * 'N' byte.
     */
    public void appendQueryString(ConfigStore cs, StringBuilder sb, short trCode, byte accessType) {
        sb.append("SESSIONID=" + Integer.toString((int)(System.currentTimeMillis()/1000)));
        sb.append("&TRCODE=" + Short.toString(trCode));
        sb.append("&IMEI=" + cs.imei);
        sb.append("&MINNO=" + Long.toString(cs.minNo));
        sb.append("&VERSION=" + Short.toString(appVersionCode));
        sb.append("&NOTICEID=" + Short.toString(cs.noticeId));
        sb.append(cs.eSendYn.equals("Y") ? "&ENCRYPTYN=1" : "&ENCRYPTYN=0");
        sb.append("&SENDTYPE=" + Byte.toString(accessType));
        sb.append("&TERMTYPE=" + termTypeCode);
        sb.append("&COUNTRYCD=" + cs.countryCode);
        sb.append("&LANGCD=" + languageCode);
        // The CRC is cut to 16 bits, so its decimal form can be negative.
        sb.append("&MODELCRC=" + Short.toString((short)AppUtils.calcCrc(cs.model.getBytes(), cs.model.getBytes().length, 0)));

        sb.append("&RESULT=N");
    }

    /**
     * Packs a fixed 50-byte big-endian header: 2+1+2+4+2 (length, service, result, time, code) +
     * 15 IMEI + 8 MIN + 2+2 (version, notice) + 1+1+1 (encrypt, send type, term type) + 2+2
     * (country, language) + 2 CRC + 2 reserved + 1 flag = 50. A buf under 50 bytes throws
     * BufferOverflowException.
     */
    public void writeHeader(ConfigStore cs, byte[] buf, short totalLen, short trCode, byte accessType) {
        ByteBuffer ib = ByteBuffer.wrap(buf);
        ib.putShort(totalLen);
        ib.put((byte)16); // service type
        ib.putShort((short)0);  //result=0
        // Seconds since the epoch cut to int, the same value appendQueryString sends as SESSIONID.
        ib.putInt((int)(System.currentTimeMillis()/1000));
        ib.putShort(trCode);
        // The IMEI is zero-padded to 15 bytes; one longer than 15 gets no padding and shifts every
        // later field.
        ib.put(cs.imei.getBytes());
        for (int i = 0; i < 15 - cs.imei.getBytes().length; i++) {
            ib.put((byte)0);
        }

        ib.putLong(cs.minNo);

        ib.putShort(appVersionCode);
        ib.putShort(cs.noticeId);

        if (cs.eSendYn.equals("Y")) {
            ib.put((byte)1);
        } else {
            ib.put((byte) 0);
        }
        ib.put(accessType);
        // Only the first byte of the term type is written; an empty string throws.
        ib.put(termTypeCode.getBytes(), 0, 1);

        // Country and language must be exactly two bytes; any other length is sent as two zero
        // bytes.
        if (cs.countryCode.getBytes().length == 2) {
            ib.put(cs.countryCode.getBytes());
        } else {
            ib.put((byte) 0x00); // country code, ASCII
            ib.put((byte) 0x00); // country code, ASCII
        }

        if (languageCode.getBytes().length == 2) {
            ib.put(languageCode.getBytes());
        } else {
            ib.put((byte) 0x00); // language code, ASCII
            ib.put((byte) 0x00); // language code, ASCII
        }

        //modelcrc
        int crc = AppUtils.calcCrc(cs.model.getBytes(), cs.model.getBytes().length, 0);
        ib.putShort((short)crc);

        ib.put((byte) 0x00); // RESERVED INFO
        ib.put((byte) 0x00); // RESERVED INFO

        ib.put((byte)'N');
    }

    public void logMessage(String message) {
        ((SaferiApplication)appContext.getApplicationContext()).writeLog("[PACKM]" + message);
    }
}
