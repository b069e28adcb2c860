package com.fenvorio.kamin;

import android.app.Activity;

/**
 * The next screen, which Splash starts from every ad path and from its fallback. Its content lies
 * outside this part of the program.
 */
public class Select extends Activity {
}
