/**
 * The texts listed on the about screen, as numbers of the text bank.
 */
public final class MenuLabels
{
  /**
   * Six entries; AboutTest expects one white row 14 pixels apart for each.
   */
  public static final int[] items = {7, 8, 9, 10, 11, 12};
}
