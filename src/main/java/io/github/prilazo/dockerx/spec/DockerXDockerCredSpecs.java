package io.github.prilazo.dockerx.spec;

import javax.inject.Inject;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

/**
 * Registry credentials of the dockerx extension, handed to opm and the image tool through a
 * Docker config.json.
 */
public class DockerXDockerCredSpecs {

	private final Property<String> registry;
	private final Property<String> username;
	private final Property<String> password;

	@Inject
	public DockerXDockerCredSpecs(ObjectFactory objects) {
		registry = objects.property(String.class);
		username = objects.property(String.class);
		password = objects.property(String.class);
	}

	public Property<String> getRegistry() {
		return registry;
	}

	public Property<String> getUsername() {
		return username;
	}

	public Property<String> getPassword() {
		return password;
	}

}
