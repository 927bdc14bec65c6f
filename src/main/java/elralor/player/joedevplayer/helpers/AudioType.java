/*
 * Lists the audio formats as an App Inventor option list, each constant using its own name as the
 * underlying string. A static map, filled once when the class loads, turns a string back into its
 * constant.
 */
package elralor.player.joedevplayer.helpers;

import com.google.appinventor.components.common.OptionList;

import java.util.HashMap;
import java.util.Map;

public enum AudioType implements OptionList<String> {

    All("All"),
    MP3("MP3"),
    AAC("AAC"),
    WAV("WAV"),
    OGG("OGG"),
    AMR("AMR"),
    FLAC("FLAC"),
    MIDI("MIDI"),
    MP4("MP4"),
    M4A("M4A"),
    MKA("MKA");

    private static final Map<String, AudioType> lookup = new HashMap<>();
    private final String value;

    static {
        for (AudioType a : AudioType.values()) {
            lookup.put(a.toUnderlyingValue(), a);
        }
    }

    AudioType(String value) {
        this.value = value;
    }


    @Override
    public String toUnderlyingValue() {
        return value;
    }


    @Override
    public String toString() {
        return value;
    }


    /**
     * Keys are exact: get("MP3") returns MP3, while get("mp3") returns null.
     */
    public static AudioType get(String underLyingValue) {
        return lookup.get(underLyingValue);
    }

}
