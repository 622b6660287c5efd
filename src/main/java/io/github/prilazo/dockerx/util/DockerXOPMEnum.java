package io.github.prilazo.dockerx.util;

/**
 * The opm action that opmBundle and opmRegistry switch on; NONE stands for any other value.
 */
public enum DockerXOPMEnum {

	BUILD,
	ADD,
	NONE;

	/**
	 * Matches a name whatever its case; an empty or unknown action gives NONE.
	 */
	public static DockerXOPMEnum fromString(String action) {
		for (DockerXOPMEnum value : values()) {
			if (value.name().equalsIgnoreCase(action)) {
				return value;
			}
		}
		return NONE;
	}

}
