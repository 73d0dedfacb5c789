// Stand-in for the Daum (Kakao) map SDK interface net.daum.mf.map.api.CalloutBalloonAdapter: gives the
// balloon view that MapView shows over a touched POI item.
package net.daum.mf.map.api;

import android.view.View;

public interface CalloutBalloonAdapter {
    View getCalloutBalloon(MapPOIItem poiItem);

    View getPressedCalloutBalloon(MapPOIItem poiItem);
}
