package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the screens that need the AppCompat action bar and fragment manager.
 */
public class BaseActivity extends AppCompatActivity {
}
