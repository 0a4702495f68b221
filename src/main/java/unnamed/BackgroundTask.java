/*
 * Runs one of several small jobs as a Runnable, chosen by the integer kind and fed by three
 * untyped slots whose meaning depends on that kind. The typed constructors fix kind 9, which
 * cancels a location request, and kind 7, which sends bytes to a paired Bluetooth device. The
 * generic constructor lets callers pick any kind. run() casts first, second and third to the types
 * each branch expects, so the objects passed must match that branch or a ClassCastException
 * follows. Most branches answer a plugin Invoke and, on failure, resolve it with a status string
 * instead of letting the exception escape.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.TaskExecutors;
import com.zalvavia.website.Barra;
import com.zalvavia.website.BarraArgs;
import com.zalvavia.website.BarraPlugin;
import com.zalvavia.website.BiometriaPlugin;
import com.zalvavia.website.Compartido;
import com.zalvavia.website.ContactosPlugin;
import com.zalvavia.website.EscanerPlugin;
import com.zalvavia.website.LeerArgs;
import com.zalvavia.website.RustWebView;
import com.zalvavia.website.UbicacionPlugin;
import com.zalvavia.website.VerificarArgs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class BackgroundTask implements Runnable {

	/**
	 * Selects the branch in run(); any value other than 0 to 8 falls to the default branch, which
	 * cancels a location request.
	 */
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;

	/**
	 * Builds the kind 9 task: run() cancels the signal and then delivers a null location along
	 * with the delivered flag.
	 */
	public BackgroundTask(CancellationSignal cancellationSignal, AtomicBoolean atomicBoolean, Invoke invoke) {
		kind = 9;
		first = cancellationSignal;
		second = atomicBoolean;
		third = invoke;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				// Scrolls the strip so the given tab sits near the left edge, clamped at 0; for
				// example, a tab at left 40 px with a pad of 63 px gives max(0, -23) = 0.
				HorizontalScrollView barstrip = (HorizontalScrollView) first;
				TextView at = (TextView) second;
				Activity act = (Activity) third;
				// Deja un margen a la izquierda de la pestaña visible.
				int pad = Barra.dp(act, 24.0F);
				barstrip.scrollTo(Math.max(0, at.getLeft() - pad), 0);
				break;
			}
			case 1: {
				BarraPlugin plugin = (BarraPlugin) first;
				BarraArgs args = (BarraArgs) second;
				Invoke invoke = (Invoke) third;
				// Any failure while applying the bar is swallowed, and the call is still resolved
				// with an empty object.
				try {
					Barra.apply(plugin.activity, args);
				} catch (Exception ignored) {
				}
				invoke.resolve(new JSObject());
				break;
			}
			case 2: {
				BiometriaPlugin biometriaPlugin = (BiometriaPlugin) first;
				Invoke invoke = (Invoke) second;
				VerificarArgs verificarArgs = (VerificarArgs) third;
				// If authentication throws, the call resolves with resultado set to no_disponible
				// instead of failing.
				try {
					biometriaPlugin.authenticate(invoke, verificarArgs.getMensaje());
				} catch (Exception unused) {
					JSObject result = new JSObject();
					result.put("resultado", "no_disponible");
					invoke.resolve(result);
				}
				break;
			}
			case 3: {
				// Copia el contenido compartido a la caché, con un tope de 5 MB.
				Context act = (Context) first;
				Uri uri = (Uri) second;
				Intent intent = (Intent) third;
				// Defaults for when the provider gives no display name or no size; size stays -1
				// when unknown, which passes the declared-size check below.
				String name = "archivo";
				long size = -1L;
				try {
					Cursor cursor = act.getContentResolver().query(
							uri,
							new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
							null,
							null,
							null
					);
					if (cursor != null) {
						try {
							if (cursor.moveToFirst()) {
								String n = cursor.getString(0);
								if (n != null) name = n;
								if (!cursor.isNull(1)) size = cursor.getLong(1);
							}
						} finally {
							cursor.close();
						}
					}
					// Replaces backslash, slash, reserved characters and control characters with
					// underscores, then trims and truncates to 200 characters, so the result has
					// no path separators; an empty result falls back to archivo.
					String safeName = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
					safeName = StringsKt.take(StringsKt.trim(safeName).toString(), 200);
					if (safeName.isEmpty()) safeName = "archivo";
					File dir = new File(act.getCacheDir(), "compartido");
					// The compartido directory is wiped before each import, so only the latest
					// shared file is kept there; what was pending goes with it.
					Compartido.clearPending();
					FilesKt.deleteRecursively(dir);
					dir.mkdirs();
					File out = new File(dir, safeName);
					// A declared size over the limit skips copying entirely. Otherwise the copy
					// counts bytes and stops before writing the chunk that would pass the limit,
					// which also covers a size that was not reported.
					boolean tooBig = size > 5242880L;
					long written = 0L;
					if (!tooBig) {
						try (InputStream in = act.getContentResolver().openInputStream(uri)) {
							if (in != null) {
								try (FileOutputStream fosShare = new FileOutputStream(out)) {
									byte[] buf = new byte[64 * 1024];
									int n;
									while ((n = in.read(buf)) >= 0) {
										written += n;
										if (written > 5242880L) {
											tooBig = true;
											break;
										}
										fosShare.write(buf, 0, n);
									}
								}
							}
						}
					}
					// A partial file left by an aborted copy is deleted, and the stored path
					// becomes empty.
					if (tooBig) {
						//noinspection ResultOfMethodCallIgnored
						out.delete();
					}
					Compartido.name = safeName;
					String mime = intent.getType();
					if (mime == null) mime = act.getContentResolver().getType(uri);
					Compartido.mimeType = mime;
					// When over the limit, reports the larger of the declared and counted sizes. A
					// declared 6,000,000 with nothing read gives 6,000,000, while an unknown size
					// (-1) with a copy cut at 5,300,000 counted bytes gives 5,300,000.
					Compartido.size = tooBig ? Math.max(size, written) : written;
					Compartido.tooLarge = tooBig;
					Compartido.path = tooBig ? "" : out.getAbsolutePath();
					// A copy within the limit is left pending to import; ready is written last.
					if (!tooBig) {
						Compartido.pendingPath = out.getAbsolutePath();
						Compartido.pendingName = safeName;
						Compartido.pendingOrigin = uri.toString();
						Compartido.pendingSize = written;
						Compartido.ready = true;
					}
				} catch (Exception ignored) {
					Compartido.clearPending();
				} finally {
					Compartido.importing = Compartido.copias.decrementAndGet() > 0;
				}
				break;
			}
			case 4: {
				Invoke invoke = (Invoke) first;
				ContactosPlugin contactosPlugin = (ContactosPlugin) second;
				LeerArgs leerArgs = (LeerArgs) third;
				try {
					// A negative start offset becomes 0, and the count is passed to RangesKt.coerceIn
					// with the bounds 1 and 500 before reading.
					int desde = leerArgs.getDesde();
					if (desde < 0) desde = 0;
					int cuantos = RangesKt.coerceIn(leerArgs.getCuantos(), 1, 500);
					invoke.resolve(contactosPlugin.readContacts(desde, cuantos));
				} catch (SecurityException e) {
					invoke.resolve(ContactosPlugin.resultObject("sin_permiso"));
				} catch (Exception e) {
					invoke.resolve(ContactosPlugin.resultObject("error"));
				}
				break;
			}
			case 5: {
				EmojiFontLoader loader = (EmojiFontLoader) first;
				LoaderCallback callback = (LoaderCallback) second;
				ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) third;
				try {
					// A null config is turned into an exception so it reaches the same catch as
					// real load errors, which reports to the callback and shuts the pool down.
					EmojiFontConfig config = EmojiConfigs.create(loader.context);
					if (config != null) {
						FontMetadataLoader metadataLoader = config.metadataLoader;
						// The executor is assigned under the loader's lock before load() is
						// called.
						synchronized (metadataLoader.lock) {
							metadataLoader.executor = threadPoolExecutor;
						}
						config.metadataLoader.load(new ForwardingLoaderCallback(callback, threadPoolExecutor));
					} else {
						throw new RuntimeException("EmojiCompat font provider not available on this device.");
					}
				} catch (Throwable t) {
					callback.onFailed(t);
					threadPoolExecutor.shutdown();
				}
				break;
			}
			case 6: {
				final EscanerPlugin plugin = (EscanerPlugin) first;
				final Invoke invoke = (Invoke) second;
				final ArrayList formatsList = (ArrayList) third;
				try {
					// Combines the requested format codes with bitwise OR; for example, [1, 2, 16]
					// gives 19, and an empty list leaves 0.
					int formats = 0;
					if (!formatsList.isEmpty()) {
						int firstFormat = ((Number) formatsList.get(0)).intValue();
						Collection rest = CollectionsKt.drop(formatsList, 1);
						int size = rest.size();
						int[] restFormats = new int[size];
						Iterator iterator = rest.iterator();
						int index = 0;
						while (iterator.hasNext()) {
							restFormats[index] = ((Number) iterator.next()).intValue();
							index++;
						}
						for (int restFormat : restFormats) {
							firstFormat |= restFormat;
						}
						formats = firstFormat;
					}
					final ScannerOptions options = new ScannerOptions(formats);
					// Success, failure and cancel listeners are all posted on the main executor,
					// and notifyListeners runs after each add. Both failure and cancel go to a
					// ScanFailureHandler.
					final PendingTask task = new ScannerClient(plugin.activity, options).startScan();
					final ListenerQueue listeners = task.listeners;
					QueuedListener successListener = new QueuedListener(TaskExecutors.MAIN_THREAD, new SuccessCallbackAdapter(new ScanSuccessHandler(invoke)));
					listeners.add(successListener);
					task.notifyListeners();
					listeners.add(new QueuedListener(TaskExecutors.MAIN_THREAD, (OnFailureListener) new ScanFailureHandler(invoke)));
					task.notifyListeners();
					listeners.add(new QueuedListener(TaskExecutors.MAIN_THREAD, (OnCanceledListener) new ScanFailureHandler(invoke)));
					task.notifyListeners();
				} catch (Exception e) {
					invoke.resolve(EscanerPlugin.buildResult("no_disponible", null));
				}
				break;
			}
			case 7: {
				final Invoke in = (Invoke) first;
				final String mac = (String) second;
				final byte[] data = (byte[]) third;
				try {
					// The target must be a bonded device whose address equals mac. A missing
					// adapter or a device that is no longer bonded is thrown and reported through
					// the catch below.
					final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter == null) {
						throw new IllegalStateException("Bluetooth no disponible");
					}
					BluetoothDevice device = null;
					for (BluetoothDevice candidate : adapter.getBondedDevices()) {
						if (Intrinsics.areEqual(candidate.getAddress(), mac)) {
							device = candidate;
							break;
						}
					}
					if (device == null) {
						throw new IllegalStateException("El dispositivo ya no está emparejado");
					}
					try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothPrinter.serviceUuid)) {
						socket.connect();
						try (OutputStream outputStream = socket.getOutputStream()) {
							boolean wrote = true;
							int offset = 0;
							// Writes in chunks of at most 16384 bytes; a 40000-byte job goes out
							// as 16384, 16384 and 7232 bytes.
							while (offset < data.length) {
								final int n = Math.min(16384, data.length - offset);
								outputStream.write(data, offset, n);
								if (n <= 0) {
									wrote = false;
									break;
								}
								offset += n;
							}
							if (!wrote) {
								throw new IllegalStateException("No se completó el envío Bluetooth");
							}
							outputStream.flush();
						}
					}
					final JSObject result = new JSObject();
					result.put("ok", true);
					in.resolve(result);
				} catch (final Exception e) {
					final String msg = e.getClass().getSimpleName();
					in.reject("No se pudo imprimir por Bluetooth: " + msg, null);
				}
				break;
			}
			case 8:
				RustWebView webView = (RustWebView) first;
				webView.loadUrl((String) second, (Map) third);
				break;
			default:
				CancellationSignal cancellation = (CancellationSignal) first;
				AtomicBoolean delivered = (AtomicBoolean) second;
				Invoke tracker = (Invoke) third;
				// Cancels the pending request first, then delivers a null location through
				// UbicacionPlugin with the shared delivered flag.
				cancellation.cancel();
				UbicacionPlugin.entregar(delivered, tracker, null);
		}
	}

	/**
	 * Builds the kind 7 print task from the call, the address and the data.
	 */
	public BackgroundTask(Invoke invoke, String mac, byte[] data) {
		this.kind = 7;
		this.first = invoke;
		this.second = mac;
		this.third = data;
	}

	/**
	 * Generic form used for kinds 0 to 8. The argument order must match the casts in that kind's
	 * branch; for example, kind 2 expects the plugin, then the call, then the arguments.
	 */
	public BackgroundTask(Object first, Object second, Object third, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
	}

}
