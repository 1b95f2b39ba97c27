// Stand-in for Apple's QuickTime for Java media framework; it plays nothing, see QTPlayer.
package quicktime.app;

import java.io.File;
import java.net.URL;

import quicktime.app.players.QTPlayer;

/** Makes a player for the media a URL names. */
public class QTFactory {
    public static Object makeDrawable(String url) throws Exception {
        return new QTPlayer(new File(new URL(url).getPath()));
    }
}
