/*
 * Program entry point: main only constructs one DeNoiseLF, a DRController subclass, and returns.
 */
import talvitro.DRController;

public final class DeNoiseLF extends DRController
{
    public static void main(String args[])
    {
    	new DeNoiseLF();
    }
}
