// Stand-in for androidx.appcompat's AppCompatActivity: the library is served, but Debian's aapt
// can't compile its resources, so the setup screen runs on the platform's Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
