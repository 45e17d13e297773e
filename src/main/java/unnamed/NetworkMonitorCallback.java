/*
 * Tracks the device's networks for a NetworkMonitor by writing into the owner's shared
 * AssetLoader. The cache field holds the network reported most recently as available, and context
 * maps each network to its non-loopback IPv4 addresses. Each callback changes that state while
 * holding the AssetLoader's lock. It then calls the owner's listener, if one is set, after leaving
 * the lock, so the listener can read the state without waiting on this callback.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {
    public NetworkMonitorCallback(NetworkMonitor networkMonitor) {
        this.owner = networkMonitor;
    }

    public final NetworkMonitor owner;

    public void onAvailable(Network network) {
        AssetLoader assetLoader = this.owner.state;
        synchronized (assetLoader) {
            // Each newly available network replaces the previous one; the networks have no ranking
            // among themselves.
            assetLoader.cache = network;
        }

        ChangeListener listener = this.owner.listener;

        if (listener != null) {
            listener.onChanged();

        }
    }


    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Iterable<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
        ArrayList<String> hostAddresses = new ArrayList<>();

        // For example, one loopback IPv4 address, one IPv6 address and one other IPv4 address give
        // a list with a single entry.
        for (LinkAddress linkAddress : linkAddresses) {
            InetAddress address = linkAddress.getAddress();

            // only non-loopback IPv4 addresses are kept
            String hostAddress;
            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                Inet4Address ipv4Address = (Inet4Address) address;
                hostAddress = ipv4Address.getHostAddress();

            } else {

                hostAddress = null;

            }

            if (hostAddress != null) {

                hostAddresses.add(hostAddress);
            }
        }

        AssetLoader assetLoader = this.owner.state;

        // The network's whole address list is replaced on every change, including with an empty
        // list.
        synchronized (assetLoader) {

            ((LinkedHashMap) assetLoader.context).put(network, hostAddresses);
        }

        ChangeListener listener = this.owner.listener;

        if (listener != null) {

            listener.onChanged();
        }
    }

    public void onLost(Network network) {
        AssetLoader assetLoader = this.owner.state;

        synchronized (assetLoader) {

            ((LinkedHashMap) assetLoader.context).remove(network);


            // The current network is cleared only if it is the one that was lost; losing any other
            // network leaves it as it is.
            if (CodeUtils.areEqual((Network) assetLoader.cache, network)) {

                assetLoader.cache = null;
            }
        }

        ChangeListener listener = this.owner.listener;

        if (listener != null) {

            listener.onChanged();
        }
    }
}
