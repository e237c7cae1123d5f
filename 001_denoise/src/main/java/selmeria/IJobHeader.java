package selmeria;

/** The column headings above the job rows of the batch dialog. */
public interface IJobHeader {
	public void dispose();
	public void addListener(BatchDialog batchDialog);
	public void setLanguage();
}
