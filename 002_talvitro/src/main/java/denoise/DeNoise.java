/*
 * Empty public class in package denoise, with only a no-argument constructor that does nothing.
 */
package denoise;

public class DeNoise 
{
	public DeNoise() { }
}
