/*
 * Holds a KML placemark's name text and raw coordinates text and parses them on each call: a
 * number from the name, and longitude then latitude from the comma-separated coordinates, which is
 * the order KML uses.
 */
package com.zenrotro.kml;

public class Point {

    String name;
    String coordinates;

    /**
     * Example: "A-12" gives 12 and "7" gives 7. Three or more parts, non-numeric text, or a
     * placemark without a name, give 0.
     */
    public int getNumber() {
        int number = 0;

        // String.split drops trailing empty parts, so "12-" gives a single part and 12, while "-5"
        // gives "" and "5" and so returns 5, not a negative number.
        String numberArray[] = this.name == null ? new String[0] : this.name.split("-");
        switch (numberArray.length) {
            case 1:
                try {
                    number = Integer.parseInt(numberArray[0]);
                } catch (NumberFormatException e) {
                    number = 0;
                }
                break;
            case 2:
                try {
                    number = Integer.parseInt(numberArray[1]);
                } catch (NumberFormatException e) {
                    number = 0;
                }
                break;
            default:
                break;

        }
        return number;
    }

    public void setName(String name) {
        this.name = name;
    }

    //纬度
    public float getLatitude() {
        float latitude = 0;
        // Two or three comma-separated parts are accepted, the third being altitude. Null text,
        // any other count (such as several space-separated tuples) or a non-numeric part throws
        // NumberFormatException. Float.parseFloat ignores surrounding whitespace. Example:
        // "116.4,39.9,0" gives 39.9.
        String latlong[] = this.coordinates == null ? new String[0] : this.coordinates.split(",");
        switch (latlong.length) {
            case 3:
                latitude = Float.parseFloat(latlong[1]);
                break;
            case 2:
                latitude = Float.parseFloat(latlong[1]);
                break;
            default:
                throw new NumberFormatException();
        }
        return latitude;
    }

    //经度
    public float getLongitude() {
        float longitude = 0;
        // Same split as getLatitude, but the first part is taken, so "116.4,39.9,0" gives 116.4.
        String latlong[] = this.coordinates == null ? new String[0] : this.coordinates.split(",");
        switch (latlong.length) {
            case 3:
                longitude = Float.parseFloat(latlong[0]);
                break;
            case 2:
                longitude = Float.parseFloat(latlong[0]);
                break;
            default:
                throw new NumberFormatException();
        }
        return longitude;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }
}
