/*
 * Base activity that turns on edge-to-edge drawing right after super.onCreate for any subclass
 * that calls it. Content then extends behind the system bars, and subclasses must handle insets
 * themselves.
 */
package com.evviro.i.widgets.pack.base;

import android.os.Bundle;
import android.view.WindowInsetsController;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

public class BaseActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupEdgeToEdge();
    }

    public final void setupEdgeToEdge() {
        EdgeToEdge.enable(this);

        // The compat helper and the direct Window call both turn off decor fitting, so the system
        // bars no longer inset the layout.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        getWindow().setDecorFitsSystemWindows(false);

        WindowInsetsController insetsController = getWindow().getDecorView().getWindowInsetsController();

        // If the controller is null, the status bar appearance stays as it was.
        if (insetsController != null) {
            // Value and mask are the same flag, so only the light-status-bar bit changes and it is
            // set on, which gives dark status bar icons.
            insetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
    }
}
