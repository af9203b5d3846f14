/*
 * Lists the two sound resource file names and their count.
 */
package unnamed;

public final class AudioResources {
    public static final String[] soundFiles = new String[]{"background.mid", "eat.wav"};
    public static final int soundCount = soundFiles.length;
}
