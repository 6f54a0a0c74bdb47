// Host stand-in for SDL's Java side (the game's native engine is a host that is not rebuilt here).
// It loads no native library: it only lays the surface that the engine would draw on, with the
// members that ShinraActivity uses.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import java.util.Arrays;

public class SDLActivity extends Activity {

    /** The surface the engine draws on. */
    public static SurfaceView mSurface;

    /** The native libraries the engine is made of (the real SDL loads them in onCreate). */
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SDL", "stand-in: no engine loaded " + Arrays.toString(getLibraries()));
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
    }
}
