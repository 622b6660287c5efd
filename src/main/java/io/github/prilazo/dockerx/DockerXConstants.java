package io.github.prilazo.dockerx;

/**
 * Constants shared by the DockerX tasks.
 */
public final class DockerXConstants {

	public static final String NEW_LINE = System.lineSeparator();

	private DockerXConstants() {}

}
