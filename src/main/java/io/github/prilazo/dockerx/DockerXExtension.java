/*
 * Holds every DockerX setting as a Gradle property made by the project's ObjectFactory, along with
 * the nested opm, Docker and credential setting groups. Tasks read the properties live, so values
 * the build script sets after creation still count. The bundle and manifests directories are
 * derived on each call from the working directory and the opm bundleDir. The credentials become a
 * lazily computed map from registry to auth value.
 */
package io.github.prilazo.dockerx;

import io.github.prilazo.dockerx.spec.DockerXDockerCredSpecs;
import io.github.prilazo.dockerx.spec.DockerXDockerSpecs;
import io.github.prilazo.dockerx.spec.DockerXOPMSpecs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.gradle.api.Project;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.Provider;

/**
 * The dockerx extension: every setting that the DockerX tasks read.
 */
public class DockerXExtension {

	private final Project project;
	private final Property<Boolean> dryrun;
	private final Property<Boolean> skip;
	private final Property<File> workingDirectory;
	private final Property<String> catalogReadme;
	private final Property<String> catalogIcon;
	private final DockerXOPMSpecs opmSpecs;
	private final DockerXDockerSpecs dockerSpecs;
	private final DockerXDockerCredSpecs dockerCredSpecs;

	/**
	 * Only dryrun, skip and workingDirectory get defaults (false, false and the project
	 * directory); the catalog readme and icon stay unset.
	 */
	@Inject
	public DockerXExtension(Project project) {
		ObjectFactory objects = project.getObjects();
		this.project = project;
		dryrun = objects.property(Boolean.class);
		dryrun.set(false);
		skip = objects.property(Boolean.class);
		skip.set(false);
		workingDirectory = objects.property(File.class);
		workingDirectory.set(project.getProjectDir());
		catalogReadme = objects.property(String.class);
		catalogIcon = objects.property(String.class);
		opmSpecs = objects.newInstance(DockerXOPMSpecs.class);
		dockerSpecs = objects.newInstance(DockerXDockerSpecs.class);
		dockerCredSpecs = objects.newInstance(DockerXDockerCredSpecs.class);
	}

	public Property<Boolean> getDryrun() {
		return dryrun;
	}

	public Property<Boolean> getSkip() {
		return skip;
	}

	public Property<File> getWorkingDirectory() {
		return workingDirectory;
	}

	public Property<String> getCatalogReadme() {
		return catalogReadme;
	}

	public Property<String> getCatalogIcon() {
		return catalogIcon;
	}

	public DockerXOPMSpecs getOpmSpecs() {
		return opmSpecs;
	}

	public DockerXDockerSpecs getDockerSpecs() {
		return dockerSpecs;
	}

	public DockerXDockerCredSpecs getDockerCredSpecs() {
		return dockerCredSpecs;
	}

	/**
	 * Resolved on each call, so bundleDir must be set first or get() throws; a working directory
	 * of /p with bundleDir bundle gives /p/bundle.
	 */
	public File getBundleDirectory() {
		return new File(workingDirectory.get(), opmSpecs.getBundleDir().get());
	}

	/**
	 * With the example above, this gives /p/bundle/manifests.
	 */
	public File getManifestsDirectory() {
		return new File(getBundleDirectory(), "manifests");
	}

	/**
	 * The registry mapped to the base64 of username:password, the auth value of a Docker
	 * config.json; empty when no username is set.
	 */
	public Provider<Map<String, String>> getRegistryCredentials(DockerXDockerCredSpecs credSpecs) {
		// The lambda runs when the provider is queried, not here. A username of user with password
		// secret gives the Base64 of user:secret, and a set username with no password or registry
		// makes get() throw.
		return project.provider(() -> {
			Map<String, String> credentials = new HashMap<>();
			if (credSpecs.getUsername().isPresent()) {
				String auth = credSpecs.getUsername().get() + ":" + credSpecs.getPassword().get();
				credentials.put(
					credSpecs.getRegistry().get(),
					Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8))
				);
			}
			return credentials;
		});
	}

}
