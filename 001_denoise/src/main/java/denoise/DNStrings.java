/*
 * Holds the user-visible strings in one shared array, indexed by the constants declared here.
 * setLanguage picks French, German or English text by matching a language's English display name.
 * Each setter overwrites all NUM_STRINGS slots, and getString then reads the current text. Until
 * one setter has run, every entry is null.
 */
package denoise;

import java.util.Locale;

/**
 * Language dependent strings.
 */

public final class DNStrings {
   public static final int ENGLISH=0,FRENCH=1,GERMAN=2;

   /**
    * Indices into strings. NUM_STRINGS must stay one more than the highest, 21, or a setter or
    * lookup throws ArrayIndexOutOfBoundsException. Adding a string means a new index, a larger
    * NUM_STRINGS and an entry in each of the three setters.
    */
   public final static int SETTINGS=0,PREVIEW=1,APPLY=2,SAMPLE_NOISE=3,
    SAMPLING=4,WHITE=5;
   public final static int VINYL=6,SHELLAC=7,NOISE_FLOOR=8,RESIDUAL_FLOOR=9,
    REDUCTION=10,REDUCTION_MAX=11,AUTOMATIC=12,TRACK_ALERT=13;
   public final static int SHORTCUTS9=14,SHORTCUTS10=15,SHORTCUTS11=16,
    SHORTCUTS14=17,BATCH_NOISE_FLOOR=18,BATCH_REDUCTION=19,DLG_KEEP_NEW=20,
    DLG_ALT_KEY=21;
   public final static int NUM_STRINGS=22;

   /**
    * Public and static, so every caller shares the language last chosen; a later setter call
    * replaces all texts at once.
    */
   public static String[] strings=new String[NUM_STRINGS];

   
   /**
    * The name is compared with "French" and "German" as Locale renders them in UK English. Any
    * other name, including "English" or a native name such as "Deutsch", falls back to English,
    * and a null name throws NullPointerException.
    */
   public static void setLanguage(String language) {
      if(language.equals(Locale.FRANCE.getDisplayLanguage(Locale.UK)))
         setFrenchStrings();
      else if(language.equals(Locale.GERMANY.getDisplayLanguage(Locale.UK)))
         setGermanStrings();
      else
         setEnglishStrings();
   }
   
   /**
    * Returns null if no language has been set yet, and throws for an index outside 0 to
    * NUM_STRINGS-1.
    */
   public static String getString(int index) {
      return strings[index];
   }
   
   public static void setEnglishStrings() {
      strings[SETTINGS]="Settings";
      strings[PREVIEW]="Preview";
      strings[APPLY]="Apply";
      strings[SAMPLE_NOISE]="Sample Noise";
      strings[SAMPLING]="sampling ...";
      strings[WHITE]="White";
      strings[VINYL]="Vinyl";
      strings[SHELLAC]="Shellac";
      // Trailing spaces here, and leading spaces in the batch entries, are kept in the returned
      // text.
      strings[NOISE_FLOOR]="Noise Floor ";
      strings[RESIDUAL_FLOOR]="Residual Floor ";
      strings[REDUCTION]="Limit reduction to ";
      strings[REDUCTION_MAX]="Max Reduction";
      strings[AUTOMATIC]="Automatic";
      strings[TRACK_ALERT]="See the manual for information about Automatic";
      strings[SHORTCUTS9]="Preview effect of different settings on selected samples";
      strings[SHORTCUTS10]="Apply results of last preview to selected samples";
      strings[SHORTCUTS11]="Set noise floor and profile using selected samples";
      strings[SHORTCUTS14]="Display waveforms when paused";
      strings[BATCH_NOISE_FLOOR]=" Noise Floor ";
      strings[BATCH_REDUCTION]=" Reduce by/to ";
      strings[DLG_KEEP_NEW]="Keep New Settings?";
      strings[DLG_ALT_KEY]="Depress Control/Alt key to display waveform";
   }
   
   public static void setFrenchStrings() {
      strings[SETTINGS]="Réglages";
      strings[PREVIEW]="Aperçu";
      strings[APPLY]="Appliquer";
      strings[SAMPLE_NOISE]="Echantillonner";
      strings[SAMPLING]="echantillonner ...";
      strings[WHITE]="Blanc";
      strings[VINYL]="Vinyl";
      strings[SHELLAC]="Shellac";
      strings[NOISE_FLOOR]="Seuil de bruit ";
      strings[RESIDUAL_FLOOR]="Seuil résiduel ";
      strings[REDUCTION]="Limite de réduct. à ";
      strings[REDUCTION_MAX]="Max Reduction";
      strings[AUTOMATIC]="Automatique";
      strings[TRACK_ALERT]="Consultez le manuel pour plus d'explications sur Automatique";
      strings[SHORTCUTS9]="Aperçu des différents réglages sur la sélection";
      strings[SHORTCUTS10]="Appliquer les résultats du dernier aperçu vers la sélection";
      strings[SHORTCUTS11]="Echantillonner le bruit depuis la sélection";
      strings[SHORTCUTS14]="Afficher les courbes de niveau lors de la pause";
      strings[BATCH_NOISE_FLOOR]=" Seuil de bruit ";
      strings[BATCH_REDUCTION]=" Réduisez ";
      strings[DLG_KEEP_NEW]="Conserver les nouveaux réglages ?";
      strings[DLG_ALT_KEY]="Relâchez Control/Alt pour afficher les courbes de niveau";
   }
   public static void setGermanStrings() {
      strings[SETTINGS]="Einstellungen";
      strings[PREVIEW]="Vorschau";
      strings[APPLY]="Anwenden";
      strings[SAMPLE_NOISE]="Rauschen abtasten ";
      strings[SAMPLING]="abtasten ...";
      strings[WHITE]="Weiss";
      strings[VINYL]="Vinyl";
      strings[SHELLAC]="Schellack";
      strings[NOISE_FLOOR]="Grundrauschen ";
      strings[RESIDUAL_FLOOR]="Neues St\u00F6rger\u00E4usch ";
      strings[REDUCTION]="Reduzierungslimite ";
      strings[REDUCTION_MAX]="Max. Reduzierung";
      strings[AUTOMATIC]="Automatisch";
      strings[TRACK_ALERT]="Beachten Sie auch die Bedienungsanleitung für Informationen zur Automatisch";
      strings[SHORTCUTS9]="Vorschau des Einflusses verschiedener Einstellungen auf die ausgewählten Samples";
      strings[SHORTCUTS10]="Einstellungen der letzten Vorschau auf die ausgewählten Samples anwenden";
      strings[SHORTCUTS11]="Grundrauschen und Profil anhand der ausgewählten Samples festlegen";
      strings[SHORTCUTS14]="Wellenformen während Pause anzeigen";
      strings[BATCH_NOISE_FLOOR]=" Grundrauschen ";
      strings[BATCH_REDUCTION]=" Reduzierung ";
      strings[DLG_KEEP_NEW]="Neue Einstellungen behalten?";
      strings[DLG_ALT_KEY]="Control/Alt Taste drücken, um Wellenformen anzuzeigen";
   }
}
