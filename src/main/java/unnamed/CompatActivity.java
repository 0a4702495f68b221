/*
 * Base activity of the app: hands permission and activity results to the plugin manager, which
 * runs the plugin method waiting for them.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import app.tauri.plugin.PluginManager;

public class CompatActivity extends Activity {
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PluginManager.instance.onPermissionResult(requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginManager.instance.onActivityResult(requestCode, resultCode, data);
	}
}
