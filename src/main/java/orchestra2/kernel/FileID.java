package orchestra2.kernel;

/** A file name together with the FileBasket it is opened through. */
public class FileID {
	public final FileBasket fileBasket;
	public String name;

	/**
	 * fb may be null, as Predom passes.
	 */
	public FileID(FileBasket fb, String name) {
		this.fileBasket = fb;
		this.name = name;
	}
}
