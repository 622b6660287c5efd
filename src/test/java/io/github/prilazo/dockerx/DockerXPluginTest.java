/*
 * Each test gets a fresh project in a temporary directory, with the plugin applied by id and a
 * shared set of opm settings. It then runs task actions directly and checks the files written in
 * the project and in the state directory. The state directory is wiped before each test, so
 * docker.log, pushed and images/ hold only what that test caused. Gradle's log is captured by
 * teeing System.out once for the whole class.
 */
package io.github.prilazo.dockerx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each DockerX task's actions on a project that applies the plugin by its id, against the
 * stand-ins in stubs/ that the build puts first on PATH.
 */
class DockerXPluginTest {

	/**
	 * DOCKERX_STUB_STATE must be set, or the class fails to initialise.
	 */
	private static final Path STATE = Paths.get(System.getenv("DOCKERX_STUB_STATE"));
	private static final String IMAGE_1 = "localhost:5000/demo-bundle:v0.1.0";
	private static final String IMAGE_2 = "localhost:5000/demo-bundle:v0.2.0";

	/** What Gradle logs; it takes System.out when the first project is built. */
	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

	/**
	 * A new directory per test, so files from one test do not reach another.
	 */
	@TempDir
	File projectDir;

	private Project project;
	private DockerXExtension ext;

	@BeforeAll
	static void captureLog() {
		PrintStream out = System.out;
		// Every byte still reaches the original stream and is also kept in LOG; autoflush pushes
		// each println through.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				LOG.write(b);
			}
		}, true));
	}

	@BeforeEach
	void setUp() throws IOException {
		if (Files.exists(STATE)) {
			try (Stream<Path> paths = Files.walk(STATE)) {
				// Reverse order deletes children before their directories, since File.delete fails
				// on a non-empty directory.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// The name demo.v0.1.0 is what render later reports for each bundle.
		write("bundle/manifests/demo.clusterserviceversion.yaml",
			"kind: ClusterServiceVersion\nmetadata:\n  name: demo.v0.1.0\n");
		project = ProjectBuilder.builder().withProjectDir(projectDir).build();
		project.getPluginManager().apply("io.github.prilazo.dockerx");
		ext = project.getExtensions().getByType(DockerXExtension.class);
		ext.getOpmSpecs().getPackageName().set("demo");
		ext.getOpmSpecs().getDefaultChannel().set("alpha");
		// Two channels, so joined values show as alpha,beta.
		ext.getOpmSpecs().getChannels().add("alpha");
		ext.getOpmSpecs().getChannels().add("beta");
		ext.getOpmSpecs().getBundleImages().add(IMAGE_1);
		ext.getOpmSpecs().getBundleImages().add(IMAGE_2);
		ext.getOpmSpecs().getBundleDir().set("bundle");
		ext.getOpmSpecs().getTool().set("docker");
		ext.getOpmSpecs().getMode().set("replaces");
		ext.getOpmSpecs().getOutputPrefix().set("catalog");
		ext.getOpmSpecs().getOutputFormat().set("yaml");
	}

	@Test
	void dryrunLogsTheSettingsAndRunsNoTool() {
		ext.getDryrun().set(true);
		ext.getOpmSpecs().getAction().set("build");
		// Marks where this test's log starts, since LOG spans the whole class.
		int start = LOG.size();
		run("opmBundle");
		String log = new String(LOG.toByteArray(), start, LOG.size() - start, StandardCharsets.UTF_8);
		// Index 1 is the second image added in setUp.
		assertTrue(log.contains("DockerX(OPM) BUNDLE IMAGE[1]: " + IMAGE_2), log.toString());
		// No docker.log at all means not even docker info ran.
		assertFalse(Files.exists(STATE.resolve("docker.log")));
	}

	@Test
	void initWritesThePackageEntryFromReadmeAndSettings() throws IOException {
		write("README.md", "Demo \"operator\"\n");
		ext.getCatalogReadme().set("README.md");
		run("opmInit");
		// A second run must replace the entry, so the file holds one package entry.
		run("opmInit");
		assertEquals("---\nschema: \"olm.package\"\nname: \"demo\"\ndefaultChannel: \"alpha\"\n"
			+ "description: \"Demo \\\"operator\\\"\"\n", read("catalog/index.yaml"));
	}

	@Test
	void bundleBuildsAndPushesEachImage() throws IOException {
		buildAndPush();
		assertTrue(Files.exists(STATE.resolve("images/" + IMAGE_2 + "/metadata/annotations.yaml")));
		assertEquals(Arrays.asList(IMAGE_1, IMAGE_2), Files.readAllLines(STATE.resolve("pushed")));
		assertTrue(read("bundle/metadata/annotations.yaml").contains("channels.v1: alpha,beta"));
	}

	@Test
	void onlyTheirOwnActionMakesBundleAndRegistryWork() throws IOException {
		ext.getOpmSpecs().getAction().set("add");
		run("opmBundle");
		// BUILD matches build whatever its case, yet registry only acts on add, and the empty
		// action gives NONE; each run still verifies Docker once.
		ext.getOpmSpecs().getAction().set("BUILD");
		run("opmRegistry");
		ext.getOpmSpecs().getAction().set("");
		run("opmRegistry");
		assertEquals(Arrays.asList("docker info", "docker info", "docker info"), dockerLog());
		assertFalse(new File(projectDir, "bundle/bundles.db").exists());
	}

	@Test
	void renderAppendsAnEntryForEachBuiltImageToTheCatalog() throws IOException {
		buildAndPush();
		ext.getOpmSpecs().getBundleSources().set(Arrays.asList(IMAGE_1, IMAGE_2));
		run("opmInit");
		run("opmRender");
		String index = read("catalog/index.yaml");
		assertTrue(index.startsWith("---\nschema: \"olm.package\""), index);
		assertTrue(index.endsWith("---\nschema: \"olm.bundle\"\nname: \"demo.v0.1.0\"\npackage: \"demo\"\n"
			+ "image: \"" + IMAGE_2 + "\"\n"), index);
		// The text starts with ---, so splitting gives an empty first piece; 3 separators mean the
		// package entry plus one entry per image.
		assertEquals(3, index.split("---\n").length - 1);
	}

	@Test
	void validatePassesForBuiltImagesAndFailsForOneNeverBuilt() {
		buildAndPush();
		run("opmValidate");
		// One image that was never built makes validate fail.
		ext.getOpmSpecs().getBundleImages().add("localhost:5000/never-built:v1");
		assertThrows(RuntimeException.class, () -> run("opmValidate"));
	}

	@Test
	void registryAddPutsEachImageInTheDatabase() throws IOException {
		buildAndPush();
		ext.getOpmSpecs().getAction().set("add");
		run("opmRegistry");
		assertEquals(Arrays.asList("demo\t" + IMAGE_1 + "\talpha,beta", "demo\t" + IMAGE_2 + "\talpha,beta"),
			Files.readAllLines(new File(projectDir, "bundle/bundles.db").toPath()));
	}

	@Test
	void cleanPrunesBeforeTheWork() throws IOException {
		ext.getOpmSpecs().getClean().set(true);
		ext.getDockerSpecs().getBuilder().set("dockerx");
		// set replaces both images from setUp with one.
		ext.getOpmSpecs().getBundleImages().set(Arrays.asList(IMAGE_1));
		ext.getOpmSpecs().getAction().set("build");
		run("opmBundle");
		// Order matters: Docker is verified, then pruned, before the single build.
		assertEquals(Arrays.asList("docker info", "docker system prune --force",
			"docker buildx prune --all --force --builder dockerx",
			"docker build -f bundle.Dockerfile -t " + IMAGE_1 + " ."), dockerLog());
	}

	@Test
	void credentialsReachDockerConfig() throws IOException {
		ext.getDockerCredSpecs().getRegistry().set("localhost:5000");
		ext.getDockerCredSpecs().getUsername().set("user");
		ext.getDockerCredSpecs().getPassword().set("secret");
		buildAndPush();
		File config = new File(project.getBuildDir(), "dockerx/docker-config");
		// The auth value the extension derives: the Base64 of user:secret.
		String auth = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
		assertEquals("{\"auths\":{\"localhost:5000\":{\"auth\":\"" + auth + "\"}}}",
			read(new File(config, "config.json").getPath()));
		// The log line shows push ran with DOCKER_CONFIG pointing at that folder.
		assertTrue(dockerLog().contains("docker push " + IMAGE_2 + " (DOCKER_CONFIG=" + config + ")"));
	}

	/**
	 * Shared setup for tests that need built, pushed images.
	 */
	private void buildAndPush() {
		ext.getOpmSpecs().getAction().set("build");
		ext.getOpmSpecs().getPush().set(true);
		run("opmBundle");
	}

	/**
	 * Runs the actions in order straight from the task, outside Gradle's task graph, so exceptions
	 * surface to the test.
	 */
	private void run(String name) {
		Task task = project.getTasks().getByName(name);
		task.getActions().forEach(action -> action.execute(task));
	}

	private List<String> dockerLog() throws IOException {
		return Files.readAllLines(STATE.resolve("docker.log"));
	}

	private void write(String path, String text) throws IOException {
		File file = new File(projectDir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(projectDir.toPath().resolve(path)), StandardCharsets.UTF_8);
	}

}
