package orchestra2.kernel;

import java.util.concurrent.CopyOnWriteArrayList;

/** A flag that asks running calculations to stop; stopping it stops all its children too. */
public class StopFlag {
	/**
	 * volatile, so a stop set on one thread is seen by the calculating threads.
	 */
	public volatile boolean cancelled = false;
	/**
	 * A copy-on-write list lets children be added while pleaseStop iterates over them.
	 */
	private final CopyOnWriteArrayList<StopFlag> children = new CopyOnWriteArrayList<>();

	public void pleaseStop(String reason) {
		cancelled = true;
		for (StopFlag child : children) {
			child.pleaseStop(reason);
		}
	}

	public void addChild(StopFlag child) {
		children.add(child);
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
