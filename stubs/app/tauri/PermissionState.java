/* Stand-in for the Tauri Android runtime (not served by any registry here): the state of a permission alias. */
package app.tauri;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT,
    PROMPT_WITH_RATIONALE
}
