package com.selterix.Main;

import android.app.Activity;

public class EMain extends Activity {
}
