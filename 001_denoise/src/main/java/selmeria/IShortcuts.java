package selmeria;

/** The keyboard shortcuts window of an application. */
public interface IShortcuts {
	public void setLanguage();
	public void dispose();
}
