package com.evriren.Makebooks;

import android.app.Activity;

public class ZipActivity extends Activity {
}
