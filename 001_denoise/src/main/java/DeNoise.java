import denoise.DNController;

/** Controller class for DeNoise application.
*/
public final class DeNoise extends DNController {
   public static void main (String[] args) {
      // Constructing the controller is the whole of startup; main keeps no reference to it.
      new DeNoise();
   }
}
