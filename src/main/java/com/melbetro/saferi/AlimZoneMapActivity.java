/*
 * Keeps the zone's centre in posX and posY, in micro-degrees, and lets the map drive it: every
 * camera move recentres the zone, and drawZone redraws the marker, the radius circle and the
 * address line on whichever map is live. The address in addr counts only for the centre in
 * addrPosX and addrPosY, so saving first looks up a new address through AddressThread when the
 * centre has moved, and the handler then builds and sends the TR 2910 packet. onResponse reads the
 * reply, closing the screen with RESULT_OK on success and showing the reason otherwise. Delete
 * sends sub 4 at once after a confirmation dialog.
 */
package com.melbetro.saferi;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.device.DeviceInfo;
import app.device.ResponseCallback;
import dialog.CustomDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.naver.maps.map.CameraPosition;
import com.naver.maps.map.MapFragment;
import com.naver.maps.map.NaverMap;
import com.naver.maps.map.NaverMapOptions;
import com.naver.maps.map.overlay.CircleOverlay;
import com.naver.maps.map.overlay.Marker;

import net.daum.mf.map.api.MapCircle;
import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The alert-zone edit screen, opened by AlimZoneActivity with the extras SEQ_ZONE, NAME, POSX,
 * POSY, RADIUS, INTERV, TRANS and ADDR of a zone row of its TR 2910 list. It shows the zone's centre
 * and radius on the map that mapType names (Google outside Korea, as the other map screens), and
 * adds (sub 2), modifies (3) or deletes (4) the zone.
 */
public class AlimZoneMapActivity extends FragmentActivity implements View.OnClickListener, ResponseCallback, OnMapReadyCallback, GoogleMap.OnCameraMoveListener,
		com.naver.maps.map.OnMapReadyCallback, MapView.MapViewEventListener {
	public Context context = this;

	// app data
	public ConfigStore config = new ConfigStore(this);
	public DeviceInfo packetManager = new DeviceInfo(this);
	public CustomDialog m_dialog = null;
	public GoogleMap googleMap = null;
	public NaverMap naverMap = null;
	public MapView daumMap = null;
	/**
	 * Created once and reattached with setMap, so each redraw moves the same marker and circle
	 * rather than adding copies.
	 */
	private final Marker naverMarker = new Marker();
	private final CircleOverlay naverCircle = new CircleOverlay();

	// zone data
	public int seqZone = 0;
	public String zoneName = "";
	public int posX = 0;		// centre longitude x 1e6
	public int posY = 0;		// centre latitude x 1e6
	public String addr = "";
	/**
	 * A moved centre makes addr stale; drawZone and saveZone compare these with posX and posY to
	 * tell.
	 */
	private int addrPosX = 0;	// the centre that addr belongs to
	private int addrPosY = 0;

	private EditText editName, editRadius, editInterv, editTrans;
	private TextView txtAddr;

	// address of a moved centre, looked up before the zone is saved (AddressThread posts what 10, arg1 = sub)
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what != 10) return;
			AddressRequest result = (AddressRequest) msg.obj;
			// A failed lookup sends an empty address rather than the coordinate text.
			addr = (result.status == 0) ? result.address : "";
			addrPosX = result.longitude;
			addrPosY = result.latitude;
			// arg1 carries the sub that saveZone passed to AddressThread as its index.
			requestZone((byte)msg.arg1);
		}
	};

	public void saveZone() {
		// A seqZone of 0 means a new zone, so 2 adds it; any other seq modifies it with 3.
		byte sub = (byte)(seqZone == 0 ? 2 : 3);
		// A lookup is needed only when there is no address or it belongs to another centre;
		// otherwise the packet goes out at once.
		if (addr.equals("") || addrPosX != posX || addrPosY != posY)
			new AddressThread(this, handler, config.mapType, sub, posX, posY, 0).start();
		else
			requestZone(sub);
	}

	// UTF-8 bytes of a text, cut at a character boundary to at most max bytes
	private static byte[] toBytes(String text, int max) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		int len = Math.min(bytes.length, max);
		while (len > 0 && len < bytes.length && (bytes[len] & 0xC0) == 0x80) len--;
		return Arrays.copyOf(bytes, len);
	}

	/**
	 * An empty or non-numeric field reads as 0.
	 */
	private static int toNumber(EditText edit) {
		try {
			return Integer.parseInt(edit.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void requestZone(byte sub) {
		byte[] name = toBytes(editName.getText().toString().trim(), 50);
		byte[] address = toBytes(addr, 255);
		// 55 covers the 50-byte header, the sub byte and the 4-byte user seq; 72 is the fixed zone
		// part (4 + 4 + 50 + 4 + 4 + 2 + 4 single bytes), and the address follows.
		byte[] b = new byte[55+72+address.length];
		Arrays.fill(b, (byte)0);
		ByteBuffer buff = ByteBuffer.wrap(b);

		// The first 50 bytes are left for writeHeader to fill below.
		buff.position( 50 );
		buff.put( sub );

		// user seq(4byte)
		buff.putInt( config.loginSeq );

		// zone in the list's row form: seq(4byte), time(4byte), name(50byte)
		buff.putInt( seqZone );
		// The time is in Unix seconds.
		buff.putInt( (int)(System.currentTimeMillis() / 1000) );
		buff.put( name );
		// Jumps past the rest of the name field, so the name always takes 50 bytes, zero-padded
		// when shorter.
		buff.position( 55+58 );
		// pos x, pos y(4byte each), radius(2byte), interval, trans, smart count, address length(1byte each), address
		buff.putInt( posX );
		buff.putInt( posY );
		// Clamped so a large typed radius does not wrap around in the 2-byte field.
		buff.putShort( (short)Math.min(toNumber(editRadius), Short.MAX_VALUE) );
		buff.put( (byte)toNumber(editInterv) );
		buff.put( (byte)toNumber(editTrans) );
		buff.put( (byte)0 );
		buff.put( (byte)address.length );
		buff.put( address );

		// send & receive
		packetManager.writeHeader(config, b, (short)b.length, (short)2910, (byte)0);
		new PacketRequestTask(this, this, true, config, packetManager, b, config.minNo, true).execute();
	}

	public void logZoneError(String errMsg) {
		((SaferiApplication)context.getApplicationContext()).writeLog("[ALIMZM]"+errMsg);
	}

	@Override
	public void onResponse(int error, byte[] receive, String errMsg) {
		// connection error
		if(error < 0) {
			errMsg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", error, errMsg);
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
			logZoneError(errMsg);
			return;
		}

		// analyze packet
		ByteBuffer buff = ByteBuffer.wrap(receive);
		// The reply's TR number sits at offset 9 and its status byte at 49.
		short response = buff.getShort(9);
		byte status = buff.get(49);

		// analyze response (69: error, 73: notice)
		if(status == 69 || status == 73) {
			// An error or notice body is a 2-byte code, a 2-byte text length, then the text from
			// offset 54.
			short errCode = buff.getShort(50);
			short sLen = buff.getShort(52);
			String msg = new String(receive, 54, sLen);
			msg = msg.trim();
			if (status == 69) {
				errMsg = msg + "[" + errCode + "]";
				Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
				logZoneError(errMsg);
			} else {
				AppUtils.showMessage(context, msg, false);
			}

		} else if(response == 2910) {
			// The sub echoes the request's 2, 3 or 4, followed by a one-byte result code.
			byte sub = buff.get(50);
			byte result = buff.get(50+1);

			// Any other sub cannot belong to a request from this screen.
			if(sub < 2 || sub > 4) {
				Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
			} else if(result == 1) {
				// the zone list reloads when it starts again
				Toast.makeText(this, getString(sub == 4 ? R.string.alimzonemap_result_delete_ok : R.string.alimzonemap_result_save_ok), Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else if(result == 2) {
				Toast.makeText(this, getString(R.string.alimzonemap_result_invalid), Toast.LENGTH_SHORT).show();
			} else if(result == 3) {
				Toast.makeText(this, getString(R.string.alimzonemap_result_nozone), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.alimzonemap_result_failed)+" ERR:"+result, Toast.LENGTH_SHORT).show();
			}
		} else {
			// not defined
			Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
		}
	}

	// marker and radius circle at the centre
	private void drawZone() {
		// The address is shown only when it belongs to the current centre; otherwise the
		// no-address text stands in.
		txtAddr.setText(addr.equals("") || addrPosX != posX || addrPosY != posY ? getString(R.string.alimzone_txt_noaddress) : addr);
		// Read from the field on every redraw, so typing a new radius resizes the circle through
		// the text watcher.
		int radius = toNumber(editRadius);
		if (googleMap != null) {
			LatLng centre = new LatLng(posY / 1E06, posX / 1E06);
			// Removes the previous marker and circle so that only one of each is shown.
			googleMap.clear();
			googleMap.addMarker(new MarkerOptions().position(centre));
			googleMap.addCircle(new CircleOptions().center(centre).radius(radius).strokeColor(0xff2f6fdf).fillColor(0x302f6fdf).strokeWidth(3f));
		} else if (naverMap != null) {
			com.naver.maps.geometry.LatLng centre = new com.naver.maps.geometry.LatLng(posY / 1E06, posX / 1E06);
			naverMarker.setPosition(centre);
			naverMarker.setMap(naverMap);
			naverCircle.setCenter(centre);
			naverCircle.setRadius(radius);
			naverCircle.setColor(0x302f6fdf);
			naverCircle.setOutlineColor(0xff2f6fdf);
			naverCircle.setOutlineWidth(3);
			naverCircle.setMap(naverMap);
		} else if (daumMap != null) {
			MapPoint centre = MapPoint.mapPointWithGeoCoord(posY / 1E06, posX / 1E06);
			MapPOIItem pin = new MapPOIItem();
			pin.setItemName(zoneName);
			pin.setMapPoint(centre);
			pin.setMarkerType(MapPOIItem.MarkerType.BluePin);
			// Both lists are cleared first so that repeated redraws leave one pin and one circle.
			daumMap.removeAllPOIItems();
			daumMap.removeAllCircles();
			daumMap.addPOIItem(pin);
			daumMap.addCircle(new MapCircle(centre, radius, 0xff2f6fdf, 0x302f6fdf));
		}
	}

	// Google/Naver zoom that shows the radius
	private double zoomForRadius() {
		// Each doubling of the radius zooms out one level: 150 m gives 16, 300 m gives 15, and
		// radii below 50 m count as 50 m, giving about 17.6.
		return 16 - Math.log(Math.max(toNumber(editRadius), 50) / 150.0) / Math.log(2);
	}

	@Override
	public void onMapReady(GoogleMap m) {
		googleMap = m;
		googleMap.setOnCameraMoveListener(this);
		// The camera opens on the stored centre at a zoom that fits the radius; later moves arrive
		// through onCameraMove.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(posY / 1E06, posX / 1E06), (float)zoomForRadius()));
		drawZone();
	}

	@Override
	public void onMapReady(NaverMap m) {
		naverMap = m;
		// Whatever moves the camera, the zone's centre follows the camera target.
		naverMap.addOnCameraChangeListener((reason, animated) -> moveCentre(naverMap.getCameraPosition().target.longitude, naverMap.getCameraPosition().target.latitude));
		drawZone();
	}

	// the zone's centre is the map's centre
	private void moveCentre(double longitude, double latitude) {
		// Rounded to whole micro-degrees, the unit the packet and the address check use.
		posX = (int)Math.round(longitude * 1E06);
		posY = (int)Math.round(latitude * 1E06);
		drawZone();
	}

	@Override
	public void onCameraMove() {
		LatLng target = googleMap.getCameraPosition().target;
		moveCentre(target.longitude, target.latitude);
	}

	@Override
	public void onMapViewCenterPointMoved(MapView mapView, MapPoint point) {
		moveCentre(point.getMapPointGeoCoord().longitude, point.getMapPointGeoCoord().latitude);
	}

	public void onMapViewInitialized(MapView mapView) { }
	public void onMapViewZoomLevelChanged(MapView mapView, int level) { }
	public void onMapViewSingleTapped(MapView mapView, MapPoint point) { }
	public void onMapViewDoubleTapped(MapView mapView, MapPoint point) { }
	public void onMapViewLongPressed(MapView mapView, MapPoint point) { }
	public void onMapViewDragStarted(MapView mapView, MapPoint point) { }
	public void onMapViewDragEnded(MapView mapView, MapPoint point) { }
	public void onMapViewMoveFinished(MapView mapView, MapPoint point) { }

	// button action process
	public void onClick(View v) {
		// Buttons are told apart by comparing the view with the one found by id.
		if (v == findViewById(R.id.ico_back)) {
			finish();
		} else if (v == findViewById(R.id.alim_zone_save)) {
			saveZone();
		} else if (v == findViewById(R.id.alim_zone_del)) {
			m_dialog = new CustomDialog(this);
			m_dialog.setTitle(getString(R.string.alimzonemap_diag_remove_title));
			m_dialog.setMessage(String.format(getString(R.string.alimzonemap_diag_remove_content), zoneName));
			m_dialog.setNegativeButton(getString(R.string.alimsmart_diag_cancel), new View.OnClickListener() {
				public void onClick(View view) {
					m_dialog.dismiss();
				}
			});
			m_dialog.setPositiveButton(getString(R.string.alimsmart_diag_remove), new View.OnClickListener() {
				public void onClick(View view) {
					m_dialog.dismiss();
					requestZone((byte)4);
				}
			});
			m_dialog.show();
		}
	}

	// initialization
	protected void onCreate (Bundle savedInstanceState) {
		// Clears lastError before anything else on this screen runs.
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler( ( (SaferiApplication)getApplicationContext() ).crashHandler);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// application setting
		setContentView(R.layout.activity_alim_zone_map);

		// init configuration and packet manager
		int ret = config.loadConfig();
		if (ret<0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		} else {
			ret = packetManager.loadAppInfo();
			if (ret<0) {
				Toast.makeText(this, getString(R.string.comm_err_packetman_load) +" ERR"+ret, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// intent parameter process
		short radius = 200;
		// Defaults for a new zone, used when the extras do not carry these values.
		byte interv = 3, trans = 1;
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				seqZone = extras.getInt("SEQ_ZONE");
				zoneName = extras.getString("NAME", "");
				posX = extras.getInt("POSX");
				posY = extras.getInt("POSY");
				radius = extras.getShort("RADIUS", radius);
				interv = extras.getByte("INTERV", interv);
				trans = extras.getByte("TRANS", trans);
				addr = extras.getString("ADDR", "");
			}
		} catch (Exception e) { }

		// no position given: the last known location
		if (posX == 0 && posY == 0) {
			Location loc = AppUtils.getLastLocation(this);
			if (loc != null) {
				posX = (int)Math.round(loc.getLongitude() * 1E06);
				posY = (int)Math.round(loc.getLatitude() * 1E06);
			}
		}
		// The address from the extras belongs to the starting centre, so it stays valid until the
		// map moves; a new zone has no address, so its first save looks one up.
		addrPosX = posX;
		addrPosY = posY;

		// UI settings
		editName = (EditText) findViewById(R.id.edit_name);
		editName.setText(zoneName);
		editRadius = (EditText) findViewById(R.id.edit_radius);
		editRadius.setText(String.valueOf(radius));
		editInterv = (EditText) findViewById(R.id.edit_interv);
		// Shown unsigned so a stored byte of 200 appears as 200, not -56.
		editInterv.setText(String.valueOf(AppUtils.toUnsigned(interv)));
		editTrans = (EditText) findViewById(R.id.edit_trans);
		editTrans.setText(String.valueOf(AppUtils.toUnsigned(trans)));
		txtAddr = (TextView) findViewById(R.id.txt_addr);
		// An existing zone gets the modify title and a visible delete button.
		if (seqZone != 0) {
			((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.alimzonemap_txt_title_modify));
			findViewById(R.id.alim_zone_del).setVisibility(View.VISIBLE);
		}
		editRadius.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) {
				drawZone();
			}
		});
		findViewById(R.id.ico_back).setOnClickListener(this);
		findViewById(R.id.alim_zone_save).setOnClickListener(this);
		findViewById(R.id.alim_zone_del).setOnClickListener(this);

		// the map that mapType names inside Korea (1 Naver, 2 Daum, 3 Google), Google outside it
		boolean korea = AppUtils.isInKorea(posX, posY);
		if (korea && config.mapType == 2) {
			daumMap = new MapView(this, null);
			daumMap.setMapViewEventListener(this);
			((ViewGroup) findViewById(R.id.frgm_zonemap)).addView(daumMap);
			daumMap.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(posY / 1E06, posX / 1E06), false);
			daumMap.setZoomLevel((int)Math.max(1, Math.round(18 - zoomForRadius())), false);
			drawZone();
			// The Daum map view is added directly to the container and needs no fragment, so the
			// fragment path below is skipped.
			return;
		}
		Fragment mapFragment = getSupportFragmentManager().findFragmentById(R.id.frgm_zonemap);
		// A fragment that survived recreation is reused rather than added a second time.
		if (mapFragment == null) {
			if (korea && config.mapType == 1)
				mapFragment = MapFragment.newInstance(new NaverMapOptions().camera(new CameraPosition(new com.naver.maps.geometry.LatLng(posY / 1E06, posX / 1E06), zoomForRadius())));
			else
				mapFragment = new SupportMapFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.frgm_zonemap, mapFragment).commit();
		}
		// Both fragment kinds report back through the matching onMapReady overload of this
		// activity.
		if (mapFragment instanceof MapFragment) ((MapFragment) mapFragment).getMapAsync(this);
		else ((SupportMapFragment) mapFragment).getMapAsync(this);
	}

	// on destroy
	public void onDestroy() {
		super.onDestroy();
	}
}
