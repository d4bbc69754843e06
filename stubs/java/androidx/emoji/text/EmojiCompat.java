/*
 * Stand-in for androidx.emoji's EmojiCompat, which no registry here serves. init accepts the
 * configuration and changes nothing; text is drawn with the system's own emoji.
 */
package androidx.emoji.text;

public class EmojiCompat {

    private EmojiCompat() {
    }

    public static EmojiCompat init(Config config) {
        return new EmojiCompat();
    }

    public abstract static class Config {
    }
}
