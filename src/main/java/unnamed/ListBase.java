/*
 * Empty abstract class whose only role is to put CodeUtils in the inheritance chain of ListUtils.
 */
package unnamed;

public abstract class ListBase extends CodeUtils {}
