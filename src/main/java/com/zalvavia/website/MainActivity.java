/*
 * The app's activity: the Tauri shell, which also imports a file shared to the app, at launch or
 * later.
 */
package com.zalvavia.website;

import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends TauriActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Compartido.handleIntent(this, getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Compartido.handleIntent(this, intent);
    }
}
