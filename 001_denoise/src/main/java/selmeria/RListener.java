package selmeria;

/** Told by an RButton whenever it is clicked or set. */
public interface RListener {
	public void radioButtonClicked(RButton radioButton);
}
