// Stand-in for the map vendor's search SDK: a forward geocoding result (the app never asks for one).
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
