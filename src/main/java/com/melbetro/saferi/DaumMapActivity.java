/*
 * Shows a Daum MapView and, depending on the VMODE extra, does one of three things: it follows
 * this device's GPS (mode 1), pins one stored position with an accuracy circle (mode 2), or
 * follows another user's positions (mode 4), along with this device's own when isAdmin is set.
 * onCreate loads the config and device info, wires the map listeners and calls setupButtons, which
 * ends in applyViewMode; that starts the location listener, MapTrackingTask and MapSocketTask as
 * the mode needs. Position packets come in through onAdminPacket and onReporterPacket, which
 * redraw markers and track lines, and after eight non-moving packets hand the marker over to a
 * one-second blink thread. The blink threads, the packet handlers and the queued map tasks all
 * read and write the same coordinate, marker, polyline and flag fields. releaseTracking stops all
 * of this and runs from onDestroy and from the back key.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import app.alert.AudioAlertPlayer;
import app.device.DeviceInfo;
import app.device.LocationTracker;

import com.melbetro.control.VerticalSeekBar;

import net.daum.android.map.MapEngineManager;
import net.daum.mf.map.api.CalloutBalloonAdapter;
import net.daum.mf.map.api.MapCircle;
import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapPolyline;
import net.daum.mf.map.api.MapView;
import net.daum.mf.map.n.api.internal.NativePolylineOverlayManager;
import net.daum.mf.map.task.MapTaskManager;

/**
 * Implements the map's key-authentication, view, current-location and marker listeners itself;
 * onCreate registers it for the view, current-location and marker events.
 */
public class DaumMapActivity extends Activity implements MapView.OpenAPIKeyAuthenticationResultListener, MapView.MapViewEventListener, MapView.CurrentLocationEventListener, MapView.POIItemEventListener
{
    public String tag = "DAUMMAP";
    public Context context = this;
    /**
     * Built in a field initializer with the activity as context, but it is only usable after
     * loadConfig succeeds in onCreate; debugYn, useTrackAlert and minNo are read from it later.
     */
    public ConfigStore config = new ConfigStore(this);
    /**
     * loadAppInfo in onCreate fills this; its languageCode decides between the two street-view
     * screens.
     */
    public DeviceInfo packetManager = new DeviceInfo(this);
    /**
     * Filled from the launching intent in onCreate; setupButtons and applyViewMode read the
     * mode-specific values from it.
     */
    public Bundle extras = null;
    /**
     * Created in onCreate; it takes message 0 (clear the double-back flag), 10 (an address result
     * for a marker) and 21 (new text for a message row).
     */
    private Handler handler = null;

    private MapView mapView = null;

    /**
     * The single pin drawn in mode 2; it carries tag 0, so address results for tag 0 land on it.
     */
    public MapPOIItem trackMarker = null;
    public MapPOIItem secondMarker = null;

    public LinearLayout msgLayout = null;

    /**
     * One message row per user: row 1 for this device, row 2 for the tracked user.
     */
    public LinearLayout msgLayout1 = null;
    public LinearLayout msgLayout2 = null;
    public TextView msgText1 = null;
    public TextView msgText2 = null;

    /**
     * The last text given to each row by showMessage; the blink threads look for "GPS" in it to
     * decide whether to append their elapsed counter.
     */
    public String msg1Text = "";
    public String msg2Text = "";

    /**
     * Its progress is 1200 minus (zoom level + 1) × 100, so zoom level 1 sits at progress 1000.
     */
    private VerticalSeekBar zoomSeekBar = null;
    private CheckBox trackMapCheck = null;
    private CheckBox trackLineCheck = null;

    // 보기모드(1:자기모드, 2:위치정보, 4:마스터 추적)
    public int viewMode = 0;
    // 확대/축소버튼 클릭시 화면 가운데 좌표. 자신위치는 myLongitude, myLatitude에 별도 저장
    public double longitude = 0d, latitude = 0d;

    // [모드2]위치정보 상세보기
    public byte posType= 0;
    /**
     * Accuracy in tenths of a metre: it is divided by 10 for both the label and the circle radius,
     * so 5430 means 543 m.
     */
    public int posAccuracy = 0;

    // [모드4]마스터 단독추적
    public String adminSeq = "";
    /**
     * Key for the tracked user's last position in the application store when tracking is released
     * in mode 4.
     */
    public String reporterImei = "";
    /**
     * Used as the tracked user's marker name, and in mode 4 compared with config.minNo as a
     * number.
     */
    public String reporterMin = "";

    public MapPOIItem adminMarker = null;
    public MapPOIItem adminBlinkMarker = null;
    public MapPOIItem reporterMarker = null;
    public MapPOIItem reporterBlinkMarker = null;

    /**
     * Coordinates in degrees; the packet handlers convert from micro-degrees by dividing by 1E6.
     */
    public double myLongitude = 0, myLatitude = 0;
    public double reporterLongitude, reporterLatitude;
    public boolean isAdmin = false; // true:제1사용자가 마스터

    // 1:포커스를 자신으로, 2:포커스를 상대방으로
    public byte focusTarget = 1;

    private LocationManager locationManager = null;
    /**
     * Registered for GPS updates in modes 1 and 4 and unregistered in releaseTracking.
     */
    public LocationTracker locationListener = null;

    /**
     * The thread running at the moment for each blink loop; a new Thread object is made on every
     * start, and this field is cleared when it is stopped.
     */
    private Thread adminThread = null;
    private Thread reporterThread = null;

    /**
     * Only started in modes 1 and 4 (the socket task only in mode 4); releaseTracking cancels
     * both.
     */
    private MapTrackingTask gpsTask = null;
    private MapSocketTask serverTask = null;

    /**
     * True until the first drawn fix has recentred the map; set back to true when the user goes
     * still, so the next fix recentres once more even if follow mode is off.
     */
    private boolean firstAdminFix = true;
    private boolean firstReporterFix = true;

    // 제1사용자 위치에 변동 있을경우 0으로 리셋, 8일때 제1사용자 GPS중단으로 간주 -> 깜빡이 표시
    private int adminMissCount = 0;
    // 제2사용자 위치에 변동 있을경우 0으로 리셋, 8일때 제2사용자 GPS중단으로 간주 -> 깜빡이 표시
    private int reporterMissCount = 0;
    // 사용자별 정지(깜빡이) 상태 여부
    private boolean adminStopped = false, reporterStopped = false;
    // 사용자별 깜빡이 스레드 실행 여부
    private boolean adminRunning = true, reporterRunning = true;

    private Toast exitToast = null;
    /**
     * Set by the first back press in mode 4; message 0 clears it 2 seconds later, so only a second
     * press inside that window ends tracking.
     */
    private boolean backPressed = false;

    private AudioAlertPlayer audioPlayer = null;
    /**
     * Motion score for the tracked user, kept between 0 and 5; isMoving flips only at the ends,
     * which gates the start and stop sounds.
     */
    private byte movingLevel = 0;
    private boolean isMoving = true;
    /**
     * Time of the last drawn tracked-user fix in whole seconds since the epoch, with its
     * micro-degree coordinates; releaseTracking saves all three.
     */
    private int lastUpdateTime = 0;
    private int lastPosX = 0, lastPosY = 0;

    // GPS 수신 대기 메시지에 붙는 경과 카운터
    public int adminTrackCount = 0;
    /**
     * Counts the seconds the tracked user's row has shown a GPS-waiting text.
     */
    public int reporterTrackCount = 0;

    // true:포그라운드, false:백그라운드
    public boolean inForeground = true;

    public MapPolyline adminPolyline = null;
    /**
     * Micro-degree coordinates of the last point added to each line; the distance check measures
     * from here, not from the previous packet.
     */
    public int lastAdminX = 0, lastAdminY = 0;
    /**
     * Native overlay ids of the drawn line and of the one it replaces; 0 means nothing has been
     * drawn yet.
     */
    public int adminPolylineId = 0, oldAdminPolylineId = 0;
    public MapPolyline reporterPolyline = null;
    public int lastReporterX = 0, lastReporterY = 0;
    public int reporterPolylineId = 0, oldReporterPolylineId = 0;

    /**
     * Limits the error report from address results to the first one per activity instance.
     */
    private boolean errorShown = false;

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppUtils.init();
        super.onCreate(savedInstanceState);

        // The default handler covers every thread in the process that has no handler of its own,
        // including the blink threads started here.
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);

        //-- 하드웨어 가속, 전체화면, 타이틀바 숨김 --
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires window features to be requested before the content view is set, so this
        // has to stay above setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_daummap);

        // A negative result stops setup here: the layout is shown, but no listeners, map setup or
        // tracking are started.
        if(config.loadConfig() < 0)
        {
            Toast.makeText(DaumMapActivity.this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            return;
        }

        int result = packetManager.loadAppInfo();
        if(result < 0)
        {
            Toast.makeText(DaumMapActivity.this, getString(R.string.comm_err_packetman_load) + " ERR" + result, Toast.LENGTH_SHORT).show();
            return;
        }

        // A missing intent, missing extras or a missing VMODE all leave viewMode at 0, and
        // applyViewMode then starts no mode.
        try
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                extras = intent.getExtras();
                if(extras != null)
                {
                    viewMode = extras.getInt("VMODE");
                }
            }
        }
        catch(Exception e)
        {

        }

        // Built on the thread that runs onCreate, so its callback runs there; the blink threads
        // post message 21 to it instead of setting text themselves.
        handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // Sent with a 2-second delay by onKeyDown in mode 4 to end the double-back window.
                if(msg.what == 0)
                {
                    backPressed = false;
                }
                else if(msg.what == 10)
                {
                    // Message 10 carries the marker tag in arg1 and an AddressRequest in obj; the
                    // address becomes the marker's user object, which the balloon shows as its
                    // description.
                    MapPOIItem poiItem = null;

                    try
                    {
                        // A marker that was removed before the result arrived is simply skipped.
                        poiItem = mapView.findPOIItemByTag(msg.arg1);
                    }
                    catch(Exception e)
                    {

                    }

                    if(poiItem == null)
                    {
                        return true;
                    }

                    AddressRequest req = (AddressRequest)msg.obj;
                    String address = req.address;
                    // In debug mode the text gets a suffix: "(G)" for request mode 1 and "(K)" for
                    // any other mode.
                    if(config.debugYn.equals("Y"))
                    {
                        if(req.mode == 1)
                        {
                            address += "(G)";
                        }
                        else
                        {
                            address += "(K)";
                        }
                    }
                    poiItem.setUserObject(address);

                    // A non-empty log is reported only the first time; errorShown stays set for
                    // the rest of this activity.
                    if(req.log != null && !req.log.equals("") && !errorShown)
                    {
                        errorShown = true;

                        AppUtils.reportError(context, "[E]" +"[DaumMapActivity]" + req.log, "");
                    }
                }
                else if(msg.what == 21)
                {
                    // Message 21 uses arg1 2 for row 1 and arg1 4 for row 2; any other arg1
                    // changes nothing.
                    if(msg.arg1 == 2)
                    {
                        msgText1.setText((String)msg.obj);
                    }
                    else if(msg.arg1 == 4)
                    {
                        msgText2.setText((String)msg.obj);
                    }
                }
                return true;
            }
        });

        audioPlayer = new AudioAlertPlayer(context);

        //// 메세지 컨트롤 ////
        msgLayout = (LinearLayout)findViewById(R.id.linear_msg);

        msgLayout1 = (LinearLayout)findViewById(R.id.linear_msg1);
        msgLayout2 = (LinearLayout)findViewById(R.id.linear_msg2);
        msgText1 = (TextView)findViewById(R.id.txt_msg1);
        msgText2 = (TextView)findViewById(R.id.txt_msg2);

        // A static setting on MapView, applied here before the view from the layout is configured.
        MapView.setMapTilePersistentCacheEnabled(true);

        mapView = (MapView)findViewById(R.id.map_view);
        mapView.setMapViewEventListener(DaumMapActivity.this);
        mapView.setCurrentLocationEventListener(DaumMapActivity.this);
        mapView.setPOIItemEventListener(DaumMapActivity.this);
        mapView.setMapType(MapView.MapType.Standard);
        // One adapter, and so one inflated balloon view, serves every marker on this map.
        mapView.setCalloutBalloonAdapter(new BalloonAdapter()); // 말풍선 어댑터

        // setupButtons ends by calling applyViewMode, so all tracking starts from here.
        setupButtons();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read by the blink threads and packet handlers, which skip drawing markers, lines and
        // recentring while the screen is stopped but keep updating coordinates and counters.
        inForeground = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        inForeground = false;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onDaumMapOpenAPIKeyAuthenticationResult(MapView mapView, int resultCode, String apiKeyAuthResultString)
    {
        // Only a non-200 result is written to the log.
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onDaumMapOpenAPIKeyAuthenticationResult()", Toast.LENGTH_SHORT).show();

        if(resultCode != 200)
        {
            logDebug("onDaumMapOpenAPIKeyAuthenticationResult():" +
                    String.format("Open API Key Authentication Result : code=%d, message=%s", resultCode, apiKeyAuthResultString));
        }
    }

    @Override
    public void onMapViewInitialized(MapView mapView)
    {
    }

    @Override
    public void onMapViewCenterPointMoved(MapView mapView, MapPoint mapPoint)
    {
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onMapViewZoomLevelChanged(MapView mapView, int zoomLevel)
    {
        // Keeps the slider in step with the zoom: level 2 gives progress 1200 − 300 = 900.
        int progress = (this.mapView.getZoomLevel()+1) * 100;

        if(zoomSeekBar != null)
        {
            zoomSeekBar.updateProgress(1200 - progress);
        }
    }

    @Override
    public void onMapViewDoubleTapped(MapView mapView, MapPoint mapPoint)
    {
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onMapViewDoubleTapped()", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMapViewSingleTapped(MapView mapView, MapPoint mapPoint)
    {
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onMapViewSingleTapped()", Toast.LENGTH_SHORT).show();
        mapPoint.getMapPointGeoCoord();
    }

    @Override
    public void onMapViewLongPressed(MapView mapView, MapPoint mapPoint)
    {
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onMapViewLongPressed()", Toast.LENGTH_SHORT).show();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onMapViewDragStarted(MapView mapView, MapPoint mapPoint)
    {
    }

    @Override
    public void onMapViewDragEnded(MapView mapView, MapPoint mapPoint)
    {
    }

    @Override
    public void onMapViewMoveFinished(MapView mapView, MapPoint mapPoint)
    {
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCurrentLocationUpdate(MapView mapView, MapPoint currentLocation, float accuracyInMeter)
    {
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onCurrentLocationUpdate()", Toast.LENGTH_SHORT).show();

        // longitude and latitude also feed the street-view button, so they follow this update in
        // every mode.
        MapPoint.GeoCoordinate mapPointGeo = currentLocation.getMapPointGeoCoord();

        longitude = mapPointGeo.longitude;
        latitude = mapPointGeo.latitude;

        // Only in mode 1 with follow mode checked does this update move the map and resync the
        // slider.
        if(viewMode == 1)
        {
            if(trackMapCheck.isChecked())
            {
                this.mapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(mapPointGeo.latitude, mapPointGeo.longitude), true);

                int progress = (this.mapView.getZoomLevel()+1) * 100;

                if(zoomSeekBar != null)
                {
                    zoomSeekBar.updateProgress(1200 - progress);
                }
            }
        }
    }

    @Override
    public void onCurrentLocationDeviceHeadingUpdate(MapView mapView, float headingAngle)
    {
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onCurrentLocationDeviceHeadingUpdate()", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCurrentLocationUpdateFailed(MapView mapView)
    {
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onCurrentLocationUpdateFailed()", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCurrentLocationUpdateCancelled(MapView mapView)
    {
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onCurrentLocationUpdateCancelled()", Toast.LENGTH_SHORT).show();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onPOIItemSelected(MapView mapView, MapPOIItem poiItem)
    {
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onPOIItemSelected()", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem poiItem, MapPOIItem.CalloutBalloonButtonType buttonType)
    {
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onCalloutBalloonOfPOIItemTouched()", Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens street view at the touched marker. POSX and POSY are passed as double degrees here,
     * not as the integer micro-degrees this screen reads in mode 2.
     */
    @Override
    public void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem poiItem)
    {
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onCalloutBalloonOfPOIItemTouched()", Toast.LENGTH_SHORT).show();

        MapPoint mapPoint = poiItem.getMapPoint();
        MapPoint.GeoCoordinate mapPointGeo = mapPoint.getMapPointGeoCoord();

        Intent intent;

        Bundle bundle = new Bundle();
        bundle.putDouble("POSX", mapPointGeo.longitude);
        bundle.putDouble("POSY", mapPointGeo.latitude);

        // The Daum road view is used only when the point is in Korea by AppUtils.isInKorea and the
        // device language is "ko"; anything else gets GoogleStreetActivity.
        if (AppUtils.isInKorea(mapPointGeo.longitude, mapPointGeo.latitude) && packetManager.languageCode.equals("ko"))
        {
            intent = new Intent(this, DaumRoadActivity.class);
        }
        else
        {
            intent = new Intent(this, GoogleStreetActivity.class);
        }

        intent.putExtras(bundle);
        startActivity(intent);

        overridePendingTransition(0, 0);
    }

    /**
     * Reuses one inflated view for every balloon, overwriting its title with the marker name and
     * its description with the marker's user object, which must be a String.
     */
    class BalloonAdapter implements CalloutBalloonAdapter
    {
        private final View balloonView;

        public BalloonAdapter()
        {
            balloonView = getLayoutInflater().inflate(R.layout.balloon_daummap, null);
        }

        @Override
        public View getCalloutBalloon(MapPOIItem poiItem)
        {
            ((TextView)balloonView.findViewById(R.id.title)).setText(poiItem.getItemName());
            ((TextView)balloonView.findViewById(R.id.desc)).setText((String)poiItem.getUserObject());
            return balloonView;
        }

        @Override
        public View getPressedCalloutBalloon(MapPOIItem poiItem) {
            return null;
        }
    }

    @Override
    public void onDraggablePOIItemMoved(MapView mapView, MapPOIItem poiItem, MapPoint mapPoint)
    {
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onDraggablePOIItemMoved()", Toast.LENGTH_SHORT).show();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        if(config.debugYn.equals("Y")) Toast.makeText(this, "onCreateOptionsMenu()", Toast.LENGTH_SHORT).show();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(config.debugYn.equals("Y")) Toast.makeText(this, "onOptionsItemSelected()", Toast.LENGTH_SHORT).show();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the chosen map type ("1" for NaverMapActivity, "3" for GoogleMapActivity), opens that
     * screen with this screen's extras so it starts in the same mode, and finishes this one, which
     * releases tracking in onDestroy. A failed save only shows a toast; the switch still happens.
     * Other items do nothing.
     */
    private boolean onLayerItemSelected(MenuItem menuItem)
    {
        Intent intent;
        if (menuItem.getItemId() == R.id.naver)
        {
            long saved = config.upsertConfig(new String[] { "MAPTYPE" }, new String[] { "1" });
            if (saved <= 0)
            {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_LONG).show();
            }

            intent = new Intent(this, NaverMapActivity.class);
        }
        else if (menuItem.getItemId() == R.id.google)
        {
            long saved = config.upsertConfig(new String[] { "MAPTYPE" }, new String[] { "3" });
            if (saved <= 0)
            {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_LONG).show();
            }

            intent = new Intent(this, GoogleMapActivity.class);
        }
        else
        {
            return true;
        }

        startActivity(intent.putExtras(getIntent().getExtras()));
        overridePendingTransition(0, 0);
        finish();
        return true;
    }

    /**
     * The clicked view is not used; the popup is already anchored to the layer button.
     */
    private static void onLayerButtonClick(PopupMenu popup, View view)
    {
        popup.show();
    }

    //----------------------------------------------------------------------------------------------
    public void showMessage(String text, byte user)
    {
        // User 1 writes row 1 and any other value writes row 2; the text is also kept in msg1Text
        // or msg2Text for the blink counter. It touches views, so it must run on the UI thread.
        if(msgLayout.getVisibility() != View.VISIBLE)
        {
            msgLayout.setVisibility(View.VISIBLE);
        }

        TextView txtControl = null;

        if(user == 1)
        {
            if(msgLayout1.getVisibility() != View.VISIBLE)
            {
                msgLayout1.setVisibility(View.VISIBLE);
            }

            msg1Text = text;

            txtControl = msgText1;
        }
        else
        {
            if(msgLayout2.getVisibility() != View.VISIBLE)
            {
                msgLayout2.setVisibility(View.VISIBLE);
            }

            msg2Text = text;

            txtControl = msgText2;
        }

        txtControl.setText(text);
    }

    /**
     * Starts a loop that redraws this device's marker at myLatitude/myLongitude once a second,
     * switching between the admin and wait images so it blinks. It ends when adminRunning becomes
     * false; an interrupt only wakes the sleep early.
     */
    public void startAdminThread()
    {
        // 제1사용자 깜빡이 스레드
        adminThread = new Thread()
        {
            // Kept per thread object, so every new blink thread starts with the admin image.
            public boolean blinkOn = true;

            @Override
            public void run()
            {
                // The waiting counter restarts from 0 with each blink thread.
                adminTrackCount = 0;

                while(adminRunning)
                {
                    // The previous tick's marker is removed before the next one is added, so only
                    // one blink marker exists at a time.
                    if(adminBlinkMarker != null)
                    {
                        try
                        {
                            mapView.removePOIItem(adminBlinkMarker);
                        }
                        catch (Exception e)
                        {

                        }

                        adminBlinkMarker = null;
                    }

                    // Checked again after the removal, so a stop that arrives meanwhile does not
                    // leave a fresh marker behind.
                    if(!adminRunning)
                    {
                        break;
                    }

                    // In the background no marker is added, but the loop keeps running and
                    // counting.
                    if(inForeground)
                    {
                        adminBlinkMarker = new MapPOIItem();
                        adminBlinkMarker.setItemName("내기기");
                        // Reads myLatitude/myLongitude each tick, so a blinking marker follows any
                        // later change to them.
                        adminBlinkMarker.setMapPoint(MapPoint.mapPointWithGeoCoord(myLatitude, myLongitude));
                        adminBlinkMarker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
                        adminBlinkMarker.setShowAnimationType(MapPOIItem.ShowAnimationType.NoAnimation);

                        if(blinkOn)
                        {
                            adminBlinkMarker.setCustomImageResourceId(R.drawable.map_track_dm_admin);
                            blinkOn = false;
                        }
                        else
                        {
                            adminBlinkMarker.setCustomImageResourceId(R.drawable.map_track_dm_wait);
                            blinkOn = true;
                        }

                        adminBlinkMarker.setCustomImageAnchor(0.5f, 0.5f);
                        adminBlinkMarker.setShowCalloutBalloonOnTouch(false);

                        mapView.addPOIItem(adminBlinkMarker);
                    }

                    // Only texts containing "GPS" get the counter: on the third tick "내기기:
                    // [Step2/3]GPS 수신 대기중..." is shown as the same text followed by ".3". The text
                    // "내기기: 위치가 꺼져있습니다." gets none.
                    if(msg1Text.indexOf("GPS") != -1)
                    {
                        adminTrackCount++;

                        if(inForeground)
                        {
                            // Built from msg1Text every tick, not from the shown text, so the
                            // counter replaces itself and does not pile up.
                            String line = msg1Text + "." + adminTrackCount;

                            Message msg = handler.obtainMessage();
                            msg.what = 21;
                            msg.arg1 = 2;
                            msg.arg2 = -1;
                            msg.obj = line;

                            handler.sendMessage(msg);
                        }
                    }

                    try
                    {
                        // An interrupt from onAdminPacket or releaseTracking throws here and is
                        // swallowed; the loop then tests adminRunning at once instead of after a
                        // full second.
                        Thread.sleep(1000);
                    }
                    catch(Exception e)
                    {

                    }
                }

                // Clears the last marker on exit, as stopping can leave one drawn.
                if(adminBlinkMarker != null)
                {
                    try
                    {
                        mapView.removePOIItem(adminBlinkMarker);
                    }
                    catch (Exception e)
                    {

                    }

                    adminBlinkMarker = null;
                }
            }
        };

        adminThread.start();
    }

    /**
     * Same loop as the admin blink thread, for the tracked user: it redraws at
     * reporterLatitude/reporterLongitude, uses row 2 and msg2Text, and ends when reporterRunning
     * becomes false.
     */
    public void startReporterThread()
    {
        // 제2사용자 깜빡이 스레드
        reporterThread = new Thread()
        {
            public boolean blinkOn = true;

            @Override
            public void run()
            {
                // The tracked user's waiting counter starts again from 0 with each new blink
                // thread.
                reporterTrackCount = 0;

                while(reporterRunning)
                {
                    if(reporterBlinkMarker != null)
                    {
                        try
                        {
                            mapView.removePOIItem(reporterBlinkMarker);
                        }
                        catch (Exception e)
                        {

                        }

                        reporterBlinkMarker = null;
                    }

                    if(!reporterRunning)
                    {
                        break;
                    }

                    if(inForeground)
                    {
                        reporterBlinkMarker = new MapPOIItem();
                        reporterBlinkMarker.setItemName(reporterMin);
                        // Uses the reporter's last coordinates, named by its MIN.
                        reporterBlinkMarker.setMapPoint(MapPoint.mapPointWithGeoCoord(reporterLatitude, reporterLongitude));
                        reporterBlinkMarker.setShowAnimationType(MapPOIItem.ShowAnimationType.NoAnimation);
                        reporterBlinkMarker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
                        reporterBlinkMarker.setCustomImageAnchor(0.5f, 0.5f);

                        if(blinkOn)
                        {
                            reporterBlinkMarker.setCustomImageResourceId(R.drawable.map_track_dm_reporter);
                            blinkOn = false;
                        }
                        else
                        {
                            reporterBlinkMarker.setCustomImageResourceId(R.drawable.map_track_dm_wait);
                            blinkOn = true;
                        }

                        reporterBlinkMarker.setShowCalloutBalloonOnTouch(false);

                        mapView.addPOIItem(reporterBlinkMarker);
                    }

                    // Row 2 starts as "상대방: 트레킹을 준비 중 입니다...", which has no "GPS", so no counter
                    // appears until another message replaces that text.
                    if(msg2Text.indexOf("GPS") != -1)
                    {
                        reporterTrackCount++;

                        if(inForeground)
                        {
                            String line = msg2Text + "." + reporterTrackCount;

                            Message msg = handler.obtainMessage();
                            msg.what = 21;
                            msg.arg1 = 4;
                            msg.arg2 = -1;
                            msg.obj = line;

                            handler.sendMessage(msg);
                        }
                    }

                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch(Exception e)
                    {

                    }
                }

                if(reporterBlinkMarker != null)
                {
                    try
                    {
                        mapView.removePOIItem(reporterBlinkMarker);
                    }
                    catch (Exception e)
                    {

                    }

                    reporterBlinkMarker = null;
                }
            }
        };

        reporterThread.start();
    }

    /**
     * Stops everything started for the current mode: it saves the tracked user's last position,
     * ends both blink loops, unregisters GPS, removes markers and lines, cancels both tasks and
     * releases the audio player. It runs from the back key and again from onDestroy; the second
     * run finds most fields null and skips those steps.
     */
    public void releaseTracking()
    {
        // 다른사용자 추적해제시 유지할 마지막 좌표저장
        if(viewMode == 4)
        {
            // lastPosX/lastPosY are set only when a tracked-user fix is drawn, so nothing is saved
            // before the first one. Time 1000 with x 127000000 and y 37500000 is stored as
            // "2,1000,127000000,37500000".
            if((lastPosX != 0) && (lastPosY != 0))
            {
                String value = "2," + lastUpdateTime + "," + lastPosX + "," + lastPosY;
                ((SaferiApplication)context.getApplicationContext()).putValue(reporterImei, value);
            }
        }

        // 깜빡이 스레드 종료
        adminRunning = false;
        // The flags are cleared before the interrupts, so a woken loop sees them and exits instead
        // of drawing again.
        reporterRunning = false;

        // GPS 추적 중단
        try
        {
            // These steps share one try, so an exception stops the rest of them; the flags cleared
            // above still end both loops within about a second.
            if(locationManager != null)
            {
                locationManager.removeUpdates(locationListener);
            }

            if(adminThread != null)
            {
                adminThread.interrupt();
                adminThread = null;
            }

            if(reporterThread != null)
            {
                reporterThread.interrupt();
                reporterThread = null;
            }
        }
        catch(Exception e)
        {

        }

        // 지도 오버레이 해제
        try
        {
            // Each known marker is removed and nulled so that a later check, here or in a blink
            // thread, finds nothing to remove.
            if(trackMarker != null)
            {
                mapView.removePOIItem(trackMarker);
                trackMarker = null;
            }

            if(secondMarker != null)
            {
                mapView.removePOIItem(secondMarker);
                secondMarker = null;
            }

            if(adminMarker != null)
            {
                mapView.removePOIItem(adminMarker);
                adminMarker = null;
            }

            if(adminBlinkMarker != null)
            {
                mapView.removePOIItem(adminBlinkMarker);
                adminBlinkMarker = null;
            }

            if(reporterMarker != null)
            {
                mapView.removePOIItem(reporterMarker);
                reporterMarker = null;
            }

            if(reporterBlinkMarker != null)
            {
                mapView.removePOIItem(reporterBlinkMarker);
                reporterBlinkMarker = null;
            }
        }
        catch(Exception e)
        {

        }

        try
        {
            // Clears any markers and track lines not held in the fields above.
            if(mapView != null)
            {
                mapView.removeAllPOIItems();
                mapView.removeAllPolylines();
            }
        }
        catch(Exception e)
        {

        }

        // GPS 위치읽기 Task 종료
        if(gpsTask != null)
        {
            // Both the task's running flag and cancel(true) are used; cancel(true) also interrupts
            // the task's worker thread if it is inside doInBackground.
            gpsTask.running = false;
            gpsTask.cancel(true);
            gpsTask = null;
        }

        // Socket 전송 Task 종료
        if(serverTask != null)
        {
            serverTask.running = false;
            serverTask.cancel(true);

            // Closing the socket ends any blocking I/O on it, which cancel alone does not; a
            // failure to close is ignored.
            try
            {
                serverTask.socket.close();
            }
            catch(Exception e)
            {

            }

            serverTask = null;
        }

        // After this audioPlayer is null.
        if(audioPlayer != null)
        {
            audioPlayer.dispose();
            audioPlayer = null;
        }
    }

    @Override
    public void onDestroy()
    {
        releaseTracking();

        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Outside mode 4 a single back press releases tracking and finishes. In mode 4 a first
        // press only warns and opens the 2-second window, and a second press inside it releases
        // and finishes.
        if(viewMode != 4)
        {
            // 뒤로가기 버튼이 클릭 될 때 이벤트를 처리
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                releaseTracking();

                finish();
            }
        }
        else
        {
            // 뒤로가기 버튼이 클릭 될 때 이벤트를 처리
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                if(backPressed == false)
                {
                    exitToast = Toast.makeText(this, "'뒤로'버튼을 한번 더 누르시면 트레킹이 종료됩니다.", Toast.LENGTH_SHORT);

                    exitToast.show();

                    backPressed = true;

                    handler.sendEmptyMessageDelayed(0, 2000); // 2초내 재선택 안하면 자동으로 다시 돌림

                    // Returning before super keeps the default back handling from closing the
                    // screen on the first press.
                    return false;
                }
                else
                {
                    // exitToast is always set here, since backPressed becomes true only in the
                    // branch that creates it.
                    exitToast.cancel();

                    releaseTracking();

                    finish();
                }
            }
        }

        // Keys other than back, and the closing back press, still go through the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wires every control, so it must run after mapView is found; it reads extras for
     * HIDECONTROLBTN and ends by starting the current view mode.
     */
    public void setupButtons()
    {
        findViewById(R.id.map_btn_normal).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mapView.setMapType(MapView.MapType.Standard);
            }
        });

        findViewById(R.id.map_btn_skyview).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mapView.setMapType(MapView.MapType.Satellite);
            }
        });

        findViewById(R.id.map_btn_hybrid).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mapView.setMapType(MapView.MapType.Hybrid);
            }
        });

        findViewById(R.id.map_btn_roadview).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent;

                // Uses the longitude/latitude fields, which follow focus changes, packets and
                // location updates, not the point a drag left in the middle of the map.
                Bundle bundle = new Bundle();
                bundle.putDouble("POSX", longitude);
                bundle.putDouble("POSY", latitude);

                // Same rule as the balloon touch: Korea plus the "ko" language opens
                // DaumRoadActivity; anything else opens GoogleStreetActivity.
                if (AppUtils.isInKorea(longitude, latitude) && packetManager.languageCode.equals("ko"))
                {
                    intent = new Intent(DaumMapActivity.this, DaumRoadActivity.class);
                }
                else
                {
                    intent = new Intent(DaumMapActivity.this, GoogleStreetActivity.class);
                }

                intent.putExtras(bundle);
                startActivity(intent);

                overridePendingTransition(0, 0);
            }
        });

        //// 지도 레이어 버튼(팝업메뉴) ////
        final View layerGroups = findViewById(R.id.layer_groups);
        final PopupMenu popup = new PopupMenu(this, layerGroups);
        // The popup is built once and shown again on each click of the layer button.
        popup.inflate(R.menu.layer_groups_daummap);
        
        popup.setOnMenuItemClickListener(item -> this.onLayerItemSelected(item));
        layerGroups.setOnClickListener(view -> onLayerButtonClick(popup, view));

        // Hiding the layer button removes the way to switch map providers from this screen.
        if(extras.getBoolean("HIDECONTROLBTN"))
        {
            layerGroups.setVisibility(View.GONE);
        }

        // 시 단위 축소
        findViewById(R.id.btn_zoom_si).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The three preset buttons jump straight to zoom levels 4, 2 and 1.
                mapView.setZoomLevel(4, true);
            }
        });

        // 구 단위 축소
        findViewById(R.id.btn_zoom_gu).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mapView.setZoomLevel(2, true);
            }
        });

        // 동 단위 축소
        findViewById(R.id.btn_zoom_dong).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mapView.setZoomLevel(1, true);
            }
        });

        // 지도 줌 조절 Seekbar
        zoomSeekBar = (VerticalSeekBar)findViewById(R.id.seekbar_zoom);
        // With a maximum of 1200, progress 1200 maps to zoom level −1 and progress 0 to level 11.
        zoomSeekBar.setMax(1200);
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // level / 100 is integer division, so ceil gets a whole number: progress 950 gives
                // 250 / 100 = 2, and 2 − 1 = level 1.
                int level = (1200 - progress);
                level = (int)Math.ceil(level / 100);
                level = level - 1;

                mapView.setZoomLevel(level, true);
            }
        });

        findViewById(R.id.btn_zoom_plus).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mapView.zoomIn(true);
            }
        });

        findViewById(R.id.btn_zoom_minus).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mapView.zoomOut(true);
            }
        });

        // 맵이동에 따라 현재위치 지도센터로 이동
        trackMapCheck = (CheckBox)findViewById(R.id.chk_track_mapmove);
        // Checking only recentres once on the current point; keeping the map centred afterwards is
        // done by the packet handlers and location updates while the box stays checked. Unchecking
        // does nothing here.
        trackMapCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(trackMapCheck.isChecked())
                {
                    if(mapView != null)
                    {
                        // 0 in either coordinate means no position yet, so the map is left where
                        // it is.
                        if((longitude != 0.0d) && (latitude != 0.0d))
                        {
                            mapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(latitude, longitude), true);
                        }
                    }
                }
            }
        });

        // 위치변화에 따라 궤적 라인표시
        trackLineCheck = (CheckBox)findViewById(R.id.chk_track_displine);
        trackLineCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unchecking removes every line from the map, but the points stay in the
                // MapPolyline objects, so checking again redraws the whole track.
                if(!trackLineCheck.isChecked())
                {
                    mapView.removeAllPolylines();
                }
                else
                {
                    // Drawing goes through MapTaskManager's queue, like the packet handlers, so
                    // the native line calls run as map tasks.
                    Runnable task = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(adminPolyline != null)
                            {
                                try
                                {
                                    Thread.sleep(5);
                                }
                                catch(Exception e)
                                {

                                }

                                // Only the new id is kept here; the lines were cleared when the
                                // box was unchecked, so no old id has to be removed.
                                adminPolylineId = NativePolylineOverlayManager.addPolylineToMap(adminPolyline);

                            }

                            if(reporterPolyline != null)
                            {
                                try
                                {
                                    Thread.sleep(5);
                                }
                                catch(Exception e)
                                {

                                }

                                reporterPolylineId = NativePolylineOverlayManager.addPolylineToMap(reporterPolyline);
                            }
                        }
                    };

                    MapTaskManager.getInstance().queueTask(task, MapEngineManager.getInstance().getStopGlSwap());
                }
            }
        });

        // 제1사용자(자신) 위치조회
        findViewById(R.id.linear_loc_admin).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sets focus even when there is no position yet, so the next own fix becomes the
                // centre; the map moves now only if a position is known.
                focusTarget = 1;

                if(mapView != null)
                {
                    if ((myLongitude != 0d) && (myLatitude != 0))
                    {
                        longitude = myLongitude;
                        latitude = myLatitude;

                        mapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(latitude, longitude), true);
                    }
                }
            }
        });


        // 제2사용자(상대) 위치조회
        findViewById(R.id.linear_loc_reporter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Focus on the tracked user makes later tracked-user packets move the centre
                // instead of own packets.
                focusTarget = 2;

                if(mapView != null)
                {
                    if ((reporterLongitude != 0d) && (reporterLatitude != 0))
                    {
                        longitude = reporterLongitude;
                        latitude = reporterLatitude;

                        mapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(latitude, longitude), true);
                    }
                }
            }
        });

        // Runs last so the views, listeners and checkboxes it relies on already exist.
        applyViewMode();
    }

    /**
     * Handles one position for this device: state 1 means moving and resets the miss count; any
     * other state adds a miss. Below eight misses it redraws the marker, extends the line and
     * updates the focus; at eight it switches to the blink thread once. posX and posY are
     * longitude and latitude in micro-degrees.
     */
    public void onAdminPacket(byte state, int posX, int posY, short speed)
    {
        // 이동
        if(state == 1)
        {
            // 이동상태를 알리는 소켓패킷의 경우 깜빡이 중지
            adminMissCount = 0;

            // Moving ends the stopped state and any blink thread, including one started from the
            // last known location in applyViewMode.
            adminStopped = false;

            adminRunning = false;

            if(adminThread != null)
            {
                adminThread.interrupt();
                adminThread = null;
            }

            // 서버 응답
            if(msgLayout1.getVisibility() == View.VISIBLE)
            {
                msgLayout1.setVisibility(View.GONE);
            }

            // The whole message area is hidden only once both rows are gone.
            if((msgLayout1.getVisibility() != View.VISIBLE) && (msgLayout2.getVisibility() != View.VISIBLE))
            {
                msgLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            // Any state other than 1 counts as a miss. Below eight misses a normal marker is still
            // drawn; at eight the blink thread starts. The count keeps rising past 8, but
            // adminStopped lets the blink start only once.
            adminMissCount++;
        }

        // 8회 미만이면 현재 위치를 마커로 표시
        if(adminMissCount < 8)
        {
            // A drawn fix ends any blink loop without interrupting it, so such a loop stops within
            // a second.
            adminRunning = false;

            // 이전 위치 마커 삭제
            if(adminMarker != null)
            {
                try
                {
                    mapView.removePOIItem(adminMarker);
                }
                catch (Exception e)
                {

                }

                adminMarker = null;
            }

            // 백그라운드에서는 마커 표시하지 않음
            if(inForeground)
            {
                // 내위치 마커 표시
                adminMarker = new MapPOIItem();
                adminMarker.setItemName("내기기");
                // Micro-degrees become degrees: posX 127000000 is longitude 127.0, and latitude
                // comes from posY.
                adminMarker.setMapPoint(MapPoint.mapPointWithGeoCoord(posY / 1E6, posX / 1E6));
                adminMarker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
                adminMarker.setShowAnimationType(MapPOIItem.ShowAnimationType.NoAnimation);
                adminMarker.setCustomImageResourceId(R.drawable.map_track_dm_admin);
                adminMarker.setCustomImageAnchor(0.5f, 0.5f);
                adminMarker.setShowCalloutBalloonOnTouch(false);

                // 지도에 내위치 표시
                mapView.addPOIItem(adminMarker);
            }

            // 궤적 라인 그리기
            if((AppUtils.coordDistance(lastAdminX, posX) > 11) || (AppUtils.coordDistance(lastAdminY, posY) > 11))
            {
                // A point is added only when AppUtils.coordDistance on either axis exceeds 11; the
                // last-point fields move only then, so steps are measured from the last plotted
                // point.
                lastAdminX = posX;
                lastAdminY = posY;

                if(adminPolyline == null)
                {
                    adminPolyline = new MapPolyline();
                    adminPolyline.setLineColor(Color.argb(128, 255, 0, 221));
                }

                MapPoint LinePoint = MapPoint.mapPointWithGeoCoord(posY / 1E6, posX / 1E6);

                adminPolyline.addPoint(LinePoint);

                if(trackLineCheck.isChecked() && inForeground)
                {
                    // The whole polyline is added as a new overlay and only then is the previous
                    // id removed. If the checkbox was cleared while the task waited in the queue,
                    // every line is removed at the end.
                    Runnable task = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(5);
                            }
                            catch(Exception e)
                            {

                            }

                            oldAdminPolylineId = adminPolylineId;

                            adminPolylineId = NativePolylineOverlayManager.addPolylineToMap(adminPolyline);

                            // A previous id of 0 means nothing was drawn yet, so there is nothing
                            // to remove.
                            if(oldAdminPolylineId > 0)
                            {
                                try
                                {
                                    Thread.sleep(5);
                                }
                                catch(Exception e)
                                {

                                }

                                NativePolylineOverlayManager.removePolyline(oldAdminPolylineId);
                                oldAdminPolylineId = 0;
                            }

                            if(!trackLineCheck.isChecked())
                            {
                                try
                                {
                                    Thread.sleep(5);
                                }
                                catch(Exception e)
                                {

                                }

                                NativePolylineOverlayManager.removeAllPolylines();
                            }
                        }
                    };

                    MapTaskManager.getInstance().queueTask(task, MapEngineManager.getInstance().getStopGlSwap());
                }
            }

            // Updated even in the background, so the blink thread and the focus button always use
            // the latest fix.
            myLongitude = posX / 1E6;
            myLatitude = posY / 1E6;

            // 포커스가 제1사용자
            if(focusTarget == 1)
            {
                longitude = myLongitude;
                latitude = myLatitude;

                // The first fix recentres even with follow mode off; the flag is cleared even when
                // the move is skipped in the background.
                if(firstAdminFix || (trackMapCheck.isChecked() == true))
                {
                    // 백그라운드에서는 실행하지 않음
                    if(inForeground)
                    {
                        mapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(latitude, longitude), true);
                    }

                    firstAdminFix = false;
                }
            }
        }
        else
        {
            // 정지상태가 되면 깜빡이로 표시
            if(adminStopped == false)
            {
                // 내위치 이미지 삭제
                if(adminMarker != null)
                {
                    try
                    {
                        mapView.removePOIItem(adminMarker);
                    }
                    catch (Exception e)
                    {

                    }

                    adminMarker = null;
                }

                // adminStopped makes this branch run once per stop even though the miss count
                // keeps rising.
                adminStopped = true;

                // Must be true before the thread starts, or its loop would end at once.
                adminRunning = true;

                // The first fix after moving again recentres the map.
                firstAdminFix = true;

                startAdminThread();
            }
        }
    }

    /**
     * Handles one position for the tracked user with the same eight-miss rule as onAdminPacket.
     * Drawn fixes also update the saved last position, the focus and the motion score that drives
     * the start and stop sounds.
     */
    public void onReporterPacket(byte state, int posX, int posY, short speed)
    {
        if(state == 1)
        {
            // 이동상태를 알리는 소켓패킷의 경우 깜빡이 중지
            reporterMissCount = 0;

            // Same stop sequence as for this device: a moving packet ends the stopped state and
            // interrupts any blink thread.
            reporterStopped = false;

            reporterRunning = false;

            if(reporterThread != null)
            {
                reporterThread.interrupt();
                reporterThread = null;
            }

            // 서버응답
            if(msgLayout2.getVisibility() == View.VISIBLE)
            {
                msgLayout2.setVisibility(View.GONE);
            }

            if((msgLayout1.getVisibility() != View.VISIBLE) && (msgLayout2.getVisibility() != View.VISIBLE))
            {
                msgLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            // Any state other than 1 counts as a miss, as for this device.
            reporterMissCount++;
        }

        // 제2사용자가 8회이상 반복된 경우 정지상태로 취급하여 표시
        if(reporterMissCount >= 8)
        {
            // The switch to blinking happens once per stop; later misses only raise the count.
            if(reporterStopped == false)
            {
                if(reporterMarker != null)
                {
                    try
                    {
                        mapView.removePOIItem(reporterMarker);
                    }
                    catch (Exception e)
                    {

                    }

                    reporterMarker = null;
                }

                reporterStopped = true;

                // Must be true before the thread starts, or its loop would end at once.
                reporterRunning = true;

                // 제2사용자 위치설정
                firstReporterFix = true;

                // The blink marker uses reporterLatitude/reporterLongitude, which still hold the
                // last drawn fix.
                startReporterThread();
            }
        }
        else
        {
            // Ends the blink thread started in applyViewMode or after an earlier stop; without an
            // interrupt it stops within a second.
            reporterRunning = false;

            if(reporterMarker != null)
            {
                try
                {
                    mapView.removePOIItem(reporterMarker);
                }
                catch(Exception e)
                {

                }

                reporterMarker = null;
            }

            // 백그라운드에서는 마커 표시하지 않음
            if(inForeground)
            {
                // 제2사용자 위치 마커 표시
                reporterMarker = new MapPOIItem();
                reporterMarker.setItemName(reporterMin);
                reporterMarker.setMapPoint(MapPoint.mapPointWithGeoCoord(posY / 1E6, posX / 1E6));
                reporterMarker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
                reporterMarker.setShowAnimationType(MapPOIItem.ShowAnimationType.NoAnimation);
                reporterMarker.setCustomImageResourceId(R.drawable.map_track_dm_reporter);
                reporterMarker.setCustomImageAnchor(0.5f, 0.5f);
                reporterMarker.setShowCalloutBalloonOnTouch(false);

                // 지도에 제2사용자 위치표시
                mapView.addPOIItem(reporterMarker);
            }

            // 궤적 라인 그리기
            if((AppUtils.coordDistance(lastReporterX, posX) > 11) || (AppUtils.coordDistance(lastReporterY, posY) > 11))
            {
                // As for this device, the line grows only past the coordDistance threshold of 11
                // on either axis.
                lastReporterX = posX;
                lastReporterY = posY;

                if(reporterPolyline == null)
                {
                    reporterPolyline = new MapPolyline();
                    reporterPolyline.setLineColor(Color.argb(128, 1, 84, 255));
                }

                MapPoint LinePoint = MapPoint.mapPointWithGeoCoord(posY / 1E6, posX / 1E6);

                reporterPolyline.addPoint(LinePoint);

                if(trackLineCheck.isChecked() && inForeground)
                {
                    // Same replace-then-remove drawing as the admin line, using the reporter ids.
                    Runnable task = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(5);
                            }
                            catch(Exception e)
                            {

                            }

                            oldReporterPolylineId = reporterPolylineId;

                            reporterPolylineId = NativePolylineOverlayManager.addPolylineToMap(reporterPolyline);

                            if(oldReporterPolylineId > 0)
                            {
                                try
                                {
                                    Thread.sleep(5);
                                }
                                catch(Exception e)
                                {

                                }

                                NativePolylineOverlayManager.removePolyline(oldReporterPolylineId);
                                oldReporterPolylineId = 0;
                            }

                            if(!trackLineCheck.isChecked())
                            {
                                try
                                {
                                    Thread.sleep(5);
                                }
                                catch(Exception e)
                                {

                                }

                                NativePolylineOverlayManager.removeAllPolylines();
                            }
                        }
                    };

                    MapTaskManager.getInstance().queueTask(task, MapEngineManager.getInstance().getStopGlSwap());
                }
            }

            // Set before the focus check so a centred map and the blink thread use this fix.
            reporterLongitude = posX / 1E6;
            reporterLatitude = posY / 1E6;

            // These three are what releaseTracking saves in mode 4.
            lastUpdateTime = (int)(System.currentTimeMillis() / 1000);
            lastPosX = posX;
            lastPosY =posY;

            if(focusTarget == 2)
            {
                longitude = reporterLongitude;
                latitude = reporterLatitude;

                // The first fix after a stop, or any fix while follow mode is checked, recentres
                // the map when the screen is in the foreground.
                if(firstReporterFix || (trackMapCheck.isChecked() == true))
                {
                    // 백그라운드에서는 실행하지 않음
                    if(inForeground)
                    {
                        mapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(latitude, longitude), true);
                    }

                    firstReporterFix = false;
                }
            }

            // movingLevel is kept within 0 to 5. A moving packet with a speed of at least 5 lowers
            // it, and any other packet raises it. Starting from 0, five still packets reach 5 and
            // flip isMoving.
            if((speed >= 5) && (state == 1))
            {
                // The clamp keeps the level at 0, so many moving packets in a row can't push it
                // below the start-sound threshold.
                movingLevel--;
                if(movingLevel < 0)
                {
                    movingLevel = 0;
                }
            }
            else
            {
                movingLevel++;
                if(movingLevel > 5)
                {
                    movingLevel = 5;
                }
            }

            // 이동시작 및 중지시 사운드 출력
            if(movingLevel == 5)
            {
                // Each sound plays only on a state change: reaching 5 while moving plays the stop
                // sound once and clears isMoving, so further still packets stay silent. The alert
                // setting must be "Y".
                if(isMoving && config.useTrackAlert.equals("Y"))
                {
                    audioPlayer.play("audio/tracking_stop.mp3", (byte)-1, null, null, true);
                }

                isMoving = false;
            }

            // Because isMoving starts true and movingLevel starts at 0, the first moving packets
            // play no start sound.
            if(movingLevel == 0)
            {
                if(!isMoving && config.useTrackAlert.equals("Y"))
                {
                    audioPlayer.play("audio/tracking_start.mp3", (byte)-1, null, null, true);
                }

                isMoving = true;
            }
        }
    }

    // 뷰모드별 초기화
    public void applyViewMode()
    {
        // Mode 1 keeps the screen on and shows only row 1. It centres on the last known location
        // if there is one, then registers GPS updates and starts MapTrackingTask.
        if(viewMode == 1)
        {
            // 포커스를 자신으로
            focusTarget = 1;

            //화면 꺼짐 방지
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // 메세지창
            msgLayout.setVisibility(View.VISIBLE);

            // GPS 추적안내창
            msgLayout2.setVisibility(View.GONE);

            // 추적중지 버튼
            findViewById(R.id.linear_track_btn).setVisibility(View.VISIBLE);

            // 제2사용자 위치조회 버튼
            findViewById(R.id.linear_loc_reporter).setVisibility(View.GONE);

            // 서비스 초기화
            Location loc = null;

            // This text is replaced almost at once by the GPS check below.
            showMessage("내기기: 트레킹을 준비 중 입니다...", (byte)1);

            // 마지막 기록된 위치값이 있을경우
            loc = AppUtils.getLastLocation(this);
            // With no last location nothing is drawn, and no blink thread runs until the first
            // packet arrives.
            if(loc != null)
            {
                myLongitude = loc.getLongitude();
                myLatitude = loc.getLatitude();
                longitude = myLongitude;
                latitude = myLatitude;

                // The move is animated, and zoom level 1 is set right after it.
                mapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(latitude, longitude), true);
                mapView.setZoomLevel(1, true);

                startAdminThread();
            }

            // GPS가 켜져 있는지 최종 확인
            if(AppUtils.getProviders(context).contains(LocationManager.GPS_PROVIDER) == false)
            {
                // This text has no "GPS", so the row gets no waiting counter.
                showMessage("내기기: 위치가 꺼져있습니다.", (byte)1);
            }
            else
            {
                // This text contains "GPS", so the blink thread appends its seconds counter.
                showMessage("내기기: [Step2/3]GPS 수신 대기중...", (byte)1);
            }

            // 자신의 위치정보 추적 시작
            try
            {
                if (locationManager == null)
                {
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                }

                if (locationListener == null)
                {
                    locationListener = new LocationTracker(this);
                }

                // A minimum time and distance of 0 ask for every GPS update; any exception here is
                // ignored, and the tracking task below is started anyway.
                locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
            catch(Exception e)
            {

            }

            // GPS 위치읽기 Task 시작
            gpsTask = new MapTrackingTask(this, (byte)2);
            // The thread-pool executor lets this task run alongside the socket task instead of
            // waiting behind it on the default serial executor.
            gpsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if(viewMode == 2)
        {
            // 화면 꺼짐 방지
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // 위치 받아오기
            int posx = extras.getInt("POSX");
            // In this mode POSX and POSY are integers in micro-degrees, unlike the doubles sent to
            // street view.
            int posy = extras.getInt("POSY");
            // POSTIME goes to AppUtils.toDateTimeString; characters 8–9 and 10–11 of that string
            // fill the two parts of the time shown in the title.
            int postime = extras.getInt("POSTIME");

            longitude = posx / 1E6;
            latitude = posy / 1E6;

            // POSTYP selects the pin and circle colours below, and POSACC is in tenths of a metre.
            posType = extras.getByte("POSTYP");
            posAccuracy = extras.getInt("POSACC");
            byte posBattery = extras.getByte("POSBATT");
            String posAddress = extras.getString("POSADDR");

            String valTime = AppUtils.toDateTimeString(postime);

            // 오차범위 표시(예: 1.2km, 543m)
            String valAccuracy;
            // Below 10000 (1 km) the value is shown in whole metres: 5430 becomes "543m" and 9999
            // becomes "999m". From 10000 up it is shown in km with one decimal: 12000 becomes
            // "1.2km".
            if(posAccuracy < 10000)
            {
                valAccuracy = String.format("%d", posAccuracy / 10) + "m";
            }
            else
            {
                valAccuracy = String.format("%.1f", posAccuracy / 10000f) + "km";
            }

            // 최종 기록시각 표시
            String title = String.format("%s:%s분  오차범위:%s  배터리:%d%%",
                    valTime.substring(8, 10), valTime.substring(10, 12),
                    valAccuracy, posBattery);

            // 트래킹 위치 지도 오버레이에 추가
            trackMarker = new MapPOIItem();
            trackMarker.setItemName(title);
            // The address from the extras is the balloon's first description; a result for tag 0
            // through message 10 replaces it.
            trackMarker.setUserObject(posAddress);
            trackMarker.setTag(0);
            trackMarker.setMapPoint(MapPoint.mapPointWithGeoCoord(latitude, longitude));

            // Types 1/6/9 get the blue pin, 2/4/7 the yellow pin and 3/5/8 the red pin; any other
            // type keeps the marker's default type.
            if((posType == 1) || (posType == 6) || (posType == 9))
            {
                trackMarker.setMarkerType(MapPOIItem.MarkerType.BluePin);
            }
            else if((posType == 2) || (posType == 4) || (posType == 7))
            {
                trackMarker.setMarkerType(MapPOIItem.MarkerType.YellowPin);
            }
            else if((posType == 3) || (posType == 5) || (posType == 8))
            {
                trackMarker.setMarkerType(MapPOIItem.MarkerType.RedPin);
            }

            trackMarker.setShowAnimationType(MapPOIItem.ShowAnimationType.DropFromHeaven);
            trackMarker.setShowCalloutBalloonOnTouch(true);

            mapView.addPOIItem(trackMarker);

            // 오차범위 원형 그리기
            int circleStrokeColor = 0, circleFillColor = 0;

            // The circle colours follow the same three groups; any other type leaves both colours
            // at 0.
            if((posType == 1) || (posType == 6) || (posType == 9))
            {
                circleStrokeColor = Color.argb(40, 139, 133, 253);
                circleFillColor = Color.argb(20, 139, 133, 253);
            }
            else if((posType == 2) || (posType == 4) || (posType == 7))
            {
                circleStrokeColor = Color.argb(40, 143, 139, 74);
                circleFillColor = Color.argb(20, 143, 139, 74);
            }
            else if((posType == 3) || (posType == 5) || (posType == 8))
            {
                circleStrokeColor = Color.argb(40, 253, 133, 133);
                circleFillColor = Color.argb(20, 253, 133, 133);
            }

            // The radius is posAccuracy / 10 metres, e.g. 5430 gives a 543 m circle.
            MapCircle circle = new MapCircle(MapPoint.mapPointWithGeoCoord(latitude, longitude),
                    posAccuracy / 10, circleStrokeColor, circleFillColor);

            circle.setTag(1234);

            mapView.addCircle(circle);

            // 오차범위에 맞게 지도 확대 체크
            int zoomLevel = (posAccuracy <= 250) ? 1 : 2;

            // 지도 이동
            if((posType == 1) || (posType == 6) || (posType == 9) || (posType == 2) || (posType == 4) || (posType == 7) || (posType == 3) || (posType == 5) || (posType == 8))
            {
                // Only the nine known types move the map; for them, accuracy up to 250 (25 m) uses
                // zoom level 1 and anything wider uses level 2.
                mapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(latitude, longitude), true);
                mapView.setZoomLevel(zoomLevel, true);
            }
        }
        else if(viewMode == 4)
        {
            // 포커스를 상대방으로
            focusTarget = 2;

            // Mode 4 takes the tracked user's identity and starting position from the extras,
            // centres on that position and always starts the socket task. Own tracking starts only
            // when isAdmin is set.
            adminSeq = extras.getString("ADMINSEQ");
            reporterImei = extras.getString("REPOTERIMEI");
            reporterMin = extras.getString("REPOTERMIN");
            isAdmin = extras.getBoolean("ADMINYN");
            int posx = extras.getInt("POSX");
            int posy = extras.getInt("POSY");
            // The tracked user's starting position comes in micro-degrees and also becomes the
            // first point for street view.
            reporterLongitude = posx / 1E6;
            reporterLatitude = posy / 1E6;
            longitude = reporterLongitude;
            latitude = reporterLatitude;

            // 예외처리
            if (adminSeq == null)
            {
                // Empty strings keep the later string use and the saved-position key from meeting
                // null.
                adminSeq = "";
            }

            if (reporterImei == null)
            {
                reporterImei = "";
            }

            // "0", as on the other map screens, so Long.parseLong below and in MapSocketTask does
            // not fail when the extra is missing.
            if (reporterMin == null)
            {
                reporterMin = "0";
            }

            //화면 꺼짐 방지
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // 메세지창
            msgLayout.setVisibility(View.VISIBLE);

            // 추적중지 버튼
            findViewById(R.id.linear_track_btn).setVisibility(View.VISIBLE);

            // 제1사용자가 아닌경우 제1사용자 메시지, 제1사용자 위치조회 버튼 제거
            if(isAdmin == false)
            {
                // Without admin rights row 1 and the own-focus button are hidden, and no own GPS
                // tracking starts below.
                findViewById(R.id.linear_msg1).setVisibility(View.GONE);
                findViewById(R.id.linear_loc_admin).setVisibility(View.GONE);
            }

            // 서비스 초기화
            if(isAdmin)
            {
                // The own tracking here matches mode 1, except that it does not zoom or centre on
                // the own position.
                showMessage("내기기: 트레킹을 준비 중 입니다...", (byte)1);

                Location loc;

                // 마지막 기록된 위치값이 있을경우
                loc = AppUtils.getLastLocation(this);
                if(loc != null)
                {
                    myLongitude = loc.getLongitude();
                    myLatitude = loc.getLatitude();

                    // reporterMin must parse as a number here. When it equals config.minNo, the
                    // tracked user is this device, so the reporter's coordinates are used for the
                    // own marker.
                    if(Long.parseLong(reporterMin) == config.minNo)
                    {
                        // Needs both a last location and a matching number to take effect.
                        myLongitude = reporterLongitude;
                        myLatitude = reporterLatitude;
                    }

                    // Starts the own blink marker at the last known location; the first drawn own
                    // fix ends it.
                    startAdminThread();
                }

                // GPS가 켜져 있는지 최종 확인
                if(AppUtils.getProviders(context).contains(LocationManager.GPS_PROVIDER) == false)
                {
                    showMessage("내기기: 위치가 꺼져있습니다.", (byte)1);
                }
                else
                {
                    showMessage("내기기: [Step2/3]GPS 수신 대기중...", (byte)1);
                }

                // 자신의 위치정보 추적 시작
                try
                {
                    if (locationManager == null)
                    {
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    }

                    if (locationListener == null)
                    {
                        locationListener = new LocationTracker(this);
                    }

                    // As in mode 1, every GPS update is requested and any failure is ignored.
                    locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }
                catch(Exception e)
                {

                }

                // GPS 위치읽기 Task 시작
                gpsTask = new MapTrackingTask(this, (byte)2);
                // Uses the thread-pool executor, like the socket task, so the two run side by
                // side.
                gpsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            showMessage("상대방: 트레킹을 준비 중 입니다...", (byte)2);

            // Centres on the tracked user's starting position at zoom level 1, matching
            // focusTarget 2.
            mapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(reporterLatitude, reporterLongitude), true);
            mapView.setZoomLevel(1, true);

            // The tracked user blinks at the starting position until their first drawn fix ends
            // this loop.
            startReporterThread();

            // 서버 응답정보 추적폼(소켓태스크) 실행
            serverTask = new MapSocketTask(this, (byte)2);
            // Also uses the thread-pool executor; releaseTracking cancels it and closes its
            // socket.
            serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Writes through the application's log writer with a "[DAUMM]" prefix.
     */
    public void logDebug(String msg)
    {
        ((SaferiApplication)context.getApplicationContext()).writeLog("[DAUMM]" + msg);
    }
}
