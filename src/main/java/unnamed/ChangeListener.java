/*
 * Told when something it watches has changed, for example the device's networks.
 */
package unnamed;

public interface ChangeListener {
    void onChanged();
}
