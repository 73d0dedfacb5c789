/*
 * Shows location data on a NaverMap in one of several modes chosen by the VMODE extra: live
 * tracking of an admin and a reporter position (modes 1 and 4), one stored position with its
 * accuracy circle (mode 2), or a day's position history fetched from the server (mode 3). onCreate
 * loads the configuration, builds the drawer's date and hour pickers and requests the map.
 * onMapReady wires every control and then calls setupFromArguments to start the chosen mode. In
 * tracking modes, reports arrive through onAdminPosition and onReporterPosition, which move
 * markers, grow path lines, steer the camera and play start and stop sounds. In history mode,
 * requestHistory sends a binary request, onResponse parses the reply into rows, and drawHistory
 * turns the rows into numbered markers that the seek bar, step buttons and autoplay walk through,
 * with addresses filled in later through handler message 10. releaseResources, run on back and on
 * destroy, stops the feeds and the audio.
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
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;

import app.alert.AudioAlertPlayer;
import androidx.appcompat.app.AppCompatActivity;
import app.device.DeviceInfo;
import app.device.LocationTracker;
import app.device.ResponseCallback;
import dialog.CustomDialog;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.CameraAnimation;
import com.naver.maps.map.CameraPosition;
import com.naver.maps.map.CameraUpdate;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.NaverMapOptions;
import com.naver.maps.map.OnMapReadyCallback;
import com.naver.maps.map.UiSettings;
import com.naver.maps.map.overlay.CircleOverlay;
import com.naver.maps.map.overlay.InfoWindow;
import com.naver.maps.map.overlay.Marker;
import com.naver.maps.map.overlay.Overlay;
import com.naver.maps.map.overlay.OverlayImage;
import com.naver.maps.map.overlay.PathOverlay;
import com.naver.maps.map.overlay.PolylineOverlay;
import com.melbetro.control.VerticalSeekBar;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NaverMapActivity extends AppCompatActivity implements OnMapReadyCallback, ResponseCallback {
    public Context context = this;
    /**
     * Loaded first in onCreate. Later code reads debugYn, minNo and useTrackAlert from it and
     * writes MAPTYPE when the map engine is switched.
     */
    public ConfigStore appConfig = new ConfigStore(this);
    /**
     * Loaded by loadAppInfo in onCreate. It supplies languageCode for the street-view choice and
     * writeHeader for the history request packet.
     */
    public DeviceInfo packetManager = new DeviceInfo(this);
    /**
     * Intent extras. setupFromArguments and onMapReady read it without a null check, so the
     * activity expects to be started with extras.
     */
    public Bundle arguments = null;
    /**
     * Created only when config loading succeeds. Message 0 ends the back-press exit window and
     * message 10 delivers an address for a history marker. It also runs the autoplay and
     * drawer-closing runnables.
     */
    private Handler handler = null;
    public CustomDialog alertDialog = null;

    private DrawerLayout drawerLayout = null;
    private LinearLayout drawerPanel = null;
    private ArrayAdapter<String> dateAdapter = null;
    private Spinner dateSpinner = null, startTimeSpinner = null, endTimeSpinner = null;
    private RadioGroup radioGroup = null;
    private TextView resultText = null;
    private LinearLayout moveLinear = null;

    private NaverMap naverMap = null;
    private VerticalSeekBar zoomSeekBar = null;
    private boolean zoomTracking = false;
    private CheckBox trackMoveCheck = null, trackPathCheck = null;

    /**
     * True between onStart and onStop. While it is false the position callbacks keep updating
     * coordinates and counters but skip marker, path, text and camera work.
     */
    public boolean visible = true;
    private Toast exitToast = null;
    /**
     * Set by the first back press in mode 4 and cleared by handler message 0 two seconds later; a
     * second press inside that window exits.
     */
    private boolean exitPending = false;
    public LinearLayout msgLinear = null, msgLinear1 = null, msgLinear2 = null;
    public TextView msgText1 = null, msgText2 = null;

    private CheckBox historyMoveCheck = null;
    private SeekBar historySeek = null;
    /**
     * seekTouching is set while the history seek bar is being dragged. autoPlay keeps
     * autoPlayRunnable rescheduling itself, and clearing it makes the next run stop.
     */
    private Boolean seekTouching = false, autoPlay = false;

    /**
     * Taken from the VMODE extra. 1 and 4 track live positions, 2 shows one stored position and 3
     * queries history; any other value leaves the camera where onMapReady put it.
     */
    public int mode = 0;
    public int posTime = 0;
    /**
     * The coordinate the map is focused on, in degrees. The road-view button opens street view
     * here and the tracking follow checkbox scrolls to it.
     */
    public double currentLng = 0, currentLat = 0;
    /**
     * Mode 2 position details from the extras. posType picks the pin colour, and posAccuracy is
     * divided by 10 to give metres (see setupFromArguments).
     */
    public byte posType = 0;
    public int posAccuracy = 0;
    public byte posBattery = 0;
    public String posAddress = "";
    /**
     * Which sides are tracked in modes 1 and 4, and the identifiers that also go into the history
     * request.
     */
    public boolean trackAdmin = false, trackReporter = false;
    public String adminSeq = "", reporterImei = "", reporterMin = "";
    /**
     * Shared info window for mode 2 and mode 3 markers. MarkerInfoAdapter casts each attached
     * marker's tag to MarkerTag.
     */
    public InfoWindow infoWindow = null;
    public Marker adminMarker = null, reporterMarker = null;
    public double adminLng = 0, adminLat = 0;
    public double reporterLng = 0, reporterLat = 0;
    /**
     * With 1, admin updates drive the camera and currentLng/currentLat; with 2, reporter updates
     * do. The two location rows set it when tapped.
     */
    public byte focusTarget = 1;
    private LocationManager locationManager = null;
    public LocationTracker locationListener = null;
    private MapTrackingTask adminTask = null;
    private MapSocketTask reporterTask = null;
    /**
     * Make the first online fix of each side move the camera even when the follow checkbox is off.
     */
    private boolean firstAdminFix = true, firstReporterFix = true;
    private boolean adminOnline = false, reporterOnline = false;
    /**
     * Count consecutive reports whose state is not 0x01. At 8 the side is marked offline, and a
     * single 0x01 report resets the count.
     */
    private int adminMissCount = 0, reporterMissCount = 0;
    /**
     * Path points gathered from live reports. reporterPoints also collects history rows in
     * drawHistory. The path overlays draw these lists.
     */
    public List<LatLng> adminPoints = null, reporterPoints = null;
    public PathOverlay adminPathOverlay = null, reporterPathOverlay = null;

    private AudioAlertPlayer audioPlayer = null;
    private byte stopCount = 0;
    /**
     * Records whether the start sound level was reached last; see the counter at the end of
     * onReporterPosition.
     */
    private boolean moving = false;

    /**
     * The reporter's last report time in epoch seconds and its position in micro-degrees, which
     * releaseResources stores in mode 4.
     */
    private int reporterTime = 0;
    private int reporterPosX = 0, reporterPosY = 0;
    /**
     * The last text shown on each status line. The GPS wait counter appends to this text.
     */
    public String adminMessage = "", reporterMessage = "";
    public int adminGpsCount = 0, reporterGpsCount = 0;

    public PolylineOverlay historyPathOverlay = null;
    /**
     * The last recorded path position of each side in micro-degrees; 0 means nothing has been
     * recorded yet.
     */
    public int prevAdminLngMicro = 0, prevAdminLatMicro = 0;
    public int prevReporterLngMicro = 0, prevReporterLatMicro = 0;
    /**
     * Limits address-lookup error reports to one per activity instance.
     */
    private boolean errorShown = false;
    /**
     * Index into markers. markers holds the history rows in reverse order, so index 0 is the last
     * row and index size-1 is the first.
     */
    private int selectedIndex = -1;

    /**
     * 1 is a fresh query that clears earlier results. 0 continues a paged query or narrows to one
     * travel segment, and clears only when totalCount is 0.
     */
    private byte historyMode = 1;
    /**
     * Query bounds as time-of-day integers in HHMMSS form, e.g. 90000 for the start of hour 9 and
     * 175959 for the end of hour 17.
     */
    private int startTime = -1, endTime = -1;
    /**
     * Rows received so far for the current query. It is sent in every request and shown in the
     * final toast.
     */
    private short totalCount = 0;
    /**
     * These lists are static, so every instance of this activity shares them. They are created in
     * onMapReady, so code that uses them before the map is ready finds null.
     */
    private static ArrayList<String> historyRows;
    private static ArrayList<Marker> markers;
    private static ArrayList<CircleOverlay> circleOverlays;

    /**
     * Steps history playback once per second. While autoPlay is set, it moves selectedIndex one
     * down, wrapping from 0 to size-1, and updates the seek bar, whose listener opens the info
     * window and may move the camera. Once autoPlay is cleared, the next run selects the current
     * marker through selectMarker, which also asks for its address, and does not reschedule.
     */
    Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // A new query clears markers, so playback that outlives its data ends here.
            if (markers.size() <= 0) {
                return;
            }
            if (!autoPlay) {
                if (markers.size() <= selectedIndex) {
                    selectedIndex = 0;
                }
                LatLng latLng = markers.get(selectedIndex).getPosition();
                currentLng = latLng.longitude;
                currentLat = latLng.latitude;
                selectMarker(selectedIndex);
                return;
            }
            // Lower indices are higher row numbers, so decrementing steps forward through the
            // rows. With 5 markers, index 0 wraps to 4, which is back to row 1.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = markers.size() - 1;
            }
            LatLng latLng = markers.get(selectedIndex).getPosition();
            currentLng = latLng.longitude;
            currentLat = latLng.latitude;
            // Progress mirrors the index: with 5 markers, index 4 is progress 0 and index 0 is
            // progress 4.
            historySeek.setProgress(markers.size() - selectedIndex - 1);
            handler.postDelayed(autoPlayRunnable, 1000);
        }
    };

    /**
     * Loads config and app info first. Only if both succeed does it read the mode, build the
     * handler, drawer, date and hour pickers and status views, and request the map. On a load
     * failure only a toast is shown and the map is never requested, so onMapReady and the mode
     * setup never run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate. The crash handler is read from the application object
        // through a cast, so the application must be a SaferiApplication.
        AppUtils.init();
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication) getApplicationContext()).crashHandler);

        // Window flags and the no-title feature are set before setContentView, because
        // requestWindowFeature has to come before the content is set.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_navermap);

        String errorMsg = "";
        int loadResult = 0;
        // loadResult keeps the failing step's code, and only the app-info message shows it.
        if ((loadResult = appConfig.loadConfig()) < 0) {
            errorMsg = getString(R.string.comm_err_config_load);
        } else if ((loadResult = packetManager.loadAppInfo()) < 0) {
            errorMsg = getString(R.string.comm_err_packetman_load) + " ERR" + loadResult;
        } else {
            // Exceptions while reading the extras are ignored, and mode then stays 0.
            try {
                Intent intent = getIntent();
                if (intent != null) {
                    arguments = intent.getExtras();
                    if (arguments != null) {
                        mode = arguments.getInt("VMODE");
                    }
                }
            } catch (Exception e) {
            }

            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // This message is sent 2 s after the first back press in mode 4 and closes the
                    // double-press window.
                    if (msg.what == 0) {
                        exitPending = false;
                    }
                    if (msg.what == 10) {
                        // arg1 is the index of the marker whose address was requested. A reply
                        // that arrives after the list has shrunk, for example after a new query,
                        // is dropped.
                        if (msg.arg1 > markers.size() - 1) {
                            return true;
                        }
                        AddressRequest item = (AddressRequest) msg.obj;
                        MarkerTag markerTag = (MarkerTag) markers.get(msg.arg1).getTag();
                        // Puts any part of the address in parentheses on its own line.
                        if (item.address.indexOf('(') != -1) {
                            item.address = item.address.replace("(", "\n(");
                        }
                        // In debug mode the address gets a one-letter suffix chosen by item.mode
                        // 1, 2 or 3; any other mode leaves detailText unchanged.
                        if (!appConfig.debugYn.equals("Y")) {
                            markerTag.detailText = item.address;
                        } else {
                            if (item.mode == 1) {
                                markerTag.detailText = item.address + "(G)";
                            } else if (item.mode == 2) {
                                markerTag.detailText = item.address + "(K)";
                            } else if (item.mode == 3) {
                                markerTag.detailText = item.address + "(N)";
                            }
                        }
                        // Returns the previously open marker to its own stacking value before the
                        // selected one is raised to 9999.
                        if (infoWindow.getMarker() != null & infoWindow.getMarker() != markers.get(selectedIndex)) {
                            MarkerTag beforeMarkerTag = (MarkerTag) infoWindow.getMarker().getTag();
                            infoWindow.getMarker().setZIndex(beforeMarkerTag.zIndex);
                        }
                        markers.get(selectedIndex).setZIndex(9999);
                        // invalidate makes the adapter rebuild the view with the new detailText
                        // before the window opens.
                        infoWindow.invalidate();
                        infoWindow.open(markers.get(msg.arg1));
                        // A lookup log is reported at most once per activity, guarded by
                        // errorShown.
                        if (item.log != null && !item.log.equals("") && !errorShown) {
                            errorShown = true;
                            AppUtils.reportError(context, "[E][GoogleMapActivity]" + item.log, "");
                        }
                    }
                    return true;
                }
            });

            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });
            drawerPanel = (LinearLayout) findViewById(R.id.drawer_linear);
            // Consumes every touch on the drawer panel so it does not reach the views behind it.
            drawerPanel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            findViewById(R.id.map_btn_drawer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawerLayout.isDrawerOpen(drawerPanel)) {
                        drawerLayout.closeDrawer(drawerPanel);
                    } else {
                        drawerLayout.openDrawer(drawerPanel);
                    }
                }
            });

            // Builds the date list from three months ago plus one day up to today, formatted
            // yyyy-MM-dd; requestHistory strips the dashes to send eight digits. The 100-step cap
            // ends the loop even if today is never matched, and a three-month span of at most 92
            // days stays under it.
            Calendar cal = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            int nowYear = now.get(Calendar.YEAR);
            int nowMonth = now.get(Calendar.MONTH) + 1;
            int nowDay = now.get(Calendar.DATE);

            String year = "", month = "", day = "";
            ArrayList<String> dates = new ArrayList<String>();

            cal.add(Calendar.MONTH, -3);
            cal.add(Calendar.DATE, 1);
            int count = 0;
            while (true) {
                year = String.format("%04d", cal.get(Calendar.YEAR));
                month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
                day = String.format("%02d", cal.get(Calendar.DATE));
                dates.add(year + "-" + month + "-" + day);
                // Stops after adding today, so today is always the last entry when matched.
                if (Integer.parseInt(year) == nowYear && Integer.parseInt(month) == nowMonth && Integer.parseInt(day) == nowDay) {
                    break;
                }
                cal.add(Calendar.DATE, 1);
                if (++count >= 100) {
                    break;
                }
            }

            // restoreSelections matches the SELECTDATE extra against these items.
            dateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, dates);
            dateAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
            dateSpinner = (Spinner) findViewById(R.id.map_spinn_date);
            dateSpinner.setPrompt(getString(R.string.googlemap_his_date));
            dateSpinner.setAdapter(dateAdapter);

            // Spinner positions are used directly as hours. The query code turns start position p
            // into p0000 and end position p into p5959.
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

            // A map fragment from the layout is reused; otherwise one is created with an initial
            // camera at zoom 6. getMapAsync later calls onMapReady.
            MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
            if (mapFragment == null) {
                NaverMapOptions options = new NaverMapOptions().camera(new CameraPosition(new LatLng(37.511662, 127.0594274), 6)).useTextureView(true);
                mapFragment = MapFragment.newInstance(options);
                getSupportFragmentManager().beginTransaction().add(R.id.map_fragment, mapFragment).commit();
            }
            mapFragment.getMapAsync(this);
        }

        // Shows the load error, if any; errorMsg stays empty on success.
        if (errorMsg != null && !errorMsg.equals("")) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * releaseResources also runs on the back-key path, so it may run twice. It nulls the tasks and
     * the audio player so that the second pass skips them.
     */
    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    /**
     * Outside mode 4, back releases everything and finishes at once. In mode 4 the first back
     * press shows a toast and opens a two-second window, and only a second press inside that
     * window exits.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
                    // Returning before super keeps the default back handling from closing the
                    // activity.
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
     * visible gates the map and view work in the position callbacks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }

    /**
     * Configures the map's built-in controls, creates the static history lists, hooks the camera
     * and tap listeners, and wires every button, checkbox and seek bar. It then starts the chosen
     * mode through setupFromArguments, which needs naverMap to be set.
     */
    @Override
    public void onMapReady(NaverMap naverMap) {
        UiSettings uiSettings = naverMap.getUiSettings();
        uiSettings.setZoomControlEnabled(false);
        uiSettings.setCompassEnabled(true);
        uiSettings.setScaleBarEnabled(true);
        uiSettings.setIndoorLevelPickerEnabled(true);
        uiSettings.setLocationButtonEnabled(false);

        // Recreated on every map-ready call, which drops whatever an earlier instance held.
        historyRows = new ArrayList<String>();
        markers = new ArrayList<Marker>();
        circleOverlays = new ArrayList<CircleOverlay>();

        this.naverMap = naverMap;
        // The zoom seek bar's range of 0 to 2100 matches this zoom range of 0 to 21, at 100 steps
        // per level.
        this.naverMap.setMinZoom(0);
        this.naverMap.setMaxZoom(21);

        this.naverMap.moveCamera(CameraUpdate.zoomTo(14));

        // Camera changes feed the zoom seek bar, and map taps close the info window.
        this.naverMap.addOnCameraChangeListener((reason, animated) -> onZoomChanged(reason, animated));
        naverMap.setOnMapClickListener((pointF, latLng) -> onMapTap(pointF, latLng));

        findViewById(R.id.map_btn_normal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                naverMap.setMapType(NaverMap.MapType.Basic);
            }
        });
        findViewById(R.id.map_btn_skyview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                naverMap.setMapType(NaverMap.MapType.Satellite);
            }
        });
        findViewById(R.id.map_btn_hybrid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                naverMap.setMapType(NaverMap.MapType.Hybrid);
            }
        });
        // Opens street view at currentLng/currentLat, making the same activity choice as
        // openStreetView.
        findViewById(R.id.map_btn_roadview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putDouble("POSX", currentLng);
                bundle.putDouble("POSY", currentLat);
                Intent streetIntent = null;
                if (AppUtils.isInKorea(currentLng, currentLat) && packetManager.languageCode.equals("ko")) {
                    streetIntent = new Intent(NaverMapActivity.this, DaumRoadActivity.class);
                } else {
                    streetIntent = new Intent(NaverMapActivity.this, GoogleStreetActivity.class);
                }
                streetIntent.putExtras(bundle);
                startActivity(streetIntent);
                overridePendingTransition(0, 0);
            }
        });

        // The popup lists the map-engine switches and the layer groups; onLayerMenuSelected
        // handles what is picked.
        final View layerGroup = findViewById(R.id.layer_groups);
        final PopupMenu popupMenu = new PopupMenu(this, layerGroup);
        popupMenu.inflate(R.menu.layer_groups_navermap);
        int size = popupMenu.getMenu().size();
        for (int i = 0; i < size; i++) {
            MenuItem item = popupMenu.getMenu().getItem(i);
            // In history mode the kakao item is shown greyed, because selecting it there only
            // shows a not-supported dialog.
            if (mode == 3 && item.getItemId() == R.id.kakao) {
                item.setTitle(AppUtils.fromHtml("<font color='#A6A6A6'>" + item.getTitle() + "</font>"));
            }
            // The first two items are skipped here, since layerNameForId throws AssertionError for
            // any id outside its six layers.
            if (i <= 1) continue;
            item.setChecked(naverMap.isLayerGroupEnabled(layerNameForId(item.getItemId())));
        }
        popupMenu.setOnMenuItemClickListener(item -> onLayerMenuSelected(item));
        layerGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayerMenu(popupMenu, layerGroup);
            }
        });
        // HIDECONTROLBTN hides the layer button. arguments must not be null at this point.
        if (arguments.getBoolean("HIDECONTROLBTN")) {
            layerGroup.setVisibility(View.GONE);
        }

        zoomSeekBar = (VerticalSeekBar) findViewById(R.id.seekbar_zoom);
        zoomSeekBar.setVisibility(View.VISIBLE);
        // Progress is the zoom times 100, so progress 1631 is zoom 16.31.
        zoomSeekBar.setMax(2100);
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the camera. onZoomChanged also sets the progress, and this
                // guard keeps that from feeding back into the camera.
                if (!zoomTracking) return;
                naverMap.moveCamera(CameraUpdate.zoomTo(progress / 100.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                zoomTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                zoomTracking = false;
            }
        });
        // Fixed zoom shortcuts at levels 11, 13 and 16.
        findViewById(R.id.btn_zoom_si).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                naverMap.moveCamera(CameraUpdate.zoomTo(11));
            }
        });
        findViewById(R.id.btn_zoom_gu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                naverMap.moveCamera(CameraUpdate.zoomTo(13));
            }
        });
        findViewById(R.id.btn_zoom_dong).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                naverMap.moveCamera(CameraUpdate.zoomTo(16));
            }
        });
        findViewById(R.id.btn_zoom_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                naverMap.moveCamera(CameraUpdate.zoomIn());
            }
        });
        findViewById(R.id.btn_zoom_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                naverMap.moveCamera(CameraUpdate.zoomOut());
            }
        });

        historyMoveCheck = (CheckBox) findViewById(R.id.chk_his_mapmove);
        historyMoveCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Max stays 0 until drawHistory sets it to the row count minus one.
        historySeek = (SeekBar) findViewById(R.id.seekbar_seek);
        historySeek.setMax(0);
        historySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (markers.size() <= 0) {
                    return;
                }
                // Progress p maps to index size-1-p, so the left end is the first row. For
                // example, 5 markers and progress 1 give index 3, which is row 2.
                selectedIndex = markers.size() - 1 - progress;
                if (markers.size() <= selectedIndex) {
                    selectedIndex = 0;
                }
                LatLng latLng = markers.get(selectedIndex).getPosition();
                currentLng = latLng.longitude;
                currentLat = latLng.latitude;
                // Restores the old marker's z-index, raises the new one and opens the window
                // without an address lookup; the lookup happens in selectMarker when the drag
                // ends.
                if (infoWindow.getMarker() != null & infoWindow.getMarker() != markers.get(selectedIndex)) {
                    MarkerTag beforeMarkerTag = (MarkerTag) infoWindow.getMarker().getTag();
                    infoWindow.getMarker().setZIndex(beforeMarkerTag.zIndex);
                }
                markers.get(selectedIndex).setZIndex(9999);
                infoWindow.open(markers.get(selectedIndex));
                // The camera scrolls only when the history follow checkbox is ticked.
                if (historyMoveCheck.isChecked()) {
                    CameraUpdate cameraUpdate = CameraUpdate.scrollTo(new LatLng(currentLat, currentLng)).animate(CameraAnimation.Linear, 500);
                    naverMap.moveCamera(cameraUpdate);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTouching = true;
            }

            // Lifting the finger selects the marker fully, which requests its address if it has
            // none yet.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTouching = false;
                if (markers.size() <= 0) {
                    return;
                }
                if (markers.size() <= selectedIndex) {
                    selectedIndex = 0;
                }
                selectMarker(selectedIndex);
            }
        });
        findViewById(R.id.map_btn_prev1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markers.size() <= 0) {
                    return;
                }
                // Prev moves to a higher index, which is an earlier row, and wraps from the first
                // row to the last.
                selectedIndex++;
                if (markers.size() <= selectedIndex) {
                    selectedIndex = 0;
                }
                LatLng latLng = markers.get(selectedIndex).getPosition();
                currentLng = latLng.longitude;
                currentLat = latLng.latitude;
                selectMarker(selectedIndex);
                historySeek.setProgress(markers.size() - selectedIndex - 1);
            }
        });
        findViewById(R.id.map_btn_next1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markers.size() <= 0) {
                    return;
                }
                // Next moves to a lower index, which is a later row, and wraps from the last row
                // to the first.
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = markers.size() - 1;
                }
                LatLng latLng = markers.get(selectedIndex).getPosition();
                currentLng = latLng.longitude;
                currentLat = latLng.latitude;
                selectMarker(selectedIndex);
                historySeek.setProgress(markers.size() - selectedIndex - 1);
            }
        });
        // Swaps to the pause button and starts autoPlayRunnable after 100 ms; the tap is ignored
        // when there are no markers.
        findViewById(R.id.map_btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markers.size() <= 0) {
                    return;
                }
                findViewById(R.id.map_btn_play).setVisibility(View.GONE);
                findViewById(R.id.map_btn_pause).setVisibility(View.VISIBLE);
                autoPlay = true;
                handler.postDelayed(autoPlayRunnable, 100);
            }
        });
        // Only clears autoPlay. The pending runnable sees this on its next run and stops.
        findViewById(R.id.map_btn_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.map_btn_play).setVisibility(View.VISIBLE);
                findViewById(R.id.map_btn_pause).setVisibility(View.GONE);
                autoPlay = false;
            }
        });

        // Ticking it scrolls once to the current focus. While it stays ticked, each online report
        // of the focused side also scrolls the camera.
        trackMoveCheck = (CheckBox) findViewById(R.id.chk_track_mapmove);
        trackMoveCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackMoveCheck.isChecked()) {
                    if (currentLng != 0 && currentLat != 0) {
                        CameraUpdate cameraUpdate = CameraUpdate.scrollTo(new LatLng(currentLat, currentLng)).animate(CameraAnimation.Easing);
                        naverMap.moveCamera(cameraUpdate);
                    }
                }
            }
        });
        // Unticking removes both live paths from the map. Ticking reattaches them with the points
        // gathered meanwhile, because points are collected whether or not the box is ticked.
        trackPathCheck = (CheckBox) findViewById(R.id.chk_track_displine);
        trackPathCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!trackPathCheck.isChecked()) {
                    if (adminPathOverlay != null) {
                        adminPathOverlay.setMap(null);
                    }
                    if (reporterPathOverlay != null) {
                        reporterPathOverlay.setMap(null);
                    }
                } else {
                    if (adminPathOverlay != null) {
                        adminPathOverlay.setCoords(adminPoints);
                        adminPathOverlay.setMap(naverMap);
                    }
                    if (reporterPathOverlay != null) {
                        reporterPathOverlay.setCoords(reporterPoints);
                        reporterPathOverlay.setMap(naverMap);
                    }
                }
            }
        });
        // Makes the admin the focus; the camera moves only when a non-zero admin position is
        // known.
        findViewById(R.id.linear_loc_admin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusTarget = 1;
                if (adminLng != 0 && adminLat != 0) {
                    currentLng = adminLng;
                    currentLat = adminLat;
                    CameraUpdate cameraUpdate = CameraUpdate.scrollTo(new LatLng(currentLat, currentLng)).animate(CameraAnimation.Easing);
                    naverMap.moveCamera(cameraUpdate);
                }
            }
        });
        // Makes the reporter the focus, with the same non-zero check before the camera moves.
        findViewById(R.id.linear_loc_reporter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusTarget = 2;
                if (reporterLng != 0 && reporterLat != 0) {
                    currentLng = reporterLng;
                    currentLat = reporterLat;
                    CameraUpdate cameraUpdate = CameraUpdate.scrollTo(new LatLng(currentLat, currentLng)).animate(CameraAnimation.Easing);
                    naverMap.moveCamera(cameraUpdate);
                }
            }
        });

        // Runs last, after the lists, the listeners and naverMap all exist.
        setupFromArguments();
    }

    /**
     * Starts the mode chosen by VMODE. Modes 1 and 4 place a waiting marker for each tracked side
     * and start that side's position feed. Mode 2 draws one pin with an accuracy circle. Mode 3
     * opens the drawer, restores the query and sends it. Modes 1, 4 and 2 end with one camera
     * move, while mode 3 leaves the camera to drawHistory.
     */
    public void setupFromArguments() {
        CameraPosition position = null;
        if (mode == 1 || mode == 4) {
            trackAdmin = arguments.getBoolean("TRACKAMIN");
            trackReporter = arguments.getBoolean("TRACKREPORTER");
            adminSeq = arguments.getString("ADMINSEQ");
            reporterImei = arguments.getString("REPOTERIMEI");
            reporterMin = arguments.getString("REPOTERMIN");
            // Extras carry coordinates as integer micro-degrees, so 127059427 becomes 127.059427.
            reporterLng = arguments.getInt("POSX") / 1000000.0;
            reporterLat = arguments.getInt("POSY") / 1000000.0;

            if (adminSeq == null) adminSeq = "";
            if (reporterImei == null) reporterImei = "";
            // reporterMin defaults to "0" because it is parsed as a long below.
            if (reporterMin == null) reporterMin = "0";
            // When the reporter is tracked, its updates drive the camera from the start.
            if (trackReporter) {
                focusTarget = 2;
            }

            // Created only in these modes; onReporterPosition plays the start and stop sounds
            // through it.
            audioPlayer = new AudioAlertPlayer(context);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            findViewById(R.id.linear_msg).setVisibility(View.VISIBLE);
            findViewById(R.id.linear_track_btn).setVisibility(View.VISIBLE);
            if (trackAdmin) {
                findViewById(R.id.linear_loc_admin).setVisibility(View.VISIBLE);
            }
            if (trackReporter) {
                findViewById(R.id.linear_loc_reporter).setVisibility(View.VISIBLE);
            }
            if (trackAdmin) {
                // When reporterMin equals this app's own minNo, the admin starts at the position
                // from the extras. Otherwise it starts at the device's last known location, or at
                // 0,0 if there is none.
                if (Long.parseLong(reporterMin) == appConfig.minNo) {
                    adminLng = reporterLng;
                    adminLat = reporterLat;
                } else {
                    Location location = AppUtils.getLastLocation(this);
                    if (location != null) {
                        adminLng = location.getLongitude();
                        adminLat = location.getLatitude();
                    }
                }
                // Picks one of two status texts, depending on whether the GPS provider is among
                // those AppUtils.getProviders returns.
                String statusText = getString(
                        AppUtils.getProviders(context).contains(LocationManager.GPS_PROVIDER)
                                ? R.string.googlemap_track_my_waitgps
                                : R.string.googlemap_track_my_offloc);
                showMessage(statusText, (byte) 1);
                if (locationManager == null) {
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                }
                if (locationListener == null) {
                    locationListener = new LocationTracker(this);
                }
                // Asks for every GPS fix with no minimum time or distance. A failure here, such as
                // a missing permission, is ignored, and the admin then stays at its start
                // position.
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                } catch (Exception e) {
                }
                // The tag holds "off" or "on" to record which icon the marker shows;
                // onAdminPosition compares against it.
                adminMarker = new Marker();
                adminMarker.setTag("off");
                adminMarker.setIcon(OverlayImage.fromResource(R.drawable.map_track_dm_wait));
                adminMarker.setWidth(getResources().getDimensionPixelSize(R.dimen.navermap_track_width));
                adminMarker.setHeight(getResources().getDimensionPixelSize(R.dimen.navermap_track_height));
                adminMarker.setAnchor(new PointF(0.5f, 0.5f));
                adminMarker.setPosition(new LatLng(adminLat, adminLng));
                adminMarker.setMap(naverMap);
                // Both feeds run on the thread pool executor, so they can run at the same time
                // rather than one after the other.
                adminTask = new MapTrackingTask(this, (byte) 3);
                adminTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                currentLng = adminLng;
                currentLat = adminLat;
            }
            if (trackReporter) {
                showMessage(getString(R.string.googlemap_track_other_ready), (byte) 2);
                reporterMarker = new Marker();
                reporterMarker.setTag("off");
                reporterMarker.setIcon(OverlayImage.fromResource(R.drawable.map_track_dm_wait));
                reporterMarker.setWidth(getResources().getDimensionPixelSize(R.dimen.navermap_track_width));
                reporterMarker.setHeight(getResources().getDimensionPixelSize(R.dimen.navermap_track_height));
                reporterMarker.setAnchor(new PointF(0.5f, 0.5f));
                reporterMarker.setPosition(new LatLng(reporterLat, reporterLng));
                reporterMarker.setMap(naverMap);
                reporterTask = new MapSocketTask(this, (byte) 3);
                reporterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // When both sides are tracked, the reporter's position wins as the first camera
                // target.
                currentLng = reporterLng;
                currentLat = reporterLat;
            }
            position = new CameraPosition(new LatLng(currentLat, currentLng), 16.31f, 0, 1);
        } else if (mode == 2) {
            int posX = arguments.getInt("POSX");
            int posY = arguments.getInt("POSY");
            posTime = arguments.getInt("POSTIME");
            currentLng = posX / 1000000.0;
            currentLat = posY / 1000000.0;
            posType = arguments.getByte("POSTYP");
            posAccuracy = arguments.getInt("POSACC");
            posBattery = arguments.getByte("POSBATT");
            posAddress = arguments.getString("POSADDR");
            // The same line break before '(' as for looked-up addresses.
            if (posAddress.indexOf('(') != -1) {
                posAddress = posAddress.replace("(", "\n(");
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            String rpTime = AppUtils.toDateTimeString(posTime);
            String rpAcc = "";
            // posAccuracy is in tenths of a metre, so 1234 shows as 123m and 25000 as 2.5km.
            if (posAccuracy < 10000) {
                rpAcc = String.format("%d", posAccuracy / 10) + "m";
            } else {
                rpAcc = String.format("%.1f", posAccuracy / 10000f) + "km";
            }
            // Characters 8–10 and 10–12 of the date-time string are taken as the hour and minute,
            // followed by the accuracy text and the battery percent.
            String infoText = String.format("%s:%s분  오차범위:%s  배터리:%d%%",
                    rpTime.substring(8, 10), rpTime.substring(10, 12),
                    rpAcc, posBattery);
            int resource = 0, fill = 0, stroke = 0;
            // Type groups pick the pin and circle colour: 1/6/9 blue, 2/4/7 yellow and 3/5/8 red.
            // The circle fill and outline use alpha 20 and 40 of the same colour.
            if (posType == 1 || posType == 6 || posType == 9) {
                fill = Color.argb(20, 139, 133, 253);
                stroke = Color.argb(40, 139, 133, 253);
                resource = R.drawable.map_pin_blue;
            } else if (posType == 2 || posType == 4 || posType == 7) {
                fill = Color.argb(20, 143, 139, 74);
                stroke = Color.argb(40, 143, 139, 74);
                resource = R.drawable.map_pin_yellow;
            } else if (posType == 3 || posType == 5 || posType == 8) {
                fill = Color.argb(20, 253, 133, 133);
                stroke = Color.argb(40, 253, 133, 133);
                resource = R.drawable.map_pin_red;
            }

            // The window shows infoText as its title and the address as its body; tapping it opens
            // street view at the marker.
            infoWindow = new InfoWindow();
            infoWindow.setAdapter(new MarkerInfoAdapter(this));
            infoWindow.setOnClickListener(overlay -> onReporterInfoStreetClick(overlay));
            MarkerTag fixMarkerTag = new MarkerTag();
            fixMarkerTag.infoText = infoText;
            fixMarkerTag.detailText = posAddress;
            reporterMarker = new Marker();
            reporterMarker.setTag(fixMarkerTag);
            reporterMarker.setPosition(new LatLng(currentLat, currentLng));
            reporterMarker.setIcon(OverlayImage.fromResource(resource));
            reporterMarker.setWidth(getResources().getDimensionPixelSize(R.dimen.navermap_crrt_width));
            reporterMarker.setHeight(getResources().getDimensionPixelSize(R.dimen.navermap_crrt_height));
            reporterMarker.setOnClickListener(overlay -> onReporterMarkerClick(overlay));
            reporterMarker.setMap(naverMap);
            CircleOverlay circleOverlay = new CircleOverlay();
            circleOverlay.setCenter(new LatLng(currentLat, currentLng));
            // The radius is in metres from the same tenths value, so 2500 gives 250 m.
            circleOverlay.setRadius(posAccuracy / 10);
            circleOverlay.setMap(naverMap);
            circleOverlay.setColor(fill);
            circleOverlay.setOutlineWidth(5);
            circleOverlay.setOutlineColor(stroke);
            // The map zooms in further when the error is at most 25 m, that is posAccuracy 250.
            double zoomLevel = 15.3f;
            if (posAccuracy <= 250) {
                zoomLevel = 16.31f;
            }
            position = new CameraPosition(new LatLng(currentLat, currentLng), zoomLevel, 0, 1);
        } else if (mode == 3) {
            adminSeq = arguments.getString("ADMINSEQ");
            reporterImei = arguments.getString("REPOTERIMEI");
            reporterMin = arguments.getString("REPOTERMIN");
            String selectDate = arguments.getString("SELECTDATE");
            int startHour = arguments.getInt("STARTHOUR");
            int endHour = arguments.getInt("ENDHOUR");
            int posType = arguments.getInt("POSTYPE");
            if (adminSeq == null) adminSeq = "";
            if (reporterImei == null) reporterImei = "";
            if (reporterMin == null) reporterMin = "";

            // Opens the query drawer and shows the drawer button and playback bar. The submit
            // button reruns the query from the current drawer values as a fresh query.
            drawerLayout.openDrawer(drawerPanel);
            findViewById(R.id.map_btn_drawer).setVisibility(View.VISIBLE);
            findViewById(R.id.linear_seek).setVisibility(View.VISIBLE);
            findViewById(R.id.map_btn_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    historyMode = 1;
                    // Start position 9 gives "90000", which is 90000 or 09:00:00; end position 17
                    // gives 175959.
                    startTime = Integer.parseInt(String.format("%d0000", startTimeSpinner.getSelectedItemPosition()));
                    endTime = Integer.parseInt(String.format("%d5959", endTimeSpinner.getSelectedItemPosition()));
                    totalCount = 0;
                    requestHistory();
                }
            });

            // Applies the extras to the drawer and then sends the same fresh query the submit
            // button would.
            restoreSelections(selectDate, startHour, endHour, posType);
            historyMode = 1;
            startTime = Integer.parseInt(String.format("%d0000", startTimeSpinner.getSelectedItemPosition()));
            endTime = Integer.parseInt(String.format("%d5959", endTimeSpinner.getSelectedItemPosition()));
            totalCount = 0;
            requestHistory();
            return;
        } else {
            // Unknown modes leave the camera as onMapReady set it.
            return;
        }

        // An eased move to the position chosen by the branch above.
        CameraUpdate cameraUpdate = CameraUpdate.toCameraPosition(position).animate(CameraAnimation.Easing);
        naverMap.moveCamera(cameraUpdate);
    }

    /**
     * idx 1 writes the admin line and any other value writes the reporter line; the outer box and
     * the chosen line are made visible first. The stored text is what the GPS wait counter appends
     * to.
     */
    public void showMessage(String content, byte idx) {
        String msg = "";
        if (findViewById(R.id.linear_msg).getVisibility() != View.VISIBLE) {
            findViewById(R.id.linear_msg).setVisibility(View.VISIBLE);
        }
        if (idx == 1) {
            if (findViewById(R.id.linear_msg1).getVisibility() != View.VISIBLE) {
                findViewById(R.id.linear_msg1).setVisibility(View.VISIBLE);
            }
            // The same string goes both to the field used by the position callbacks and to the
            // text view.
            msg = adminMessage = content;
            ((TextView) findViewById(R.id.txt_msg1)).setText(msg);
        } else {
            if (findViewById(R.id.linear_msg2).getVisibility() != View.VISIBLE) {
                findViewById(R.id.linear_msg2).setVisibility(View.VISIBLE);
            }
            msg = reporterMessage = content;
            ((TextView) findViewById(R.id.txt_msg2)).setText(msg);
        }
    }

    /**
     * Builds and sends one 97-byte history request from the drawer state, startTime/endTime,
     * historyMode and totalCount. A fresh query first removes every circle, marker, the info
     * window, the history path, the collected points and the travel list. A continuation does the
     * same, except for the travel list, only when totalCount is 0. The reply comes back through
     * onResponse.
     */
    public void requestHistory() {
        // yyyy-MM-dd becomes the eight digits yyyyMMdd that fill the date field.
        String date = ((String) dateSpinner.getSelectedItem()).replace("-", "");
        byte inquiryDiv = 0;
        // inquiryDiv is 1 for the gpswifi choice, 2 for the all choice and 0 otherwise. A radio
        // button must be checked for this lookup to work.
        RadioButton selectedButton = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
        if (selectedButton.getId() == R.id.map_radio_gpswifi) {
            inquiryDiv = 1;
        } else if (selectedButton.getId() == R.id.map_radio_all) {
            inquiryDiv = 2;
        }

        // Rejects an empty or inverted range before anything is cleared, for example start 100000
        // with end 95959.
        if (startTime >= endTime) {
            Toast.makeText(this, getString(R.string.googlemap_his_alert_timewrong), Toast.LENGTH_SHORT).show();
            return;
        }

        // Stops playback through the pause button so that the buttons and autoPlay stay in step.
        if (autoPlay) {
            findViewById(R.id.map_btn_pause).callOnClick();
        }
        if (historyMode == 1) {
            // Only a fresh query clears the travel list; a continuation keeps it, and the reply
            // adds rows to it.
            moveLinear.removeAllViewsInLayout();
            if (circleOverlays != null) {
                for (int i = 0; i < circleOverlays.size(); i++) {
                    circleOverlays.get(i).setMap(null);
                }
                circleOverlays.clear();
            }
            if (markers != null) {
                for (int i = 0; i < markers.size(); i++) {
                    markers.get(i).setMap(null);
                }
                markers.clear();
            }
            if (infoWindow != null) {
                infoWindow.setMap(null);
            }
            if (historyPathOverlay != null) {
                historyPathOverlay.setMap(null);
            }
            if (reporterPoints != null) {
                reporterPoints.clear();
            }
            historyRows.clear();
        } else {
            // A continuation keeps what was collected unless totalCount is 0, which a tap on a
            // travel row sets.
            if (totalCount == 0) {
                if (circleOverlays != null) {
                    for (int i = 0; i < circleOverlays.size(); i++) {
                        circleOverlays.get(i).setMap(null);
                    }
                    circleOverlays.clear();
                }
                if (markers != null) {
                    for (int i = 0; i < markers.size(); i++) {
                        markers.get(i).setMap(null);
                    }
                    markers.clear();
                }
                if (infoWindow != null) {
                    infoWindow.setMap(null);
                }
                if (historyPathOverlay != null) {
                    historyPathOverlay.setMap(null);
                }
                if (reporterPoints != null) {
                    reporterPoints.clear();
                }
                historyRows.clear();
            }
        }

        // The request body starts at offset 50, after the header that packetManager.writeHeader fills
        // in. The fields add up to exactly 97 bytes: 50 + 4 (adminSeq) + 15 (IMEI, zero-padded) +
        // 8 (reporterMin) + 8 (date) + 4 + 4 (start and end time) + 1 (inquiryDiv) + 1
        // (historyMode) + 2 (totalCount). Changing the size of any field means changing bufferSize
        // as well.
        int bufferSize = 97;
        byte[] buffer = new byte[bufferSize];
        Arrays.fill(buffer, (byte) 0x00);
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // Absolute offsets after the header: adminSeq at 50, IMEI at 54, reporterMin at 69, date
        // at 77, start at 85, end at 89, inquiryDiv at 93, historyMode at 94 and totalCount at 95.
        byteBuffer.position(50);
        // adminSeq and reporterMin must hold decimal text, because both are parsed.
        byteBuffer.putInt(Integer.parseInt(adminSeq));
        byteBuffer.put(reporterImei.getBytes());
        // Zero-pads the IMEI to 15 bytes so that reporterMin always starts at offset 69.
        for (int i = 0; i < 15 - reporterImei.getBytes().length; i++) {
            byteBuffer.put((byte) 0x00);
        }
        byteBuffer.putLong(Long.parseLong(reporterMin));
        // The date contributes its eight ASCII digits.
        byteBuffer.put(date.getBytes());
        byteBuffer.putInt(startTime);
        byteBuffer.putInt(endTime);
        byteBuffer.put(inquiryDiv);
        byteBuffer.put(historyMode);
        byteBuffer.putShort(totalCount);

        // Writes the header with request id 0x0C82, the same id onResponse switches on to parse
        // the reply.
        packetManager.writeHeader(appConfig, buffer, (short) bufferSize, (short) 0x0C82, (byte) 0);
        // This activity is passed as the ResponseCallback, so the result arrives in onResponse.
        new PacketRequestTask(this, this, true, appConfig, packetManager, buffer, appConfig.minNo, true).execute();
    }

    /**
     * Presets the drawer from the extras. historyDate must be in yyyyMMdd form; it is reformatted
     * to match the spinner's yyyy-MM-dd items, and a date that is not listed leaves the spinner as
     * it was. posType must be 1 or 2 to pick a radio button.
     */
    public void restoreSelections(String historyDate, int startHour, int endHour, int posType) {
        String selectDate = String.format("%s-%s-%s", historyDate.substring(0, 4), historyDate.substring(4, 6), historyDate.substring(6, 8));
        for (int i = 0; i < dateAdapter.getCount(); i++) {
            if (dateAdapter.getItem(i).equals(selectDate)) {
                dateSpinner.setSelection(i);
                break;
            }
        }
        startTimeSpinner.setSelection(startHour);
        // End hour h maps to end position h-1, whose end time is (h-1)5959, so ENDHOUR 18 gives
        // 175959.
        endTimeSpinner.setSelection(endHour - 1);
        RadioButton selectButton = null;
        if (posType == 1) {
            selectButton = (RadioButton) findViewById(R.id.map_radio_gpswifi);
        } else if (posType == 2) {
            selectButton = (RadioButton) findViewById(R.id.map_radio_all);
        }
        selectButton.setChecked(true);
    }

    /**
     * Handles the layer popup. The kakao and google items save MAPTYPE, restart the same extras in
     * DaumMapActivity or GoogleMapActivity and finish this activity; in history mode the kakao
     * item only shows a not-supported dialog. Any other item toggles its layer group. It always
     * returns true, which marks the click as handled.
     */
    private boolean onLayerMenuSelected(MenuItem item) {
        if (item.getItemId() == R.id.kakao) {
            if (mode != 3) {
                // A failed save only shows a toast; the switch to the other activity still
                // happens.
                if (appConfig.upsertConfig(new String[]{"MAPTYPE"}, new String[]{"2"}) <= 0) {
                    Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_LONG).show();
                }
                Intent intent = new Intent(this, DaumMapActivity.class);
                intent.putExtras(getIntent().getExtras());
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
                return true;
            } else {
                alertDialog = new CustomDialog(this);
                alertDialog.setTitle(getString(R.string.googlemap_notsupportkakao_title));
                alertDialog.setMessage(getString(R.string.googlemap_notsupportkakao_text));
                alertDialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                return true;
            }
        } else if (item.getItemId() == R.id.google) {
            if (appConfig.upsertConfig(new String[]{"MAPTYPE"}, new String[]{"3"}) <= 0) {
                Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_LONG).show();
            }
            Intent intent = new Intent(this, GoogleMapActivity.class);
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return true;
        } else {
            boolean check = !item.isChecked();
            item.setChecked(check);
            naverMap.setLayerGroupEnabled(layerNameForId(item.getItemId()), check);
            return true;
        }
    }

    /**
     * Data behind each marker that uses the info window. infoText is the title and detailText the
     * body, holding the coordinates, then a requesting text, then the address. zIndex is the
     * stacking value restored when the marker loses selection.
     */
    class MarkerTag {
        public String infoText = "";
        public String detailText = "";
        public int zIndex = -1;
    }

    /**
     * Fills the shared info window from the attached marker's MarkerTag. The view is inflated once
     * and reused, so every open rewrites both texts. A marker whose tag is not a MarkerTag would
     * fail the cast.
     */
    private class MarkerInfoAdapter extends InfoWindow.ViewAdapter {
        private View infoView;
        private String titleText = "";
        private String bodyText = "";
        private final Context context;

        private MarkerInfoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(InfoWindow infoWindow) {
            if (infoView == null) {
                infoView = View.inflate(context, R.layout.view_map_infowindow, null);
            }

            MarkerTag tag = (MarkerTag) infoWindow.getMarker().getTag();
            ((TextView) infoView.findViewById(R.id.title)).setText(tag.infoText);
            ((TextView) infoView.findViewById(R.id.text)).setText(tag.detailText);
            return infoView;
        }
    }

    /**
     * Opens street view at the given longitude and latitude in degrees. It uses DaumRoadActivity
     * when AppUtils.isInKorea holds and the app language is ko, and GoogleStreetActivity
     * otherwise. The coordinates travel as doubles under POSX and POSY.
     */
    public void openStreetView(double POSX, double POSY) {
        Bundle bundle = new Bundle();
        bundle.putDouble("POSX", POSX);
        bundle.putDouble("POSY", POSY);
        Intent streetIntent = null;
        if (AppUtils.isInKorea(POSX, POSY) && packetManager.languageCode.equals("ko")) {
            streetIntent = new Intent(NaverMapActivity.this, DaumRoadActivity.class);
        } else {
            streetIntent = new Intent(NaverMapActivity.this, GoogleStreetActivity.class);
        }
        streetIntent.putExtras(bundle);
        startActivity(streetIntent);
        overridePendingTransition(0, 0);
    }

    /**
     * Writes to the application log with a [NAVM] prefix.
     */
    public void logError(String msg) {
        ((SaferiApplication) context.getApplicationContext()).writeLog("[NAVM]" + msg);
    }

    /**
     * Handles one admin position report, with coordinates in micro-degrees and state 0x01 for a
     * good fix. It updates the online status and status line, the marker icon and position, the
     * path, and the camera when the admin is the focus. speed is not used here.
     */
    public void onAdminPosition(byte state, int POSX, int POSY, short speed) {
        // A report with both coordinates 0 keeps the previous position.
        if (POSX != 0 || POSY != 0) {
            adminLng = POSX / 1000000.0;
            adminLat = POSY / 1000000.0;
        }
        // A good report clears the miss count, the GPS wait counter and the admin status line, and
        // hides the whole box once neither line is visible.
        if (state == (byte) 0x01) {
            adminMissCount = 0;
            adminOnline = true;
            adminGpsCount = 0;
            if (findViewById(R.id.linear_msg1).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linear_msg1).setVisibility(View.GONE);
            }
            if (findViewById(R.id.linear_msg1).getVisibility() != View.VISIBLE && findViewById(R.id.linear_msg2).getVisibility() != View.VISIBLE) {
                findViewById(R.id.linear_msg).setVisibility(View.GONE);
            }
        } else {
            // Seven misses in a row keep the side online; the eighth marks it offline.
            adminMissCount++;
            if (adminMissCount >= 8) {
                adminOnline = false;
            }
        }
        // While the side is offline and the status text mentions GPS, a growing counter is
        // appended on each report, giving text.1, then text.2.
        if (!adminOnline && adminMessage.indexOf("GPS") != -1) {
            adminGpsCount++;
            if (visible) {
                ((TextView) findViewById(R.id.txt_msg1)).setText(adminMessage + "." + adminGpsCount);
            }
        }

        // Marker updates are skipped while the activity is hidden; the next visible report brings
        // the marker up to date from the position fields.
        if (visible) {
            if (!adminOnline && !adminMarker.getTag().equals("off")) {
                adminMarker.setTag("off");
                adminMarker.setIcon(OverlayImage.fromResource(R.drawable.map_track_dm_wait));
            } else {
                adminMarker.setTag("on");
                adminMarker.setIcon(OverlayImage.fromResource(R.drawable.map_track_dm_admin));
            }
            adminMarker.setPosition(new LatLng(adminLat, adminLng));
        }
        // A path point is recorded only when AppUtils.coordDistance exceeds 11 micro-degrees on either
        // axis. Reports closer than that add nothing.
        if (AppUtils.coordDistance(prevAdminLngMicro, (int) (adminLng * 1000000)) > 11
                || AppUtils.coordDistance(prevAdminLatMicro, (int) (adminLat * 1000000)) > 11) {
            if (adminPoints == null) {
                adminPoints = new ArrayList<>();
            }
            // The first report past the threshold only seeds prevAdminLngMicro. Points start from
            // the second such report, and the path appears once there are two.
            if (prevAdminLngMicro != 0) {
                adminPoints.add(new LatLng(adminLat, adminLng));
            }
            // The overlay is created on first use and is afterwards just given the grown list.
            if (trackPathCheck.isChecked() && adminPoints.size() >= 2) {
                if (visible) {
                    if (adminPathOverlay == null) {
                        adminPathOverlay = new PathOverlay();
                        adminPathOverlay.setWidth(getResources().getDimensionPixelSize(R.dimen.path_overlay_width));
                        adminPathOverlay.setOutlineWidth(0);
                        adminPathOverlay.setColor(Color.argb(128, 255, 100, 234));
                        adminPathOverlay.setPatternImage(OverlayImage.fromResource(R.drawable.map_path_pattern));
                        adminPathOverlay.setPatternInterval(getResources().getDimensionPixelSize(R.dimen.overlay_pattern_interval));
                        adminPathOverlay.setCoords(adminPoints);
                        adminPathOverlay.setMap(naverMap);
                    } else {
                        adminPathOverlay.setCoords(adminPoints);
                    }
                }
            }
            // Stores the recorded position so that the next comparison measures from it.
            prevAdminLngMicro = (int) (adminLng * 1000000);
            prevAdminLatMicro = (int) (adminLat * 1000000);
        }

        // firstAdminFix is cleared whether or not the camera move ran.
        if (focusTarget == 1 && adminOnline) {
            if (firstAdminFix || trackMoveCheck.isChecked()) {
                if (visible) {
                    CameraUpdate cameraUpdate = CameraUpdate.scrollTo(new LatLng(adminLat, adminLng)).animate(CameraAnimation.Linear);
                    naverMap.moveCamera(cameraUpdate);
                }
                firstAdminFix = false;
            }
            // An online focused side also sets currentLng/currentLat for the road-view button.
            currentLng = adminLng;
            currentLat = adminLat;
        }
    }

    /**
     * Follows the same flow as onAdminPosition for the reporter. It also records the report for
     * releaseResources and drives the start and stop sounds from speed.
     */
    public void onReporterPosition(byte state, int POSX, int POSY, short speed) {
        // Here, either coordinate being 0 keeps the previous position.
        if (POSX != 0 && POSY != 0) {
            reporterLng = POSX / 1000000.0;
            reporterLat = POSY / 1000000.0;
        }

        // The report time in epoch seconds and the resulting position in micro-degrees; mode 4
        // saves them on exit.
        reporterTime = (int) (System.currentTimeMillis() / 1000);
        reporterPosX = (int) (reporterLng * 1000000);
        reporterPosY = (int) (reporterLat * 1000000);

        // Uses the same online and miss logic as the admin side, applied to the second status
        // line.
        if (state == (byte) 0x01) {
            reporterMissCount = 0;
            reporterOnline = true;
            reporterGpsCount = 0;
            if (findViewById(R.id.linear_msg2).getVisibility() == View.VISIBLE) {
                findViewById(R.id.linear_msg2).setVisibility(View.GONE);
            }
            if (findViewById(R.id.linear_msg1).getVisibility() != View.VISIBLE && findViewById(R.id.linear_msg2).getVisibility() != View.VISIBLE) {
                findViewById(R.id.linear_msg).setVisibility(View.GONE);
            }
        } else {
            reporterMissCount++;
            if (reporterMissCount >= 8) {
                reporterOnline = false;
            }
        }
        if (!reporterOnline && reporterMessage.indexOf("GPS") != -1) {
            reporterGpsCount++;
            if (visible) {
                ((TextView) findViewById(R.id.txt_msg2)).setText(reporterMessage + "." + reporterGpsCount);
            }
        }

        if (visible) {
            if (!reporterOnline && !reporterMarker.getTag().equals("off")) {
                reporterMarker.setTag("off");
                reporterMarker.setIcon(OverlayImage.fromResource(R.drawable.map_track_dm_wait));
            } else {
                reporterMarker.setTag("on");
                reporterMarker.setIcon(OverlayImage.fromResource(R.drawable.map_track_dm_reporter));
            }
            reporterMarker.setPosition(new LatLng(reporterLat, reporterLng));
        }
        if (AppUtils.coordDistance(prevReporterLngMicro, (int) (reporterLng * 1000000)) > 11
                || AppUtils.coordDistance(prevReporterLatMicro, (int) (reporterLat * 1000000)) > 11) {
            if (reporterPoints == null) {
                reporterPoints = new ArrayList<>();
            }
            // As on the admin side, the first report past the threshold only seeds the previous
            // position.
            if (prevReporterLngMicro != 0) {
                reporterPoints.add(new LatLng(reporterLat, reporterLng));
            }
            if (trackPathCheck.isChecked() && reporterPoints.size() >= 2) {
                if (visible) {
                    if (reporterPathOverlay == null) {
                        reporterPathOverlay = new PathOverlay();
                        reporterPathOverlay.setWidth(getResources().getDimensionPixelSize(R.dimen.path_overlay_width));
                        reporterPathOverlay.setOutlineWidth(0);
                        reporterPathOverlay.setColor(Color.argb(128, 100, 150, 255));
                        reporterPathOverlay.setPatternImage(OverlayImage.fromResource(R.drawable.map_path_pattern));
                        reporterPathOverlay.setPatternInterval(getResources().getDimensionPixelSize(R.dimen.overlay_pattern_interval));
                        reporterPathOverlay.setCoords(reporterPoints);
                        reporterPathOverlay.setMap(naverMap);
                    } else {
                        reporterPathOverlay.setCoords(reporterPoints);
                    }
                }
            }
            prevReporterLngMicro = (int) (reporterLng * 1000000);
            prevReporterLatMicro = (int) (reporterLat * 1000000);
        }

        // The camera follows only when the reporter is the focus, and after the first fix only
        // while the follow checkbox is ticked.
        if (focusTarget == 2 && reporterOnline) {
            if (firstReporterFix || trackMoveCheck.isChecked()) {
                if (visible) {
                    CameraUpdate cameraUpdate = CameraUpdate.scrollTo(new LatLng(reporterLat, reporterLng)).animate(CameraAnimation.Linear);
                    naverMap.moveCamera(cameraUpdate);
                }
                firstReporterFix = false;
            }
            currentLng = reporterLng;
            currentLat = reporterLat;
        }

        // stopCount is a counter clamped to 0..5. A good report (speed 1 or higher and state
        // 0x01) moves it down; anything else moves it up. The start sound plays on reaching 0 and
        // the stop sound on reaching 5. From 0 it takes five bad reports in a row to stop, and
        // five good ones to start again. Because it starts at 0 with moving false, the very
        // first good report plays the start sound.
        if (speed >= 1 && state == (byte) 0x01) {
            stopCount--;
            if (stopCount < 0) {
                stopCount = 0;
            }
        } else {
            stopCount++;
            if (stopCount > 5) {
                stopCount = 5;
            }
        }
        // moving follows the level whether or not alerts are enabled; useTrackAlert only
        // gates the sound itself.
        if (stopCount == 5) {
            if (moving && appConfig.useTrackAlert.equals("Y")) {
                audioPlayer.play("audio/tracking_stop.mp3", (byte) -1, null, null, true);
            }
            moving = false;
        }
        if (stopCount == 0) {
            if (!moving && appConfig.useTrackAlert.equals("Y")) {
                audioPlayer.play("audio/tracking_start.mp3", (byte) -1, null, null, true);
            }
            moving = true;
        }
    }

    /**
     * Parses a reply to the history request. Offset 9 holds the reply id and offset 49 a status
     * byte; an error or notice body is shown and nothing is drawn. For id 0x0C82 it adds the area
     * circles and travel rows and appends each history record to historyRows as text. It then
     * either draws or asks whether to fetch more.
     */
    @Override
    public void onResponse(int resultCode, byte[] response, String error) {
        // A negative resultCode means no reply was parsed. In that case error holds the transport
        // message and the response buffer is not read.
        if (resultCode < 0) {
            error = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", resultCode, error);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            logError(error);
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(response);
        short responseID = byteBuffer.getShort(9);
        byte status = byteBuffer.get(49);
        // 'E' carries an error text, 'I' a notice text
        if (status == (byte) 0x45 || status == (byte) 0x49) {
            // Error and notice body: the id is at 50, the text length at 52 and the text from 54.
            short remoteErrorID = byteBuffer.getShort(50);
            short textLength = byteBuffer.getShort(52);
            String text = new String(response, 54, textLength).trim();
            if (status == (byte) 0x45) {
                // Errors get the remote id appended and are logged; notices only show a message.
                text += "[" + remoteErrorID + "]";
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                logError(text);
            } else if (status == (byte) 0x49) {
                AppUtils.showMessage(context, text, false);
            }
            return;
        }

        switch (responseID) {
            case (short) 0x0C82:
                // The counts sit at 50 for areas, 52 for travel segments and 54 for history
                // records, with the more-data flag at 56. The sections follow from 57 in the order
                // areas, segments, records.
                short areaCount = byteBuffer.getShort(50);
                short historyCount = byteBuffer.getShort(54);
                short travelCount = byteBuffer.getShort(52);
                byte moreDiv = byteBuffer.get(56);
                int nextOffset = 57;
                // Each area is 10 bytes: longitude and latitude in micro-degrees, then a radius as
                // a short passed straight to setRadius. For example, 2 areas and 1 travel segment
                // put the first history record at 57 + 20 + 10 = 87.
                for (int i = 0; i < areaCount; i++) {
                    byteBuffer.rewind();
                    int areaLng = byteBuffer.getInt(nextOffset);
                    nextOffset += 4;
                    int areaLat = byteBuffer.getInt(nextOffset);
                    nextOffset += 4;
                    short areaRadius = byteBuffer.getShort(nextOffset);
                    nextOffset += 2;
                    CircleOverlay circleOverlay = new CircleOverlay();
                    circleOverlay.setCenter(new LatLng(areaLat / 1000000.0, areaLng / 1000000.0));
                    circleOverlay.setRadius(areaRadius);
                    circleOverlay.setMap(naverMap);
                    circleOverlay.setColor(Color.parseColor("#26ff790f"));
                    circleOverlay.setOutlineWidth(1);
                    circleOverlay.setOutlineColor(Color.parseColor("#80ff9703"));
                    circleOverlays.add(circleOverlay);
                }

                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // Each travel segment is 10 bytes: start and end timestamps, then a spend time
                // shown in brackets.
                for (int i = 0; i < travelCount; i++) {
                    byteBuffer.rewind();
                    int moveStart = byteBuffer.getInt(nextOffset);
                    nextOffset += 4;
                    int moveEnd = byteBuffer.getInt(nextOffset);
                    nextOffset += 4;
                    short spendTime = byteBuffer.getShort(nextOffset);
                    nextOffset += 2;
                    String startText = AppUtils.toDateTimeString(moveStart);
                    String endText = AppUtils.toDateTimeString(moveEnd);
                    // The label holds the row number, the start hour:minute, the end hour:minute
                    // and the spend time, taken from characters 8–12 of each date-time string.
                    String actionText = String.format("%d. %s:%s ~ %s:%s(%d)", (i + 1),
                            startText.substring(8, 10), startText.substring(10, 12),
                            endText.substring(8, 10), endText.substring(10, 12), spendTime);

                    LinearLayout route = (LinearLayout) layoutInflater.inflate(R.layout.activity_googlemap_rows_move, null);
                    TextView textView = (TextView) route.findViewById(R.id.map_txt_move);
                    textView.setText(actionText);
                    // The tag keeps both times as six-digit time-of-day text, in the same HHMMSS
                    // form as startTime and endTime.
                    textView.setTag(startText.substring(8, 14) + ";" + endText.substring(8, 14));
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String timeRange = (String) v.getTag();
                            String[] args = timeRange.split(";");
                            // A tap requeries only that segment, as a continuation with totalCount
                            // 0, so the map is cleared but the travel list stays.
                            historyMode = 0;
                            startTime = Integer.parseInt(args[0]);
                            endTime = Integer.parseInt(args[1]);
                            totalCount = 0;
                            requestHistory();
                        }
                    });
                    moveLinear.addView(route);
                }
                // A fresh query with no segments shows one centred placeholder row.
                if (historyMode == 1 && travelCount == 0) {
                    LinearLayout route = (LinearLayout) layoutInflater.inflate(R.layout.activity_googlemap_rows_move, null);
                    route.setGravity(Gravity.CENTER);
                    TextView textView = (TextView) route.findViewById(R.id.map_txt_move);
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(getString(R.string.googlemap_his_travel_nomove));
                    moveLinear.addView(route);
                }
                if (historyMode == 1) {
                    String resultText = String.format(getString(R.string.googlemap_his_result_count), historyCount);
                    this.resultText.setText(AppUtils.fromHtml(resultText));
                }
                // With no records only a toast is shown, so the markers and seek bar stay as
                // requestHistory cleared them.
                if (historyCount == 0) {
                    Toast.makeText(this, getString(R.string.googlemap_his_alert_nodata), Toast.LENGTH_SHORT).show();
                } else {
                    // each record is 19 bytes: start, end, lng, lat, type, battery, satellites
                    for (int i = 0; i < historyCount; i++) {
                        byteBuffer.rewind();
                        // Records start right after the travel segments. Each record's fields go
                        // into one semicolon-separated row that drawHistory splits again.
                        int startTime = byteBuffer.getInt(nextOffset + 0 + (i * 19));
                        int endTime = byteBuffer.getInt(nextOffset + 4 + (i * 19));
                        int POSX = byteBuffer.getInt(nextOffset + 8 + (i * 19));
                        int POSY = byteBuffer.getInt(nextOffset + 12 + (i * 19));
                        byte POSTYP = byteBuffer.get(nextOffset + 16 + (i * 19));
                        byte POSBATT = byteBuffer.get(nextOffset + 17 + (i * 19));
                        byte POSSAT = byteBuffer.get(nextOffset + 18 + (i * 19));
                        // The satellite byte goes through AppUtils.toUnsigned before it is stored.
                        String row = String.format("%d;%d;%d;%d;%d;%d;%d", startTime, endTime, POSX, POSY, POSTYP, POSBATT, AppUtils.toUnsigned(POSSAT));
                        historyRows.add(row);
                    }
                    // totalCount grows with each page, so 500 and then 120 give 620, and the total
                    // goes into the next request.
                    totalCount += historyCount;

                    // When the reply flags more data, the user picks. Cancel draws what has
                    // arrived. Continue requests the next page as a continuation, which keeps the
                    // collected rows because totalCount is not 0.
                    if (moreDiv == (byte) 0x01) {
                        alertDialog = new CustomDialog(this);
                        alertDialog.setTitle(getString(R.string.googlemap_his_diag_more_title));
                        alertDialog.setMessage(String.format(getString(R.string.googlemap_his_diag_more_content), historyCount));
                        alertDialog.setNegativeButton(getString(R.string.googlemap_his_diag_more_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                drawHistory();
                            }
                        });
                        alertDialog.setPositiveButton(getString(R.string.googlemap_his_diag_more_continue), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                historyMode = 0;
                                requestHistory();
                            }
                        });
                        alertDialog.show();
                    } else {
                        drawHistory();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns every collected history row into a numbered marker and the collected points into one
     * polyline, then sets up the seek bar and camera. Rows are read from last to first, so markers
     * holds them in reverse. For a fresh query on today's date the focus is the last row;
     * otherwise it is the first. It also requests the focused row's address and warns once if any
     * row lies outside the checked range.
     */
    public void drawHistory() {
        String selectDate = ((String) dateSpinner.getSelectedItem()).replace("-", "");
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Compares the selected yyyyMMdd with the device's current date.
        boolean isToday = selectDate.equals(today);
        short selectedCount = (short) historyRows.size();
        LatLng focusCoord = new LatLng(0, 0);
        String[] fields = null;
        int fromTime = 0, toTime = 0, xMicro = 0, yMicro = 0;
        double lngValue = 0, latValue = 0;
        byte posTyp = 0, posBatt = 0;
        boolean outsideKorea = false;
        // Iterating backwards makes markers.get(0) the last row, which addHistoryMarker numbers
        // rowCount and gives z-index 0.
        for (int i = selectedCount - 1; i >= 0; i--) {
            fields = historyRows.get(i).split(";");
            fromTime = Integer.parseInt(fields[0]);
            toTime = Integer.parseInt(fields[1]);
            xMicro = Integer.parseInt(fields[2]);
            yMicro = Integer.parseInt(fields[3]);
            posTyp = Byte.parseByte(fields[4]);
            posBatt = Byte.parseByte(fields[5]);
            Integer.parseInt(fields[6]);
            lngValue = xMicro / 1000000.0;
            latValue = yMicro / 1000000.0;

            //대한민국(제주도 포함) 바운딩박스
            if (xMicro < 125905660 || xMicro > 129577716) {
                outsideKorea = true;
            } else {
                if (yMicro < 33199426 || yMicro > 38624529) {
                    outsideKorea = true;
                }
            }

            // The info window and the polyline are created once and reused across queries.
            if (infoWindow == null) {
                infoWindow = new InfoWindow();
                infoWindow.setAdapter(new MarkerInfoAdapter(this));
                infoWindow.setAnchor(new PointF(0.5f, 0.9f));
                infoWindow.setOnClickListener(overlay -> onHistoryInfoStreetClick(overlay));
            }
            if (historyPathOverlay == null) {
                historyPathOverlay = new PolylineOverlay();
                historyPathOverlay.setWidth(5);
                historyPathOverlay.setColor(Color.parseColor("#FF9999"));
            }

            //경로선을 그린다.
            if (reporterPoints == null) {
                reporterPoints = new ArrayList<>();
            }
            // Points follow marker order, with the last row first.
            reporterPoints.add(new LatLng(latValue, lngValue));

            // The stay text comes from the row's duration. Under 60 s there is none; 150 s gives 2
            // minutes, 3720 s gives 1h2 minutes and 7200 s gives 2 hours.
            int totalSec = toTime - fromTime;
            String stayText = "";
            if (totalSec >= 60) {
                int hour = totalSec / 3600;
                int min = (totalSec - (hour * 3600)) / 60;
                if (totalSec < 3600) {
                    stayText = "(" + getString(R.string.googlemap_his_stay) + min + getString(R.string.googlemap_his_minute) + ")";
                } else {
                    if (totalSec % 3600 == 0) {
                        stayText = "(" + getString(R.string.googlemap_his_stay) + hour + getString(R.string.googlemap_his_hour) + ")";
                    } else {
                        stayText = "(" + getString(R.string.googlemap_his_stay) + hour + "h" + min + getString(R.string.googlemap_his_minute) + ")";
                    }
                }
            }
            // In a continuation or segment query, the first and last rows are labelled instead,
            // replacing any stay text.
            if (historyMode == 0) {
                if (i == selectedCount - 1) {
                    stayText = " (" + getString(R.string.googlemap_his_end) + ")";
                } else if (i == 0) {
                    stayText = " (" + getString(R.string.googlemap_his_start) + ")";
                }
            }

            // Row i becomes marker number i+1 of selectedCount.
            addHistoryMarker(i + 1, selectedCount, posTyp, fromTime, toTime, lngValue, latValue, posBatt, stayText);

            currentLng = lngValue;
            currentLat = latValue;
            // The focused row is also the one whose address is requested; markers.size()-1 is the
            // index of the marker just added.
            if (isToday && historyMode == 1) {
                if (i == selectedCount - 1) {
                    new AddressThread(context, handler, (byte) 0x03, markers.size() - 1, xMicro, yMicro, 0).start();
                    focusCoord = new LatLng(latValue, lngValue);
                }
            } else {
                if (i == 0) {
                    new AddressThread(context, handler, (byte) 0x03, markers.size() - 1, xMicro, yMicro, 0).start();
                    focusCoord = new LatLng(latValue, lngValue);
                }
            }
        }
        // A path needs at least two points; with a single row only the marker is drawn.
        if (reporterPoints != null && reporterPoints.size() > 1) {
            historyPathOverlay.setCoords(reporterPoints);
            historyPathOverlay.setMap(naverMap);

        }

        // The seek position matches the focus. A fresh query on today's date starts at the right
        // end (index 0, the last row); otherwise the bar starts at the left end (the first row).
        if (isToday && historyMode == 1) {
            selectedIndex = 0;
            historySeek.setMax(selectedCount - 1);
            historySeek.setProgress(selectedCount - 1);
        } else {
            selectedIndex = selectedCount - 1;
            historySeek.setMax(selectedCount - 1);
            historySeek.setProgress(0);
        }

        // focusCoord is the point whose address was requested above. It stays at (0, 0) only if no
        // row was drawn.
        CameraPosition position = new CameraPosition(focusCoord, 14, 0, 1);
        CameraUpdate cameraUpdate = CameraUpdate.toCameraPosition(position).animate(CameraAnimation.Easing);
        naverMap.moveCamera(cameraUpdate);

        // Reports every row received, across all pages.
        Toast.makeText(this, String.format(getString(R.string.googlemap_his_alert_count), totalCount), Toast.LENGTH_LONG).show();

        // One dialog is shown per draw, however many rows were out of range.
        if (outsideKorea) {
            alertDialog = new CustomDialog(this);
            alertDialog.setTitle(getString(R.string.googlemap_needgooglemap_title));
            alertDialog.setMessage(getString(R.string.googlemap_needgooglemap_text));
            alertDialog.setPositiveButton(getString(R.string.comm_diag_ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }

        // After a fresh query with results, the drawer closes one second later to show the map.
        if (historyMode == 1 && selectedCount > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.closeDrawer(drawerPanel);
                }
            }, 1000);
        }
    }

    /**
     * Adds one numbered history marker. number is 1-based and rowCount is the total. The pin
     * colour follows the same type groups as mode 2, using the _s variant when the stay is over 60
     * s. The tag starts with the coordinates as detail text, which tells selectMarker to look up
     * the address.
     */
    public void addHistoryMarker(int number, int rowCount, byte POSTYP, int POSTIME, int POSTIME2,
                                 double POSX, double POSY, byte POSBATT, String stayText) {
        String numberText = String.format("%d", number);

        int resource = 0, color = Color.BLACK;
        if (POSTYP == 1 || POSTYP == 6 || POSTYP == 9) {
            resource = R.drawable.bluepin;
            if (POSTIME2 - POSTIME > 60) {
                resource = R.drawable.bluepin_s;
            }
        } else if (POSTYP == 2 || POSTYP == 4 || POSTYP == 7) {
            resource = R.drawable.yellowpin;
            if (POSTIME2 - POSTIME > 60) {
                resource = R.drawable.yellowpin_s;
            }
        } else if (POSTYP == 3 || POSTYP == 5 || POSTYP == 8) {
            resource = R.drawable.redpin;
            if (POSTIME2 - POSTIME > 60) {
                resource = R.drawable.redpin_s;
            }
        }

        Marker marker = new Marker();
        // Here POSX is the longitude and POSY the latitude, both in degrees.
        marker.setPosition(new LatLng(POSY, POSX));
        marker.setWidth(getResources().getDimensionPixelSize(R.dimen.navermap_crrt_width));
        marker.setHeight(getResources().getDimensionPixelSize(R.dimen.navermap_crrt_height));
        marker.setOnClickListener(overlay -> onMarkerTap(marker, overlay));
        if (resource != 0) {
            // A type outside the three groups keeps the default icon and gets no number.
            marker.setIcon(OverlayImage.fromBitmap(createNumberedPinBitmap(resource, numberText, color)));
        }
        marker.setWidth(0);
        marker.setHeight(0);

        String time = AppUtils.toDateTimeString(POSTIME);
        String time2 = AppUtils.toDateTimeString(POSTIME2);
        String info = "";
        // Rows with zero duration use the single-time format; others show both times.
        if (POSTIME == POSTIME2) {
            info = String.format(getString(R.string.googlemap_his_info1),
                    number, rowCount,
                    time.substring(8, 10), time.substring(10, 12),
                    stayText, POSBATT);

        } else {
            info = String.format(getString(R.string.googlemap_his_info2),
                    number, rowCount,
                    time.substring(8, 10), time.substring(10, 12),
                    time2.substring(8, 10), time2.substring(10, 12),
                    stayText, POSBATT);
        }
        MarkerTag markerTag = new MarkerTag();
        markerTag.infoText = info;
        String coordText = getString(R.string.googlemap_txt_coord);
        // selectMarker looks for the coordinate label followed by a colon, so this prefix must
        // stay in that form.
        markerTag.detailText = String.format("%s:%f/%f", coordText, POSX, POSY);
        // Earlier rows stack above later ones: with 5 rows, number 1 gets 4 and number 5 gets 0. A
        // selected marker is raised to 9999 and later put back from this value.
        markerTag.zIndex = rowCount - number;
        marker.setTag(markerTag);
        marker.setZIndex(markerTag.zIndex);
        marker.setMap(naverMap);
        markers.add(marker);
    }

    /**
     * Tapping the marker whose window is open closes the window. Otherwise, outside the tracking
     * modes, it selects the tapped marker and, in history mode, moves the seek bar to match. It
     * returns true so the tap is not passed on to the map.
     */
    private boolean onMarkerTap(Marker marker, Overlay overlay) {
        if (infoWindow.getMarker() == marker && infoWindow.isAdded()) {
            infoWindow.close();
        } else {
            if (mode == 1 || mode == 4) {
                return true;
            }
            selectedIndex = markers.indexOf(marker);
            selectMarker(selectedIndex);
            if (mode == 3) {
                historySeek.setProgress(markers.size() - selectedIndex - 1);
            }
        }
        return true;
    }

    /**
     * Tapping a history info window opens street view at the marker it is attached to.
     */
    private boolean onHistoryInfoStreetClick(Overlay overlay) {
        openStreetView(infoWindow.getMarker().getPosition().longitude, infoWindow.getMarker().getPosition().latitude);
        return true;
    }

    /**
     * Tapping the mode 2 info window opens street view at the reporter pin.
     */
    private boolean onReporterInfoStreetClick(Overlay overlay) {
        openStreetView(infoWindow.getMarker().getPosition().longitude, infoWindow.getMarker().getPosition().latitude);
        return true;
    }

    /**
     * Toggles the info window on the single mode 2 marker.
     */
    private boolean onReporterMarkerClick(Overlay overlay) {
        if (infoWindow.isAdded()) {
            infoWindow.close();
        } else {
            infoWindow.open(reporterMarker);
        }
        return true;
    }

    /**
     * Mirrors the camera zoom onto the seek bar as the zoom times 100, so 14.5 becomes 1450. It is
     * skipped during a drag and when the value already matches, so the bar and the camera do not
     * chase each other.
     */
    private void onZoomChanged(int reason, boolean animated) {
        int progress = (int) (naverMap.getCameraPosition().zoom * 100);
        if (zoomTracking) return;
        if (progress == zoomSeekBar.getProgress()) {
            return;
        }
        zoomSeekBar.updateProgress((int) (naverMap.getCameraPosition().zoom * 100));
    }

    /**
     * Shows the layer popup; layerGroup is the anchor already given to the PopupMenu.
     */
    private static void showLayerMenu(PopupMenu popupMenu, View layerGroup) {
        popupMenu.show();
    }

    /**
     * Maps the layer menu ids to the group names passed to isLayerGroupEnabled and
     * setLayerGroupEnabled. Any other id throws AssertionError, so onMapReady skips the first two
     * menu items before calling it.
     */
    private static String layerNameForId(int itemId) {
        if (itemId == R.id.building) {
            return "building";
        } else if (itemId == R.id.traffic) {
            return "ctt";
        } else if (itemId == R.id.transit) {
            return "transit";
        } else if (itemId == R.id.bicycle) {
            return "bike";
        } else if (itemId == R.id.cadastral) {
            return "landparcel";
        } else if (itemId == R.id.mountain) {
            return "mountain";
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Tapping empty map puts the selected marker back to its own z-index and closes the window.
     */
    private void onMapTap(PointF pointF, LatLng latLng) {
        if (infoWindow != null) {
            if (infoWindow.getMarker() != null) {
                MarkerTag tag = (MarkerTag) infoWindow.getMarker().getTag();
                infoWindow.getMarker().setZIndex(tag.zIndex);
            }
            infoWindow.close();
        }
    }

    /**
     * Stops playback and the live feeds. In mode 4 with a known reporter position, it first stores
     * 2,time,x,y under the reporter IMEI in the application. It then removes the GPS listener,
     * stops both tasks and releases the audio player. These fields are nulled, so a second call
     * skips them.
     */
    public void releaseResources() {
        autoPlay = false;
        adminOnline = false;
        reporterOnline = false;

        if (mode == 4 && reporterPosX != 0 && reporterPosY != 0) {
            ((SaferiApplication) context.getApplicationContext()).putValue(reporterImei,
                    "2," + reporterTime + "," + reporterPosX + "," + reporterPosY);
        }

        // Exceptions from the removal are ignored.
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
        }
        if (adminTask != null) {
            adminTask.running = false;
            adminTask.cancel(true);
            adminTask = null;
        }
        if (reporterTask != null) {
            reporterTask.running = false;
            reporterTask.cancel(true);
            // Closing the socket makes a read blocked on it fail, so the reporter task stops
            // waiting on the network; errors from close are ignored.
            try {
                reporterTask.socket.close();
            } catch (Exception e) {
            }
            reporterTask = null;
        }

        if (audioPlayer != null) {
            audioPlayer.dispose();
            audioPlayer = null;
        }
    }

    /**
     * Draws texts centred on a mutable copy of the pin drawable and returns that copy. The text is
     * 10 dp bold, and drops to 7 dp if its measured width reaches the bitmap width minus 4. For
     * example, at density 2 the text is 20 px, and on a 40 px pin it shrinks once the text is 36
     * px wide.
     */
    private Bitmap createNumberedPinBitmap(int drawableId, String texts, int color) {
        float fontSizePx = this.getResources().getDisplayMetrics().density * 10;

        Rect bounds = new Rect();
        Typeface font = Typeface.create("Helvetica", Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTypeface(font);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(fontSizePx);
        paint.getTextBounds(texts, 0, texts.length(), bounds);
        // decodeResource gives an immutable bitmap, so it is copied as mutable ARGB_8888 for the
        // Canvas to draw on.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        if (bounds.width() >= (canvas.getWidth() - 4)) {
            paint.setTextSize(dpToPx(this, 7));
        }
        // Subtracting half of descent plus ascent centres the glyphs vertically, and the extra 4
        // px lifts them above the centre.
        canvas.drawText(texts, canvas.getWidth() / 2 - 0, (int) (canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2) - 4, paint);
        return bitmap;
    }

    /**
     * Rounds to the nearest pixel: 7 dp at density 2.625 is 18.375, plus 0.5 is 18.875, truncated
     * to 18.
     */
    public static int dpToPx(Context c, int dps) {
        return (int) (dps * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Opens the info window on the marker at index, which every caller passes as selectedIndex. If
     * the marker's detail text still holds the coordinate label, it starts an address lookup and
     * shows the requesting text until handler message 10 replaces it. Because the label is
     * replaced right away, each marker is looked up at most once.
     */
    private void selectMarker(int index) {
        LatLng latLng = markers.get(index).getPosition();
        MarkerTag tag = (MarkerTag) markers.get(index).getTag();
        String detailText = tag.detailText;
        String coordText = getString(R.string.googlemap_txt_coord) + ":";
        if (detailText.indexOf(coordText) != -1) {
            int POSX = (int) (latLng.longitude * 1000000);
            int POSY = (int) (latLng.latitude * 1000000);
            Thread addressThread = new AddressThread(context, handler, (byte) 0x03, index, POSX, POSY, 0);
            addressThread.start();
            tag.detailText = getString(R.string.googlemap_txt_requesting);
        }
        // Puts the previously open marker back to its own z-index before this one is raised.
        if (infoWindow.getMarker() != null & infoWindow.getMarker() != markers.get(selectedIndex)) {
            MarkerTag beforeMarkerTag = (MarkerTag) infoWindow.getMarker().getTag();
            infoWindow.getMarker().setZIndex(beforeMarkerTag.zIndex);
        }
        markers.get(selectedIndex).setZIndex(9999);
        infoWindow.open(markers.get(selectedIndex));
    }
}
