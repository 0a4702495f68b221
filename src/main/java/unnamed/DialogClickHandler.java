/*
 * Handles a dialog button press in one of two ways chosen by kind. Kind 0 finishes a biometric
 * session with cancelado. Kind 1 dismisses a text prompt and confirms it with the typed text,
 * after removing leading and trailing characters at or below space.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import app.tauri.plugin.Invoke;

import com.zalvavia.website.BiometriaPlugin;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

	public final int kind;
	public final Object first;
	public final Object second;

	public DialogClickHandler(AuthSession session, Invoke invoke) {
		kind = 0;
		first = session;
		second = invoke;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		switch (kind) {
			case 0: {
				BiometriaPlugin.finish((AuthSession) first, (Invoke) second, "cancelado");
				break;
			}
			default: {
				EditText editText = (EditText) first;
				JsPromptResult jsPromptResult = (JsPromptResult) second;
				dialogInterface.dismiss();
				String text = editText.getText().toString();
				// Recorta los caracteres de control y espacios de ambos extremos: "  ab \n" confirms
				// "ab", and empty or all-blank text confirms an empty string.
				jsPromptResult.confirm(text.trim());
				break;
			}
		}
	}

	public DialogClickHandler(EditText editText, JsPromptResult jsPromptResult) {
		kind = 1;
		first = editText;
		second = jsPromptResult;
	}

}
