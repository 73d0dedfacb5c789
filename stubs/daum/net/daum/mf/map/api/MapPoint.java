// Stand-in for the Daum (Kakao) map SDK class net.daum.mf.map.api.MapPoint: a point on the map, made
// from and read back as a WGS84 coordinate (the only system the app uses).
package net.daum.mf.map.api;

public class MapPoint {
    public static class GeoCoordinate {
        public double latitude;
        public double longitude;

        GeoCoordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    final double latitude;
    final double longitude;

    private MapPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static MapPoint mapPointWithGeoCoord(double latitude, double longitude) {
        return new MapPoint(latitude, longitude);
    }

    public GeoCoordinate getMapPointGeoCoord() {
        return new GeoCoordinate(latitude, longitude);
    }
}
