/*
 * Declares two public int constants in a non-instantiable class.
 */
package app.ids.primary;

public abstract class PrimaryIds {

  public static final int primaryDrawable = 2131231212;
  public static final int secondaryDrawable = 2131231317;

}
