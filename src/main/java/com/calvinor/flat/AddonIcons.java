/*
 * Builds the image views for addon and collection rows: each starts as a coloured initials tile,
 * which bind later swaps for a better bitmap through deliver. Work for a key runs on the disk pool
 * in resolve. resolve tries a stored Workshop preview file first, then the addon's own icon, then
 * either a batched details lookup or a preview download on the network pool. Results go into the
 * shared LruCache and are posted to every view bound under the same key on the main looper. The
 * memory cache, the settled and failure sets, the preview index and the HTTP client are static and
 * shared across instances. The bound rows, the pending lookup and download queues and the
 * executors belong to one instance and stop with close.
 */
package com.calvinor.flat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Addon row art: a cached Workshop preview or the addon's own icon when
 * one is found, otherwise a solid-colour tile with initials. Workshop
 * preview URLs are looked up in batches and cached on disk so later
 * opens skip the Steam round-trip.
 */
final class AddonIcons
{
  /**
   * Checked once per instance by prune, which leaves previews.json out of the count; above this
   * limit the older half of the files is deleted.
   */
  private static final int DISK_FILES_LIMIT = 4000;
  /**
   * 7 × 24 × 60 × 60 = 604,800 seconds; previewUrl trusts a cached empty URL as a miss only within
   * this window and requests a new lookup after it.
   */
  private static final long NONE_RETRY_SECONDS = 7L * 24L * 60L * 60L;
  // Back off a dead network after one failure.
  private static final long OFFLINE_MILLIS = 5L * 60L * 1_000L;
  // Application-wide cache at one-tenth of heap, capped at 48 MiB.
  private static LruCache<String, Bitmap> memory;
  // Keys whose final image is known; no further work is started for them.
  private static final Set<String> settled = ConcurrentHashMap.newKeySet();
  // Addons known to have no icon of their own.
  private static final Set<String> noOwnIcon = ConcurrentHashMap.newKeySet();
  // Workshop ids whose preview failed to download or decode.
  private static final Set<String> badPreview = ConcurrentHashMap.newKeySet();
  // Preview details must outlive an individual addon view.
  private static final Object previewsLock = new Object();
  /**
   * Workshop id to {preview URL, lookup time in epoch seconds}, where an empty URL records a miss;
   * loaded lazily by previews() and read or written only under previewsLock.
   */
  private static Map<String, Object[]> previews;
  /**
   * Built lazily by the synchronized http() and shared by every instance.
   */
  private static OkHttpClient http;
  /**
   * Elapsed-realtime deadline set after a network IOException; until it passes, lookup and
   * download return without queuing anything.
   */
  private static volatile long offlineUntil;
  private final Context context;
  private final Skin skin;
  private final int size;
  private final File dir;
  private final ExecutorService disk =
      Executors.newFixedThreadPool(2, threads("addon-icons"));
  private final ExecutorService net =
      Executors.newFixedThreadPool(3, threads("addon-previews"));
  private final Handler ui = new Handler(Looper.getMainLooper());
  private volatile boolean closed;

  public AddonIcons(Context context, Skin skin)
  {
    // Views created later in view() use the application context rather than the caller's.
    this.context = context.getApplicationContext();
    this.skin = skin;
    // Target edge in pixels; decode and readDisk scale every bitmap to size × size.
    size = skin.dp(40f);
    dir = new File(context.getCacheDir(), "addon_icons");
    // The class lock ensures only the first instance creates the cache; later instances reuse it
    // and its contents.
    synchronized (AddonIcons.class)
    {
      if (memory == null)
      {
        // Example: a 256 MiB heap gives a 25.6 MiB budget, while a 1 GiB heap hits the 48 MiB cap
        // (48 << 20 bytes); sizeOf charges each bitmap its byte count, so the budget is in bytes.
        int budget = (int) Math.min(Runtime.getRuntime().maxMemory() / 10L,
            48L << 20);
        memory = new LruCache<String, Bitmap>(budget) {
          @Override
          public int sizeOf(String key, Bitmap value)
          {
            return value.getByteCount();
          }
        };
      }
    }
    // prune runs once per instance, on a disk thread so listing and sorting the cache directory
    // stays off the caller's thread.
    disk.execute(this::prune);
  }

  public void close()
  {
    // Set before the pools stop, so bind, lookupBatches and already posted deliveries see it and
    // start or show nothing further.
    closed = true;
    disk.shutdownNow();
    net.shutdownNow();
    // Deliveries still in flight then find no rows; cached bitmaps and the static sets survive.
    bound.clear();
  }

  /** Drops the bound rows; cached bitmaps survive. */
  public void forget()
  {
    bound.clear();
  }

  public ImageView addon(GmodAddons.Addon addon)
  {
    // Built-in addons get the launcher icon and are never bound.
    if (addon.builtin)
    {
      return view(context.getDrawable(R.drawable.ic_launcher), false);
    }
    String name = addon.title();
    String label = AddonIconSource.tileLabel(addon.meta, name);
    // Disabled or conflicting addons are greyed; the tile stays visible until bind finds a bitmap.
    ImageView view = view(tile(label, AddonIconSource.hue(label, name), false),
        !addon.enabled || addon.conflict);
    // The metadata preview URL is passed on only if allowedImage accepts it; otherwise resolve
    // falls back to the preview index by Workshop id.
    String preview = addon.meta.optString("preview", "");
    // The key includes kind and id, so the same id under two kinds is cached and refreshed
    // separately.
    bind(view, "addon:" + addon.kind + ':' + addon.id,
        AddonIconSource.workshopId(addon),
        AddonIconSource.allowedImage(preview) ? preview : "",
        addon.meta.optLong("time", 0L), addon);
    return view;
  }

  public ImageView collection(GmodAddons.Group group)
  {
    int count = group.addons.size();
    // Counts above 99 show as "99+"; hue -1 selects the neutral colours in tile, and square adds
    // the stacked back layer.
    ImageView view = view(tile(count > 99 ? "99+" : String.valueOf(count), -1,
        true), group.enabled() == 0);
    // Collections pass no addon, so with an implausible id bind shows only the tile and starts no
    // work.
    bind(view, "collection:" + group.id,
        AddonIconSource.plausibleId(group.id) ? group.id : "", "", 0L, null);
    return view;
  }

  public ImageView tile(String label, boolean stale)
  {
    // The label serves as both the hue input and its fallback name.
    return view(tile(label, AddonIconSource.hue(label, label), false), stale);
  }

  private ImageView view(Drawable drawable, boolean stale)
  {
    ImageView view = new ImageView(context);
    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
    view.setBackgroundColor(skin.RAISED);
    view.setImageDrawable(drawable);
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    if (stale)
    {
      // Saturation 0 renders the image in grey, and alpha 115 of 255 dims it to about 45%.
      ColorMatrix matrix = new ColorMatrix();
      matrix.setSaturation(0f);
      view.setColorFilter(new ColorMatrixColorFilter(matrix));
      view.setImageAlpha(115);
    }
    return view;
  }

  private Drawable tile(String label, int hue, boolean square)
  {
    // A negative hue picks the skin's raised colour and a fixed ink colour; otherwise fill is dark
    // (value .32) and ink is bright (value .96) in the same hue.
    int fill = hue < 0 ? skin.RAISED
        : Color.HSVToColor(new float[] {hue, .45f, .32f});
    int ink = hue < 0 ? 0xff8d99a3
        : Color.HSVToColor(new float[] {hue, .30f, .96f});
    // A non-zero stack colour makes Tile.draw paint the offset back layer.
    return new Tile(label, fill, ink, square ? skin.EDGE : 0);
  }

  /**
   * Key to every view showing it; deliver reads it on the main looper, and forget and close clear
   * it.
   */
  private final Map<String, List<ImageView>> bound = new HashMap<>();

  private void bind(ImageView view, String key, String id, String url,
      long updated, GmodAddons.Addon addon)
  {
    // A cached bitmap is shown at once, before any work is considered.
    Bitmap hit = memory.get(key);
    if (hit != null)
      view.setImageBitmap(hit);
    // Rows sharing a key refresh together.
    List<ImageView> rows = bound.get(key);
    if (rows == null)
      bound.put(key, rows = new ArrayList<>());
    rows.add(view);
    // Nothing starts when the final image is settled and still in memory, when closed, or when
    // there is neither a Workshop id nor an addon to search. A settled key whose bitmap was
    // evicted from memory is resolved again.
    if (settled.contains(key) && hit != null || closed ||
        id.isEmpty() && addon == null)
      return;
    // Only the first view for a key starts work.
    if (rows.size() > 1)
      return;
    try
    {
      // quietly swallows runtime errors and OutOfMemoryError from resolve, which leaves the key
      // unsettled.
      disk.execute(() -> quietly(() -> resolve(key, id, url, updated, addon)));
    }
    // The executor may already be shut down.
    catch (RejectedExecutionException ignored)
    {
    }
  }

  private static void quietly(Runnable work)
  {
    try
    {
      work.run();
    }
    catch (RuntimeException | OutOfMemoryError ignored)
    {
    }
  }

  private void resolve(String key, String id, String knownUrl, long updated,
      GmodAddons.Addon addon)
  {
    // url becomes "" when there is no Workshop id, null when the index has no trustworthy answer
    // and a lookup is needed, or otherwise a URL to read from disk or fetch.
    String url = id.isEmpty() ? "" : knownUrl.isEmpty() ? previewUrl(id,
        updated) : knownUrl;
    // A stored preview under this id and URL hash wins over everything else and settles the key.
    Bitmap steam = url == null || url.isEmpty() ? null : readDisk(
        steamFile(id, url));
    if (steam != null)
    {
      deliver(key, steam, true);
      return;
    }
    // serverCache addons skip the own-icon search. The own icon is delivered unsettled, so a
    // Workshop preview found below can still replace it.
    if (addon != null && !addon.serverCache)
    {
      Bitmap icon = ownIcon(addon);
      if (icon != null)
      {
        deliver(key, icon, false);
      }
    }
    // Null means the index had no usable entry, so a batched details lookup is queued.
    if (url == null)
    {
      lookup(id, key);
    }
    else if (!url.isEmpty() && !badPreview.contains(id))
    {
      // An id whose preview once gave an HTTP error or failed to decode is not downloaded again in
      // this process.
      download(id, url, key);
    }
    else
    {
      // With no preview URL, whatever is shown now (own icon or tile) is final.
      settled.add(key);
    }
  }

  private Bitmap ownIcon(GmodAddons.Addon addon)
  {
    // Folder time and size stand in for a version of the addon.
    String stamp = addon.folder.lastModified() + ":" + addon.size;
    // The "own:" prefix keeps own-icon memory entries apart from row keys, which deliver stores
    // separately.
    String namespace = "own:" + addon.kind + ':' + addon.id + ':' + stamp;
    Bitmap hit = memory.get(namespace);
    if (hit != null)
      return hit;
    // A miss already known in this process skips the disk checks.
    if (noOwnIcon.contains(namespace))
      return null;
    // Stamp in filename: changed metadata cannot reuse stale PNG/miss.
    File file = new File(dir, "own-" + hash(namespace) + ".png");
    // A .none marker next to the PNG name records a miss across restarts for the same stamp.
    File miss = new File(dir, "own-" + hash(namespace) + ".none");
    if (miss.exists())
    {
      noOwnIcon.add(namespace);
      return null;
    }
    Bitmap icon = readDisk(file);
    if (icon == null)
    {
      // Candidates are decoded with memoryOnly false, so they keep the default config rather than
      // RGB_565 and are later written as PNG.
      icon = AddonIconSource.find(addon.folder, (name, bytes) -> decode(
          bytes, false));
      if (icon != null)
      {
        // Stored already cropped and scaled, so readDisk normally returns it without rescaling.
        writeDisk(file, icon, Bitmap.CompressFormat.PNG);
      }
      else
      {
        // Remember the miss on disk too.
        noOwnIcon.add(namespace);
        try
        {
          dir.mkdirs();
          // If the marker cannot be created, the folder is simply searched again in a later
          // process.
          miss.createNewFile();
        }
        catch (IOException ignored)
        {
        }
      }
    }
    if (icon != null)
      memory.put(namespace, icon);
    return icon;
  }

  private String previewUrl(String id, long updated)
  {
    // The index is static, so every read and write goes through previewsLock.
    synchronized (previewsLock)
    {
      Object[] cached = previews().get(id);
      if (cached == null)
        return null;
      String url = (String) cached[0];
      long seen = (long) cached[1];
      // Example: a miss seen 3 days ago returns "" and resolve settles the key; one seen 8 days
      // ago returns null and triggers a lookup. A URL looked up at time 1000 for an addon updated
      // at 1200 returns null; collections pass 0 as updated, so a stored URL is always used for
      // them.
      long now = System.currentTimeMillis() / 1000L;
      // A cached miss is retried after a week; a URL is only trusted if it
      // was looked up after the addon's last update.
      return url.isEmpty() ? now - seen <= NONE_RETRY_SECONDS ? ""
          : null : updated > seen ? null : url;
    }
  }

  /**
   * Workshop id to the row keys waiting for a details lookup; lookupBatches drains it in batches.
   */
  private final Map<String, List<String>> lookups = new HashMap<>();
  /**
   * Workshop id to the row keys waiting on a single in-flight download; an entry exists exactly
   * while that download's task is pending or running.
   */
  private final Map<String, List<String>> downloads = new HashMap<>();
  /**
   * Guarded by lookups; true while a runLookups task owns the queue, so only one is scheduled at a
   * time.
   */
  private boolean lookupRunning;

  private void lookup(String id, String key)
  {
    // While backing off, the key is dropped without being queued or settled.
    if (offline())
      return;
    synchronized (lookups)
    {
      List<String> waiting = lookups.get(id);
      if (waiting == null)
      {
        lookups.put(id, waiting = new ArrayList<>());
      }
      waiting.add(key);
      // The running loop will pick this id up on its next pass.
      if (lookupRunning)
      {
        return;
      }
      lookupRunning = true;
    }
    try
    {
      net.execute(() -> quietly(this::runLookups));
    }
    catch (RejectedExecutionException ignored)
    {
    }
  }

  /**
   * Each exit clears lookupRunning under the lock, so a failed or interrupted run does not block
   * later lookups.
   */
  private void runLookups()
  {
    try
    {
      // Short debounce so nearby binds join one batch.
      Thread.sleep(150L);
      // true means the queue drained and the flag was already cleared; false means the instance
      // closed.
      if (lookupBatches())
        return;
    }
    catch (InterruptedException ignored)
    {
      synchronized (lookups)
      {
        lookupRunning = false;
        return;
      }
    }
    catch (RuntimeException | Error failure)
    {
      synchronized (lookups)
      {
        lookupRunning = false;
      }
      // Rethrown after clearing the flag; quietly then swallows it.
      throw failure;
    }
    synchronized (lookups)
    {
      lookupRunning = false;
    }
  }

  private boolean lookupBatches()
  {
    while (!closed)
    {
      Map<String, List<String>> batch = new HashMap<>();
      synchronized (lookups)
      {
        Iterator<Map.Entry<String, List<String>>> rest =
            lookups.entrySet().iterator();
        // At most DETAILS_BATCH ids move out per request; the rest stay queued for the next pass.
        while (rest.hasNext() && batch.size() < AddonIconSource.DETAILS_BATCH)
        {
          Map.Entry<String, List<String>> next = rest.next();
          batch.put(next.getKey(), next.getValue());
          rest.remove();
        }
        if (batch.isEmpty())
        {
          // Cleared under the lock so a concurrent lookup() starts a new run.
          lookupRunning = false;
          return true;
        }
      }
      // During backoff the batch just taken out is dropped, and its keys stay unsettled.
      if (offline())
        continue;
      Map<String, String> fetched;
      try
      {
        // Any IOException here, including an HTTP error status or malformed JSON wrapped by
        // fetchDetails, starts the offline backoff.
        fetched = fetchDetails(new ArrayList<>(batch.keySet()));
      }
      catch (IOException ignored)
      {
        offlineUntil = SystemClock.elapsedRealtime() + OFFLINE_MILLIS;
        continue;
      }
      long now = System.currentTimeMillis() / 1000L;
      // One save per batch.
      synchronized (previewsLock)
      {
        for (String id : batch.keySet())
          previews().put(id, new Object[] {fetched.getOrDefault(id, ""), now});
        savePreviews();
      }
      // Outside the lock, each waiting key is either settled (no preview) or handed to download,
      // which merges keys per id.
      for (Map.Entry<String, List<String>> entry : batch.entrySet())
      {
        String url = fetched.getOrDefault(entry.getKey(), "");
        for (String key : entry.getValue())
        {
          if (url.isEmpty())
            settled.add(key);
          else
            download(entry.getKey(), url, key);
        }
      }
    }
    return false;
  }

  private void download(String id, String url, String key)
  {
    if (offline())
      return;
    synchronized (downloads)
    {
      // Keys for an id already being downloaded wait for that download.
      List<String> waiting = downloads.get(id);
      if (waiting != null)
      {
        waiting.add(key);
        return;
      }
      downloads.put(id, waiting = new ArrayList<>());
      waiting.add(key);
    }
    try
    {
      net.execute(() -> {
      Bitmap image = null;
      // HttpStatus extends IOException, so its catch must come before the general one: a status
      // counts as final, while a plain I/O error only starts the backoff.
      try
      {
        // thumbnail asks for at least 128 px even when the icon size is smaller.
        Request request = new Request.Builder().url(AddonIconSource.thumbnail(
            url, Math.max(128, size))).build();
        image = decode(fetch(request), true);
        if (image != null)
        {
          // Saved as JPEG under steamFile, so resolve finds it first the next time.
          writeDisk(steamFile(id, url), image, Bitmap.CompressFormat.JPEG);
        }
        // Undecodable image.
        else
          badPreview.add(id);
      }
      catch (HttpStatus ignored)
      {
        // An HTTP error status is taken as a final answer.
        badPreview.add(id);
      }
      catch (IOException ignored)
      {
        // Timeout/reset gives no answer; retry later.
        offlineUntil = SystemClock.elapsedRealtime() + OFFLINE_MILLIS;
      }
      catch (RuntimeException | OutOfMemoryError ignored)
      {
        // Decoding errors, including running out of memory, also mark the preview as bad.
        badPreview.add(id);
      }
      List<String> keys;
      synchronized (downloads)
      {
        // The keys are taken under the lock; a download call after this point starts a fresh
        // download instead of waiting on this one.
        keys = downloads.remove(id);
      }
      if (keys == null)
      {
        return;
      }
      for (String waiter : keys)
      {
        // After a network error, waiters stay unsettled and keep showing the tile or own icon.
        if (image != null)
          deliver(waiter, image, true);
        else if (badPreview.contains(id))
          // Only a final failure settles; a network error may retry later.
          settled.add(waiter);
      }
    });
    }
    catch (RejectedExecutionException ignored)
    {
      synchronized (downloads)
      {
        // Removing the entry lets a later call start the download again; the keys waiting on it
        // receive nothing.
        downloads.remove(id);
      }
    }
  }

  private void deliver(String key, Bitmap image, boolean stable)
  {
    // LruCache synchronizes internally, so this put runs on the worker thread; only the view
    // update is posted to the main looper.
    memory.put(key, image);
    // Unstable deliveries such as own icons leave the key open, so a preview can still replace
    // them.
    if (stable)
      settled.add(key);
    ui.post(() -> {
      // Checked when the post runs, because close may happen between posting and running.
      if (closed)
        return;
      List<ImageView> rows = bound.get(key);
      if (rows != null)
        for (ImageView row : rows)
          row.setImageBitmap(image);
    });
  }

  private static boolean offline()
  {
    // elapsedRealtime is monotonic, so wall-clock changes neither end nor extend the backoff.
    return SystemClock.elapsedRealtime() < offlineUntil;
  }

  /* Decodes a VTF or an ordinary image, centre-cropped and scaled to the
     icon size. */
  private Bitmap decode(byte[] bytes, boolean memoryOnly)
  {
    Bitmap bitmap;
    // Data starting with "VTF" and a zero byte goes to VtfPreview; anything else goes through
    // BitmapFactory.
    if (bytes.length >= 4 && bytes[0] == 'V' && bytes[1] == 'T' &&
        bytes[2] == 'F' && bytes[3] == 0)
      try
      {
        VtfPreview vtf = VtfPreview.decode(bytes);
        bitmap = Bitmap.createBitmap(vtf.pixels, vtf.width, vtf.height,
            Bitmap.Config.ARGB_8888);
      }
      catch (IOException ignored)
      {
        return null;
      }
    else
    {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      // The first pass reads only the dimensions; an unknown or zero size, or more than 67,108,864
      // pixels, is rejected before any pixels are allocated.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
          (long) bounds.outWidth * bounds.outHeight > 67_108_864L)
        return null;
      // Halve while the short edge stays at least the icon size.
      int sample = 1;
      // Example with size 120 and a 1024×768 image: 768/2 = 384 and 768/4 = 192 are both ≥ 120,
      // but 768/8 = 96 is not, so sample 4 decodes 256×192.
      while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >=
          this.size)
        sample *= 2;
      bounds.inJustDecodeBounds = false;
      bounds.inSampleSize = sample;
      // Previews are opaque; RGB_565 halves their memory.
      if (memoryOnly)
        bounds.inPreferredConfig = Bitmap.Config.RGB_565;
      bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      if (bitmap == null)
        return null;
    }
    // Centre crop to a square.
    int crop = Math.min(bitmap.getWidth(), bitmap.getHeight());
    // Continuing the example, the 256×192 bitmap is cropped to 192×192 starting at x 32, then
    // scaled to 120×120.
    Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - crop) / 2,
        (bitmap.getHeight() - crop) / 2, crop, crop);
    return crop != this.size ? Bitmap.createScaledBitmap(square, this.size,
        this.size, true) : square;
  }

  private File steamFile(String id, String url)
  {
    // The URL hash is in the name, so a new preview URL for the same id does not match the old
    // file.
    return new File(dir, "ws-" + id + '-' + hash(url) + ".jpg");
  }

  private Bitmap readDisk(File file)
  {
    if (!file.isFile())
      return null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    // JPEG previews are opaque.
    if (file.getName().endsWith(".jpg"))
      options.inPreferredConfig = Bitmap.Config.RGB_565;
    // An unreadable file decodes to null, which callers treat as no cached image.
    Bitmap icon = BitmapFactory.decodeFile(file.getPath(), options);
    // Rescale only when the stored size differs from the icon size.
    return icon == null || icon.getWidth() == size && icon.getHeight() ==
        size ? icon : Bitmap.createScaledBitmap(icon, size, size, true);
  }

  private void writeDisk(File file, Bitmap icon, Bitmap.CompressFormat format)
  {
    // The image is written to a .part file and then moved over the target, so readDisk never sees
    // a half-written image.
    File partial = new File(dir, file.getName() + ".part");
    try
    {
      if (!dir.isDirectory() && !dir.mkdirs())
        return;
      try (FileOutputStream stream = new FileOutputStream(partial))
      {
        // Quality 90 affects JPEG; PNG is lossless and ignores it.
        if (!icon.compress(format, 90, stream))
          throw new IOException("not encoded");
      }
      Files.move(partial.toPath(), file.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException | RuntimeException ignored)
    {
      // The disk cache is best effort.
      partial.delete();
    }
  }

  private void prune()
  {
    // Over the limit, delete the older half of the cached files, keeping
    // the preview index.
    File[] files = dir.listFiles(
        (parent, name) -> !name.equals("previews.json"));
    // With an unreadable directory or few enough files, nothing is deleted.
    if (files == null || files.length <= DISK_FILES_LIMIT)
      return;
    // Timestamps are read once so the comparator stays stable.
    long[] stamps = new long[files.length];
    for (int index = 0; index < stamps.length; index++)
      stamps[index] = files[index].lastModified();
    // Indices are sorted rather than files, so every comparison uses the timestamp snapshot.
    Integer[] order = new Integer[stamps.length];
    for (int index = 0; index < order.length; index++)
      order[index] = index;
    Arrays.sort(order, (left, right) -> Long.compare(stamps[left], stamps[right]));
    // Example: 4,001 files delete the 2,000 oldest; .none markers and leftover .part files count
    // toward the limit and are deleted like images.
    for (int index = 0; index < order.length / 2; index++)
      files[order[index]].delete();
  }

  /* Loads the preview index once; URLs failing allowedImage are kept as
     misses. */
  private Map<String, Object[]> previews()
  {
    // Both callers hold previewsLock, so the file is loaded at most once per process.
    if (previews != null)
      return previews;
    previews = new HashMap<>();
    File file = new File(dir, "previews.json");
    try
    {
      // An index of 8 MiB or more is ignored, and the index starts empty.
      if (file.isFile() && file.length() < (8 << 20))
      {
        JSONObject root = new JSONObject(
            new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8));
        for (Iterator<String> keys = root.keys(); keys.hasNext(); )
        {
          String id = keys.next();
          JSONArray entry = root.optJSONArray(id);
          // Entries with an implausible id are dropped; disallowed URLs keep their time but become
          // misses.
          if (entry != null && AddonIconSource.plausibleId(id))
            previews.put(id, new Object[] {
                AddonIconSource.allowedImage(
                    entry.optString(0, "")) ?
                    entry.optString(0, "") : "",
                entry.optLong(1, 0L)});
        }
      }
    }
    catch (IOException | JSONException ignored)
    {
    }
    return previews;
  }

  private void savePreviews()
  {
    // The whole index is rewritten on each call; the caller holds previewsLock.
    JSONObject root = new JSONObject();
    try
    {
      for (Map.Entry<String, Object[]> entry : previews.entrySet())
        root.put(entry.getKey(), new JSONArray()
            .put(entry.getValue()[0])
            .put(entry.getValue()[1]));
      if (!dir.isDirectory() && !dir.mkdirs())
        return;
      // The same write-then-move as writeDisk keeps a torn index from being read.
      File partial = new File(dir, "previews.json.part");
      Files.write(partial.toPath(),
          root.toString().getBytes(StandardCharsets.UTF_8));
      Files.move(partial.toPath(), new File(dir, "previews.json").toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException | JSONException ignored)
    {
      // Catalog remains usable for this process; a later lookup may retry.
    }
  }

  /**
   * The class lock ensures a single client is built and shared.
   */
  private static synchronized OkHttpClient http()
  {
    if (http == null)
      http = new OkHttpClient.Builder()
          .connectTimeout(10, TimeUnit.SECONDS)
          .readTimeout(15, TimeUnit.SECONDS)
          .callTimeout(30, TimeUnit.SECONDS)
          // Redirects are not followed.
          .followRedirects(false)
          .followSslRedirects(false)
          .build();
    return http;
  }

  private static Map<String, String> fetchDetails(
      List<String> ids) throws IOException
  {
    // A single POST carries every id in the batch; AddonIconSource.previews turns the reply into
    // id to preview URL.
    Request request = new Request.Builder()
        .url(AddonIconSource.DETAILS_URL)
        .post(RequestBody.create(AddonIconSource.detailsRequest(ids),
            MediaType.get("application/x-www-form-urlencoded")))
        .build();
    try
    {
      return AddonIconSource.previews(
          new String(fetch(request), StandardCharsets.UTF_8));
    }
    catch (JSONException malformed)
    {
      // Wrapped as IOException, so lookupBatches treats a malformed reply like a network failure.
      throw new IOException("Steam returned malformed Workshop details",
          malformed);
    }
  }

  // Body capped at 4 MiB.
  private static byte[] fetch(Request request) throws IOException
  {
    try (Response response = http().newCall(request).execute())
    {
      ResponseBody body = response.body();
      // A non-success status or a missing body becomes HttpStatus with that code; download treats
      // it as final, and lookupBatches treats it as a reason to back off.
      if (!response.isSuccessful() || body == null)
        throw new HttpStatus(response.code());
      // contentLength is -1 when the length is unknown, so this rejects only declared oversize
      // bodies.
      if (body.contentLength() > (4 << 20))
        // Absent/lying Content-Length is covered by the read cap.
        throw new HttpStatus(413);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream stream = body.byteStream())
      {
        byte[] chunk = new byte[16_384];
        for (int read; (read = stream.read(chunk)) != -1; )
        {
          bytes.write(chunk, 0, read);
          // Checked after each 16 KiB chunk, so at most one chunk past 4 MiB is buffered before
          // the read aborts.
          if (bytes.size() > (4 << 20))
            throw new HttpStatus(413);
        }
      }
      return bytes.toByteArray();
    }
  }

  public static final class HttpStatus extends IOException
  {
    public HttpStatus(int code)
    {
      super("HTTP " + code);
    }
  }

  private static String hash(String key)
  {
    try
    {
      // Only the first 8 digest bytes are used, giving 16 hex characters for file names.
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(
          key.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (int index = 0; index < 8; index++)
        hex.append(String.format(Locale.ROOT, "%02x", digest[index]));
      return hex.toString();
    }
    catch (NoSuchAlgorithmException impossible)
    {
      throw new IllegalStateException(impossible);
    }
  }

  private static ThreadFactory threads(String name)
  {
    return work -> {
      Thread thread = new Thread(work, name);
      thread.setDaemon(true);
      // MIN_PRIORITY + 1 is 2; daemon threads do not keep the process alive.
      thread.setPriority(Thread.MIN_PRIORITY + 1);
      return thread;
    };
  }

  /** Initials over a solid swatch, optionally with an offset layer behind it. */
  public static final class Tile extends Drawable
  {
    private final String label;
    private final int fill;
    private final int ink;
    /**
     * Back-layer colour; 0 draws a single layer.
     */
    private final int stack;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by setAlpha and multiplied into each colour's own alpha when drawing.
     */
    private int alpha = 255;

    public Tile(String label, int fill, int ink, int stack)
    {
      this.label = label;
      this.fill = fill;
      this.ink = ink;
      this.stack = stack;
      paint.setTypeface(Typeface.create(Skin.MONO, Typeface.BOLD));
      paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas)
    {
      Rect bounds = getBounds();
      float side = bounds.width();
      float height = bounds.height();
      float x = bounds.left;
      float y = bounds.top;
      if (stack != 0)
      {
        // Example: 100×100 bounds give offset 14, a back layer from (14,0) to (100,86) and a front
        // from (0,14) to (86,100); the label is then centred in the front 86×86 square.
        float offset = Math.round(side * 0.14f);
        paint.setColor(stack);
        // Example: a colour alpha of 255 with drawable alpha 115 paints at 115.
        paint.setAlpha(Color.alpha(stack) * alpha / 255);
        canvas.drawRect(x + offset, y, x + side, y + height - offset, paint);
        paint.setColor(fill);
        paint.setAlpha(Color.alpha(fill) * alpha / 255);
        canvas.drawRect(x, y + offset, x + side - offset, y + height, paint);
        y += offset;
        side -= offset;
        height -= offset;
      }
      else
      {
        paint.setColor(fill);
        paint.setAlpha(Color.alpha(fill) * alpha / 255);
        canvas.drawRect(x, y, x + side, y + height, paint);
      }
      paint.setColor(ink);
      paint.setAlpha(Color.alpha(ink) * alpha / 255);
      paint.setLetterSpacing(label.length() > 1 ? 0.04f : 0f);
      // Example: height 86 with a two-letter label gives size 29.24; if it measures 80 wide, which
      // exceeds 0.8 × 86 = 68.8, size shrinks to 29.24 × 68.8 / 80 ≈ 25.1.
      float size = height * (label.length() > 1 ? 0.34f : 0.5f);
      paint.setTextSize(size);
      float wide = paint.measureText(label);
      if (wide > side * 0.8f)
        paint.setTextSize(size * side * 0.8f / wide);
      Paint.FontMetrics metrics = paint.getFontMetrics();
      // ascent is negative and descent positive, so subtracting their mean centres the glyph box
      // on the vertical midline.
      canvas.drawText(label, x + side / 2f, y + height / 2f -
          (metrics.ascent + metrics.descent) / 2f, paint);
    }

    @Override
    public void setAlpha(int value)
    {
      alpha = value;
      invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter)
    {
      paint.setColorFilter(filter);
      invalidateSelf();
    }

    @Override
    public int getOpacity()
    {
      // Reported as translucent because drawing scales every colour by a settable alpha.
      return PixelFormat.TRANSLUCENT;
    }
  }
}
