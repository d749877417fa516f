/*
 * The one base of the app's activities (SplashActivity, player LoginActivity, AdActivity).
 */
package base;

import android.app.Activity;

public class BaseActivity extends Activity {
}
