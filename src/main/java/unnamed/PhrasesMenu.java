/*
 * Loads the phrase resource once, decoding it and splitting it on "\r\n", then offers the phrases
 * through RichText.choose. Any failure, a missing resource included, caches an empty array, so
 * isAvailable then stays false and loading is never retried.
 */
package unnamed;

import java.io.InputStream;

/**
 * Common phrases, one a line in the resource /phrases.txt.
 */
public final class PhrasesMenu {

    private static String[] phrases;

    private static String[] load() {
        if (phrases == null) {
            try {
                InputStream in = PhrasesMenu.class.getResourceAsStream("/phrases.txt");
                phrases = StringUtil.split(StringUtil.decode(IoUtil.readBytes(in)), "\r\n");
                in.close();
            } catch (Exception e) {
                phrases = new String[0];
            }
        }
        return phrases;
    }

    public static boolean isAvailable() {
        return load().length > 0;
    }

    public static void show(PhraseTarget target) {
        RichText.choose(target, "Common Phrases", load());
    }
}
