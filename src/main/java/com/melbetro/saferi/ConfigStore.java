/*
 * Holds the app's settings as public fields and stores them as name/value rows (CNAME, CVALUE) in
 * a CONFIG table opened through ConfigDbHelper. saveAll writes first-run defaults plus a generated
 * install key, loadConfig reads every row back into the matching fields, and upsertConfig writes
 * changed values one at a time, updating an existing row or inserting a new one. Several fields
 * are newline-separated lists of semicolon-separated records. The row helpers parse and rebuild
 * admIdList in memory, and addRow, removeRow and updateRow then write the whole list back under
 * ADMIDLIST. markDone and markUndone change only the in-memory list, and server host and port are
 * copied into AppUtils whenever they are loaded or upserted.
 */
package com.melbetro.saferi;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

// 설정파일 DB 출입처리

public class ConfigStore {

    /**
     * Used to open ConfigDbHelper, read string resources for toasts and error text, and reach the
     * SaferiApplication instance, so it must be non-null before any method other than the
     * constructor is called.
     */
    public Context context = null;

    // 설정데이터 출력을 위한 변수
    public int rowCount = 0;
    /**
     * rowCount and dumpText are reset and rebuilt by loadConfig only, e.g.
     * "INSTKEY=123|CREATED=…", with one "name=value" pair per stored row in cursor order.
     */
    public String dumpText = "";

    // 설정값들
    public long    installKey = 0L;
    /**
     * Set by saveAll as a 14-digit yyyyMMddHHmmss stamp; loadConfig treats an empty value after
     * loading as "never initialised" and returns -99.
     */
    public String  createdDate = "";
    public String  imei = "";
    public long    minNo = 0L;
    public short   appVersionCode = 0;
    public String  gcmId = "";
    /**
     * Read from GCMID and GCMREGYN in loadConfig; saveAll writes neither key, so in this class
     * only upsertConfig can create those rows, and clearConfig(false) keeps them.
     */
    public String  gcmRegistered = "N";                 // GCM 등록 여부('Y', 'N');
    public String  debugYn = "N";
    public short   noticeId = 0;
    public String  lastAlertDate = "0";
    public byte    lastActivity = 0;
    /**
     * Both server values are mirrored into AppUtils.serverHost and AppUtils.serverPort by
     * loadConfig and upsertConfig, so other code sees the stored values once either has run.
     */
    public String  serverIp = "server.example";
    public short   serverPort = 9700;
    public String  eSendYn = "Y";
    public byte    timeout = 5;
    public byte    retryCount = 5;
    /**
     * One record per line, seven semicolon fields: id; Y/N flag; stop type; done stamp; undone
     * stamp; a numeric value compared and parsed by the row helpers; alert types. Line order is
     * the row index used by getRow, removeRow and updateRow.
     */
    public String  admIdList = "";
    public short  interval = 3;
    public String  useGpsYn = "Y";
    public String  usePushYn = "N";
    public String  backDataLimit = "N";
    public String  loginId = "";
    public String  loginEmail = "";
    public String  autoLogin = "N";
    public int     loginSeq = 0;
    public String  showSetup = "Y";
    public String  showReview = "Y";
    /**
     * Fourteen zeros keeps the same width as a yyyyMMddHHmmss stamp; saveAll replaces it with
     * createdDate.
     */
    public String  showReviewDate = "00000000000000";
    public String  useBattAlert = "N";
    public byte    battAlertLimit = 20;
    public String  battAlertDone = "0";
    public String  useTrackAlert = "N";
    public String  useKakaoMap = "N",
                   useKakaoAddr = "N";
    /**
     * Lines of semicolon fields where getRowCode reads field 0 as an int id and field 5 as a byte
     * code.
     */
    public String  alimZoneList = "";
    public String  foregroundYn = "N";
    public byte    rotation = 0;
    public byte    payType = 2;
    public String  useSiren = "Y";
    public String  countryCode = "";
    public String  showWarn = "N";
    public String  showWizard = "N";
    public String  model = "";
    public String  chkIgnore = "";
    /**
     * Lines of "seq;name" read by getGroupName, e.g. "3;Home\n7;Work".
     */
    public String  groupList = "";
    public int     groupSeq = 0;
    public byte    actRecog = 0;
    public String  develYn = "N";
    public byte    mapType = 1;
    public byte    social = 0;
    public String  usagePermDate = "";


    //==============================================================================================
    // 설정 생성자
    public ConfigStore(Context c) {
        context = c;
    }


    //==============================================================================================
    // 새로운 키/데이터를 생성 (필수)
    public void addRow(String admId, String alertTypes) {

        String rowData = "";

        // Builds a new record with flag N, stop type 0, zeroed stamps and field 5 set to 0, e.g.
        // addRow("u1", "12") on an empty list gives "u1;N;0;00000000000000;00000000000000;0;12".
        // No duplicate check is made here; hasRowName can be used first.
        rowData = admId + ";N;0;00000000000000;00000000000000;0;" + alertTypes;
        if (!admIdList.equals("")) admIdList += "\n";
        admIdList += rowData;

        String[] colList = {"ADMIDLIST"};
        String[] valueList = {admIdList};

        // The whole list is written, not just the new line; on failure the in-memory list still
        // holds the added row and only a toast reports the error.
        if (upsertConfig(colList, valueList) < 0) {
            String errMsg = context.getString(R.string.comm_err_config_save);
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
        }

    } // addRow()


    //==============================================================================================
    // 설정 기본값 DB 저장처리
    public int saveAll() {

        // Meant for first-run setup: it derives version, install key, dates and model, then
        // inserts every default field as its own row. It returns 0 on success and -1 when an
        // insert fails or any exception is thrown.
        SQLiteDatabase db = null;
        int ret = 0;

        try {
            // application version 정보를 가져온다
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases only offer the int versionCode
            // field. Either result is narrowed to short.
            if (Build.VERSION.SDK_INT >= 28) {
                appVersionCode = (short)info.getLongVersionCode();
            }
            else {
                appVersionCode = (short)info.versionCode;
            }

            // 설치키를 생성한다
            Random rand = new Random(12);
            // The time-based seed replaces the fixed seed given to the constructor, so the four
            // random digits differ between runs.
            rand.setSeed(System.currentTimeMillis());
            // A 15-digit yyMMddHHmmssSSS stamp followed by a zero-padded 4-digit random number
            // gives a 19-digit value, e.g. random 42 appends "0042"; Long.parseLong accepts it
            // while it stays within the long range.
            installKey = Long.parseLong(String.format("%s%04d", (new SimpleDateFormat("yyMMddHHmmssSSS")).format(new Date()), rand.nextInt(10000)));
            createdDate = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
            // The review prompt date starts at the install time, so both stamps match after first
            // run.
            showReviewDate = createdDate;
            model = Build.MODEL;

            // 기본값들 DB에 저장
            db = (new ConfigDbHelper(context)).getWritableDatabase();

            // Each insert is checked for -1; the early return skips the rest but the finally block
            // still closes the database. The version code is stored under MIGDONE, which
            // loadConfig reads back into appVersionCode.
            if (insertConfig(db, "INSTKEY", Long.toString(installKey)) == -1) return -1;
            if (insertConfig(db, "CREATED", createdDate) == -1) return -1;
            if (insertConfig(db, "IMEI", imei) == -1) return -1;
            if (insertConfig(db, "MINNO", Long.toString(minNo)) == -1) return -1;
            if (insertConfig(db, "MIGDONE", Short.toString(appVersionCode)) == -1) return -1;
            if (insertConfig(db, "DEBUGYN", debugYn) == -1) return -1;
            if (insertConfig(db, "NOTICEID", Short.toString(noticeId)) == -1) return -1;
            if (insertConfig(db, "LASTALERTDATE", lastAlertDate) == -1) return -1;
            if (insertConfig(db, "LASTACTIVITY", Byte.toString(lastActivity)) == -1) return -1;
            if (insertConfig(db, "SVRIP", serverIp) == -1) return -1;
            if (insertConfig(db, "SVRPORT", Short.toString(serverPort)) == -1) return -1;
            if (insertConfig(db, "ESENDYN", eSendYn) == -1) return -1;
            if (insertConfig(db, "TIMEOUT", Byte.toString(timeout)) == -1) return -1;
            if (insertConfig(db, "RETRY", Byte.toString(retryCount)) == -1) return -1;
            if (insertConfig(db, "ADMIDLIST", admIdList) == -1) return -1;
            if (insertConfig(db, "INTERVAL", Short.toString(interval)) == -1) return -1;
            if (insertConfig(db, "USEGPSYN", useGpsYn) == -1) return -1;
            if (insertConfig(db, "USEPUSHYN", usePushYn) == -1) return -1;
            if (insertConfig(db, "BACKDATALIMIT", backDataLimit) == -1) return -1;
            if (insertConfig(db, "LOGINID", loginId) == -1) return -1;
            if (insertConfig(db, "LOGINEMAIL", loginEmail) == -1) return -1;
            if (insertConfig(db, "AUTOLOGIN", autoLogin) == -1) return -1;
            if (insertConfig(db, "LOGINSEQ", Integer.toString(loginSeq)) == -1) return -1;
            if (insertConfig(db, "SHOWSETUP", showSetup) == -1) return -1;
            if (insertConfig(db, "SHOWREVIEW", showReview) == -1) return -1;
            if (insertConfig(db, "SHOWREVIEWDATE", showReviewDate) == -1) return -1;
            if (insertConfig(db, "USEBATTALERT", useBattAlert) == -1) return -1;
            if (insertConfig(db, "BATTALERTLIMIT", Byte.toString(battAlertLimit)) == -1) return -1;
            if (insertConfig(db, "BATTALERTDONE", battAlertDone) == -1) return -1;
            if (insertConfig(db, "USETRACKALERT", useTrackAlert) == -1) return -1;
            if (insertConfig(db, "USEKAKAOMAP", useKakaoMap) == -1) return -1;
            if (insertConfig(db, "USEKAKAOADDR", useKakaoAddr) == -1) return -1;
            if (insertConfig(db, "ALIMZONELIST", alimZoneList) == -1) return -1;
            if (insertConfig(db, "FOREGROUNDYN", foregroundYn) == -1) return -1;
            if (insertConfig(db, "ROTATION", Byte.toString(rotation)) == -1) return -1;
            if (insertConfig(db, "PAYTYPE", Byte.toString(payType)) == -1) return -1;
            if (insertConfig(db, "USESIREN", useSiren) == -1) return -1;
            if (insertConfig(db, "COUNTRYCD", countryCode) == -1) return -1;
            if (insertConfig(db, "SHOWWARN", showWarn) == -1) return -1;
            if (insertConfig(db, "SHOWWIZARD", showWizard) == -1) return -1;
            if (insertConfig(db, "MODEL", model) == -1) return -1;
            if (insertConfig(db, "CHKIGNORE", chkIgnore) == -1) return -1;
            if (insertConfig(db, "GROUPLIST", groupList) == -1) return -1;
            if (insertConfig(db, "GROUPSEQ", Integer.toString(groupSeq)) == -1) return -1;
            if (insertConfig(db, "ACTRECOG", Byte.toString(actRecog)) == -1) return -1;
            if (insertConfig(db, "DEVELYN", develYn) == -1) return -1;
            if (insertConfig(db, "MAPTYPE", Byte.toString(mapType)) == -1) return -1;
            if (insertConfig(db, "SOCIAL", Byte.toString(social)) == -1) return -1;
            if (insertConfig(db, "USAGEPERMDATE", usagePermDate) == -1) return -1;
        }
        catch (Exception ex) {
            logError(ex.getLocalizedMessage());
            AppUtils.reportError(context, ex.getLocalizedMessage(), AppUtils.stackTraceToString(ex.getStackTrace()));
            ret = -1;
        }
        finally {
            // Runs on success, on an early -1 return and after an exception, so the helper's
            // connection is not left open.
            if (db != null) db.close();
        }

        return ret;

    } // saveAll()


    //==============================================================================================
    // 지정한 행의 데이터를 삭제
    public void removeRow(byte rowId) {

        String[] srcAdmId;

        // Nothing is written when the list is null or empty.
        if (admIdList != null && !admIdList.equals("")) {
            String tmp = admIdList;
            admIdList = "";
            // Rebuilds the list without the line at zero-based index rowId, e.g. "A\nB\nC" with
            // rowId 1 becomes "A\nC"; an index past the end leaves the text unchanged but it is
            // still written.
            srcAdmId = tmp.split("\n");

            for (byte I=0; I<srcAdmId.length; I++) {
                if (I != rowId) {
                    if (!admIdList.equals("")) {
                        admIdList += "\n";
                    }
                    admIdList += srcAdmId[I];
                }
            }

            String[] colList = {"ADMIDLIST"};
            String[] valueList = {admIdList};

            if (upsertConfig(colList, valueList) < 0) {
                String errMsg = context.getString(R.string.comm_err_config_save);
                Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
            }
        }

    } // removeRow(byte rowId)


    //==============================================================================================
    // getRow(byte rowId)
    public String[] getRow(byte rowId) {

        // Returns the fields of the line at index rowId, or null when the list is empty or the
        // index is out of range, including negative values.
        if (admIdList != null && !admIdList.equals("")) {
            String[] srcData = admIdList.split("\n");

            for (byte I=0; I<srcData.length; I++) {
                if (I == rowId) {
                    return (srcData[I].split(";"));
                }
            }
        }

        return null;

    } // getRow(byte rowId)


    //==============================================================================================
    // 알림ID로 알림구역 코드값을 가져온다
    public byte getRowCode(int alimId) {

        // Scans alimZoneList for the first line whose field 0 parses to alimId and returns its
        // field 5 as a byte; 0 is returned when nothing matches, which callers cannot tell apart
        // from a stored code of 0.
        if (alimZoneList != null && !alimZoneList.equals("")) {
            String[] srcData = alimZoneList.split("\n");

            // 구분자 ";"로 데이터를 구분지어 가져옴
            for (byte I=0; I<srcData.length; I++) {
                String[] divData = srcData[I].split(";");
                // A non-numeric field 0 or field 5 throws NumberFormatException, which is not
                // caught here.
                if (Integer.parseInt(divData[0]) == alimId) {
                    return Byte.parseByte(divData[5]);
                }
            }
        }

        return 0;

    } // getRowCode(int alimId)


    //==============================================================================================
    // 현재 데이터행의 개수를 파악
    public byte getRowCount() {

        // The number of lines in admIdList, narrowed to byte; 0 for a null or empty list.
        if (admIdList != null && !admIdList.equals("")) {
            String[] srcData = admIdList.split("\n");
            return (byte)srcData.length;
        }

        return (byte)0;

    } // getRowCount()


    //==============================================================================================
    // 그룹명을 확인(저장됨)
    public String getGroupName(int groupSeq) {

        // A groupSeq of 0 or an empty groupList skips the search and yields the "no group" string
        // resource, as does a match with an empty name.
        if (groupList != null && !groupList.equals("") && groupSeq != 0) {
            String searchGroupSeq = "\n" + groupSeq + ";";
            // The "\n" on both ends lets every entry start and end at a newline, so a seq is
            // matched only as a whole line start.
            String srGroupList = "\n" + groupList + "\n";

            int sp = srGroupList.indexOf(searchGroupSeq);
            String groupName = "";
            if (sp != -1) {
                // Example: with "3;Home\n7;Work" and seq 7, the match "\n7;" starts at 7 and the
                // name is read from 10 up to the newline, giving "Work". Any substring error
                // leaves the name empty.
                try { groupName = srGroupList.substring(sp + searchGroupSeq.length(), srGroupList.indexOf("\n", sp + 1)); } catch(Exception e) {}
                if (groupName != null && !groupName.equals("")) return groupName;
            }
        }

        // 그룹설정이 없는 경우
        return context.getString(R.string.monitor_txt_nogroup);

    } // getGroupName(int groupSeq)


    //==============================================================================================
    // 현재 데이터 중 사용중인 것들만 확인하여 Unique ID 값을 가져온다
    public int[] getEnabledRowIds() {

        // Collects field 5 of every line flagged Y as ints, keeping list order, and returns an
        // empty array when the list is null or empty.
        String[] divData;
        int[] retValue = new int[0];
        byte retIdx = 0;

        // 먼저 구분자 "\n"로 데이터를 구분지어 가져옴
        if (admIdList != null && !admIdList.equals("")) {
            String[] srcData = admIdList.split("\n");
            // Sized for the worst case of every line enabled; retIdx counts the actual matches.
            int[] tmpValue = new int[srcData.length];

            // 사용중인 것들만 값을 가져온다
            for (byte I=0; I<srcData.length; I++) {
                divData = srcData[I].split(";");
                if (divData[1].equals("Y")) {
                    tmpValue[retIdx] = Integer.parseInt(divData[5]);
                    retIdx++;
                }
            }

            // 배열규모 산정한 결과값 배열을 생성하고 값을 넣어준다
            retValue = new int[retIdx];
            // Copies only the filled part, e.g. flags Y,N,Y with field 5 values 4,7,9 give [4, 9].
            for (byte I=0; I<retIdx; I++) retValue[I] = tmpValue[I];
        }

        return retValue;

    } // getEnabledRowIds()


    //==============================================================================================
    // 기본값들 DB에 저장
    public long insertConfig(SQLiteDatabase db, String cname, String cvalue) {

        // Inserts one name/value row through the caller's open database without closing it; the
        // caller owns db and its lifetime.
        ContentValues values = new ContentValues();
        values.put("CNAME", cname);
        values.put("CVALUE", cvalue);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, which saveAll checks.
        return db.insert("CONFIG", null, values);
    }


    //==============================================================================================
    // 첫번째 필드 값으로 행의 존재여부를 확인
    public boolean hasRowName(String admId) {

        String[] strSplit;

        // Compares field 0 of each line exactly with admId and stops at the first match; an empty
        // list gives false.
        if (admIdList != null && !admIdList.equals("")) {
            String[] srcData = admIdList.split("\n");

            // 구분자 ";"로 데이터를 구분지어 가져옴
            // 첫번째 필드가 "admId"인 것을 찾아낸다 (검색)
            for (byte I=0; I<srcData.length; I++) {
                strSplit = srcData[I].split(";");
                if (strSplit[0].equals(admId)) {
                    return true;
                }
            }
        }

        return false;

    } // hasRowName(String admId)


    //==============================================================================================
    // 데이터 레이블 값을 기준으로 확인한다
    public boolean hasRowValue(String rowValue) {

        String[] strSplit;

        if (admIdList != null && !admIdList.equals("")) {
            String[] srcData = admIdList.split("\n");

            // 구분자 ";"로 데이터를 구분지어 가져옴
            // 여섯번째 필드가 "rowValue"인 것을 찾아낸다 (검색)
            for (byte I=0; I<srcData.length; I++) {
                strSplit = srcData[I].split(";");
                // Matches field 5 as a string, so "05" and "5" are treated as different values.
                if (strSplit[5].equals(rowValue)) {
                    return true;
                }
            }
        }

        return false;

    } // hasRowValue(String rowValue)


    //==============================================================================================
    // 특정 행의 활성화 상태 확인
    public boolean hasEnabledRow(String rowValue) {

        String[] fields;

        // With a non-empty rowValue, true only when a line's field 5 equals it and that same line
        // is flagged Y; with null or empty, true when any line is flagged Y.
        if (admIdList != null && !admIdList.equals("")) {
            String[] srcValue = admIdList.split("\n");

            // 구분자 ";"로 데이터를 구분지어 가져옴
            // 여섯번째 필드가 "rowValue"인 것을 찾아낸다 (검색)
            for (byte I=0; I<srcValue.length; I++) {
                fields = srcValue[I].split(";");

                // rowValue가 지정된 경우는 해당 관리대상이 있고 활성상태인 경우만 true
                if (rowValue != null && !rowValue.equals("")) {
                    // A matching field 5 on a line flagged N does not stop the loop, so a later
                    // enabled line with the same value can still return true.
                    if (fields[5].equals(rowValue) && fields[1].equals("Y")) {
                        return true;
                    }
                }
                else {
                    // 파라미터값 없이 관리대상 1개라도 활성화 상태인 경우는 true
                    if (fields[1].equals("Y")) {
                        return true;
                    }
                }
            }
        }

        return false;

    } // hasEnabledRow(String rowValue)


    //==============================================================================================
    // 설정파일을 읽어 제반 환경값을 구성한다.
    public int loadConfig() {

        // 기기에 기록된 정보를 만들어 놓는다.
        rowCount = 0;
        // Fields are not reset to defaults before loading, so any key missing from the table keeps
        // the value the object already holds.
        dumpText = "";

        // 저장자원에서 값을 약속대로 다 가져와 정해준다.
        try {
            // Returns -1 on any exception (including a failed number parse), -99 when no creation
            // date was loaded, and 0 otherwise.
            ConfigDbHelper dbHelper = new ConfigDbHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String[] projection = {
                    "CNAME",
                    "CVALUE"
            };

            // 테이블 데이터 읽어오기
            Cursor cursor = db.query(
                    "CONFIG",
                    projection,
                    null, null,
                    null, null, null
            );

            // 데이터 조회
            if (cursor.moveToFirst()) {
                // The projection fixes the column order, so index 0 is CNAME and index 1 is
                // CVALUE.
                do {
                    String cName = cursor.getString(0);
                    String cValue = cursor.getString(1);

                    // Numeric keys go through the matching parse method, so a value outside the
                    // target range (e.g. "200" for a byte) throws and ends the load with -1.
                    if (cName.equals("INSTKEY")) {
                        installKey = Long.parseLong(cValue);
                    }
                    else if (cName.equals("CREATED")) {
                        createdDate = cValue;
                    }
                    else if (cName.equals("IMEI")) {
                        imei = cValue;
                    }
                    else if (cName.equals("MINNO")) {
                        minNo = Long.parseLong(cValue);
                    }
                    else if (cName.equals("MIGDONE")) {
                        appVersionCode = Short.parseShort(cValue);
                    }
                    else if (cName.equals("GCMID")) {
                        gcmId = cValue;
                    }
                    else if (cName.equals("GCMREGYN")) {
                        gcmRegistered = cValue;
                    }
                    else if (cName.equals("DEBUGYN")) {
                        debugYn = cValue;
                    }
                    else if (cName.equals("NOTICEID")) {
                        noticeId = Short.parseShort(cValue);
                    }
                    else if (cName.equals("LASTALERTDATE")) {
                        lastAlertDate = cValue;
                    }
                    else if (cName.equals("LASTACTIVITY")) {
                        lastActivity = Byte.parseByte(cValue);
                    }
                    else if (cName.equals("SVRIP")) {
                        // The server host and port are copied to AppUtils as they are read, before
                        // the load finishes.
                        serverIp = cValue;
                        AppUtils.serverHost = cValue;
                    }
                    else if (cName.equals("SVRPORT")) {
                        serverPort = Short.parseShort(cValue);
                        AppUtils.serverPort = serverPort;
                    }
                    else if (cName.equals("ESENDYN")) {
                        eSendYn = cValue;
                    }
                    else if (cName.equals("TIMEOUT")) {
                        timeout = Byte.parseByte(cValue);
                    }
                    else if (cName.equals("RETRY")) {
                        retryCount = Byte.parseByte(cValue);
                    }
                    else if (cName.equals("ADMIDLIST")) {
                        admIdList = cValue;
                    }
                    else if (cName.equals("INTERVAL")) {
                        interval = Short.parseShort(cValue);
                    }
                    else if (cName.equals("USEGPSYN")) {
                        useGpsYn = cValue;
                    }
                    else if (cName.equals("USEPUSHYN")) {
                        usePushYn = cValue;
                    }
                    else if (cName.equals("BACKDATALIMIT")) {
                        backDataLimit = cValue;
                    }
                    else if (cName.equals("LOGINID")) {
                        loginId = cValue;
                    }
                    else if (cName.equals("LOGINEMAIL")) {
                        loginEmail = cValue;
                    }
                    else if (cName.equals("AUTOLOGIN")) {
                        autoLogin = cValue;
                    }
                    else if (cName.equals("LOGINSEQ")) {
                        loginSeq = Integer.parseInt(cValue);
                    }
                    else if (cName.equals("SHOWSETUP")) {
                        showSetup = cValue;
                    }
                    else if (cName.equals("SHOWREVIEW")) {
                        showReview = cValue;
                    }
                    else if (cName.equals("SHOWREVIEWDATE")) {
                        showReviewDate = cValue;
                    }
                    else if (cName.equals("USEBATTALERT")) {
                        useBattAlert = cValue;
                    }
                    else if (cName.equals("BATTALERTLIMIT")) {
                        battAlertLimit = Byte.parseByte(cValue);
                    }
                    else if (cName.equals("BATTALERTDONE")) {
                        battAlertDone = cValue;
                    }
                    else if (cName.equals("USETRACKALERT")) {
                        useTrackAlert = cValue;
                    }
                    else if (cName.equals("USEKAKAOMAP")) {
                        useKakaoMap = cValue;
                    }
                    else if (cName.equals("USEKAKAOADDR")) {
                        useKakaoAddr = cValue;
                    }
                    else if (cName.equals("ALIMZONELIST")) {
                        alimZoneList = cValue;
                    }
                    else if (cName.equals("FOREGROUNDYN")) {
                        foregroundYn = cValue;
                    }
                    else if (cName.equals("ROTATION")) {
                        rotation = Byte.parseByte(cValue);
                    }
                    else if (cName.equals("PAYTYPE")) {
                        payType = Byte.parseByte(cValue);
                    }
                    else if (cName.equals("USESIREN")) {
                        useSiren = cValue;
                    }
                    else if (cName.equals("COUNTRYCD")) {
                        countryCode = cValue;
                    }
                    else if (cName.equals("SHOWWARN")) {
                        showWarn = cValue;
                    }
                    else if (cName.equals("SHOWWIZARD")) {
                        showWizard = cValue;
                    }
                    else if (cName.equals("MODEL")) {
                        model = cValue;
                    }
                    else if (cName.equals("CHKIGNORE")) {
                        chkIgnore = cValue;
                    }
                    else if (cName.equals("GROUPLIST")) {
                        groupList = cValue;
                    }
                    else if (cName.equals("GROUPSEQ")) {
                        groupSeq = Integer.parseInt(cValue);
                    }
                    else if (cName.equals("ACTRECOG")) {
                        actRecog = Byte.parseByte(cValue);
                    }
                    else if (cName.equals("DEVELYN")) {
                        develYn = cValue;
                    }
                    else if (cName.equals("MAPTYPE")) {
                        mapType = Byte.parseByte(cValue);
                    }
                    else if (cName.equals("SOCIAL")) {
                        social = Byte.parseByte(cValue);
                    }
                    else if (cName.equals("USAGEPERMDATE")) {
                        usagePermDate = cValue;
                    }

                    // 설정 기록의 출력 텍스트를 만들어가자
                    if (dumpText.length() > 0) dumpText += "|";
                    // Every row, including names no branch above recognises, is added to dumpText
                    // and counted in rowCount.
                    dumpText += cName + "=" + cValue;
                    rowCount++;

                } while(cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }
        catch (Exception ex) {
            logError(ex.getLocalizedMessage());
            AppUtils.reportError(context, ex.getLocalizedMessage(), AppUtils.stackTraceToString(ex.getStackTrace()));
            return -1;
        }

        // App 전역변수에도 값을 이송해둔다
        SaferiApplication globalData = (SaferiApplication)context.getApplicationContext();
        // Reached only after a successful read, so the application-wide identifiers are updated
        // only when the table was loaded without error.
        globalData.imei = imei;
        globalData.minNo = minNo;

        // A table with no CREATED row, such as a fresh install or one cleared by clearConfig,
        // leaves createdDate empty, which gives -99 so the caller can run saveAll.
        if (createdDate == null || createdDate.equals("")) return -99;
        return 0;

    } // loadConfig()


    //==============================================================================================
    // 설정파일 데이터 업데이트
    public void updateRow(byte srcRow, String[] value) {

        String[] srcData;

        // Nothing changes when the list is null or empty; value must hold at least seven elements,
        // since indexes 0 to 6 are read.
        if (admIdList != null && !admIdList.equals("")) {
            // Joins the seven fields with ";" in stored order; a field containing ";" or a newline
            // would change the record layout on the next parse.
            String newRow = String.format(
                    "%s;%s;%s;%s;%s;%s;%s",
                    value[0], value[1], value[2], value[3], value[4], value[5], value[6]
            );

            String tmp = admIdList;
            admIdList = "";
            srcData = tmp.split("\n");

            for (byte I=0; I<srcData.length; I++) {
                if (!admIdList.equals("")) {
                    admIdList += "\n";
                }

                // Only the line at index srcRow is replaced; an out-of-range srcRow rewrites the
                // list unchanged, and the result is written under ADMIDLIST either way.
                if (I == srcRow) {
                    admIdList += newRow;
                }
                else {
                    admIdList += srcData[I];
                }
            }

            String[] colList = {"ADMIDLIST"};
            String[] valueList = {admIdList};

            if (upsertConfig(colList, valueList) < 0) {
                String errMsg = context.getString(R.string.comm_err_config_save);
                Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
            }
        }

    } // updateRow(byte srcRow, String[] value)


    //==============================================================================================
    // clearConfig() // 설정값 초기화
    public int clearConfig(boolean immediately) {

        // Clears only the stored rows; the in-memory fields keep their values until loadConfig or
        // new assignments change them.
        try {
            SQLiteDatabase db = (new ConfigDbHelper(context)).getWritableDatabase();

            if (immediately) {
                // 테이블을 전부 삭제해 버린다
                db.delete("CONFIG", null, null);
            }
            else {
                // GCM 관련 값은 남겨두고 나머지를 삭제한다
                String whereClause = "CNAME <> ? AND CNAME <> ?";
                // Passing the names as bind arguments keeps the rows named GCMID and GCMREGYN
                // while every other row is deleted.
                String[] whereArgs = new String[] { "GCMID", "GCMREGYN" };
                db.delete("CONFIG", whereClause, whereArgs);
            }
            db.close();
        }
        catch (Exception err) {}

        // Returns 0 in every case, since any exception is caught and dropped above.
        return 0;

    } // clearConfig()


    //==============================================================================================
    // ADMIDLIST 중 2번 필드가 'N'이고 3번 필드가 stopType인 행을 'Y' 상태로 바꾼다 (메모리 값만 변경)
    public void markDone(String stopType) {

        String[] rowLine, newRow;

        if (admIdList != null && !admIdList.equals("")) {
            // One timestamp is taken before the loop, so every line changed in this call gets the
            // same yyyyMMddHHmmss value.
            String curDate = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
            String tmpValue = admIdList;
            admIdList = "";
            String[] srcValue = tmpValue.split("\n");

            for (byte I=0; I<srcValue.length; I++) {
                rowLine = srcValue[I].split(";");
                // newRow refers to the same array as srcValue, so the replacement is written into
                // the split array and read back below.
                newRow = srcValue;

                // Only rows flagged N whose field 2 equals stopType change: the flag becomes Y, field
                // 2 becomes 0, and the first stamp becomes the current time.
                if (rowLine[1].equals("N") && rowLine[2].equals(stopType)) {
                    // rowLine[1]은 'Y', rowLine[2]는 '0', rowLine[3]은 현재일시로 변경
                    newRow[I] = String.format("%s;%s;%s;%s;%s;%s;%s", rowLine[0], "Y", "0", curDate, rowLine[4], rowLine[5], rowLine[6]);
                }

                if (!admIdList.equals("")) {
                    admIdList += "\n";
                }
                admIdList += newRow[I];
            }
        }

    } // markDone(String stopType)


    //==============================================================================================
    // ADMIDLIST 중 2번 필드가 'Y'인 행을 'N' 상태로 바꾸고 3번 필드에 stopType을 지정한다 (메모리 값만 변경)
    public void markUndone(String stopType) {

        // Example: "a;Y;0;S1;S2;5;t" with stopType "2" becomes "a;N;2;S1;<now>;5;t", and a later
        // markDone("2") turns it into "a;Y;0;<now>;<now>;5;t".
        String[] rowLine, newRow;

        if (admIdList != null && !admIdList.equals("")) {
            String curDate = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
            String tmpValue = admIdList;
            admIdList = "";
            String[] srcValue = tmpValue.split("\n");

            for (byte I=0; I<srcValue.length; I++) {
                rowLine = srcValue[I].split(";");
                newRow = srcValue;

                // Every Y line changes, whatever its current stop type; the done stamp in field 3
                // is kept and the current time goes into field 4.
                if (rowLine[1].equals("Y")) {
                    // rowLine[1]은 'N', rowLine[2]는 stopType, rowLine[4]는 현재일시로 변경
                    newRow[I] = String.format("%s;%s;%s;%s;%s;%s;%s", rowLine[0], "N", stopType, rowLine[3], curDate, rowLine[5], rowLine[6]);
                }

                if (!admIdList.equals("")) {
                    admIdList += "\n";
                }
                // The rebuilt list is held in memory only; passing ADMIDLIST to upsertConfig
                // stores it.
                admIdList += newRow[I];
            }
        }

    } // markUndone(String stopType)


    //==============================================================================================
    // 에러 로그
    public void logError(String msg) {
        ((SaferiApplication)context.getApplicationContext()).writeLog("[CNFIG]" + msg);
    }


    //==============================================================================================
    // 설정값 업데이트 (없으면 생성)
    public long upsertConfig(String[] colData, String[] valueData) {

        // For each name/value pair it first updates the row with that CNAME and, when no row was
        // updated, inserts one. The result is the last update count or insert row id, 0 for empty
        // input, and -1 on a failed insert or an exception, so callers test for a negative value.
        long retValue = 0;
        ContentValues values;
        SQLiteDatabase db = null;

        try {
            db = (new ConfigDbHelper(context)).getWritableDatabase();

            // 배치열 하나씩 실행
            for (byte I=0; I<colData.length; I++) {
                values = new ContentValues();
                values.put("CVALUE", valueData[I]);
                // The AppUtils copy is set before the database write, so it changes even if the
                // write then fails; a non-numeric SVRPORT value throws and returns -1.
                if (colData[I].equals("SVRIP")) AppUtils.serverHost = valueData[I]; else if (colData[I].equals("SVRPORT")) AppUtils.serverPort = Integer.parseInt(valueData[I]);
                // colData and valueData are paired by index, so valueData must be at least as long
                // as colData.
                retValue = db.update("CONFIG", values, "CNAME = ?", new String[] {colData[I]});
                // An update count above 1 stops the loop and is returned as that count, skipping
                // the remaining pairs.
                if (retValue != 1) {
                    if (retValue != 0) {
                        break;
                    }

                    // 데이터 생성
                    values.put("CNAME", colData[I]);
                    // CVALUE is already in values, so adding CNAME makes a complete new row.
                    retValue = db.insert("CONFIG", null, values);

                    // 생성 실패
                    if (retValue == -1) {
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            logError(ex.getLocalizedMessage());
            AppUtils.reportError(context, ex.getLocalizedMessage(), AppUtils.stackTraceToString(ex.getStackTrace()));
            return -1;
        }
        finally {
            if (db != null) db.close();
        }

        // After a successful insert this holds a row id, not 1, so only the sign of the result is
        // meaningful to callers.
        return retValue;

    } // upsertConfig(String[] colData, String[] valueData)


} // class ConfigStore
