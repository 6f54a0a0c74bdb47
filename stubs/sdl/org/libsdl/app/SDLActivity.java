// Host stand-in for SDL's Java side (the game's native engine is a host that is not rebuilt here).
// It loads no native library and lays no surface (there is no engine here to make one), so
// mSurface stays null, "no surface yet"; it has only the members that ShinraActivity uses.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import java.util.Arrays;

public class SDLActivity extends Activity {

    /** The surface the engine draws on: none here, as no engine runs. */
    public static SurfaceView mSurface;

    /** The native libraries the engine is made of (the real SDL loads them in onCreate). */
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SDL", "stand-in: no engine loaded " + Arrays.toString(getLibraries()));
    }
}
