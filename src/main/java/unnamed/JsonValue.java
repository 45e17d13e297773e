/*
 * The base type for JSON values, which holds the two shared boolean constants.
 */
package unnamed;

public abstract class JsonValue {
  public static final JsonBoolean TRUE = new JsonBoolean(true);

  public static final JsonBoolean FALSE = new JsonBoolean(false);
  
}
