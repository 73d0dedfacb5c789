/*
 * Shows one of three map screens on a Google Maps fragment, chosen by the VMODE extra: live
 * tracking of this device and/or a reporter device (modes 1 and 4), one reported position with its
 * accuracy circle (mode 2), or a day's movement history requested through PacketRequestTask (mode
 * 3). onCreate loads config and packet info, builds the drawer's date and time controls and
 * requests the map; onMapReady wires the map buttons, zoom and timeline controls and then calls
 * initByMode, which starts the work for the mode. Tracking reports are applied through
 * updateAdminPosition and updateReporterPosition, which share online counters, paths and
 * polylines. History requests leave from requestHistory and return through onResponse, which
 * stores rows in historyRows and calls drawHistoryRoute. One Handler carries marker address
 * results and the back-key exit timer, and releaseResources stops tasks, GPS updates and sound on
 * back or destroy.
 */
package com.melbetro.saferi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import app.alert.AudioAlertPlayer;
import app.device.DeviceInfo;
import app.device.LocationTracker;
import app.device.ResponseCallback;

import dialog.CustomDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.melbetro.control.VerticalSeekBar;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own map, marker, info-window and camera listener and as the ResponseCallback handed
 * to PacketRequestTask, so every map event and every reply for this screen ends up in methods of
 * this class.
 */
public class GoogleMapActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener, ResponseCallback {
    public Context context = this;
    /**
     * Loaded in onCreate; its minNo, debugYn and useTrackAlert fields are read later, so no code
     * that uses them should run before loadConfig has succeeded.
     */
    public ConfigStore config = new ConfigStore(this);
    /**
     * Loaded with loadAppInfo in onCreate and used by requestHistory to write the header in front
     * of the request body.
     */
    public DeviceInfo packetManager = new DeviceInfo(this);
    /**
     * Intent extras; when the intent has none, mode stays 0 and initByMode starts nothing.
     */
    public Bundle extras = null;
    /**
     * Created in onCreate before the map is requested; receives what 10 address results from
     * AddressThread and the what 0 exit-timer reset, and also runs the delayed drawer close and
     * playback steps.
     */
    private Handler handler = null; // 주소변환 핸들러
    public CustomDialog alertDialog = null; // 커스텀알림창
    private DrawerLayout drawerLayout = null;
    private LinearLayout drawerLinear = null;
    /**
     * Holds the yyyy-MM-dd strings built in onCreate; applyHistoryQuery searches it to select the
     * requested day.
     */
    private ArrayAdapter<String> dateAdapter = null;
    private Spinner dateSpinner = null;
    private Spinner startTimeSpinner = null;
    private Spinner endTimeSpinner = null;
    private RadioGroup radioGroup = null;
    private TextView resultText = null;
    private LinearLayout moveLinear = null;
    private GoogleMap googleMap = null;
    public LinearLayout msgLinear = null; // 메시지모음
    public LinearLayout msgLinear1 = null; // 내 위치 메시지
    public LinearLayout msgLinear2 = null;
    public TextView msgText1 = null; // 내 위치 텍스트
    public TextView msgText2 = null;
    /**
     * Kept so the GPS wait counter can be appended to the last message text, e.g. msg1 + ".3"
     * after three offline reports.
     */
    public String msg1 = "", msg2 = ""; // 입력받은 원 메시지
    private VerticalSeekBar zoomSeekBar = null; // 줌 슬라이더
    private SeekBar timelineSeekBar = null; // 위치 슬라이더
    /**
     * While true, onCameraMove leaves the zoom slider alone so camera updates do not move the
     * thumb under the finger.
     */
    private Boolean zoomDragging = false; // 슬라이더 조작 확인
    private Boolean timelineDragging = false;
    /**
     * Read by playRunnable on every tick; clearing it ends the loop after one final address
     * request.
     */
    private Boolean playing = false; // 재생 중 확인
    private CheckBox mapMoveCheck = null; // 맵이동 체크
    private CheckBox followTrackCheck = null;
    private CheckBox showLineCheck = null;

    /**
     * Static, so shared by every instance of this activity; onMapReady replaces it. In mode 3
     * index 0 holds the last history row because drawHistoryRoute adds markers from the last row
     * back to the first, and the timeline controls convert between index and slider progress with
     * size - 1 - index.
     */
    private static ArrayList<Marker> markers = null;
    /**
     * One "start;end;x;y;posType;battery;charging" string per row from onResponse, accumulated
     * across continuation pages until drawHistoryRoute reads them all.
     */
    private static ArrayList<String> historyRows = null;
    public boolean foreground = true;
    private int mode = 0; // 1,4:단말추적, 2:위치보기, 3:이동경로
    /**
     * Position last shown or selected; the road-view button and the follow checkbox use it and do
     * nothing while either part is exactly 0.
     */
    private double curLng = 0, curLat = 0; // 현재 좌표
    private byte posType = 0; // 위치보기 좌표타입
    private int posAccuracy = 0; // 위치보기 탐색 오차
    // 단말추적

    public boolean trackAdmin = false, trackReporter = false;
    /**
     * Filled from extras in initByMode; requestHistory parses adminSeq as an int and reporterMin
     * as a long, so both must be numeric text when a history request is built.
     */
    public String adminSeq = "", reporterImei = "", reporterMin = "";
    /**
     * Degrees, obtained by dividing the integer millionth values from reports and extras by
     * 1000000.0.
     */
    public double adminLng = 0, adminLat = 0;
    public double reporterLng = 0, reporterLat = 0;

    private LocationManager locationManager = null;
    public LocationTracker gpsListener = null;
    /**
     * Started in initByMode on the thread-pool executor; releaseResources clears its running flag,
     * cancels it and drops the reference.
     */
    private MapTrackingTask adminTask = null;
    private MapSocketTask reporterTask = null;
    public Marker adminMarker = null, reporterMarker = null;
    public byte trackTarget = 1; // 1:내 위치, 2:상대 위치
    /**
     * True until the first online report for each target moves the camera; after that the camera
     * follows only while followTrackCheck is checked.
     */
    private boolean followAdmin = true, followReporter = true;
    /**
     * Consecutive reports whose state is not 1; reaching 8 marks the target offline, and any
     * state-1 report resets it to 0.
     */
    private int adminMissCount = 0, reporterMissCount = 0;
    /**
     * Created lazily on the first significant move; the polylines draw these lists whenever
     * showLineCheck is checked.
     */
    public List<LatLng> adminPath = null, reporterPath = null;
    public Polyline adminLine = null, reporterLine = null;

    private boolean adminOnline = false, reporterOnline = false;
    private Toast exitToast = null;
    /**
     * Set by the first back press in mode 4 and cleared 2000 ms later by handler message 0; a
     * second press while it is set exits the screen.
     */
    private boolean exitPending = false;
    private AudioAlertPlayer trackSound = null;
    /**
     * Kept in 0..5 by updateReporterPosition; 5 marks the reporter as stopped and 0 as moving.
     */
    private byte stopCount = 0;
    /**
     * Starts true, so a start sound can only play after a stop has been detected.
     */
    private boolean moving = true;
    /**
     * Epoch seconds and millionth-degree position of the last reporter update, written by
     * releaseResources in mode 4.
     */
    private int reporterTime = 0;
    private int reporterPosX = 0, reporterPosY = 0;
    /**
     * Count of offline reports appended to a message that mentions GPS; reset to 0 on each online
     * report.
     */
    public int adminGpsCount = 0, reporterGpsCount = 0;
    /**
     * Millionth-degree values of the last point added to each path; 0 means no point yet, so the
     * first significant move only seeds these values.
     */
    public int lastAdminX = 0, lastAdminY = 0, lastReporterX = 0, lastReporterY = 0;

    // 과거추적
    private int timelineIndex = -1;

    /**
     * Limits the address-lookup error report to once per activity instance.
     */
    private boolean alerted = false;
    private byte queryType = 1; // 0:이동경로별, 1:전체탐색
    /**
     * HHMMSS integers sent in the request, e.g. start hour 9 gives 90000 and end position 9 gives
     * 95959; -1 until the first query sets them.
     */
    private int startTime = -1, endTime = -1;
    /**
     * Rows received so far in the current query; sent with each continuation request and reset to
     * 0 whenever a new query starts.
     */
    private short resultCount = 0;
    /*
     * ************************************************* 함수 *******
     * ************************************************
     */
    public static int dpToPx(Context context, int dp) {
        // Scales by screen density and adds 0.5 before the int cast truncates, so the result
        // rounds to the nearest pixel: at density 2.75, 7 dp gives 19.25 + 0.5 = 19.75, truncated
        // to 19.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * 레이어메뉴 클릭
     */
    private boolean handleLayerMenu(MenuItem item) {
        // Saves the chosen map under MAPTYPE, then restarts the screen as the other map activity
        // with the same extras and no transition animation; a failed save only shows a toast and
        // the switch still happens. finish() removes this activity so back does not return to it.
        if (item.getItemId() == R.id.naver) {
            long result = config.upsertConfig(new String[]{"MAPTYPE"}, new String[]{"1"});
            if (result <= 0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_LONG).show();
            }
            startActivity(new Intent(GoogleMapActivity.this, NaverMapActivity.class).putExtras(getIntent().getExtras()));
            overridePendingTransition(0, 0); // 전환 효과 없음
            finish();
        } else if (item.getItemId() == R.id.kakao) {
            // History mode does not switch to DaumMapActivity; the kakao item only shows a notice
            // dialog and this screen stays open.
            if (mode == 3) {
                alertDialog = new CustomDialog(GoogleMapActivity.this);
                alertDialog.setTitle(getString(R.string.googlemap_notsupportkakao_title));
                alertDialog.setMessage(getString(R.string.googlemap_notsupportkakao_text));
                alertDialog.setPositiveButton(getString(R.string.comm_diag_ok), new OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            } else {
                long result = config.upsertConfig(new String[]{"MAPTYPE"}, new String[]{"2"});
                if (result <= 0) {
                    Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_LONG).show();
                }
                startActivity(new Intent(GoogleMapActivity.this, DaumMapActivity.class).putExtras(getIntent().getExtras()));
                overridePendingTransition(0, 0); // 전환 효과 없음
                finish();
            }
        }
        return true;
    }

    /**
     * 레이어메뉴 열기
     */
    private static void showLayerMenu(PopupMenu layerMenu, View v) {
        // Opens the menu built in onMapReady, already anchored to the layer button.
        layerMenu.show();
    }

    /**
     * 마커 아이콘 생성
     */
    private Bitmap makePinIcon(int markerRes, String label, int labelColor) {
        // Draws the label centered on a mutable ARGB_8888 copy of the pin bitmap, because the
        // decoded resource is immutable and a Canvas needs a mutable bitmap; text starts as bold,
        // 10 dp scaled by density.
        float txtSize = (10 * getResources().getDisplayMetrics().density);
        Rect boundsTxt = new Rect();
        Paint paint = new Paint();
        Typeface font = Typeface.create("Helvetica", Typeface.BOLD);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(labelColor);
        paint.setTypeface(font);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(txtSize);
        // Measures the label at the 10 dp size; that width decides below whether the text must
        // shrink.
        paint.getTextBounds(label, 0, label.length(), boundsTxt);

        int photoWidth = 0;

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), markerRes);
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);

        // If the label comes within 4 px of the pin width, the text drops to 7 dp so numbers with
        // more digits still fit.
        if (boundsTxt.width() >= canvas.getWidth() - 4)
            paint.setTextSize(dpToPx(GoogleMapActivity.this, 7));

        // x is the bitmap center because the paint is center-aligned; y places the text's vertical
        // middle at the bitmap middle (ascent is negative, so subtracting (descent + ascent) / 2
        // lowers the baseline) and then raises it 4 px.
        canvas.drawText(label, ((canvas.getWidth() / 2) - photoWidth), (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) - 4, paint);

        return bitmap;
    }

    /**
     * 좌표에 대한 주소 요청
     */
    private void fetchAddress(int markerIndex) {
        // Requests an address only while the snippet is empty or still holds the coordinate
        // placeholder set by addHistoryMarker, so a marker with a resolved address is not looked
        // up again; the reply arrives as handler message 10 with the marker index in arg1. Every
        // caller passes timelineIndex, so the info window opened at the end belongs to this same
        // marker.
        int xMicro = 0, yMicro = 0;

        LatLng coord = markers.get(markerIndex).getPosition();
        String address = markers.get(markerIndex).getSnippet();
        if (address == null || address.indexOf(getString(R.string.googlemap_txt_coord) + ":") != -1) {
            // Converts degrees back to integer millionths for the request: 127.946777 becomes
            // 127946777; the cast truncates toward zero.
            xMicro = (int) (coord.longitude * 1000000);
            yMicro = (int) (coord.latitude * 1000000);

            // 주소요청
            AddressThread adrThread = new AddressThread(context, handler, (byte) 1, markerIndex, xMicro, yMicro, 0);
            adrThread.start();
            // The snippet shows the requesting text until the handler replaces it with the
            // address.
            markers.get(markerIndex).setSnippet(getString(R.string.googlemap_txt_requesting));
        }
        markers.get(timelineIndex).showInfoWindow();
    }

    /**
     * 마커 추가
     */
    public void addHistoryMarker(int number, int totalCount, byte posType, int startTime, int endTime, double lng, double lat, byte battery, String stayText) {
        // Builds one numbered history marker; lower numbers get a higher zIndex so they draw on
        // top where markers overlap: with 10 rows, number 1 gets 9 and number 10 gets 0.
        MarkerOptions positionMarker = new MarkerOptions();
        positionMarker.position(new LatLng(lat, lng));
        positionMarker.zIndex(totalCount - number); // 겹칠때 우선순위

        String index = String.format("%d", number);
        // 마커 아이콘
        if (posType == 1 || posType == 6 || posType == 9) {
            // Groups of posType values pick the pin color, and a stay longer than 60 seconds
            // selects the _s drawable of that color. A posType outside the nine listed values
            // keeps the default marker icon.
            positionMarker.icon(BitmapDescriptorFactory.fromBitmap(makePinIcon(endTime - startTime > 60 ? R.drawable.bluepin_s : R.drawable.bluepin, index, Color.BLACK)));
        } else if (posType == 2 || posType == 4 || posType == 7) {
            positionMarker.icon(BitmapDescriptorFactory.fromBitmap(makePinIcon(endTime - startTime > 60 ? R.drawable.yellowpin_s : R.drawable.yellowpin, index, Color.BLACK)));
        } else if (posType == 3 || posType == 5 || posType == 8) {
            positionMarker.icon(BitmapDescriptorFactory.fromBitmap(makePinIcon(endTime - startTime > 60 ? R.drawable.redpin_s : R.drawable.redpin, index, Color.BLACK)));
        }

        // 정보창 설정
        String startTs = AppUtils.toDateTimeString(startTime),
                endTs = AppUtils.toDateTimeString(endTime);
        String text;
        // A zero-length stay uses the single-time format; otherwise both start and end hour and
        // minute are shown, taken from characters 8-9 and 10-11 of the formatted times.
        if (startTime == endTime) {
            text = String.format(getString(R.string.googlemap_his_info1), number, totalCount, startTs.substring(8, 10), startTs.substring(10, 12), stayText, battery);
        } else {
            text = String.format(getString(R.string.googlemap_his_info2), number, totalCount, startTs.substring(8, 10), startTs.substring(10, 12), endTs.substring(8, 10), endTs.substring(10, 12), stayText, battery);
        }
        positionMarker.title(text);
        // 주소 요청 전 좌표 표시
        positionMarker.snippet(String.format("%s:%f/%f", getString(R.string.googlemap_txt_coord), lng, lat));
        // 마커 표시
        Marker marker = googleMap.addMarker(positionMarker);
        // Appended, so a marker's index follows the order in which drawHistoryRoute adds them.
        markers.add(marker);
    }

    /**
     * 이동경로 그리기
     */
    public void drawHistoryRoute() {
        // Turns historyRows into markers joined by line segments, walking rows from last to first,
        // then sets the timeline slider, moves the camera and requests an address for the focused
        // marker. Row i gets label i + 1 and ends up at marker index cnt - 1 - i, since
        // requestHistory emptied markers before the first page.
        double prevLng = 0, prevLat = 0;
        byte posType = 0, battery = 0;
        // 현재날짜 확인
        boolean today = false;
        // today is true when the selected drawer date, with its dashes removed, equals the
        // device's current yyyyMMdd.
        if (((String) dateSpinner.getSelectedItem()).replace("-", "").equals(new SimpleDateFormat("yyyyMMdd").format(new Date())))
            today = true;

        short cnt = (short) historyRows.size();
        int cntMinusOne = cnt - 1;
        int startTime = 0, endTime = 0;
        int xMicro = 0, yMicro = 0;

        int focusIndex = 0;
        LatLng focusCoord = new LatLng(0, 0);
        // Backward walk: with 3 rows, row 2 is drawn first and becomes marker 0, and row 0 is
        // drawn last and becomes marker 2.
        for (int i = cntMinusOne; i >= 0; --i) {
            // Field order matches the token string that onResponse writes for each row.
            String[] token = historyRows.get(i).split(";");
            startTime = Integer.parseInt(token[0]);
            endTime = Integer.parseInt(token[1]);
            xMicro = Integer.parseInt(token[2]);
            yMicro = Integer.parseInt(token[3]);
            posType = Byte.parseByte(token[4]);
            battery = Byte.parseByte(token[5]);
            int charging = Integer.parseInt(token[6]);
            // Integer millionths become degrees: 37566535 becomes 37.566535.
            double lng = xMicro / 1000000.0, lat = yMicro / 1000000.0;

            // 첫번째가 아니면 전 좌표와 이어 그리기
            if (i < cntMinusOne) {
                googleMap.addPolyline(new PolylineOptions().add(new LatLng(prevLat, prevLng), new LatLng(lat, lng)).width(5f).color(Color.parseColor("#ff9999")));
            }

            // Stay text is bucketed by seconds: under 60 gives nothing, 300 gives 5 with the
            // minute label, 7200 gives 2 with the hour label, and 5400 gives 1h30 with the minute
            // label.
            String stay = "";
            if (endTime - startTime < 60) stay = "";
            else if (endTime - startTime < 3600) stay = "(" + getString(R.string.googlemap_his_stay) + ((endTime - startTime) / 60) + getString(R.string.googlemap_his_minute) + ")";
            else {
                if ((endTime - startTime) % 3600 == 0)
                    stay = "(" + getString(R.string.googlemap_his_stay) + ((endTime - startTime) / 3600) + getString(R.string.googlemap_his_hour) + ")";
                else
                    stay = "(" + getString(R.string.googlemap_his_stay) + ((endTime - startTime) / 3600) + "h" + (((endTime - startTime) % 3600) / 60) + getString(R.string.googlemap_his_minute) + ")";
            }

            // For segment and continuation queries the newest row (i = cnt - 1) is labeled as the
            // end and row 0 as the start, replacing any stay text.
            if (queryType == 0) { // 전체 이동경로에서 이동경로탐색은 시작/종료여부 표시
                if (i == cntMinusOne)
                    stay = " (" + getString(R.string.googlemap_his_end) + ")";
                else if (i == 0)
                    stay = " (" + getString(R.string.googlemap_his_start) + ")";
            }

            // 마커 추가
            addHistoryMarker(i + 1, cnt, posType, startTime, endTime, lng, lat, battery, stay);

            // After the loop these hold row 0, the first row of the result, which road view then
            // uses.
            curLng = lng;
            curLat = lat;

            // markers.size() - 1 is the index of the marker just added, so focusIndex is 0 for the
            // newest row or cnt - 1 for row 0.
            if (today && queryType == 1) { // 오늘이고 전체탐색이면 역순(끝~시작), else 순서대로(시작~끝)
                if (i == cntMinusOne) { // 맨 아래 기록에서 맵을 이동하기 위해
                    focusIndex = markers.size() - 1;
                    focusCoord = new LatLng(lat, lng);
                    new AddressThread(context, handler, (byte) 1, focusIndex, xMicro, yMicro, 0).start();
                }
            } else {
                if (i == 0) { // 맨 아래 기록에서 맵을 이동하기 위해
                    focusIndex = markers.size() - 1;
                    focusCoord = new LatLng(lat, lng);
                    new AddressThread(context, handler, (byte) 1, focusIndex, xMicro, yMicro, 0).start();
                }
            }
            prevLng = lng;
            prevLat = lat;
        }

        // Keeps the slider in step with the focused marker: progress = size - 1 - timelineIndex,
        // so index 0 pairs with progress cnt - 1 and index cnt - 1 with progress 0.
        if (today && queryType == 1) { // 오늘이고 전체탐색이면
            timelineIndex = 0;
            timelineSeekBar.setMax(cnt - 1);
            timelineSeekBar.setProgress(cnt - 1);
        } else {
            timelineIndex = cnt - 1;
            timelineSeekBar.setMax(cnt - 1);
            timelineSeekBar.setProgress(0);
        }

        // Zooms to level 15 on the focused row.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(focusCoord, 15.f));

        // resultCount is the total over all pages of this query, not only the last page.
        String msg = String.format(getString(R.string.googlemap_his_alert_count), resultCount);
        Toast.makeText(GoogleMapActivity.this, msg, Toast.LENGTH_LONG).show();

        // After a full search that returned rows, the drawer closes one second later so the route
        // becomes visible.
        if (queryType == 1 && cnt > 0) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    drawerLayout.closeDrawer(drawerLinear);
                }
            }, 1000);
        }
    }

    /**
     * 대상별 메시지 표시
     */
    public void showMessage(String msg, byte adminOrReporter) {
        // Shows the message container and the row for one target: 1 fills the own-location row,
        // any other value the reporter row; the text is also kept in msg1 or msg2 for the GPS wait
        // counter.
        if (findViewById(R.id.linear_msg).getVisibility() != View.VISIBLE)
            findViewById(R.id.linear_msg).setVisibility(View.VISIBLE);

        if (adminOrReporter == 1) {
            if (findViewById(R.id.linear_msg1).getVisibility() != View.VISIBLE)
                findViewById(R.id.linear_msg1).setVisibility(View.VISIBLE);
            msg1 = msg;
            TextView txt_msg1 = (TextView) findViewById(R.id.txt_msg1);
            txt_msg1.setText(msg);
        } else {
            if (findViewById(R.id.linear_msg2).getVisibility() != View.VISIBLE)
                findViewById(R.id.linear_msg2).setVisibility(View.VISIBLE);
            msg2 = msg;
            TextView txt_msg2 = (TextView) findViewById(R.id.txt_msg2);
            txt_msg2.setText(msg);
        }
    }

    /**
     * 자원 해제하기
     */
    public void releaseResources() {
        // Stops everything the tracking modes started and clears the map. It can run on back and
        // again from onDestroy, so each resource is set to null after release and each step is
        // guarded, letting the second call skip what is already gone.
        playing = false;
        adminOnline = false;
        reporterOnline = false;
        // In mode 4 the reporter's last time and position are stored in the application object
        // under reporterImei as "2,time,x,y", but only when both coordinates are nonzero.
        if (mode == 4) {
            if (reporterPosX != 0 && reporterPosY != 0) {
                SaferiApplication globalVariable = (SaferiApplication) context.getApplicationContext();
                globalVariable.putValue(reporterImei, "2," + reporterTime + "," + reporterPosX + "," + reporterPosY);
            }
        }

        // Exceptions from removeUpdates are ignored so the remaining cleanup still runs.
        try { // 위치추적 중지
            if (locationManager != null) {
                locationManager.removeUpdates(gpsListener);
            }
        } catch (Exception e) {
        }

        try {
            if (adminMarker != null) {
                adminMarker.remove();
                adminMarker = null;
            }
            if (reporterMarker != null) {
                reporterMarker.remove();
                reporterMarker = null;
            }
        } catch (Exception e) {

        }

        try { // 맵 해제
            if (googleMap != null)
                googleMap.clear();
        } catch (Exception e) {

        }

        // The task is signalled both through its running field and through cancel(true), and the
        // reference is dropped so a later call skips it.
        if (adminTask != null) { // 루프 종료
            adminTask.running = false;
            adminTask.cancel(true);
            adminTask = null;
        }

        if (reporterTask != null) { // 루프 종료
            reporterTask.running = false;
            reporterTask.cancel(true);
            try {
                // The socket is closed on its own; any exception, such as one from an already
                // closed socket, is ignored.
                reporterTask.socket.close();
            } catch (Exception e) {
            }
            reporterTask = null;
        }

        if (trackSound != null) { // 알림음 해제
            trackSound.dispose();
            trackSound = null;
        }
    }

    /**
     * 내 위치를 갱신한다.
     */
    public void updateAdminPosition(byte state, int xMicro, int yMicro, short speed) {
        // Applies one own-location report: coordinates, online state and GPS wait counter, then
        // the marker, path line and camera. A state of 1 counts as online; eight other reports in
        // a row mark the device offline. Coordinates change when either value is nonzero. Marker,
        // text and camera changes are skipped while the screen is stopped, but coordinates,
        // counters and path keep advancing.
        if (xMicro != 0 || yMicro != 0) {
            adminLng = xMicro / 1000000.0;
            adminLat = yMicro / 1000000.0;
        }

        if (state == 1) {
            adminMissCount = 0;
            adminOnline = true;
            adminGpsCount = 0;
            // An online report hides this target's message row, and the whole container too once
            // neither row is visible.
            if (findViewById(R.id.linear_msg1).getVisibility() == View.VISIBLE)
                findViewById(R.id.linear_msg1).setVisibility(View.GONE);
            if (findViewById(R.id.linear_msg1).getVisibility() != View.VISIBLE && findViewById(R.id.linear_msg2).getVisibility() != View.VISIBLE)
                findViewById(R.id.linear_msg).setVisibility(View.GONE);
        } else {
            adminMissCount++;
            if (adminMissCount >= 8)
                adminOnline = false;
        }

        // While offline and the message mentions GPS, a dot and running count are appended to show
        // waiting, e.g. "...GPS.4" after four such reports.
        if (!adminOnline && msg1.indexOf("GPS") != -1) {
            adminGpsCount++;
            if (foreground)
                ((TextView) findViewById(R.id.txt_msg1)).setText(msg1 + "." + adminGpsCount);
        }

        if (foreground) {
            // 아이콘 설정
            if (!adminOnline && !adminMarker.getTag().equals("off")) {
                adminMarker.setTag("off");
                adminMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_track_gg_wait));
            } else {
                adminMarker.setTag("on");
                adminMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_track_gg_admin));
            }

            // 좌표 설정
            adminMarker.setPosition(new LatLng(adminLat, adminLng));
        }
        // 경로 갱신(좌표 변화가 있을 때)
        if ((AppUtils.coordDistance(lastAdminX, (int) (adminLng * 1000000)) > 11 || AppUtils.coordDistance(lastAdminY, (int) (adminLat * 1000000)) > 11)) {
            if (adminPath == null) adminPath = new ArrayList<LatLng>();
            if (lastAdminX != 0) { // 연결된 후 기록만
                adminPath.add(new LatLng(adminLat, adminLng));
            }

            // With fewer than two points no line is drawn. The first time this holds the polyline
            // is only created; its points are set on the next qualifying move, or at once when the
            // line checkbox is toggled on.
            if (showLineCheck.isChecked() && adminPath.size() >= 2 && foreground) {
                if (adminLine == null) {
                    adminLine = googleMap.addPolyline(new PolylineOptions());
                    adminLine.setWidth(8f);
                    adminLine.setColor(Color.argb(128, 255, 0, 221));
                } else {
                    adminLine.setPoints(adminPath);
                }
            }
            lastAdminX = (int) (adminLng * 1000000);
            lastAdminY = (int) (adminLat * 1000000);
        }
        // The camera follows only the target picked with the location buttons. Below zoom 10 it
        // jumps to zoom 17; otherwise it pans at the current zoom.
        if (trackTarget == 1 && adminOnline) {
            if (followAdmin || followTrackCheck.isChecked()) {
                if (foreground) {
                    if (googleMap.getCameraPosition().zoom < 10.f)
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(adminLat, adminLng), 17.f));
                    else
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(adminLat, adminLng)));
                }
                followAdmin = false;
            }
            curLng = adminLng;
            curLat = adminLat;
        }
    }

    /**
     * 상대 단말 위치를 갱신한다.
     */
    public void updateReporterPosition(byte state, int xMicro, int yMicro, short speed) {
        // Same flow as updateAdminPosition for the reporter, with these differences: coordinates
        // change only when both values are nonzero, the last time and position are always recorded
        // for releaseResources, and a stopped/moving detector plays a sound on each change when
        // useTrackAlert is "Y".
        if (xMicro != 0 && yMicro != 0) {
            reporterLng = xMicro / 1000000.0;
            reporterLat = yMicro / 1000000.0;
        }

        // 보고 위치확인
        reporterTime = (int) (System.currentTimeMillis() / 1000);
        reporterPosX = (int) (reporterLng * 1000000);
        reporterPosY = (int) (reporterLat * 1000000);

        // 온라인 판정
        if (state == 1) {
            reporterMissCount = 0;
            reporterOnline = true;
            reporterGpsCount = 0;
            if (findViewById(R.id.linear_msg2).getVisibility() == View.VISIBLE)
                findViewById(R.id.linear_msg2).setVisibility(View.GONE);
            if (findViewById(R.id.linear_msg1).getVisibility() != View.VISIBLE && findViewById(R.id.linear_msg2).getVisibility() != View.VISIBLE)
                findViewById(R.id.linear_msg).setVisibility(View.GONE);
        } else {
            reporterMissCount++;
            if (reporterMissCount >= 8) reporterOnline = false;
        }

        if (!reporterOnline && msg2.indexOf("GPS") != -1) {
            reporterGpsCount++;
            if (foreground)
                ((TextView) findViewById(R.id.txt_msg2)).setText(msg2 + "." + reporterGpsCount);
        }

        // 아이콘 설정
        if (foreground) {
            if (!reporterOnline && !reporterMarker.getTag().equals("off")) {
                reporterMarker.setTag("off");
                reporterMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_track_gg_wait));
            } else {
                reporterMarker.setTag("on");
                reporterMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_track_gg_reporter));
            }

            // 좌표 설정
            reporterMarker.setPosition(new LatLng(reporterLat, reporterLng));
        }
        // 경로 갱신(좌표 변화가 있을 때)
        if ((AppUtils.coordDistance(lastReporterX, (int) (reporterLng * 1000000)) > 11 || AppUtils.coordDistance(lastReporterY, (int) (reporterLat * 1000000)) > 11)) {
            if (reporterPath == null) reporterPath = new ArrayList<LatLng>();
            if (lastReporterX != 0) { // 연결된 후 기록만
                reporterPath.add(new LatLng(reporterLat, reporterLng));
            }

            if (showLineCheck.isChecked() && reporterPath.size() >= 2 && foreground) {
                if (reporterLine == null) {
                    reporterLine = googleMap.addPolyline(new PolylineOptions());
                    reporterLine.setWidth(8f);
                    reporterLine.setColor(Color.argb(128, 1, 84, 255));
                } else {
                    reporterLine.setPoints(reporterPath);
                }
            }
            lastReporterX = (int) (reporterLng * 1000000);
            lastReporterY = (int) (reporterLat * 1000000);
        }
        if (trackTarget == 2 && reporterOnline) {
            if (followReporter || followTrackCheck.isChecked()) {
                if (foreground) {
                    if (googleMap.getCameraPosition().zoom < 10.f)
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(reporterLat, reporterLng), 17.f));
                    else
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(reporterLat, reporterLng)));
                }
                followReporter = false;
            }
            curLng = reporterLng;
            curLat = reporterLat;
        }

        // stopCount moves toward 0 on moving-and-online reports and toward 5 on any other
        // report, clamped to 0..5. From 0, five other reports in a row reach 5.
        if (speed >= 1 && state == 1) stopCount--;
        else stopCount++;
        // Clamping keeps the count bounded, so leaving either end always takes the same run of
        // reports: after a long stop at 5, five moving and online reports in a row bring it back
        // to 0.
        if (stopCount < 0) stopCount = 0;
        if (stopCount > 5) stopCount = 5;
        // Sounds play only on a change of state: moving is checked before it is flipped, so
        // staying at 5 or at 0 plays nothing further.
        if (stopCount == 5) {
            if (moving && config.useTrackAlert.equals("Y")) {
                trackSound.play("audio/tracking_stop.mp3", (byte) -1, null, null, true);
            }
            moving = false;
        }
        if (stopCount == 0) {
            if (!moving && config.useTrackAlert.equals("Y")) {
                trackSound.play("audio/tracking_start.mp3", (byte) -1, null, null, true);
            }
            moving = true;
        }
    }

    /**
     * 모드에 따라 초기화(1,2,3,4)
     */
    public void initByMode() {
        // Reads the extras for the current mode and starts its work; it is called from onMapReady
        // because every branch adds markers or moves the camera on googleMap.
        if (mode == 1 || mode == 4) {
            // Keys are read exactly as spelled here; a missing boolean reads as false and a
            // missing int as 0, and missing strings fall back to "" or "0" below.
            trackAdmin = extras.getBoolean("TRACKAMIN");
            trackReporter = extras.getBoolean("TRACKREPORTER");
            adminSeq = extras.getString("ADMINSEQ");
            reporterImei = extras.getString("REPOTERIMEI");
            reporterMin = extras.getString("REPOTERMIN");
            reporterLng = extras.getInt("POSX") / 1000000.0;
            reporterLat = extras.getInt("POSY") / 1000000.0;

            if (adminSeq == null) adminSeq = "";
            if (reporterImei == null) reporterImei = "";
            if (reporterMin == null) reporterMin = "0";
            // When both targets are tracked, the reporter gets camera focus by default.
            if (trackReporter) trackTarget = 2;

            trackSound = new AudioAlertPlayer(context);
            // Tracking keeps the screen on for as long as this window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            findViewById(R.id.linear_msg).setVisibility(View.VISIBLE);
            findViewById(R.id.linear_track_btn).setVisibility(View.VISIBLE);

            if (trackAdmin) {
                findViewById(R.id.linear_loc_admin).setVisibility(View.VISIBLE);
            }
            if (trackReporter) {
                findViewById(R.id.linear_loc_reporter).setVisibility(View.VISIBLE);
            }
            if (trackAdmin) { // 내 위치 추적
                // When the tracked device's number equals this device's minNo, the reporter's
                // starting position is reused as the own position instead of the last known
                // location.
                if (Long.parseLong(reporterMin) == config.minNo) { // 추적 대상에 본인이 포함된 경우
                    adminLng = reporterLng;
                    adminLat = reporterLat;
                } else {
                    Location gpsLocation = AppUtils.getLastLocation(this);
                    if (gpsLocation != null) {
                        adminLng = gpsLocation.getLongitude();
                        adminLat = gpsLocation.getLatitude();
                    }
                }
                // The first message depends on whether the GPS provider appears in the provider
                // list.
                String providers = AppUtils.getProviders(context);
                if (!providers.contains(LocationManager.GPS_PROVIDER))
                    showMessage(getString(R.string.googlemap_track_my_offloc), (byte) 1);
                else
                    showMessage(getString(R.string.googlemap_track_my_waitgps), (byte) 1);

                if (locationManager == null)
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (gpsListener == null) gpsListener = new LocationTracker(this);
                try { // 위치정보 요청 설정
                    // Requests updates on every time and distance change (0, 0); a failure to
                    // register is ignored.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
                } catch (Exception e) {
                }

                MarkerOptions positionMarker = new MarkerOptions();
                positionMarker.position(new LatLng(adminLat, adminLng));
                positionMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_track_gg_wait));
                positionMarker.anchor(0.5f, 0.5f);
                positionMarker.title(getString(R.string.googlemap_track_txt_myloc));
                // 마커 표시
                adminMarker = googleMap.addMarker(positionMarker);
                // The tag records which icon is shown so the update methods can tell when to
                // switch; both markers start as "off".
                adminMarker.setTag("off");

                // The thread-pool executor lets this task run alongside reporterTask instead of
                // queueing behind it on AsyncTask's default serial executor.
                adminTask = new MapTrackingTask(this, (byte) 0x01); // 추적쓰레드
                adminTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                curLng = adminLng;
                curLat = adminLat;
            }
            if (trackReporter) { // 상대 위치 추적
                showMessage(getString(R.string.googlemap_track_other_ready), (byte) 2);
                // 단말 위치 마커 표시
                MarkerOptions positionMarker2 = new MarkerOptions();
                positionMarker2.position(new LatLng(reporterLat, reporterLng));
                positionMarker2.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_track_gg_wait));
                positionMarker2.anchor(0.5f, 0.5f);
                positionMarker2.title(getString(R.string.googlemap_track_txt_otherloc));
                reporterMarker = googleMap.addMarker(positionMarker2);
                reporterMarker.setTag("off");

                reporterTask = new MapSocketTask(this, (byte) 0x01);
                reporterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                curLng = reporterLng;
                curLat = reporterLat;
            }
            // The camera starts at the reporter when it is tracked, otherwise at the own position,
            // at zoom 17.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(curLat, curLng), 17.f));
        } else if (mode == 2) { // 위치보기 2
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Position values arrive as integer millionths of a degree, as elsewhere in this
            // class.
            int postime = extras.getInt("POSTIME");
            int xMicro = extras.getInt("POSX");
            int yMicro = extras.getInt("POSY");
            curLng = xMicro / 1000000.0;
            curLat = yMicro / 1000000.0;
            posType = extras.getByte("POSTYP");
            posAccuracy = extras.getInt("POSACC");
            byte posBatt = extras.getByte("POSBATT");
            String address = extras.getString("POSADDR");

            // The history drawer has no use in this mode, so it is locked shut.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); // 왼쪽슬라이드 잠금

            MarkerOptions markerOptions = new MarkerOptions();
            LatLng target = new LatLng(curLat, curLng);
            markerOptions.position(target);

            // 마커 아이콘
            if (posType == 1 || posType == 6 || posType == 9) {
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            } else if (posType == 2 || posType == 4 || posType == 7) {
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
            } else if (posType == 3 || posType == 5 || posType == 8) {
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            }

            // 정보창 설정
            String ts = AppUtils.toDateTimeString(postime);
            String accuracy = "";
            // posAccuracy is displayed in tenths of a metre: 2500 gives "250m"; from 10000 up it
            // switches to km, so 12000 gives "1.2km".
            if (posAccuracy < 10000)
                accuracy = String.format("%d", posAccuracy / 10) + "m";
            else
                accuracy = String.format("%.1f", posAccuracy / 10000.f) + "km";

            String info = String.format(getString(R.string.googlemap_crrt_info), ts.substring(8, 10), ts.substring(10, 12), accuracy, posBatt);
            markerOptions.title(info);
            markerOptions.snippet(address); // 주소 정보
            // 마커 표시
            Marker marker = googleMap.addMarker(markerOptions);
            markers.add(marker);

            // 반경 그리기
            int strokeColor = 0, fillColor = 0;
            if (posType == 1 || posType == 6 || posType == 9) {
                strokeColor = Color.argb(40, 139, 133, 253); // 파란색
                fillColor = Color.argb(20, 139, 133, 253);
            } else if (posType == 2 || posType == 4 || posType == 7) {
                strokeColor = Color.argb(40, 143, 139, 74); // 노랑색
                fillColor = Color.argb(20, 143, 139, 74);
            } else if (posType == 3 || posType == 5 || posType == 8) {
                strokeColor = Color.argb(40, 253, 133, 133); // 붉은색
                fillColor = Color.argb(20, 253, 133, 133);
            }

            // The circle radius in metres uses the same scale with integer division: 2505 gives
            // 250.
            googleMap.addCircle(new CircleOptions().center(new LatLng(curLat, curLng))
                    .radius(posAccuracy / 10).strokeColor(strokeColor)
                    .fillColor(fillColor));

            LatLng latLng = new LatLng(curLat, curLng);
            // Accuracy of 250 or less, 25 m on that scale, zooms in one level further.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, posAccuracy <= 250 ? 17.f : 16.f));
        } else if (mode == 3) { // 이동경로 3
            adminSeq = extras.getString("ADMINSEQ");
            reporterImei = extras.getString("REPOTERIMEI");
            reporterMin = extras.getString("REPOTERMIN");

            // 현재 선택날짜, 시간, 타입 파라미터
            String selectDate = extras.getString("SELECTDATE");
            int startHour = extras.getInt("STARTHOUR");
            int endHour = extras.getInt("ENDHOUR");
            int posType = extras.getInt("POSTYPE");

            if (adminSeq == null) adminSeq = "";
            if (reporterImei == null) reporterImei = "";
            if (reporterMin == null) reporterMin = "";

            drawerLayout.openDrawer(drawerLinear);
            findViewById(R.id.map_btn_drawer).setVisibility(View.VISIBLE);
            findViewById(R.id.linear_seek).setVisibility(View.VISIBLE);

            // The submit button runs a fresh full search from the current drawer selections.
            findViewById(R.id.map_btn_submit).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    queryType = 1;
                    // Spinner positions are used as hours: start position 9 gives 90000 and end
                    // position 9 gives 95959, i.e. 9:00:00 to 9:59:59.
                    startTime = Integer.parseInt(String.format("%d0000", startTimeSpinner.getSelectedItemPosition()));
                    endTime = Integer.parseInt(String.format("%d5959", endTimeSpinner.getSelectedItemPosition()));
                    resultCount = 0;
                    requestHistory();
                }
            });

            // The drawer is set to the passed date, hours and type before the times are read from
            // it, so the first query uses the caller's choice.
            applyHistoryQuery(selectDate, startHour, endHour, posType);

            queryType = 1;
            startTime = Integer.parseInt(String.format("%d0000", startTimeSpinner.getSelectedItemPosition()));
            endTime = Integer.parseInt(String.format("%d5959", endTimeSpinner.getSelectedItemPosition()));
            resultCount = 0;
            requestHistory();
        }
    }

    /**
     * 이동경로 요청
     */
    public void requestHistory() {
        // Builds and sends a type 3202 history request from the drawer selections and the
        // queryType, startTime, endTime and resultCount fields; the reply comes back through
        // onResponse.
        String date = ((String) dateSpinner.getSelectedItem()).replace("-", "");
        int posType = 0;
        RadioButton radioBtn = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
        // posType is 1 for the gpswifi button, 2 for the all button, and 0 for anything else.
        if (radioBtn.getId() == R.id.map_radio_gpswifi)
            posType = 1;
        else if (radioBtn.getId() == R.id.map_radio_all)
            posType = 2;

        // Rejects empty or reversed ranges: start position 10 gives 100000, which is not below an
        // end of 95959.
        if (startTime >= endTime) {
            Toast.makeText(GoogleMapActivity.this, getString(R.string.googlemap_his_alert_timewrong), Toast.LENGTH_SHORT).show();
            return;
        }
        // Playback is stopped by clicking the pause button, so the play and pause buttons swap
        // back too.
        if (playing)
            findViewById(R.id.map_btn_pause).callOnClick();

        // A full search clears the map, markers, rows and segment list. queryType 0 with
        // resultCount 0 (a segment tap) clears the map, markers and rows but keeps the segment
        // list; with resultCount above 0 it is a continuation page and everything is kept so rows
        // accumulate.
        if (queryType == 1) {
            moveLinear.removeAllViewsInLayout();
            googleMap.clear();
            markers.clear();
            historyRows.clear();
        } else {
            if (resultCount == 0) {
                googleMap.clear();
                markers.clear();
                historyRows.clear();
            }
        }

        // 요청 패킷 작성
        short bodyLen = (short) (50 + 4 + 15 + 8 + 8 + 4 + 4 + 1 + 1 + 2);
        // Body layout after a 50-byte header area: adminSeq int, 15-byte zero-padded reporterImei,
        // reporterMin long, 8-byte yyyyMMdd date, start and end ints, posType byte, queryType
        // byte, resultCount short, 97 bytes in total.
        byte[] body = new byte[bodyLen];
        Arrays.fill(body, (byte) 0x00);
        ByteBuffer buffer = ByteBuffer.wrap(body);

        // The first 50 bytes stay zero here for writeHeader to fill.
        buffer.position(50);
        buffer.putInt(Integer.parseInt(adminSeq));
        buffer.put(reporterImei.getBytes());
        // Pads the id to 15 bytes so every later field keeps a fixed offset.
        for (int i = 0; i < 15 - reporterImei.getBytes().length; i++)
            buffer.put((byte) 0x00);
        buffer.putLong(Long.parseLong(reporterMin));
        buffer.put(date.getBytes());
        buffer.putInt(startTime);
        buffer.putInt(endTime);
        buffer.put((byte) posType);
        buffer.put(queryType);
        buffer.putShort(resultCount);

        // The header is written after the body is complete, with packet type 3202, the type
        // onResponse matches on.
        packetManager.writeHeader(config, body, bodyLen, (short) 3202, (byte) 0);
        new PacketRequestTask(GoogleMapActivity.this, GoogleMapActivity.this, true, config, packetManager, body, config.minNo, true).execute();
    }

    /**
     * 이동경로 조회 조건 설정
     */
    public void applyHistoryQuery(String date, int startHour, int endHour, int posType) {
        // Converts yyyyMMdd into the yyyy-MM-dd form the date list holds; a date not in the list
        // leaves the spinner's selection unchanged.
        String selectedDate = String.format("%s-%s-%s", date.substring(0, 4), date.substring(4, 6), date.substring(6, 8));
        for (int i = 0; i < dateAdapter.getCount(); i++) {
            if (dateAdapter.getItem(i).equals(selectedDate)) {
                dateSpinner.setSelection(i);
                break;
            }
        }
        startTimeSpinner.setSelection(startHour);
        // An end hour maps to position endHour - 1, so with the "%d5959" format an end hour of 10
        // requests up to 95959.
        endTimeSpinner.setSelection(endHour - 1);
        RadioButton rd = null;
        if (posType == 1)
            rd = (RadioButton) findViewById(R.id.map_radio_gpswifi);
        else if (posType == 2)
            rd = (RadioButton) findViewById(R.id.map_radio_all);
        rd.setChecked(true);
    }

    /**
     * 디버그로그 저장
     */
    public void logDebug(String text) {
        ((SaferiApplication) context.getApplicationContext()).writeLog("[GM]" + text);
    }

    /*
     * ************************************************* 콜백 *******
     * ************************************************
     */
    @Override
    public void onResponse(int result, byte[] response, String message) {
        // Handles every PacketRequestTask reply. A negative result is a transport error, shown as
        // a toast and logged. Otherwise the packet type is read at offset 9 and a status byte at
        // 49: status 0x45 shows the error text with its code as a toast, 0x49 shows it as a
        // message, and a type 3202 reply is parsed from offset 50.
        if (result < 0) {
            String body = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", result, message);
            Toast.makeText(GoogleMapActivity.this, body, Toast.LENGTH_LONG).show();
            logDebug(body);
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(response);
        short type = buffer.getShort(9);
        byte status = buffer.get(49);
        if (status == 0x45 || status == 0x49) {
            // Error body: code short at 50, length short at 52, then that many bytes of text from
            // 54.
            short errCode = buffer.getShort(50);
            short errLen = buffer.getShort(52);
            String errBody = new String(response, 54, errLen).trim();
            if (status == 0x45) {
                String errStr = errBody + "[" + errCode + "]";
                Toast.makeText(context, errStr, Toast.LENGTH_LONG).show();
                logDebug(errStr);
            } else if (status == 0x49) {
                AppUtils.showMessage(context, errBody, false);
            }
        } else if (type == 3202) { // 이동경로 조회
            // Reply layout from 50: region, segment and row counts as shorts and a more-flag byte,
            // so the lists start at 57. Regions take 10 bytes each, segments 10 and rows 19; with
            // 1 region and 2 segments the rows start at 57 + 10 + 20 = 87.
            int curIdx = 50;
            short regionCnt = buffer.getShort(curIdx);
            curIdx += 2;
            short moveCnt = buffer.getShort(curIdx);
            curIdx += 2;
            short listCnt = buffer.getShort(curIdx);
            curIdx += 2;
            byte more = buffer.get(curIdx);
            curIdx += 1;

            // 지역정보
            for (int i = 0; i < regionCnt; i++) {
                // Absolute get calls ignore the buffer position, so every read depends only on
                // curIdx.
                buffer.rewind();
                int xMicro = buffer.getInt(curIdx);
                curIdx += 4; // 4.x
                int yMicro = buffer.getInt(curIdx);
                curIdx += 4; // 8.y
                short rad = buffer.getShort(curIdx);
                curIdx += 2; // 10

                double lng = xMicro / 1000000.0, lat = yMicro / 1000000.0;

                // rad is used directly as the circle radius in metres.
                CircleOptions circleOption = new CircleOptions().center(new LatLng(lat, lng))
                        .radius(rad).strokeWidth(1f)
                        .strokeColor(Color.parseColor("#80ff9703"))
                        .fillColor(Color.parseColor("#26ff790f")).clickable(false);
                googleMap.addCircle(circleOption);
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // 이동경로정보
            for (int i = 0; i < moveCnt; i++) {
                buffer.rewind();
                int startTime = buffer.getInt(curIdx);
                curIdx += 4;
                int endTime = buffer.getInt(curIdx);
                curIdx += 4;
                short spendTime = buffer.getShort(curIdx);
                curIdx += 2;

                String startStr = AppUtils.toDateTimeString(startTime), endStr = AppUtils.toDateTimeString(endTime);
                // Each segment row shows its number, start and end hour:minute and spendTime in
                // parentheses.
                String msg = String.format("%d. %s:%s ~ %s:%s(%d)", (i + 1), startStr.substring(8, 10), startStr.substring(10, 12), endStr.substring(8, 10), endStr.substring(10, 12), spendTime);

                LinearLayout l = (LinearLayout) inflater.inflate(R.layout.activity_googlemap_rows_move, null);
                TextView moveText = (TextView) l.findViewById(R.id.map_txt_move);
                moveText.setText(msg);
                // The tag holds start and end as the hour, minute and second characters 8-13,
                // which parse to the same integer form requestHistory sends: "093000" becomes
                // 93000.
                moveText.setTag(startStr.substring(8, 14) + ";" + endStr.substring(8, 14));
                moveText.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        String[] timeToken = ((String) v.getTag()).split(";");
                        // A tap runs a segment query (queryType 0) for just that span, starting
                        // from zero rows.
                        queryType = 0;
                        GoogleMapActivity.this.startTime = Integer.parseInt(timeToken[0]);
                        GoogleMapActivity.this.endTime = Integer.parseInt(timeToken[1]);
                        resultCount = 0;
                        requestHistory();
                    }
                });
                moveLinear.addView(l);
            }
            // A full search with no segments shows one centered placeholder row instead.
            if (queryType == 1 && moveCnt == 0) {
                LinearLayout l = (LinearLayout) inflater.inflate(R.layout.activity_googlemap_rows_move, null);
                l.setGravity(Gravity.CENTER);
                TextView moveText = (TextView) l.findViewById(R.id.map_txt_move);
                moveText.setGravity(Gravity.CENTER);
                moveText.setText(getString(R.string.googlemap_his_travel_nomove));
                moveLinear.addView(l);
            }

            if (queryType == 1) {
                String text = String.format(getString(R.string.googlemap_his_result_count), listCnt);
                resultText.setText(AppUtils.fromHtml(text));
            }

            if (listCnt == 0) {
                Toast.makeText(GoogleMapActivity.this, getString(R.string.googlemap_his_alert_nodata), Toast.LENGTH_SHORT).show();
            } else {
                for (int i = 0; i < listCnt; i++) {
                    buffer.rewind();
                    // Each row is 19 bytes: start, end, x and y as ints, then posType, battery and
                    // charging bytes; charging is written unsigned.
                    int bp = curIdx + (i * 19);
                    int startTime = buffer.getInt(bp);
                    int endTime = buffer.getInt(bp + 4);
                    int xMicro = buffer.getInt(bp + 8);
                    int yMicro = buffer.getInt(bp + 12);
                    byte posType = buffer.get(bp + 16);
                    byte battery = buffer.get(bp + 17);
                    byte charging = buffer.get(bp + 18);
                    String token = String.format("%d;%d;%d;%d;%d;%d;%d", startTime, endTime, xMicro, yMicro, posType, battery, AppUtils.toUnsigned(charging));

                    historyRows.add(token);
                }
                // Accumulated so the next continuation request reports how many rows have already
                // arrived.
                resultCount += listCnt;

                // When more is 1 the user decides: cancel draws the rows received so far, while
                // continue sends another request as queryType 0 with the same times and the
                // running resultCount.
                if (more == 1) {
                    alertDialog = new CustomDialog(GoogleMapActivity.this);
                    alertDialog.setTitle(getString(R.string.googlemap_his_diag_more_title));
                    alertDialog.setMessage(String.format(getString(R.string.googlemap_his_diag_more_content), listCnt));

                    alertDialog.setNegativeButton(getString(R.string.googlemap_his_diag_more_cancel), new OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // 결과 그리기
                            drawHistoryRoute();
                        }
                    });
                    alertDialog.setPositiveButton(getString(R.string.googlemap_his_diag_more_continue), new OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            queryType = 0;
                            requestHistory();
                        }
                    });
                    alertDialog.show();
                } else {
                    // 결과 그리기
                    drawHistoryRoute();
                }
            }
        }
    }

    /**
     * 마커 클릭
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // In history and single-position modes a tap selects that marker and requests its address,
        // and in mode 3 the slider follows the selection. Returning true consumes the tap, so the
        // map's default marker behavior does not run and fetchAddress opens the info window
        // itself.
        if (mode != 1 && mode != 4) {
            timelineIndex = markers.indexOf(marker);
            fetchAddress(timelineIndex);
            if (mode == 3)
                timelineSeekBar.setProgress(markers.size() - timelineIndex - 1);
        }
        return true;
    }

    /**
     * 카메라 콜백: 줌 슬라이더 동기화
     */
    @Override
    public void onCameraMove() {
        // Mirrors the camera zoom on the slider at 100 steps per level, e.g. zoom 15.37 becomes
        // 1537, unless the user is dragging it.
        if (!zoomDragging) {
            double level = googleMap.getCameraPosition().zoom * 100.0;
            zoomSeekBar.updateProgress((int) Math.ceil(level));
        }
    }

    /**
     * 정보창 클릭
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Outside the tracking modes, tapping the info window opens GoogleStreetActivity at the
        // marker; POSX and POSY are sent as degrees, unlike the integer millionths this activity
        // receives.
        if (mode != 1 && mode != 4) {
            LatLng pt = marker.getPosition();
            curLng = pt.longitude;
            curLat = pt.latitude;
            Bundle bundle = new Bundle();
            bundle.putDouble("POSX", curLng);
            bundle.putDouble("POSY", curLat);
            Intent intent = new Intent(GoogleMapActivity.this, GoogleStreetActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(0, 0); // 전환 효과 없음
        }
    }

    /**
     * 설정 변경 시
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 액티비티 생성되었을 때
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppUtils is initialized first; window flags and the no-title feature are set before
        // setContentView, as requestWindowFeature requires.
        AppUtils.init();

        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication) getApplicationContext()).crashHandler);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_googlemap);

        // 설정정보 로드
        int result = config.loadConfig();
        // A failed config or app-info load ends setup here: the map is never requested, so
        // onMapReady and initByMode do not run.
        if (result < 0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            return;
        }
        result = packetManager.loadAppInfo();
        if (result < 0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + result, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Intent mapIntent = getIntent();
            if (mapIntent != null) {
                extras = mapIntent.getExtras();
                if (extras != null) {
                    // mode stays 0 when VMODE is missing; exceptions while reading the intent are
                    // ignored.
                    mode = extras.getInt("VMODE");
                }
            }
        } catch (Exception e) {
        }

        // 주소변환 결과 및 종료지연 처리 핸들러
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) { // 종료지연 초기화
                    exitPending = false;
                }

                if (msg.what == 10) { // 주소변환 갱신
                    // Results for an index beyond the current list, e.g. after a new query emptied
                    // it, are dropped.
                    if (msg.arg1 > markers.size() - 1)
                        return true;
                    AddressRequest item = (AddressRequest) msg.obj;
                    // When config.debugYn is "Y", the address gets a one-letter suffix for
                    // item.mode 1, 2 or 3; otherwise it is shown as is.
                    if (!config.debugYn.equals("Y")) { // release mode
                        markers.get(msg.arg1).setSnippet(item.address);
                    } else { // debug mode
                        if (item.mode == 1) {
                            markers.get(msg.arg1).setSnippet(item.address + "(G)");
                        } else if (item.mode == 2) {
                            markers.get(msg.arg1).setSnippet(item.address + "(K)");
                        } else if (item.mode == 3) {
                            markers.get(msg.arg1).setSnippet(item.address + "(N)");
                        }
                    }

                    markers.get(msg.arg1).showInfoWindow();

                    // Only the first non-empty lookup log is reported.
                    if (item.log != null && !item.log.equals("") && !alerted) {
                        alerted = true;
                        AppUtils.reportError(context, "[E][GoogleMapActivity]" + item.log, "");
                    }
                }

                return true;
            }
        });

        // 왼쪽 선택 네비게이션
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            public void onDrawerStateChanged(int arg0) {
            }

            public void onDrawerSlide(View arg0, float arg1) {
            }

            public void onDrawerOpened(View arg0) {
            }

            public void onDrawerClosed(View arg0) {
            }
        });
        drawerLinear = (LinearLayout) findViewById(R.id.drawer_linear);
        // Consuming every touch on the drawer panel keeps it from reaching the map underneath.
        drawerLinear.setOnTouchListener(new View.OnTouchListener() { // 터치 이벤트 소비
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.map_btn_drawer).setOnClickListener(new OnClickListener() { // 서랍 열고 닫기
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(drawerLinear))
                    drawerLayout.closeDrawer(drawerLinear);
                else
                    drawerLayout.openDrawer(drawerLinear);
            }
        });

        // 이동경로 조회 설정
        int currentYear, currentMonth, currentDay;
        // Builds the date list from three months ago plus one day up to today, oldest first; the
        // loop ends on today's entry, with 100 entries as an upper bound.
        Calendar now = Calendar.getInstance();
        Calendar subDate = Calendar.getInstance();

        currentYear = now.get(Calendar.YEAR);
        currentMonth = now.get(Calendar.MONTH) + 1;
        currentDay = now.get(Calendar.DAY_OF_MONTH);

        ArrayList<String> dateList = new ArrayList<String>();
        subDate.add(Calendar.MONTH, -3);
        subDate.add(Calendar.DATE, 1);
        for (byte i = 0; i < 100; i++) {
            int pastYear, pastMonth, pastDay;
            pastYear = subDate.get(Calendar.YEAR);
            pastMonth = subDate.get(Calendar.MONTH) + 1;
            pastDay = subDate.get(Calendar.DAY_OF_MONTH);

            dateList.add(String.format("%04d-%02d-%02d", pastYear, pastMonth, pastDay));
            if (pastYear == currentYear && pastMonth == currentMonth && pastDay == currentDay)
                break;
            subDate.add(Calendar.DATE, 1);
        }

        dateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, dateList);
        dateAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        dateSpinner = (Spinner) findViewById(R.id.map_spinn_date);
        dateSpinner.setPrompt(getString(R.string.googlemap_his_date));
        dateSpinner.setAdapter(dateAdapter);

        ArrayAdapter<CharSequence> startTimeAdapter = ArrayAdapter.createFromResource(this, R.array.starttime, R.layout.spinner_item);
        startTimeAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        startTimeSpinner = (Spinner) findViewById(R.id.map_spinn_starttime);
        startTimeSpinner.setPrompt(getString(R.string.googlemap_his_stime));
        startTimeSpinner.setAdapter(startTimeAdapter);

        ArrayAdapter<CharSequence> endTimeAdapter = ArrayAdapter.createFromResource(this, R.array.endtime, R.layout.spinner_item);
        endTimeAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        endTimeSpinner = (Spinner) findViewById(R.id.map_spinn_endtime);
        endTimeSpinner.setPrompt(getString(R.string.googlemap_his_etime));
        endTimeSpinner.setAdapter(endTimeAdapter);

        radioGroup = (RadioGroup) findViewById(R.id.map_radio_group);
        resultText = (TextView) findViewById(R.id.map_txt_result);
        moveLinear = (LinearLayout) findViewById(R.id.map_move_linear);

        msgLinear = (LinearLayout) findViewById(R.id.linear_msg);
        msgLinear1 = (LinearLayout) findViewById(R.id.linear_msg1);
        msgLinear2 = (LinearLayout) findViewById(R.id.linear_msg2);
        msgText1 = (TextView) findViewById(R.id.txt_msg1);
        msgText2 = (TextView) findViewById(R.id.txt_msg2);
        // getMapAsync comes last so every view field above is set before onMapReady runs.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.frgm_googlemap);
        mapFragment.getMapAsync(this);
    }

    /**
     * 액티비티 종료되었을 때
     */
    @Override
    public void onDestroy() {
        // releaseResources may already have run from onKeyDown; its nulling and guards let it run
        // again.
        releaseResources();
        super.onDestroy();
    }

    /**
     * 버튼 눌렀을 때
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Outside mode 4, back releases everything and finishes at once. In mode 4 the first back
        // only shows a toast and opens a 2 s window through handler message 0, returning before
        // the superclass sees the key; a second back inside that window exits.
        if (mode != 4) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                releaseResources();
                finish();
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!exitPending) {
                    exitToast = Toast.makeText(this, getString(R.string.googlemap_track_exit), Toast.LENGTH_SHORT);
                    exitToast.show();
                    exitPending = true;
                    handler.sendEmptyMessageDelayed(0, 2000);
                    return false;
                } else {
                    exitToast.cancel();
                    releaseResources();
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 화면에 보여지기 위해 실행되었을 때
     */
    @Override
    protected void onStart() {
        super.onStart();
        // foreground gates marker, text and camera updates in the update methods.
        foreground = true;
    }

    /**
     * 화면에서 보이지 않을 때
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Cleared while hidden so tracking reports keep updating state without touching the map or
        // views.
        foreground = false;
    }

    /**
     * 맵 초기화하기
     */
    @Override
    public void onMapReady(final GoogleMap m) {
        // Runs once the map exists: resets the shared marker and row lists, registers listeners,
        // wires every map control and calls initByMode last so it finds the map and controls
        // ready.
        markers = new ArrayList<Marker>();
        historyRows = new ArrayList<String>();
        googleMap = m;

        // 카메라 위치 대한민국
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.434542, 127.946777), 1));
        // 리스너 등록
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnCameraMoveListener(this);

        // 기본지도
        findViewById(R.id.map_btn_normal).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });
        // 스카이뷰
        findViewById(R.id.map_btn_skyview).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        });
        // 하이브리드
        findViewById(R.id.map_btn_hybrid).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        });
        // 로드뷰
        findViewById(R.id.map_btn_roadview).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Road view needs a current position; a 0 in either coordinate means none has been
                // set.
                if (!(curLng == 0 || curLat == 0)) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("POSX", curLng);
                    bundle.putDouble("POSY", curLat);
                    Intent intent = new Intent(GoogleMapActivity.this, GoogleStreetActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(0, 0); // 전환 효과 없음
                }
            }
        });

        // 레이어 그룹 버튼
        final View layerGroup = findViewById(R.id.layer_groups);
        Context wrapper = new ContextThemeWrapper(context, R.style.PopupMenu); // popup menu style 적용시에 필요
        final PopupMenu layerMenu = new PopupMenu(wrapper, layerGroup);
        layerMenu.getMenuInflater().inflate(R.menu.layer_groups_googlemap, layerMenu.getMenu());

        final int menuSize = layerMenu.getMenu().size();
        for (int i = 0; i < menuSize; i++) {
            MenuItem menuItem = layerMenu.getMenu().getItem(i);
            if (mode == 3 && menuItem.getItemId() == R.id.kakao) { // 이동경로인 경우 카카오 메뉴 회색 표시
                CharSequence title = menuItem.getTitle();
                menuItem.setTitle(AppUtils.fromHtml("<font color='#A6A6A6'>" + title + "</font>"));
            }
        }
        layerMenu.setOnMenuItemClickListener(menuItem -> handleLayerMenu(menuItem));
        layerGroup.setOnClickListener(v -> showLayerMenu(layerMenu, layerGroup));

        // HIDECONTROLBTN이 true이면 레이어 버튼 숨김
        if (extras.getBoolean("HIDECONTROLBTN"))
            layerGroup.setVisibility(View.GONE);

        findViewById(R.id.btn_zoom_si).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Preset zoom buttons: progress 1300, 1500 and 1700 map to zoom 13, 15 and 17 at
                // 100 steps per level.
                zoomSeekBar.updateProgress(1300);
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(1300 * 1.f / 100.f));
            }
        });
        findViewById(R.id.btn_zoom_gu).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                zoomSeekBar.updateProgress(1500);
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(1500 * 1.f / 100.f));
            }
        });
        findViewById(R.id.btn_zoom_dong).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                zoomSeekBar.updateProgress(1700);
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(1700 * 1.f / 100.f));
            }
        });
        zoomSeekBar = (VerticalSeekBar) findViewById(R.id.seekbar_zoom); // 줌 슬라이더
        zoomSeekBar.setVisibility(View.VISIBLE);
        // 2100 steps cover zoom levels 0 to 21.
        zoomSeekBar.setMax(2100);
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { // 줌 변경 체크
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 1650 moves the camera to zoom 16.5.
                googleMap.moveCamera(CameraUpdateFactory.zoomTo((float) (progress * 1.0 / 100.0)));

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                zoomDragging = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                zoomDragging = false;
            }
        });

        findViewById(R.id.btn_zoom_plus).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                float zoom = googleMap.getCameraPosition().zoom;
                // Steps one level in, clamped at 21, with the slider set to match; zoom 20.6
                // becomes 21 and progress 2100.
                zoom += 1.f;
                if (zoom > 21.f)
                    zoom = 21.f;
                zoomSeekBar.updateProgress((int) Math.ceil(zoom * 100));
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
            }
        });
        findViewById(R.id.btn_zoom_minus).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                float zoom = googleMap.getCameraPosition().zoom;
                // Steps one level out, clamped at 0; zoom 0.4 becomes 0 and progress 0.
                zoom -= 1.f;
                if (zoom < 0)
                    zoom = 0.f;
                zoomSeekBar.updateProgress((int) Math.ceil(zoom * 100));
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
            }
        });

        // 좌측 이동경로
        mapMoveCheck = (CheckBox) findViewById(R.id.chk_his_mapmove);
        mapMoveCheck.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

            }
        });

        timelineSeekBar = (SeekBar) findViewById(R.id.seekbar_seek);
        timelineSeekBar.setMax(0);

        timelineSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { // 좌표변경 체크
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (markers.size() <= 0) return;
                // Progress counts along the labels: with 5 markers, progress 0 selects index 4
                // (label 1) and progress 4 selects index 0 (label 5).
                timelineIndex = markers.size() - 1 - progress;
                if (markers.size() <= timelineIndex)
                    timelineIndex = 0;
                LatLng pos = markers.get(timelineIndex).getPosition();
                curLng = pos.longitude;
                curLat = pos.latitude;

                markers.get(timelineIndex).showInfoWindow();

                if (mapMoveCheck.isChecked()) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(pos));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                timelineDragging = true;
            }

            // The address is requested only when the drag ends, not for every intermediate step.
            public void onStopTrackingTouch(SeekBar seekBar) {
                timelineDragging = false;
                if (markers.size() <= 0) return;

                if (markers.size() <= timelineIndex)
                    timelineIndex = 0;

                fetchAddress(timelineIndex);
            }
        });
        findViewById(R.id.map_btn_prev1).setOnClickListener(new OnClickListener() {
            public void onClick(View v) { // 이전 1
                if (markers.size() <= 0) return;
                // Prev moves to the next higher index, one label lower, wrapping from label 1
                // (index size - 1) to the last label (index 0).
                timelineIndex++;
                if (markers.size() <= timelineIndex)
                    timelineIndex = 0;

                LatLng pos = markers.get(timelineIndex).getPosition();
                curLng = pos.longitude;
                curLat = pos.latitude;
                fetchAddress(timelineIndex);

                timelineSeekBar.setProgress(markers.size() - timelineIndex - 1);
            }
        });
        findViewById(R.id.map_btn_next1).setOnClickListener(new OnClickListener() {
            public void onClick(View v) { // 다음 1
                if (markers.size() <= 0) return;
                // Next moves one label higher, wrapping from the last label (index 0) back to
                // label 1 (index size - 1).
                timelineIndex--;
                if (timelineIndex < 0)
                    timelineIndex = markers.size() - 1;

                LatLng pos = markers.get(timelineIndex).getPosition();
                curLng = pos.longitude;
                curLat = pos.latitude;
                fetchAddress(timelineIndex);

                timelineSeekBar.setProgress(markers.size() - timelineIndex - 1);
            }
        });

        findViewById(R.id.map_btn_play).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (markers.size() <= 0) return;

                findViewById(R.id.map_btn_play).setVisibility(View.GONE);
                findViewById(R.id.map_btn_pause).setVisibility(View.VISIBLE);
                playing = true;
                // The first step comes after 100 ms; playRunnable then reschedules itself every
                // second.
                handler.postDelayed(playRunnable, 100);
            }
        });

        findViewById(R.id.map_btn_pause).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.map_btn_play).setVisibility(View.VISIBLE);
                findViewById(R.id.map_btn_pause).setVisibility(View.GONE);
                playing = false;
            }
        });
        followTrackCheck = (CheckBox) findViewById(R.id.chk_track_mapmove);
        followTrackCheck.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Turning follow on pans once to the current position; later reports keep
                // following through the update methods.
                if (followTrackCheck.isChecked() && googleMap != null && !(curLng == 0 || curLat == 0))
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(curLat, curLng)));
            }
        });

        showLineCheck = (CheckBox) findViewById(R.id.chk_track_displine);
        showLineCheck.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Unchecking removes both lines but keeps the path lists, so checking again
                // redraws them with all points.
                if (!showLineCheck.isChecked()) {
                    if (adminLine != null) {
                        adminLine.remove();
                        adminLine = null;
                    }
                    if (reporterLine != null) {
                        reporterLine.remove();
                        reporterLine = null;
                    }
                } else {
                    if (adminPath != null) {
                        if (adminLine == null) {
                            adminLine = googleMap.addPolyline(new PolylineOptions());
                            adminLine.setWidth(8);
                            adminLine.setColor(Color.argb(128, 255, 0, 221));
                        }
                        adminLine.setPoints(adminPath);
                    }
                    if (reporterPath != null) {
                        if (reporterLine == null) {
                            reporterLine = googleMap.addPolyline(new PolylineOptions());
                            reporterLine.setWidth(8);
                            reporterLine.setColor(Color.argb(128, 1, 84, 255));
                        }
                        reporterLine.setPoints(reporterPath);
                    }
                }
            }
        });

        findViewById(R.id.linear_loc_admin).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Picks which target the camera follows and pans there if that target has a
                // position.
                trackTarget = 1;
                if (googleMap != null && adminLng != 0 && adminLat != 0) { // 내 위치로 이동
                    curLng = adminLng;
                    curLat = adminLat;

                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(curLat, curLng)));
                }
            }
        });
        findViewById(R.id.linear_loc_reporter).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                trackTarget = 2;
                if (googleMap != null && reporterLng != 0 && reporterLat != 0) { // 상대 위치로 이동
                    curLng = reporterLng;
                    curLat = reporterLat;

                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(curLat, curLng)));
                }
            }
        });
        // Must stay last, after every control it uses has been bound.
        initByMode();

    }
    /*
     * ************************************************* 쓰레드 *******
     * ************************************************
     */
    Runnable playRunnable = new Runnable() {
        // Each tick advances one label like the next button, wrapping from the last label to label
        // 1, and moves the slider; once playing is cleared, the following tick requests the
        // current marker's address and ends the loop.
        public void run() { // 자동 재생
            if (markers.size() <= 0) return;
            if (!playing) { // 정지 상태면 현재 위치 주소 요청 후 종료
                if (markers.size() <= timelineIndex)
                    timelineIndex = 0;
                LatLng pos = markers.get(timelineIndex).getPosition();
                curLng = pos.longitude;
                curLat = pos.latitude;
                fetchAddress(timelineIndex);
                return;
            }
            timelineIndex--;
            if (timelineIndex < 0)
                timelineIndex = markers.size() - 1;
            LatLng pos = markers.get(timelineIndex).getPosition();
            curLng = pos.longitude;
            curLat = pos.latitude;

            timelineSeekBar.setProgress(markers.size() - timelineIndex - 1);
            handler.postDelayed(playRunnable, 1000);
        }
    };
}
