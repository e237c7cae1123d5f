package selmeria;

/** Told by a UCheckBox whenever its state changes. */
public interface UListener {
	public void checkBoxChanged(UCheckBox checkBox);
}
