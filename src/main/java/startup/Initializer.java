package startup;

// Stand-in for the missing startup.Initializer. Its only caller, SaferiApplication.onCreate, calls
// initialize(this) first and uses no result; nothing in the code says what more it must set up.

import android.content.Context;

public class Initializer {
    public static void initialize(Context context) {
    }
}
