/*
 * Holds five public constant int arrays and no behavior; c, d and e are filled in the static block
 * when the class is first initialized.
 */
package androidx.activity;

public final class R$styleable {
  public static final int[] a = new int[] { 16843173, 16843551, 2130968662 };
  
  public static final int[] b = new int[] { 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032 };
  
  /**
   * Assigned once in the static block, together with d and e.
   */
  public static final int[] c;
  
  public static final int[] d;
  
  public static final int[] e;
  
  static {
    c = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969024, 2130969033, 2130969034, 2130969035, 2130969619 };
    d = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    e = new int[] { 16843173, 16844052 };
  }
  
  /**
   * Private so that nothing can create an instance.
   */
  private R$styleable() {}
}
