/*
 * A PlatformBridge subclass that adds Serializable and declares no members.
 */
package unnamed;

import java.io.Serializable;

public final class SerializablePlatformBridge extends PlatformBridge implements Serializable {}
