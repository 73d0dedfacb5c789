/*
 * Its initialize method takes a context and has an empty body.
 */
package startup;

import android.content.Context;

/**
 * The first step of SaferiApplication.onCreate: initialize(context) runs before anything else and
 * returns nothing.
 */
public class Initializer {
    public static void initialize(Context context) {
    }
}
