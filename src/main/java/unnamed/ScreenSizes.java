package unnamed;

/**
 * The width and height the screens are laid out for.
 */
public final class ScreenSizes {
   public static final int[] sizes = new int[]{240, 320};
}
