/*
 * Stand-in for androidx.emoji's EmojiCompat, which no registry here serves. init keeps the
 * configuration; text is drawn with the system's own emoji.
 */
package androidx.emoji.text;

public class EmojiCompat {

    private static volatile EmojiCompat instance;
    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        instance = new EmojiCompat(config);
        return instance;
    }

    public abstract static class Config {
    }
}
