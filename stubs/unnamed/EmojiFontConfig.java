/* Stand-in for the emoji font loading of the AndroidX emoji library (library internals that BackgroundTask kind 5 uses): a font configuration and its metadata loader. */
package unnamed;

public final class EmojiFontConfig {
	public final FontMetadataLoader metadataLoader = new FontMetadataLoader();
}
