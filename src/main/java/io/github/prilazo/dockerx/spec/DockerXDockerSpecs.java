package io.github.prilazo.dockerx.spec;

import javax.inject.Inject;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

/**
 * Docker settings of the dockerx extension: the buildx builder that clean prunes.
 */
public class DockerXDockerSpecs {

	private final Property<String> builder;

	@Inject
	public DockerXDockerSpecs(ObjectFactory objects) {
		builder = objects.property(String.class);
	}

	public Property<String> getBuilder() {
		return builder;
	}

}
