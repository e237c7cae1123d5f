/*
 * Holds one static table of interface strings, indexed by the int constants, and refills it in
 * English, French or German. setLanguage picks a filler by comparing a language name with the
 * UK-English display names of the France and Germany locales, falling back to English; getString
 * then reads the table. Each filler writes all 23 slots, so after any of them no entry is null,
 * while before the first call every entry is null. The table is global state, so a switch changes
 * every later lookup, and components holding earlier text must update themselves, as
 * JobHeader.setLanguage does.
 */
package talvitro;

import java.util.Locale;

/**
 * DRStrings contains constants for internationalisable DeNoiseLF string controls
 */
public final class DRStrings
{
    /**
     * ENGLISH, FRENCH and GERMAN reuse the values 0 to 2 that also index SETTINGS, PREVIEW and
     * APPLY; they are language codes, not table indices. String indices run 0 to 22 without gaps,
     * and NUM_STRINGS is one past the last.
     */
    public static final int ENGLISH              = 0,
    						FRENCH               = 1,
    						GERMAN               = 2,
                            SETTINGS             = 0,
                            PREVIEW              = 1,
                            APPLY                = 2,
                            NOISE                = 3,
                            PEAK                 = 4,
                            LIMIT                = 5,
                            HUM                  = 6,
                            HARMONICS            = 7,
                            RUMBLE               = 8,
                            GENERAL              = 9,
                            REG_LABEL            = 10,
                            SHORTCUTS9           = 11,
                            SHORTCUTS10          = 12,
                            SHORTCUTS14          = 13,
                            BATCH_LEFT           = 14,
                            BATCH_RIGHT          = 15,
                            BATCH_FREQUENCY      = 16,
                            DLG_DEFAULT_HUM      = 17,
                            DLG_DEFAULT_STEREO   = 18,
                            DLG_DEFAULT_RUMBLE   = 19,
                            DLG_STEREO_OFF       = 20,
                            DLG_KEEP_NEW         = 21,
                            DLG_ALT_KEY          = 22,
                            NUM_STRINGS          = 23;
    public static String[] strings;
    
    /**
     * Sizes the table once at class load; its entries stay null until a setter runs.
     */
    static
    {
    	strings = new String[NUM_STRINGS];
    }

    /**
     * Matches whole display names, so "French" and "German" select those tables and any other name
     * gives English; a null name throws NullPointerException.
     */
    public static void setLanguage(String language)
    {
    	if (language.equals(Locale.FRANCE.getDisplayLanguage(Locale.UK)))
    		setFrenchStrings();
    	else if (language.equals(Locale.GERMANY.getDisplayLanguage(Locale.UK)))
    		setGermanStrings();
    	else
    		setEnglishStrings();
    }

    /**
     * No bounds check: an index outside 0 to 22 throws ArrayIndexOutOfBoundsException, and reading
     * a slot before any setter has run returns null.
     */
    public static String getString(int index)
    {
        return strings[index];
    }

    /**
     * Overwrites every slot, so switching language leaves no text from the previous one.
     */
    public static void setEnglishStrings()
    {
        strings[SETTINGS           ] = "Settings";
        strings[PREVIEW            ] = "Preview";
        strings[APPLY              ] = "Apply";
        strings[NOISE              ] = "Noise Floor -";
        strings[PEAK               ] = "Peak ";
        strings[LIMIT              ] = "Limit ";
        strings[HUM                ] = "Hum";
        strings[HARMONICS          ] = "Harmonics";
        strings[RUMBLE             ] = "Rumble";
        strings[GENERAL            ] = "General";
        strings[REG_LABEL          ] = "DeNoiseLF requires an installed licenced copy of DeNoise";
        
        strings[SHORTCUTS9         ] = "Preview effect of different settings on selected samples";
        strings[SHORTCUTS10        ] = "Apply results of last preview to selected samples";
        strings[SHORTCUTS14        ] = "Display spectra when paused";
        
        // The leading and trailing spaces are part of these headings, and JobHeader centres its
        // labels by a preferred width that includes them.
        strings[BATCH_LEFT         ] = " Left dB ";
        strings[BATCH_RIGHT        ] = " Right dB ";
        strings[BATCH_FREQUENCY    ] = " Frequency ";

        strings[DLG_DEFAULT_HUM    ] = "Default Hum";
        strings[DLG_DEFAULT_STEREO ] = "Stereo Rumble";
        strings[DLG_DEFAULT_RUMBLE ] = "Default Rumble";
        strings[DLG_STEREO_OFF     ] = "Mono File - Stereo Rumble: Off";
        strings[DLG_KEEP_NEW       ] = "Keep New Settings?";
        strings[DLG_ALT_KEY        ] = "Depress Control/Alt key to display waveform";
    }

    /**
     * Fills the same 23 slots in the same order as the English table; non-ASCII letters are
     * written as Unicode escapes.
     */
    public static void setFrenchStrings()
    {
        strings[SETTINGS           ] = "R\u00e9glages";
        strings[PREVIEW            ] = "Aper\u00e7u";
        strings[APPLY              ] = "Appliquer";
        strings[NOISE              ] = "Seuil de bruit -";
        strings[PEAK               ] = "Plafond ";
        strings[LIMIT              ] = "Limite ";
        strings[HUM                ] = "Ronflement";
        strings[HARMONICS          ] = "Harmoniques";
        strings[RUMBLE             ] = "Grondement";
        strings[GENERAL            ] = "G\u00e9n\u00e9ral";
        strings[REG_LABEL          ] = "DeNoiseLF requi\u00e8re une licence install\u00e9e de DeNoise";
        
        strings[SHORTCUTS9         ] = "Aper\u00e7u des diff\u00e9rents r\u00e9glages sur la s\u00e9lection";
        strings[SHORTCUTS10        ] = "Appliquer les r\u00e9sultats du dernier aper\u00e7u vers la s\u00e9lection";
        strings[SHORTCUTS14        ] = "Affiche le spectre lors de la pause";

        strings[BATCH_LEFT         ] = " dB gauche ";
        strings[BATCH_RIGHT        ] = " dB droite ";
        strings[BATCH_FREQUENCY    ] = " Fr\u00e9quence ";

        strings[DLG_DEFAULT_HUM    ] = "D\u00e9faut ronflement";
        strings[DLG_DEFAULT_STEREO ] = "St\u00e9r\u00e9o grondement";
        strings[DLG_DEFAULT_RUMBLE ] = "D\u00e9faut grondement";
        strings[DLG_STEREO_OFF     ] = "Mono fichier - St\u00e9r\u00e9o grondement: d\u00e9sactiv\u00e9";
        strings[DLG_KEEP_NEW       ] = "Conserver les nouveaux r\u00e9glages ?";
        strings[DLG_ALT_KEY        ] = "Rel\u00e2chez Control/Alt key pour afficher le spectre";
    }

    /**
     * Any new index must be filled here and in the other two setters, or its slot keeps the
     * previous language's text.
     */
    public static void setGermanStrings()
    {
        strings[SETTINGS           ] = "Einstellungen";
        strings[PREVIEW            ] = "Vorschau";
        strings[APPLY              ] = "Anwenden";
        strings[NOISE              ] = "Grundrauschen -";
        strings[PEAK               ] = "Spitze ";
        strings[LIMIT              ] = "Grenzfreq. ";
        strings[HUM                ] = "Brummen";
        strings[HARMONICS          ] = "Harmonik";
        strings[RUMBLE             ] = "Rumpeln";
        strings[GENERAL            ] = "Allgemein";
        strings[REG_LABEL          ] = "DeNoiseLF erfordert eine lizenzierte Kopie von DeNoise";
        
        strings[SHORTCUTS9         ] = "Vorschau des Einflusses verschiedener Einstellungen auf die ausgew\u00E4hlten Samples";
        strings[SHORTCUTS10        ] = "Einstellungen der letzten Vorschau auf die ausgew\u00E4hlten Samples anwenden";
        strings[SHORTCUTS14        ] = "Spektrum zeigen w\u00E4hrend Pause";
        
        strings[BATCH_LEFT         ] = " dB links ";
        strings[BATCH_RIGHT        ] = " dB rechts ";
        strings[BATCH_FREQUENCY    ] = " Frequenz ";
        
        strings[DLG_DEFAULT_HUM    ] = "Brumm-Voreinstellung";
        strings[DLG_DEFAULT_STEREO ] = "Rumpeln-Stereo";
        strings[DLG_DEFAULT_RUMBLE ] = "Rumpeln-Allgemein";
        strings[DLG_STEREO_OFF     ] = "Mono Datei - Rumpeln-Stereo: Aus";
        strings[DLG_KEEP_NEW       ] = "Neue Einstellungen behalten?";
        strings[DLG_ALT_KEY        ] = "Control/Alt Taste dr\u00FCcken, um Spektrum anzuzeigen";
    }
}
