/*
 * Defines the three repeat modes as an App Inventor option list with camel-case underlying
 * strings, plus a static map that turns a string back into its mode.
 */
package elralor.player.joedevplayer.helpers;

import com.google.appinventor.components.common.OptionList;

import java.util.HashMap;
import java.util.Map;

public enum RepeatMode implements OptionList<String> {

    RepeatAll("repeatAll"),
    RepeatOne("repeatOne"),
    RepeatOff("repeatOff");

    public final String repeat;
    public static final Map<String, RepeatMode> lookup = new HashMap<>();

    RepeatMode(String repeat) {
        this.repeat = repeat;
    }

    @Override
    public String toUnderlyingValue() {
        return repeat;
    }

    static {
        for (RepeatMode r : RepeatMode.values()) {
            lookup.put(r.toUnderlyingValue(), r);
        }
    }

    /**
     * "repeatOne" gives RepeatOne, but the constant name "RepeatOne" gives null because the keys
     * are the underlying strings.
     */
    public static RepeatMode fromUnderlyingValue(String underlyingValue) {
        return lookup.get(underlyingValue);
    }

}
