/*
 * Stand-in for the Tencent map SDK's map activity (no registry serves it): a plain Activity.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.app.Activity;

public class MapActivity extends Activity {
}
