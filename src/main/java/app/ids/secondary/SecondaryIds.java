/*
 * Declares one public int constant in a non-instantiable class.
 */
package app.ids.secondary;

public abstract class SecondaryIds {

  public static final int accentDrawable = 2131231243;

}
