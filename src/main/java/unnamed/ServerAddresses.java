package unnamed;

import android.content.Context;
import android.net.Network;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class ServerAddresses {
  public final Object context;
  public final Object deviceName;
  public final Object connectivityState;
  /**
   * With the first constructor these hold SafeLazy objects over CacheSizeSupplier with selector 0
   * and 1. With the second they hold a String and a HashMap, so getCacheBudget's cast fails on such an
   * instance.
   */
  public final Object lazyMemoryClass;
  public final Object lazyCacheBudget;

  public ServerAddresses(
      Context context,
      DeviceName deviceName,
      NetworkMonitor connectivityState) {
    // Only deviceName is checked here. getServerUrls casts connectivityState and getScreenSize
    // casts context, so both must be set for those calls.
    if (deviceName == null) {
      throw new NullPointerException("deviceName");
    }

    this.context = context;
    this.deviceName = deviceName;
    this.connectivityState = connectivityState;
    this.lazyMemoryClass =
        new SafeLazy(
            new CacheSizeSupplier(this, (byte) 0));
    this.lazyCacheBudget =
        new SafeLazy(
            new CacheSizeSupplier(this, (byte) 1));
  }

  public ArrayList getServerUrls(int port) {
    NetworkMonitor connectivityState = (NetworkMonitor) this.connectivityState;
    List preferredAddresses;
    ArrayList localAddresses;
    // The active network and the per-network map are read under one lock, so both are seen in the
    // same state. Only the copied lists are used after the block.
    synchronized (connectivityState.state) {
      Network network;
      // getActiveNetwork exists from API 23. Older devices use the network the monitor last
      // stored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        network = connectivityState.connectivityManager.getActiveNetwork();
      } else {
        network = (Network) connectivityState.state.cache;
      }
      // No active network, or one with no recorded list, gives an empty preferred list instead of
      // null.
      if (network == null
          || (preferredAddresses =
                  (List) ((LinkedHashMap) connectivityState.state.context).get(network))
              == null) {
        preferredAddresses = Collections.EMPTY_LIST;
      }
      LinkedHashMap addressesByNetwork = (LinkedHashMap) connectivityState.state.context;
      LinkedHashMap otherNetworks = new LinkedHashMap();
      for (Map.Entry entry : (Set<Map.Entry>) addressesByNetwork.entrySet()) {
        if (!CodeUtils.areEqual((Network) entry.getKey(), network)) {
          otherNetworks.put(entry.getKey(), entry.getValue());
        }
      }
      Iterable otherAddressLists = otherNetworks.values();
      localAddresses = new ArrayList();
      for (Iterable addresses : (Iterable<Iterable>) otherAddressLists) {
        CollectionsKt.addAll(localAddresses, addresses);
      }
    }
    LinkedHashSet allAddresses = new LinkedHashSet();
    CollectionsKt.addAll(allAddresses, preferredAddresses);
    CollectionsKt.addAll(allAddresses, localAddresses);
    ArrayList selectedAddresses = new ArrayList();
    List sourceAddresses = selectedAddresses;
    Iterator iterator = allAddresses.iterator();
    while (iterator.hasNext()) {
      Object address = iterator.next();
      if (!(StringUtils.hasPrefix((String) address, "127."))) {
        selectedAddresses.add(address);
      }
    }
    // Only loopback addresses are left: use them all
    if (selectedAddresses.isEmpty()) {
      sourceAddresses = CollectionsKt.toList(allAddresses);
    }
    ArrayList urls = new ArrayList(CollectionUtils.sizeOf(sourceAddresses));
    Iterator urlIterator = sourceAddresses.iterator();
    while (urlIterator.hasNext()) {
      urls.add("http://" + (String) urlIterator.next() + ":" + port);
    }
    return urls;
  }

  /**
   * Valid only when lazyCacheBudget holds a SafeLazy, as set by the first constructor.
   */
  public int getCacheBudget() {
    return ((Number) ((SafeLazy) this.lazyCacheBudget).getValue()).intValue();
  }

  public Pair getScreenSize() {
    Pair screenSize =
        CodeUtils.getDisplaySize((Context) this.context);
    return getLandscapeScreenSize(screenSize);
  }

  /**
   * Swaps width and height when the default display reports rotation 1 or 3, so (1080, 1920)
   * becomes (1920, 1080). If no WindowManager or display is found, rotation stays 0 and the size
   * is returned unchanged.
   */
  private Pair getLandscapeScreenSize(Pair screenSize) {
    int width = ((Number) screenSize.first).intValue();
    int height = ((Number) screenSize.second).intValue();
    int rotation = 0;
    Object windowManager =
        ((Context) this.context).getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    if (!(windowManager instanceof WindowManager)) {
      windowManager = null;
    }
    WindowManager manager = (WindowManager) windowManager;
    if (manager != null) {
      Display display = manager.getDefaultDisplay();
      if (display != null) {
        rotation = display.getRotation();
      }
    }
    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
      return new Pair(height, width);
    }
    return new Pair(width, height);
  }

  /**
   * context.getClass() makes a null context fail at once with NullPointerException.
   */
  public ServerAddresses(String context, String deviceName, String connectivityState, String lazyMemoryClass, HashMap lazyCacheBudget) {
    context.getClass();
    this.context = context;
    this.deviceName = deviceName;
    this.connectivityState = connectivityState;
    this.lazyMemoryClass = lazyMemoryClass;
    this.lazyCacheBudget = lazyCacheBudget;
  }
}
