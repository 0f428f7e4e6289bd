package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for SDL's engine host activity. It tries to load the libraries that getLibraries()
 * names; the native engine is never present here, so it marks the libraries broken and shows a
 * plain screen with the main function and the arguments the launcher computed.
 */
public class SDLActivity extends Activity {
    public static boolean mBrokenLibraries = true;
    protected static SDLActivity mSingleton;

    public String getMainFunction() {
        return "SDL_main";
    }

    public String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    public String[] getArguments() {
        return new String[0];
    }

    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mBrokenLibraries = false;
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                mBrokenLibraries = true;
            }
        }
        String[] arguments = getArguments();
        StringBuilder text = new StringBuilder("Engine not present: ")
                .append(getMainFunction()).append('\n');
        if (arguments != null) for (String argument : arguments) text.append(argument).append(' ');
        TextView view = new TextView(this);
        view.setText(text.toString().trim());
        setContentView(view);
    }

    /**
     * Empty here, while in SDL these are native methods that hand key events to the engine.
     */
    public static void onNativeKeyDown(int keyCode) {
    }

    public static void onNativeKeyUp(int keyCode) {
    }
}
