/*
 * Builds Docker-save and OCI image tarballs in a temporary folder from inline layer contents. It
 * scans them with settings written to a fresh config file and compares one flat text line per
 * result. A loopback HTTP server, started once per class, serves the Dockerfile for base-image
 * exclusion, and its address is always passed as the npm registry URL. The image file's name
 * chooses the scanner: names starting with "docker" go to DockerImageScanner, all others to
 * OCIImageScanner.
 */
package org.lorlerix.agent.dependency.resolver.docker.entity.scan;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.docker.entity.AbstractEntity;
import org.lorlerix.agent.utils.docker.Fixtures;

import com.sun.net.httpserver.HttpServer;

/**
 * Image tars scanned as Main scans them. Layer 1 is a Debian base with an npm project that layer 2
 * deletes; layer 2 updates libc6, adds curl and an npm project.
 */
public class ImageScanTest {

    /**
     * Read as one command, the continued RUN line equals the created_by text of CONFIG's last
     * history entry.
     */
    private static final String DOCKERFILE = "FROM debian:12\nRUN apt-get install -y curl \\\n    && mkdir /app\n";
    /**
     * Entries with other states, such as not-installed, half-installed or config-files, never
     * appear in the expected lists. libbar's "hold ok installed" is kept.
     */
    private static final String INSTALLED = "Status: install ok installed\n";
    /**
     * Of the four history entries, two are marked empty_layer, so the two remaining entries pair
     * with the two layer tars in order. The stage=base label is what the label exclusion matches.
     */
    private static final String CONFIG = "{\"config\":{\"Labels\":{\"stage\":\"base\"}},\"history\":[{\"created_by\":\"ADD file:abc in /\"},"
            + "{\"created_by\":\"LABEL stage=base\",\"empty_layer\":true},{\"created_by\":\"CMD [\\\"bash\\\"]\",\"empty_layer\":true},"
            + "{\"created_by\":\"RUN apt-get install -y curl && mkdir /app\"}]}";
    /**
     * Points at the config blob c0 and at gzip layer blobs a1 and a2, which are the blob names
     * oci() writes.
     */
    private static final String OCI_MANIFEST = "{\"config\":{\"digest\":\"sha256:c0\"},\"layers\":["
            + "{\"mediaType\":\"application/vnd.oci.image.layer.v1.tar+gzip\",\"digest\":\"sha256:a1\"},"
            + "{\"mediaType\":\"application/vnd.oci.image.layer.v1.tar+gzip\",\"digest\":\"sha256:a2\"}]}";

    private static HttpServer server;
    private static String base;

    /**
     * A new temporary folder is made for each test, so the image and config files never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws IOException {
        // Only /Dockerfile has a body; every other path gets a 404.
        server = Fixtures.serve(path -> "/Dockerfile".equals(path) ? DOCKERFILE : null);
        base = Fixtures.address(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void dockerSaveTarGivesLastPackagesAndSurvivingFindings() throws IOException {
        // Packages come from the last dpkg status, in layer 2, so libc6 has the deb12u7 version.
        // left-pad is gone because layer 2's whiteout removes opt/old, while ms from app survives.
        assertEquals("libc6 2.36-9+deb12u7 DEBIAN, zlib1g 1:1.2.13.dfsg-1 DEBIAN, curl 7.88.1-10+deb12u5 DEBIAN, libfoo 1.0-1 DEBIAN, "
                + "libbar 2.0-1 DEBIAN, ms 2.1.3 NPM",
                describe(scan(dockerSave("l1/layer.tar", "l2/layer.tar"))));
    }

    @Test
    public void ociTarGivesTheSameAsDockerSave() throws IOException {
        String expected = describe(scan(dockerSave("l1/layer.tar", "l2/layer.tar")));
        // oci(false) has index.json list the manifest directly, and oci(true) goes through a
        // nested index first.
        assertEquals(expected, describe(scan(oci(false))));
        assertEquals(expected, describe(scan(oci(true))));
        // The file is still named docker.tar, so DockerImageScanner reads it, with layer entries
        // stored under blob-style paths.
        assertEquals(expected, describe(scan(dockerSave("blobs/sha256/a1", "blobs/sha256/a2"))));
    }

    @Test
    public void baseImageIsExcludedByDockerfileOrLabel() throws IOException {
        // This is the full list without zlib1g, whose version layer 2 keeps as in layer 1. libc6
        // stays because layer 2 upgraded it.
        String expected = "libc6 2.36-9+deb12u7 DEBIAN, curl 7.88.1-10+deb12u5 DEBIAN, libfoo 1.0-1 DEBIAN, libbar 2.0-1 DEBIAN, ms 2.1.3 NPM";
        File dockerfile = tmp.newFile();
        Files.write(dockerfile.toPath(), DOCKERFILE.getBytes(StandardCharsets.UTF_8));
        assertEquals(expected, describe(scan(dockerSave("l1/layer.tar", "l2/layer.tar"), "docker.excludeBaseImage=true",
                "docker.dockerfilePath=" + dockerfile.getPath())));
        // Here the Dockerfile is fetched over HTTP from the local server instead of read from
        // disk.
        assertEquals(expected, describe(scan(oci(false), "docker.excludeBaseImage=true", "docker.dockerfilePath=" + base + "/Dockerfile")));
        // The setting's value is the label as key=value, matching CONFIG's stage=base label.
        assertEquals(expected, describe(scan(dockerSave("l1/layer.tar", "l2/layer.tar"), "docker.excludeLayersByLabel=stage=base")));
        // When the Dockerfile path does not exist and base exclusion is on, the scan returns
        // nothing at all.
        assertEquals("", describe(scan(dockerSave("l1/layer.tar", "l2/layer.tar"), "docker.excludeBaseImage=true",
                "docker.dockerfilePath=missing/Dockerfile")));
    }

    @Test
    public void layersViewGivesWhatEachLayerChanged() throws IOException {
        // With docker.layers=true, the result is one entry per layer, and its children are what
        // that layer changed.
        List<DependencyInfo> layers = scan(dockerSave("l1/layer.tar", "l2/layer.tar"), "docker.layers=true");
        // Layer entries carry only a name, so their version and type print as null.
        assertEquals("layer_1 null null, layer_2 null null", describe(layers));
        // Layer 1 still shows left-pad, which layer 2 deletes later. oldpkg, in state deinstall,
        // is left out.
        assertEquals("libc6 2.36-9+deb12u4 DEBIAN, zlib1g 1:1.2.13.dfsg-1 DEBIAN, left-pad 1.3.0 NPM", describe(layers.get(0).getChildren()));
        // zlib1g is absent from layer 2's changes because its version is the same as in layer 1.
        assertEquals("libc6 2.36-9+deb12u7 DEBIAN, curl 7.88.1-10+deb12u5 DEBIAN, libfoo 1.0-1 DEBIAN, libbar 2.0-1 DEBIAN, ms 2.1.3 NPM",
                describe(layers.get(1).getChildren()));
    }

    @Test
    public void alpinePackagesComeFromApk() throws IOException {
        // Records in the apk database are separated by a blank line, with P: giving the name and
        // V: the version.
        byte[] layer = tar("etc/os-release", "ID=alpine\n", "lib/apk/db/installed", "C:x\nP:musl\nV:1.2.4-r2\n\nP:busybox\nV:1.36.1-r5\n");
        // A Docker-save image with a single layer and an empty config.
        File image = image("docker-alpine.tar", "manifest.json", "[{\"Config\":\"c.json\",\"Layers\":[\"l/layer.tar\"]}]", "c.json", "{}", "l/layer.tar", layer);
        assertEquals("musl 1.2.4-r2 ALPINE, busybox 1.36.1-r5 ALPINE", describe(scan(image)));
    }

    private List<DependencyInfo> scan(File image, String... settings) throws IOException {
        // The settings are copied into an array one slot longer, so every scan also points the npm
        // registry at the local server.
        String[] all = Arrays.copyOf(settings, settings.length + 1);
        all[settings.length] = "npm.registryUrl=" + base;
        // An empty anonymous subclass gives an entity whose two constructor arguments are both the
        // image file name.
        AbstractEntity entity = new AbstractEntity(image.getName(), image.getName()) {};
        boolean docker = image.getName().startsWith("docker");
        IEntityScanner scanner = docker ? new DockerImageScanner(Fixtures.config(tmp, all)) : new OCIImageScanner(Fixtures.config(tmp, all));
        return scanner.scan(entity, image);
    }

    /**
     * In the Docker-save layout, manifest.json names config.json and the layer paths in order,
     * first layer first, and the layer tars stay uncompressed.
     */
    private File dockerSave(String layer1, String layer2) throws IOException {
        return image("docker.tar", "manifest.json", "[{\"Config\":\"config.json\",\"Layers\":[\"" + layer1 + "\",\"" + layer2 + "\"]}]",
                "config.json", CONFIG, layer1, layer1(), layer2, layer2());
    }

    private File oci(boolean nestedIndex) throws IOException {
        String manifests = "{\"manifests\":[{\"mediaType\":\"application/vnd.oci.image.manifest.v1+json\",\"digest\":\"sha256:m0\"}]}";
        String index = nestedIndex ? "{\"manifests\":[{\"mediaType\":\"application/vnd.oci.image.index.v1+json\",\"digest\":\"sha256:i0\"}]}" : manifests;
        // index.json is stored as ./index.json, so the scanner has to match entry names that carry
        // a leading "./". Blob i0 is written even when no index refers to it.
        return image("oci.tar", "./index.json", index, "blobs/sha256/i0", manifests, "blobs/sha256/m0", OCI_MANIFEST, "blobs/sha256/c0", CONFIG,
                "blobs/sha256/a1", gzip(layer1()), "blobs/sha256/a2", gzip(layer2()));
    }

    private static byte[] layer1() throws IOException {
        // etc/os-release is a symbolic link, given by its null content, to usr/lib/os-release, so
        // OS detection has to follow the link. libc6's Description runs over two lines, the second
        // starting with a space.
        return tar("usr/lib/os-release", "ID=debian\n", "etc/os-release", null,
                "var/lib/dpkg/status", "Package: libc6\n" + INSTALLED + "Version: 2.36-9+deb12u4\nDescription: C\n library\n\n"
                        + "Package: zlib1g\n" + INSTALLED + "Version: 1:1.2.13.dfsg-1\n\nPackage: oldpkg\nStatus: deinstall ok config-files\nVersion: 1.0\n",
                "opt/old/package.json", "{\"name\":\"old\",\"version\":\"1.0.0\",\"dependencies\":{\"left-pad\":\"1.3.0\"}}",
                "opt/old/package-lock.json", "{\"lockfileVersion\":1,\"dependencies\":{\"left-pad\":{\"version\":\"1.3.0\"}}}");
    }

    private static byte[] layer2() throws IOException {
        // opt/.wh.old is a whiteout entry that removes opt/old from the layer below. This dpkg
        // status fully replaces the one from layer 1.
        return tar("opt/.wh.old", "", "var/lib/dpkg/status", "Package: libc6\n" + INSTALLED + "Version: 2.36-9+deb12u7\n\n"
                        + "Package: zlib1g\n" + INSTALLED + "Version: 1:1.2.13.dfsg-1\n\nPackage: curl\n" + INSTALLED + "Version: 7.88.1-10+deb12u5\n\n"
                        + "Package: libfoo\n" + INSTALLED + "Version: 1.0-1\n\nPackage: libbar\nStatus: hold ok installed\nVersion: 2.0-1\n\n"
                        + "Package: ghost\nStatus: install ok not-installed\nVersion: 0.9-1\n\nPackage: gone\nStatus: purge ok not-installed\nVersion: 5.2-1\n\n"
                        + "Package: half\nStatus: install ok half-installed\nVersion: 3.1-1\n\nPackage: conf\nStatus: deinstall ok config-files\nVersion: 1.1-1\n",
                "app/package.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"ms\":\"2.1.3\"}}",
                "app/package-lock.json", "{\"lockfileVersion\":1,\"dependencies\":{\"ms\":{\"version\":\"2.1.3\"}}}");
    }

    /**
     * The file lands in the test's temporary root under the given name, and that name picks the
     * scanner in scan().
     */
    private File image(String name, Object... entries) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), tar(entries));
        return file;
    }

    /**
     * Entries as name, content pairs (String or bytes); a null content makes a symbolic link.
     */
    private static byte[] tar(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)) {
            // Entries come in name/content pairs. An odd count throws
            // ArrayIndexOutOfBoundsException on the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                Object content = entries[i + 1];
                // A null content fails both the String test and the cast, so data stays null,
                // which marks a symbolic link.
                byte[] data = content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content;
                TarArchiveEntry entry = new TarArchiveEntry((String) entries[i], content == null ? TarConstants.LF_SYMLINK : TarConstants.LF_NORMAL);
                if (content == null) {
                    // Every link gets the same target, relative to etc/, so it fits only
                    // etc/os-release.
                    entry.setLinkName("../usr/lib/os-release");
                } else {
                    // The size has to be set before putArchiveEntry; with the default of 0,
                    // writing the data would exceed the header size and throw.
                    entry.setSize(data.length);
                }
                out.putArchiveEntry(entry);
                if (data != null) {
                    out.write(data);
                }
                // Closing the entry pads its data out to a whole tar record.
                out.closeArchiveEntry();
            }
        }
        // This is read only after the try block, because closing the stream writes the
        // end-of-archive records.
        return bytes.toByteArray();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GzipCompressorOutputStream out = new GzipCompressorOutputStream(bytes)) {
            out.write(data);
        }
        // Also read after close, so that the gzip trailer is included.
        return bytes.toByteArray();
    }

    private static String describe(Collection<DependencyInfo> deps) {
        // Each dependency prints as group id, version and type, for example "libc6 2.36-9+deb12u7
        // DEBIAN", joined by ", ".
        return deps.stream().map(d -> d.getGroupId() + " " + d.getVersion() + " " + d.getDependencyType()).collect(Collectors.joining(", "));
    }
}
