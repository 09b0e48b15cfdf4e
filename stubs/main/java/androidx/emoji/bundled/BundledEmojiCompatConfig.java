// Stand-in for androidx.emoji.bundled.BundledEmojiCompatConfig: no androidx.emoji artifact is
// served to this build. The configuration that would load the bundled emoji font; see EmojiCompat.
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    public BundledEmojiCompatConfig(Context context) {
    }
}
