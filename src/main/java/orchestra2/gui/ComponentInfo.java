package orchestra2.gui;

/** What is known of a component: the value of its unknown and whether its activity is fixed. */
class ComponentInfo {
	final Entity entity;
	double unknownValue;
	boolean activityFixed = false;

	/**
	 * unknownValue is 0 and the activity free until they are set.
	 */
	ComponentInfo(Entity entity) {
		this.entity = entity;
	}
}
